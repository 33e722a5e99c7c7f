/*
 * Translates the join of a speculative split into a DVE process and a Java service with matching
 * transitions. Each incoming branch's success is passed on as the join's success, and that branch
 * is recorded in its memory variable together with the text from isWinningSpecCompetition for the
 * target. An abort from the target goes to the abort variable of the recorded branch. The join
 * translates in the context outside its split, then translates every target that is not a
 * compensable join in that same context.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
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
 * Join of a speculative split: passes on the token of the branch that wins the competition and
 * remembers that branch, so that an abort coming back from its target compensates the winner.
 * The winner has reset the split's OK variable, so the join and the shapes after it are outside
 * the split's context.
 */
public class SpeculativeJoinTask extends CompensableJoinTask {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "SpeculativeJoinTask";

	public SpeculativeJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * The OK variable of the corresponding speculative split. The branch that wins the competition
	 * resets it, so the other branches see that they lost.
	 */
	public String getCorrSplitsOkVar() {
		// The split needs a workflow property to name its OK variable, so this join passes its own
		// first. translateToDVE sets wProperty, so call this method after it has run.
		getCorrespondingSplitTask().setwProperty(wProperty);
		return getCorrespondingSplitTask().getOk();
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
		// A copy is edited so the caller's list stays unchanged. Removing the split leaves the
		// enclosing context, which the guards and the following shapes use.
		List<Shape> outerContext = new ArrayList<Shape>(context);
		outerContext.remove(getCorrespondingSplitTask());
		List<Shape> sourceNodes = getSourceNodes();
		Shape targetNode = getTargetNodes().get(0);
		// One memory variable per source, local to this process in DVE; the Java path declares
		// them as globals instead.
		List<String> vars = getLocalMemoryVariables(sourceNodes);
		addIntoLocalDVEVariables(vars, "int", "0");
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		// One abort variable per source, indexed like sourceNodes, so three branches give
		// getAbt(0) to getAbt(2).
		for (int i = 0; i < sourceNodes.size(); i++) {
			addIntoGlobalDVEVariables(getAbt(i), "int", "0");
		}

		List<String> allLines = new ArrayList<String>();
		boolean real = isContextReal(outerContext);
		for (int i = 0; i < sourceNodes.size(); i++) {
			String suc = sourceNodes.get(i).getSuc(this);
			// For branch i, the effect applies refreshLocalMemory, marks branch i's memory,
			// consumes its success, adds the competition text for the target and passes the token
			// on.
			String effect = refreshLocalMemory(vars) + ", " + incrVar(sourceNodes.get(i).getMem()) + ", " + decrVar(suc) + ", "
					+ isWinningSpecCompetition(targetNode) + incrVar(getSuc());
			allLines.addAll(getTxLines("tr", "tr", (real ? chkContextOk(outerContext) + " & " : "") + suc + " > 0", effect));
			// Only in a real outer context: an abort of that context while branch i's token waits
			// becomes branch i's abort.
			if (real) {
				allLines.addAll(getAbtTxLines("tr", "tr", chkContextAbt(outerContext) + " & " + suc + " > 0",
						decrVar(suc) + ", " + incrVar(getAbt(i))));
			}
			// When the target can abort back, its abort goes to the branch whose memory variable
			// is positive, so the recorded branch is the one compensated.
			if (Utility.isCompensableTask(targetNode)) {
				allLines.addAll(getAbtTxLines("tr", "tr", targetNode.getRAbt(this) + " > 0 & " + sourceNodes.get(i).getMem() + " > 0",
						refreshLocalMemory(vars) + ", " + incrVar(getAbt(i)) + ", " + decrVar(targetNode.getRAbt(this))));
			}
		}

		String dveCode = getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", allLines) + ";\n" + getFooterDVE();
		// Compensable joins are skipped; the other targets continue with the outer context and a
		// false first-task flag.
		for (Shape target : getTargetNodes()) {
			if (!(target instanceof CompensableJoinTask)) {
				dveCode += target.translateToDVE(outerContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
			}
		}
		return dveCode;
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
		readPropertiesFile(wfProperty);
		List<Shape> outerContext = new ArrayList<Shape>(context);
		outerContext.remove(getCorrespondingSplitTask());
		List<Shape> sourceNodes = getSourceNodes();
		Shape targetNode = getTargetNodes().get(0);
		List<String> vars = getLocalMemoryVariables(sourceNodes);
		// Unlike the DVE path, the memory variables are declared as globals here.
		for (String var : vars) {
			addIntoGlobalDVEVariables(var, "int", "0");
		}
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		for (int i = 0; i < sourceNodes.size(); i++) {
			addIntoGlobalDVEVariables(getAbt(i), "int", "0");
		}
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();

		boolean real = isContextReal(outerContext);
		for (int i = 0; i < sourceNodes.size(); i++) {
			String suc = sourceNodes.get(i).getSuc(this);
			// Same guard as the DVE transition, built in Java form by chkContextOkJ and mapStmt.
			String guard = (real ? chkContextOkJ(outerContext) + " & " : "") + mapStmt(suc, " > 0");
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			refreshLocalMemory(vars, maction);
			maction.addIncrStmt(sourceNodes.get(i).getMem());
			maction.addDecrStmt(suc);
			isWinningSpecCompetitionJ(targetNode, maction);
			maction.addIncrStmt(getSuc());
			maction.addReturnStmt();
			if (real) {
				guard = chkContextAbtJ(outerContext) + " & " + mapStmt(suc, " > 0");
				mao.createCondition(guard, "_ABORT");
				mabort.createCondition(guard);
				mabort.addDecrStmt(suc);
				mabort.addIncrStmt(getAbt(i));
				mabort.addReturnStmt();
			}
			// The abort from the target goes to the recorded branch, as in the DVE process, and is
			// added to mabort next to the context aborts.
			if (Utility.isCompensableTask(targetNode)) {
				guard = mapStmt(targetNode.getRAbt(this), " > 0") + " & " + mapStmt(sourceNodes.get(i).getMem(), " > 0");
				mao.createCondition(guard, "_ABORT");
				mabort.createCondition(guard);
				refreshLocalMemory(vars, mabort);
				mabort.addIncrStmt(getAbt(i));
				mabort.addDecrStmt(targetNode.getRAbt(this));
				mabort.addReturnStmt();
			}
		}
		createJavaServiceFile(getHeaderJava(true, false, false, false, false, false) + mao + maction + mabort + getFooterJava());

		String appContextTag = getAppContextTag();
		// As in the DVE path, targets other than compensable joins are translated with the outer
		// context and their tags are appended.
		for (Shape target : getTargetNodes()) {
			if (!(target instanceof CompensableJoinTask)) {
				appContextTag += target.translateToJava(outerContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
			}
		}
		return appContextTag;
	}
}
