package ca.elbetra.logic.cwf.engine.base;

import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;

/**
 * <p> 
 * This interface shall be implemented by all 
 * the task implementation classes.
 *
 */
public interface AbortInterface {
	/**
	 * This method is called to indicate Abort.
	 * 
	 * @param instanceId The instance that is to be modified.
	 * @exception ca.elbetra.logic.cwf.engine.exception.IlligalOperationException 
	 * The exception that is thrown on unexpected action call.
	 */
	public void abort(long instanceId) throws IlligalOperationException;
}
