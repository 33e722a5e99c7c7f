/*
 * Holds the translation shared by compensable splits: it declares the split's counters, builds the
 * DVE process or Java service for a split whose branches all start at once, and then recurses into
 * the branches and the corresponding join. The DVE and Java routes mirror each other: a forward
 * step that consumes the incoming token, sets the OK variable to a caller-given value and puts one
 * token on each branch; an abort taken when the context has aborted; and an abort that waits for
 * all branches. Each translation method returns early once the split is marked translated.
 */
package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * A split task of the compensable flow. A split whose branches run concurrently (parallel,
 * speculative) puts a token on every branch and sets its OK variable, which the tasks inside
 * check as their context; it aborts back once every branch has returned its abort. The branches
 * are translated in a context holding the split, then the join.
 */
public abstract class CompensableSplitTask extends SplitTask {

	private static final long serialVersionUID = 1;

	public CompensableSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * Declares the split's variables: a success counter per branch, its abort counter and its OK
	 * variable.
	 */
	protected void addSplitVariables() {
		// Branch i is counted by getSuc(i), so a split with three targets declares getSuc(0) to
		// getSuc(2).
		for (int i = 0; i < getTargetNodes().size(); i++) {
			addIntoGlobalDVEVariables(getSuc(i), "int", "0");
		}
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		addIntoGlobalDVEVariables(getOk(), "int", "0");
	}

	/**
	 * Translates the branches in a context holding this split, then the join.
	 */
	protected String translateBranchesToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) throws InternalError, ParseException,
			FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// A copy, so the caller's context list is left unchanged while every branch and the join
		// see this split appended at its end.
		List<Shape> branchContext = new ArrayList<Shape>(context);
		branchContext.add(this);
		String dveCode = "";
		for (Shape target : getTargetNodes()) {
			dveCode += target.translateToDVE(branchContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		}
		// The join is translated after all branches, so its code follows theirs.
		return dveCode + getCorrespondingJoinTask().translateToDVE(branchContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart,
				cmpAbtEnd, cmpFail, cloneCounter, false);
	}

	protected String translateBranchesToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) throws InternalError, ParseException,
			FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		List<Shape> branchContext = new ArrayList<Shape>(context);
		branchContext.add(this);
		String appContextTag = "";
		for (Shape target : getTargetNodes()) {
			appContextTag += target.translateToJava(branchContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
		return appContextTag + getCorrespondingJoinTask().translateToJava(branchContext, wfProperty, cmpStart, cmpEnd,
				cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
	}

	/**
	 * okValue is the value the OK variable starts with when the split fires.
	 */
	protected String translateConcurrentToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart,
			String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter,
			boolean isFirstCmpableTask, int okValue) throws InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		this.wProperty = wfProperty;
		addDVEStateVariable("tr");
		setInitialState("tr");
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		addSplitVariables();
		// Only the first compensable task appends the workflow reset composition, and only to its
		// abort effects.
		String reset = isFirstCmpableTask ? ", " + DVETranslator.getWorkflowResetComposition() : "";

		List<String> allLines = new ArrayList<String>();
		// With two branches the effect reads: decrement the source's counter for this edge, set OK
		// to okValue, increment getSuc(0), increment getSuc(1).
		String effect = decrVar(sourceNode.getSuc(this)) + ", " + setVar(getOk(), String.valueOf(okValue));
		for (int i = 0; i < targetNodes.size(); i++) {
			effect += ", " + incrVar(getSuc(i));
		}
		// With a real context the forward step also needs the context OK check, and a second
		// transition, under the context abort check, turns the arriving token straight into this
		// split's abort without starting any branch.
		if (isContextReal(context)) {
			allLines.addAll(getTxLines("tr", "tr", chkContextOk(context) + " & " + sourceNode.getSuc(this) + " > 0", effect));
			allLines.addAll(getAbtTxLines("tr", "tr", chkContextAbt(context) + " & " + sourceNode.getSuc(this) + " > 0",
					decrVar(sourceNode.getSuc(this)) + ", " + incrVar(getAbt()) + reset));
		} else {
			// Without a real context only the plain token guard is used and no early abort exists.
			allLines.addAll(getTxLines("tr", "tr", sourceNode.getSuc(this) + " > 0", effect));
		}
		String guard = "";
		effect = "";
		for (int i = 0; i < targetNodes.size(); i++) {
			// For two branches the guard has the form A > 0 & B > 0, where each name is the abort
			// a branch returns along its edge to this split.
			guard += (i > 0 ? " & " : "") + targetNodes.get(i).getRAbt(this) + " > 0";
			effect += decrVar(targetNodes.get(i).getRAbt(this)) + ", ";
		}
		// The joint abort consumes one abort from every branch, clears OK and raises this split's
		// abort counter, followed by the reset when this is the first compensable task.
		allLines.addAll(getAbtTxLines("tr", "tr", guard, effect + resetVar(getOk()) + ", " + incrVar(getAbt()) + reset));

		String dveCode = getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", allLines) + ";\n" + getFooterDVE();
		// This split's process comes first, followed by the code of its branches and join.
		return dveCode + translateBranchesToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
	}

	/**
	 * Adds the abort taken when a token arrives while the context has aborted, and returns the
	 * guard of the forward action.
	 */
	protected String addContextAbortJ(List<Shape> context, Shape sourceNode, MethodAvailableOperation mao, MethodAbort mabort)
			throws InternalError {
		String guard = mapStmt(sourceNode.getSuc(this), " > 0");
		// Without a real context nothing is added to mabort and the bare token guard is returned.
		if (isContextReal(context)) {
			String abtGuard = chkContextAbtJ(context) + " & " + guard;
			mao.createCondition(abtGuard, "_ABORT");
			mabort.createCondition(abtGuard);
			mabort.addDecrStmt(sourceNode.getSuc(this));
			mabort.addIncrStmt(getAbt());
			mabort.addReturnStmt();
			guard = chkContextOkJ(context) + " & " + guard;
		}
		return guard;
	}

	protected String translateConcurrentToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart,
			String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, int okValue)
			throws InternalError, ParseException, FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParserConfigurationException, SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		readPropertiesFile(wfProperty);
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		addSplitVariables();
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();

		// Must run before the forward condition is built: it may add the context abort block to
		// mabort, and the guard it returns carries the context OK check when the context is real.
		String guard = addContextAbortJ(context, sourceNode, mao, mabort);
		mao.createCondition(guard, "_ACTION");
		maction.createCondition(guard);
		maction.addDecrStmt(sourceNode.getSuc(this));
		maction.addSetStmt(getOk(), okValue);
		for (int i = 0; i < targetNodes.size(); i++) {
			maction.addIncrStmt(getSuc(i));
		}
		maction.addReturnStmt();

		guard = "";
		for (int i = 0; i < targetNodes.size(); i++) {
			guard += (i > 0 ? " & " : "") + mapStmt(targetNodes.get(i).getRAbt(this), " > 0");
		}
		mao.createCondition(guard, "_ABORT");
		mabort.createCondition(guard);
		for (Shape target : targetNodes) {
			mabort.addDecrStmt(target.getRAbt(this));
		}
		mabort.addResetStmt(getOk());
		mabort.addIncrStmt(getAbt());
		mabort.addReturnStmt();
		// The header's first flag is always true here because mabort always holds at least the
		// joint abort block.
		createJavaServiceFile(getHeaderJava(true, false, false, false, false, false) + mao + maction + mabort + getFooterJava());

		String appContextTag = getAppContextTag();
		// This service's tag comes before the tags of the branches and the join.
		return appContextTag + translateBranchesToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
	}
}
