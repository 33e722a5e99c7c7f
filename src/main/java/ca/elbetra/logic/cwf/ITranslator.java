/*
 * Declares a translator's three operations: one yields the complete output as a String, one yields
 * the String for a single named subnet given its invoking WorkflowProperty, a list of Shape
 * context and five further String arguments, and one accepts DVEVariable objects.
 */
package ca.elbetra.logic.cwf;

import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

public interface ITranslator {
	
	public String doTheTranslation() throws ca.elbetra.logic.gui.exception.InternalError,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParseException,
			ParserConfigurationException, SAXException;
	
	/**
	 * Callers must handle or rethrow every listed checked exception; the project's InternalError
	 * is written fully qualified so it is not confused with java.lang.InternalError.
	 */
	public String translateSubnet(String subnetName, WorkflowProperty invokingWorkflow,
            List<Shape> context, String cmpStart, String cmpEnd,
            String cmpAbtStart, String cmpAbtEnd,
            String cmpFail) throws ca.elbetra.logic.gui.exception.InternalError, FileNotFoundException,
            IOException, ParseException, CoreException,
            ClassNotFoundException, ParserConfigurationException,
            SAXException;
	
	public void addIntoDVEVariable(DVEVariable variable);

}
