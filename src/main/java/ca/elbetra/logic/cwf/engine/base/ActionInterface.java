package ca.elbetra.logic.cwf.engine.base;

import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;

/**
 * <p> 
 * This interface shall be implemented by all 
 * the task implementation classes.
 *
 */
public interface ActionInterface {
	/**
	 * This method is called to perform the action of the task
	 * on an instance.
	 * @param instanceId The instance that is to be modified.  
	 * 
	 */
	public void action(long instanceId) throws IlligalOperationException;
}
