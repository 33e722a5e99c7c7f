/*
 * Hands both translations of a parallel split to the concurrent-split helpers inherited from
 * CompensableSplitTask, passing 1 as their last argument. Apart from that it supplies its type
 * name, a null icon and toString, which returns the label text. The constructor only forwards to
 * the superclass, which sizes the shape and adds its label to the diagram.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableSplitTask;
import ca.elbetra.logic.gui.model.base.Shape;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Parallel split of the compensable flow: every branch runs; when one fails, the others are aborted and compensated.
 */
public class ParallelSplitTask extends CompensableSplitTask {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "ParallelSplitTask";

	public ParallelSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Drawn by its own figure; it has no icon.
	 */
	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}

	/**
	 * The OK variable counts the split as 1 while its branches run.
	 */
	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
			throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// The trailing 1 is the value the method comment gives to the OK variable while the
		// branches run.
		return translateConcurrentToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter,
				isFirstCmpableTask, 1);
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter)
			throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// Keep this last argument equal to the one passed in translateToDVE, so that the Java
		// service and the DVE model agree.
		return translateConcurrentToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter,
				1);
	}
}
