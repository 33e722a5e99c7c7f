/*
 * Checked CWFException subclass that only passes its message to the base constructor.
 */
package ca.elbetra.logic.gui.exception;

public class DuplicatePropertyException extends CWFException {

	public DuplicatePropertyException(String message) {
		super(message);
	}

}
