/*
 * Generates a DVE process and a Java service for an alternative split that start the branches one
 * at a time. The first branch in order gets the token, and each abort coming back from a branch
 * passes the token to the next branch in the order held in branches. An abort from the last branch
 * aborts the split. Both translators mark the task translated first, so a second visit returns
 * empty text, and then append the translation of the branches. Only the Java path calls
 * readPropertiesFile itself.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableSplitTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Alternative split of the compensable flow: the branches are tried one after another in their order until one succeeds.
 */
public class AlternativeSplitTask extends CompensableSplitTask {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "AlternativeSplitTask";

	public AlternativeSplitTask(ShapesDiagram container, String labelString) {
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
	 * Reads the branch order from the task property file (getBranchOrder). Without a readable
	 * file the branches are tried in the order of their connections.
	 */
	@Override
	protected void readPropertiesFile(WorkflowProperty wProperty) throws InternalError, ParseException {
		super.readPropertiesFile(wProperty);
		try {
			String fileName = wProperty.getWorkflowName() + File.separator + getName() + ".java";
			File inputFile = IOUtil.getFile(wProperty.getContainer(), fileName);
			// The file path is the workflow name, the platform separator, the task name and .java.
			// A null result from the parser is handled below in the same way as a missing file.
			branches = MethodParser.parseBranchOrderOnly(this, MethodParser.getFileContent(inputFile), inputFile.getAbsolutePath());
		} catch (IOException e) {
			branches = null;
		} catch (FileNotFoundException e) {
			branches = null;
		}
		// Fallback numbering starts at 1 with empty conditions, so three outgoing connections give
		// the order 1, 2, 3.
		if (branches == null) {
			branches = new ArrayList<Branch>();
			for (int i = 1; i <= getSourceConnections(false).size(); i++) {
				branches.add(new Branch(i, ""));
			}
		}
	}

	/**
	 * The index of the target of the branch tried at the given position.
	 */
	private int target(int position) {
		// Branch numbers are 1-based and the target list is 0-based: with the order 3, 1, 2,
		// position 0 maps to target index 2.
		return branches.get(position).getBranchNumber() - 1;
	}

	/**
	 * Starts the first branch in order; an abort returned by a branch starts the next one, and by
	 * the last one aborts the split.
	 */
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
		// There is a single state tr, and every transition loops on it; only the guards on the
		// counters put the work in sequence.
		addDVEStateVariable("tr");
		setInitialState("tr");
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		addSplitVariables();
		// Only the first compensable task of the workflow appends the workflow reset to the
		// effects that abort the split.
		String reset = isFirstCmpableTask ? ", " + DVETranslator.getWorkflowResetComposition() : "";

		List<String> allLines = new ArrayList<String>();
		// Taking the token consumes one success of the source, sets the split's OK flag and gives
		// one success to the first branch in order.
		String effect = decrVar(sourceNode.getSuc(this)) + ", " + setVar(getOk()) + ", " + incrVar(getSuc(target(0)));
		// In a real context, an abort of the context seen while a token waits is passed upward as
		// the split's abort instead of starting a branch.
		if (isContextReal(context)) {
			allLines.addAll(getTxLines("tr", "tr", chkContextOk(context) + " & " + sourceNode.getSuc(this) + " > 0", effect));
			allLines.addAll(getAbtTxLines("tr", "tr", chkContextAbt(context) + " & " + sourceNode.getSuc(this) + " > 0",
					decrVar(sourceNode.getSuc(this)) + ", " + incrVar(getAbt()) + reset));
		} else {
			allLines.addAll(getTxLines("tr", "tr", sourceNode.getSuc(this) + " > 0", effect));
		}
		// There is one abort transition per position. With the order 2, 1, an abort from target 1
		// starts target 0, and an abort from target 0 resets OK and raises the split's abort.
		for (int k = 0; k < branches.size(); k++) {
			String abort = targetNodes.get(target(k)).getRAbt(this);
			effect = decrVar(abort) + ", ";
			if (k + 1 < branches.size()) {
				effect += incrVar(getSuc(target(k + 1)));
			} else {
				effect += resetVar(getOk()) + ", " + incrVar(getAbt()) + reset;
			}
			allLines.addAll(getAbtTxLines("tr", "tr", abort + " > 0", effect));
		}

		// The split's own process comes first, followed by the processes of its branches.
		String dveCode = getHeaderDVE() + getDVEStateVariableStmt() + "trans\n" + String.join(",\n", allLines) + ";\n" + getFooterDVE();
		return dveCode + translateBranchesToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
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
		// Unlike the DVE path, this path reads the property file itself, which also fills
		// branches.
		readPropertiesFile(wfProperty);
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		addSplitVariables();
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();

		// mao registers each guard under its _ACTION or _ABORT tag, and maction and mabort hold
		// the matching bodies.
		String guard = addContextAbortJ(context, sourceNode, mao, mabort);
		mao.createCondition(guard, "_ACTION");
		maction.createCondition(guard);
		maction.addDecrStmt(sourceNode.getSuc(this));
		maction.addSetStmt(getOk());
		maction.addIncrStmt(getSuc(target(0)));
		maction.addReturnStmt();
		// This is the same chain as the DVE transitions: each branch abort either starts the next
		// branch or, for the last one, resets OK and increments the split's abort.
		for (int k = 0; k < branches.size(); k++) {
			String abort = targetNodes.get(target(k)).getRAbt(this);
			guard = mapStmt(abort, " > 0");
			mao.createCondition(guard, "_ABORT");
			mabort.createCondition(guard);
			mabort.addDecrStmt(abort);
			if (k + 1 < branches.size()) {
				mabort.addIncrStmt(getSuc(target(k + 1)));
			} else {
				mabort.addResetStmt(getOk());
				mabort.addIncrStmt(getAbt());
			}
			mabort.addReturnStmt();
		}
		// The first header flag is true here, as in SpeculativeJoinTask, whose service also has an
		// abort method; ProgrammableCompensation, which has none, passes false.
		createJavaServiceFile(getHeaderJava(true, false, false, false, false, false) + mao + maction + mabort + getFooterJava());

		String appContextTag = getAppContextTag();
		return appContextTag + translateBranchesToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
	}
}
