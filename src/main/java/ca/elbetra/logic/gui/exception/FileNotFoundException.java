/*
 * Checked CWFException subclass, a separate type from java.io.FileNotFoundException, carrying only
 * a message.
 */
package ca.elbetra.logic.gui.exception;

public class FileNotFoundException extends CWFException {

	public FileNotFoundException(String message) {
		super(message);
	}

}
