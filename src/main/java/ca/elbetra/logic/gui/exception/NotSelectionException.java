/*
 * Checked CWFException subclass that only passes its message to the base constructor.
 */
package ca.elbetra.logic.gui.exception;

public class NotSelectionException extends CWFException {

	public NotSelectionException(String message) {
		super(message);
	}

}
