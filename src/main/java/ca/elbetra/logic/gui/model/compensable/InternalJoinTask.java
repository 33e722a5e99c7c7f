package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableJoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * A compensable join that the workflow translates into a DVE process and into a generated Java
 * service.
 */
public class InternalJoinTask extends CompensableJoinTask {

	/** Unique name for the Join Task type. */
	public static final String TYPE = "InternalJoinTask";

	private static final Image JOIN_TASK_ICON = createImage("icons/iconinternaljoin.png");

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a Join Task with a specified label.
	 * 
	 * @param containerModel
	 *            the model of the containing diagram
	 * @param labelString
	 *            the label
	 */
	public InternalJoinTask(ShapesDiagram containerModel, String labelString) {
		super(containerModel, labelString);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Returns an image for this Shape. Used for display in the Properties View.
	 * 
	 * @return an image for this Shape
	 */
	@Override
	public Image getIcon() {
		return JOIN_TASK_ICON;
	}

	/**
	 * This method returns an image icon for this task.
	 * 
	 * @return image icon
	 */
	public static Image getImage() {
		return JOIN_TASK_ICON;
	}

	/**
	 * Returns the task's label (so that the label can be displayed in the
	 * Properties View where the associated task is shown as a combo box entry).
	 * 
	 * @return the task name
	 */
	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
			String cmpFail, int cloneCounter, boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException,
			CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

		// Returning an empty string when already translated makes a join reached through several
		// incoming paths emit its code only once.
		if (isTranslated()) {
			return "";
		}

		// The flag is set before recursing into targets, so a path that loops back here ends
		// instead of recursing forever.
		setTranslated(true);

		// Process the incoming lines of the join
		String dveCode = "";
		String body = "";

		// Declare the single state "tr" and make it the initial one
		addDVEStateVariable("tr");
		setInitialState("tr");
		body += "trans\n";

		// fetch the source nodes
		List<Shape> sourceNodes = getSourceNodes();
		// Have just the target node
		Shape targetNode = getTargetNodes().get(0);

		List<String> vars = getLocalMemoryVariables(sourceNodes);
		addIntoLocalDVEVariables(vars, "int", "0");
		addIntoGlobalDVEVariables(getSuc(), "int", "0");

		// Abort variables are indexed by source position, so getAbt(i) always pairs with
		// sourceNodes.get(i) in every loop below.
		for (int i = 0; i < sourceNodes.size(); i++) {
			addIntoGlobalDVEVariables(getAbt(i), "int", "0");
		}

		List<String> allLines = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();

		String line = "";
		String guard = "";
		String effect = "";

		// Check if the context is real
		if (isContextReal(context)) {

			for (int i = 0; i < sourceNodes.size(); i++) {

				// One transition per source: it fires while that source's success counter is
				// positive, consumes one token, records it in the source's memory and raises this
				// join's success counter.
				guard = chkContextOk(context) + " & " + sourceNodes.get(i).getSuc(this) + " > 0";

				effect = refreshLocalMemory(vars) + ", " + incrVar(sourceNodes.get(i).getMem()) + ", "
						+ decrVar(sourceNodes.get(i).getSuc(this)) + " , " + isWinningSpecCompetition(targetNode) + incrVar(getSuc());

				lines = getTxLines("tr", "tr", guard, effect);
				allLines.addAll(lines);
			}

			for (int i = 0; i < sourceNodes.size(); i++) {

				// Under an aborting context, each pending source token is consumed and turned into
				// that source's abort signal instead of a success.
				guard = chkContextAbt(context) + " & " + sourceNodes.get(i).getSuc(this) + " > 0";

				effect = decrVar(sourceNodes.get(i).getSuc(this)) + ", " + incrVar(getAbt(i));

				lines = getAbtTxLines("tr", "tr", guard, effect);

				allLines.addAll(lines);

			}

		} else { // fictitious context
			for (int i = 0; i < sourceNodes.size(); i++) {

				guard = sourceNodes.get(i).getSuc(this) + " > 0";

				effect = refreshLocalMemory(vars) + ", " + decrVar(sourceNodes.get(i).getSuc(this)) + ", " + incrVar(sourceNodes.get(i).getMem()) + ", "
						+ incrVar(getSuc());

				lines = getTxLines("tr", "tr", guard, effect);

				allLines.addAll(lines);

			}
		}

		// Add the effect on compensable source nodes
		if (Utility.isCompensableTask(targetNode)) {

			for (int i = 0; i < sourceNodes.size(); i++) {
				// When the compensable target raises its abort and source i has already passed a
				// token, the abort is handed back to source i.
				guard = targetNode.getRAbt(this) + " > 0 & " + sourceNodes.get(i).getMem() + " > 0";

				effect = refreshLocalMemory(vars) + ", " + incrVar(getAbt(i)) + ", " + decrVar(targetNode.getRAbt(this));

				lines = getAbtTxLines("tr", "tr", guard, effect);

				allLines.addAll(lines);

			}
		}

		// Write the join outgoing lines
		for (int i = 0; i < allLines.size(); i++) {
			// Lines are comma-separated and the block ends with ";", so three lines a, b, c give
			// "a,\nb,\nc;\n". With no lines the block is just "trans\n;\n".
			body += allLines.get(i);
			if (i + 1 < allLines.size()) { // not for the last one
				body += ",\n";
			}
		}

		body += ";\n";
		body += getFooterDVE();

		// The header and state declaration must come before the transition body.
		dveCode += getHeaderDVE();
		dveCode += getDVEStateVariableStmt();
		dveCode += body;

		// Write outgoing lines
		List<Shape> targetNodes = getTargetNodes();

		for (Shape sNode : targetNodes) {
			// Compensable join targets are skipped here; they are translated from elsewhere.
			if (sNode instanceof CompensableJoinTask)
				continue; // compensable joins are not translated from here
			dveCode += sNode.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		}

		return dveCode;
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
			String cmpFail, int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParserConfigurationException, SAXException {
		// This guard works as in the DVE translation: a join already translated yields an empty
		// string.
		if (isTranslated()) {
			return "";
		}

		setTranslated(true);
		readPropertiesFile(wfProperty);

		// Process the incoming lines of the join
		addLocalVariablesIntoListJ(variables);

		String javaCode = getHeaderJava(true, false, false, false, false, false);

		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();

		// fetch the source nodes
		List<Shape> sourceNodes = getSourceNodes();
		// Has just the target node
		Shape targetNode = getTargetNodes().get(0);

		// Unlike the DVE translation, the local memory variables are declared as globals here.
		List<String> vars = getLocalMemoryVariables(sourceNodes);

		for (int i = 0; i < vars.size(); i++) {
			addIntoGlobalDVEVariables(vars.get(i), "int", "0");
		}

		addIntoGlobalDVEVariables(getSuc(), "int", "0");

		for (int i = 0; i < sourceNodes.size(); i++) {
			addIntoGlobalDVEVariables(getAbt(i), "int", "0");
		}

		String guard = "";

		// Check if the context is real
		if (isContextReal(context)) {

			for (int i = 0; i < sourceNodes.size(); i++) {

				guard = chkContextOkJ(context) + " & " + mapStmt(sourceNodes.get(i).getSuc(this), " > 0");

				/*
				 * Declare ACTION Method
				 */
				mao.createCondition(guard, "_ACTION");
				maction.createCondition(guard);

				// Each guarded branch appends its condition to the available-operation method and
				// to the action or abort method, keeping both in the same order.
				refreshLocalMemory(vars, maction);
				maction.addIncrStmt(sourceNodes.get(i).getMem());
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
				isWinningSpecCompetitionJ(targetNode, maction);
				maction.addIncrStmt(getSuc());
				maction.addReturnStmt();
			}

			for (int i = 0; i < sourceNodes.size(); i++) {

				guard = chkContextAbtJ(context) + " & " + mapStmt(sourceNodes.get(i).getSuc(this), " > 0");

				/*
				 * Declare ABORT Method
				 */
				mao.createCondition(guard, "_ABORT");
				mabort.createCondition(guard);

				mabort.addDecrStmt(sourceNodes.get(i).getSuc(this));
				mabort.addIncrStmt(getAbt(i));
				mabort.addReturnStmt();

			}

		} else { // fictitious context
			for (int i = 0; i < sourceNodes.size(); i++) {

				guard = mapStmt(sourceNodes.get(i).getSuc(this), " > 0");

				/*
				 * Declare ACTION Method
				 */
				mao.createCondition(guard, "_ACTION");
				maction.createCondition(guard);

				refreshLocalMemory(vars, maction);
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
				maction.addIncrStmt(sourceNodes.get(i).getMem());
				maction.addIncrStmt(getSuc());
				maction.addReturnStmt();
			}
		}

		// Add the effect on compensable source nodes
		if (Utility.isCompensableTask(targetNode)) {
			for (int i = 0; i < sourceNodes.size(); i++) {
				guard = mapStmt(targetNode.getRAbt(this), "> 0") + "  & " + mapStmt(sourceNodes.get(i).getMem(), " > 0");

				/*
				 * Declare ABORT Method
				 */
				mao.createCondition(guard, "_ABORT");
				mabort.createCondition(guard);

				refreshLocalMemory(vars, mabort);
				mabort.addIncrStmt(getAbt(i));
				mabort.addDecrStmt(targetNode.getRAbt(this));
				mabort.addReturnStmt();
			}
		}

		// Available operations come first, then action, then abort, so the generated class lists
		// its methods in this order.
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();

		javaCode += getFooterJava();

		// The service file is written before the targets are translated, so it exists even when a
		// target translation throws.
		createJavaServiceFile(javaCode); // make a java class for this shape

		String appContextTag = getAppContextTag();

		// Write outgoing lines
		List<Shape> targetNodes = getTargetNodes();

		for (Shape sNode : targetNodes) {
			if (sNode instanceof CompensableJoinTask)
				continue; // compensable joins are not translated from here
			appContextTag += sNode.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		return appContextTag;
	}
}
