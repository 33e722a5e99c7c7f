/*
 * Translates the output condition of a workflow net into a DVE process and a Java service; unlike
 * the input condition it ends the recursion and translates no further shape. One transition or
 * action block is made per source node, each taking the token that source passed along this edge
 * and adding it to the done counter: the condition's own success counter in a root net, or cmpEnd
 * in a subnet. The abort route is added only when an abort start is given and the workflow is
 * true-compensable.
 */
package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * The output condition of a workflow net, where its token ends. In a subnet the token goes back
 * to the invoking composite task (cmpEnd); when that task is compensated (cmpAbtStart), a
 * true-compensable subnet sends the abort back to its last compensable task.
 */
public class OutputCondition extends Shape {

	private static final long serialVersionUID = 1;
	public static final String TYPE = "OutputCondition";

	public OutputCondition(ShapesDiagram container) {
		super(container);
		setName(TYPE);
		setSize(new Dimension(25, 25));
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
			throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		this.wProperty = wfProperty;
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		addDVEStateVariable("tr");
		setInitialState("tr");
		List<String> lines = new ArrayList<String>();
		// For example, with cmpEnd null the token stays on this shape's own counter; with cmpEnd
		// set it goes straight to the invoking task's counter.
		String done = cmpEnd == null ? getSuc() : cmpEnd;
		// With no source nodes the list stays empty and the process has no transitions.
		for (Shape sourceNode : getSourceNodes()) {
			lines.add("tr -> tr { guard " + sourceNode.getSuc(this) + " > 0; effect " + decrVar(sourceNode.getSuc(this)) + ", "
					+ incrVar(done) + ";}");
		}
		if (cmpAbtStart != null && wfProperty.isTrueCompensableFlag()) {
			// The abort counter is declared only on this route, so it exists just for
			// true-compensable subnets.
			addIntoGlobalDVEVariables(getAbt(), "int", "0");
			lines.add("tr -> tr { guard " + cmpAbtStart + " > 0; effect " + decrVar(cmpAbtStart) + ", " + incrVar(getAbt()) + ";}");
		}
		return getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", lines) + ";\n" + getFooterDVE();
	}

	/**
	 * In a root net the instance is finished when the token arrives.
	 */
	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter)
			throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		this.wProperty = wfProperty;
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		// Same condition as the DVE abort route; it also picks the header flag and whether the
		// abort method is appended.
		boolean abortBack = cmpAbtStart != null && wfProperty.isTrueCompensableFlag();
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		String done = cmpEnd == null ? getSuc() : cmpEnd;
		for (Shape sourceNode : getSourceNodes()) {
			String guard = mapStmt(sourceNode.getSuc(this), " > 0");
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			maction.addDecrStmt(sourceNode.getSuc(this));
			maction.addIncrStmt(done);
			// In a root net each source's action block gets its own unload statement, since any
			// one of them may bring the token.
			if (cmpEnd == null) {
				maction.addUnloadInstanceStmt();
			}
			maction.addReturnStmt();
		}
		// Created even when abortBack is false; its text is appended only when abortBack holds.
		MethodAbort mabort = new MethodAbort();
		if (abortBack) {
			addIntoGlobalDVEVariables(getAbt(), "int", "0");
			String guard = mapStmt(cmpAbtStart, " > 0");
			mao.createCondition(guard, "_ABORT");
			mabort.createCondition(guard);
			mabort.addDecrStmt(cmpAbtStart);
			mabort.addIncrStmt(getAbt());
			mabort.addReturnStmt();
		}
		// A service file is written in both the root and the subnet case, unlike the input
		// condition.
		createJavaServiceFile(getHeaderJava(abortBack, false, false, false, false, false) + mao + maction
				+ (abortBack ? mabort.toString() : "") + getFooterJava());
		// Only this shape's tag is returned, as nothing is translated after the output condition.
		return getAppContextTag();
	}
}
