/*
 * Checked CWFException subclass, a separate type from java.lang.InternalError, carrying only a
 * message.
 */
package ca.elbetra.logic.gui.exception;

public class InternalError extends CWFException {

	public InternalError(String message) {
		super(message);
	}

}
