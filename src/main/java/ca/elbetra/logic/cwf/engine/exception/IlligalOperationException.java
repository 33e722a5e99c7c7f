package ca.elbetra.logic.cwf.engine.exception;

/**
 * Exception Class to thrown in case of 
 * and unexpected action is called on a 
 * particular state.
 *
 */
public class IlligalOperationException extends Exception {

	
	
	private static final long serialVersionUID = 1L;
	
	String message;
	
	public IlligalOperationException(String message) {
	
		super(message);
		this.message = message;
	}
	/**
	 * Returns only the message, without the class name that Throwable.toString() would put in
	 * front.
	 */
	public String toString(){
		
		return message;
	}
}
