package ca.elbetra.logic.gui.exception;

/**
 * A task property file, or a class it names, could not be parsed. The message names the file.
 */
public class ParseException extends CWFException {

	public ParseException(String message, String fileName) {
		super(message + " (" + fileName + ")");
	}
}
