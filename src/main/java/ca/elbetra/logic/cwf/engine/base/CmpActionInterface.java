package ca.elbetra.logic.cwf.engine.base;

import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;

/**
 * <p> 
 * This interface shall be implemented by all 
 * the task implementation classes.
 *
 */
public interface CmpActionInterface {
	/**
	 * This method is called to indicate CmpAction.
	 * 
	 * @param instanceId The instance that is to be modified.
	 * @exception ca.elbetra.logic.cwf.engine.exception.IlligalOperationException 
	 * The exception thrown on unexpected action call.
	 */
	public void cmpAction(long instanceId) throws IlligalOperationException;
}
