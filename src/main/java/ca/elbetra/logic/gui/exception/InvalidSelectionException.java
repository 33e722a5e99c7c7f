/*
 * Checked CWFException subclass that only passes its message to the base constructor.
 */
package ca.elbetra.logic.gui.exception;

public class InvalidSelectionException extends CWFException {

	public InvalidSelectionException(String message) {
		super(message);
	}

}
