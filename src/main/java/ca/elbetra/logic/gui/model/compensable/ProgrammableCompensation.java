/*
 * Builds the shape of a custom compensation attached to a task. The constructor registers it with
 * its error source, and the translators turn it into a DVE process and a Java service. Both
 * translators look up the abort variable returned by the error source's first target. With none,
 * they emit no transitions or actions. In the composite case, the abort starts the subnet through
 * its start counter and the subnet's end counter leads to success; otherwise the abort leads
 * straight to success.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Replaces the compensation of the compensable task it is attached to, its error source, with a
 * compensation of its own. A task holds at most one programmable compensation. It takes the
 * abort that the task's compensable target returns, runs (its abort statements, or its subnet
 * when it is composite) and reports success, on which the task aborts back.
 */
public class ProgrammableCompensation extends Shape {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "ProgrammableCompensation";

	/**
	 * Fixed at construction; the XML export and getTargetAbort both read it.
	 */
	private Shape errorSource;

	public ProgrammableCompensation(ShapesDiagram container, Shape errorSource, String labelString) {
		super(container);
		setSize(new Dimension(35, 25));
		taskLabel = new LabelElement(container, labelString, "");
		container.addChild(taskLabel);
		setName(labelString);
		this.errorSource = errorSource;
		errorSource.setAssociatedProgCompensation(this);
	}

	@Override
	public void setLocation(Point newLocation) {
		super.setLocation(newLocation);
		taskLabel.placeUnder(this);
	}

	public Shape getErrorSource() {
		return errorSource;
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

	@Override
	public String getXmlDescription() {
		String xmlDesc = super.getXmlDescription();
		String source = "\n\t\t<errorSource id=\"" + errorSource.getId() + "\" name=\"" + errorSource.getName() + "\"/>";
		// The errorSource element is spliced in as the last child before the closing task tag.
		return xmlDesc.substring(0, xmlDesc.lastIndexOf("\n\t</task>")) + source + "\n\t</task>";
	}

	/**
	 * The abort variable through which the error source's target returns an abort, or null when
	 * that target returns none.
	 */
	private String getTargetAbort(WorkflowProperty wfProperty) throws InternalError {
		// Only the first target of the error source is considered.
		Shape targetNode = errorSource.getTargetNodes().get(0);
		// An output condition counts as returning an abort only when the workflow's
		// true-compensable flag is set.
		if (Utility.isCompensableTask(targetNode) || (targetNode instanceof OutputCondition && wfProperty.isTrueCompensableFlag())) {
			return targetNode.getRAbt(errorSource);
		}
		return null;
	}

	private boolean isComposite() {
		// A set flag with an empty net name counts as not composite, so the direct
		// abort-to-success transition is used instead.
		return isCompositeFlag() && getCompositeNet() != null && getCompositeNet().length() > 0;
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
		addDVEStateVariable("tr");
		setInitialState("tr");
		// The success counter is declared whichever branch below is taken, even when no abort
		// exists.
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		List<String> allLines = new ArrayList<String>();
		String abort = getTargetAbort(wfProperty);
		String subnet = "";
		// The abort starts the subnet through cmpStart, and a later cmpEnd raises success. The
		// subnet is translated with an empty context and appended after this process.
		if (abort != null && isComposite()) {
			addIntoGlobalDVEVariables(getCmpStart(), "int", "0");
			addIntoGlobalDVEVariables(getCmpEnd(), "int", "0");
			allLines.addAll(getAbtTxLines("tr", "tr", abort + " > 0", decrVar(abort) + ", " + incrVar(getCmpStart())));
			allLines.add("tr -> tr { guard " + getCmpEnd() + " > 0; effect " + decrVar(getCmpEnd()) + ", " + incrVar(getSuc()) + ";}");
			subnet = getContainer().getTheTranslator().translateSubnet(getCompositeNet(), wfProperty, new ArrayList<Shape>(),
					getCmpStart(), getCmpEnd(), null, null, null);
		} else if (abort != null) {
			// A single abort transition moves the token straight to success. With no abort, both
			// branches are skipped and the process has an empty transition list.
			allLines.addAll(getAbtTxLines("tr", "tr", abort + " > 0", decrVar(abort) + ", " + incrVar(getSuc())));
		}
		return getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", allLines) + ";\n" + getFooterDVE() + subnet;
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter)
			throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		// Unlike the DVE path, this path reads the property file before emitting code.
		readPropertiesFile(wfProperty);
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		String abort = getTargetAbort(wfProperty);
		String appContextTag = "";
		if (abort != null) {
			String guard = mapStmt(abort, " > 0");
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			maction.addDecrStmt(abort);
			// For a composite, the action is split in two: the first part returns after starting
			// the subnet, and the second, guarded by cmpEnd, falls through to the success
			// increment below.
			if (isComposite()) {
				addIntoGlobalDVEVariables(getCmpStart(), "int", "0");
				addIntoGlobalDVEVariables(getCmpEnd(), "int", "0");
				maction.addIncrStmt(getCmpStart());
				maction.addReturnStmt();
				guard = mapStmt(getCmpEnd(), " > 0");
				mao.createCondition(guard, "_ACTION");
				maction.createCondition(guard);
				maction.addDecrStmt(getCmpEnd());
				// Unlike the DVE path, the subnet here receives the caller's context.
				appContextTag = getContainer().getTheTranslator().translateSubnet(getCompositeNet(), wfProperty, context,
						getCmpStart(), getCmpEnd(), null, null, null);
			}
			maction.addIncrStmt(getSuc());
			maction.addReturnStmt();
		}
		// Only action methods are written, and the first header flag is false.
		createJavaServiceFile(getHeaderJava(false, false, false, false, false, false) + mao + maction + getFooterJava());
		return getAppContextTag() + appContextTag;
	}
}
