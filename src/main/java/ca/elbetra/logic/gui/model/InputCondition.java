/*
 * Translates the input condition of a workflow net into a DVE process and into a Java service,
 * then hands the translation on to the first task of the net, so translation runs through the net
 * along its edges. Whether cmpStart is null decides the case: null means a root net, whose token
 * is created locally, while a non-null name is the counter of the invoking composite task that the
 * token is taken from. Each method marks the shape translated before it recurses, so a shape
 * reached twice returns an empty string.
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
 * The input condition of a workflow net, where its token starts. In a root net the token is
 * there from the start; in a subnet it comes from the composite task that invokes the net
 * (cmpStart), and an abort returned by the first compensable task goes back to it (cmpAbtEnd).
 */
public class InputCondition extends Shape {

	private static final long serialVersionUID = 1;
	public static final String TYPE = "InputCondition";

	public InputCondition(ShapesDiagram container) {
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
		// Only the first target is used; the list must not be empty, since get(0) throws on an
		// empty list.
		Shape targetNode = getTargetNodes().get(0);
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		List<String> lines = new ArrayList<String>();
		// Root case: the process leaves start once and has no transition back to it, so exactly
		// one token is put on the success counter.
		if (cmpStart == null) {
			// the root net starts with one token
			addDVEStateVariable("start");
			addDVEStateVariable("tr");
			setInitialState("start");
			lines.add("start -> tr { effect " + incrVar(getSuc()) + ";}");
		} else {
			addDVEStateVariable("tr");
			setInitialState("tr");
			// Subnet case: the loop on tr can fire again each time the invoking task puts a token
			// on cmpStart, moving one token per firing.
			lines.add("tr -> tr { guard " + cmpStart + " > 0; effect " + decrVar(cmpStart) + ", " + incrVar(getSuc()) + ";}");
			// The abort route exists only when an outer abort target was given and the first task
			// is compensable; it moves the abort that task returns along this edge to cmpAbtEnd.
			if (cmpAbtEnd != null && Utility.isCompensableTask(targetNode)) {
				lines.add("tr -> tr { guard " + targetNode.getRAbt(this) + " > 0; effect "
						+ decrVar(targetNode.getRAbt(this)) + ", " + incrVar(cmpAbtEnd) + ";}");
			}
		}
		// Assembles the process as header, state declarations, the word trans, the transitions
		// joined by commas, a closing semicolon and the footer; in the root case the single start
		// -> tr transition sits between trans and the semicolon.
		String dveCode = getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", lines) + ";\n" + getFooterDVE();
		// A compensable first task of a net whose abort has nowhere to return resets the composition.
		boolean firstCompensable = cmpAbtEnd == null && Utility.isCompensableTask(targetNode);
		// The target's flag comes from firstCompensable, and the target's code is appended after
		// this process's code.
		return dveCode + targetNode.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail,
				cloneCounter, firstCompensable);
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
		this.wProperty = wfProperty;
		Shape targetNode = getTargetNodes().get(0);
		String appContextTag = "";
		// In a root net the success counter starts at 1 and no service is generated, so the
		// returned text holds only the target's tag.
		if (cmpStart == null) {
			// the root net holds its token from the start
			addIntoGlobalDVEVariables(getSuc(), "int", "1");
		} else {
			addIntoGlobalDVEVariables(getSuc(), "int", "0");
			// abortBack decides both whether the abort method gets a block and the first flag of
			// getHeaderJava, keeping the header in step with the methods appended after it.
			boolean abortBack = cmpAbtEnd != null && Utility.isCompensableTask(targetNode);
			MethodAvailableOperation mao = new MethodAvailableOperation();
			MethodAction maction = new MethodAction();
			MethodAbort mabort = new MethodAbort();
			// The same guard string is registered with the available-operation method under
			// _ACTION and used as the action's condition.
			String guard = mapStmt(cmpStart, " > 0");
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			maction.addDecrStmt(cmpStart);
			maction.addIncrStmt(getSuc());
			maction.addReturnStmt();
			if (abortBack) {
				guard = mapStmt(targetNode.getRAbt(this), " > 0");
				mao.createCondition(guard, "_ABORT");
				mabort.createCondition(guard);
				mabort.addDecrStmt(targetNode.getRAbt(this));
				mabort.addIncrStmt(cmpAbtEnd);
				mabort.addReturnStmt();
			}
			createJavaServiceFile(getHeaderJava(abortBack, false, false, false, false, false) + mao + maction
					+ (abortBack ? mabort.toString() : "") + getFooterJava());
			appContextTag += getAppContextTag();
		}
		// The tag of this service, empty for a root net, comes before the tags of the rest of the
		// net.
		return appContextTag + targetNode.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd,
				cmpFail, cloneCounter);
	}
}
