/*
 * Base checked exception whose toString returns only the stored message, without the class-name
 * prefix.
 */
package ca.elbetra.logic.gui.exception;

public abstract class CWFException extends Exception {
	
	protected String message = "Internal Error occured";
	
	public CWFException(String message) {
		super(message);
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
