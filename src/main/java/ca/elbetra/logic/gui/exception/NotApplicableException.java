/*
 * Checked CWFException subclass that only passes its message to the base constructor.
 */
package ca.elbetra.logic.gui.exception;

public class NotApplicableException extends CWFException {

	public NotApplicableException(String message) {
		super(message);
	}

}
