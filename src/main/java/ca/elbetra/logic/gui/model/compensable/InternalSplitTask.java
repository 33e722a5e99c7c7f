/*
 * Models a compensable split node of a workflow diagram and translates it into a DVE
 * model-checking process and a generated Java service class. readPropertiesFile parses the node's
 * own Java service file into variables, forward and abort statements and one condition per branch.
 * If that file cannot be read or found, it falls back to plain, unconditioned branches.
 * translateToDVE and translateToJava each mark the node translated and emit its own code, then
 * translate every target node and finally the matching join task. translateToDVE reads branches by
 * target index but never calls readPropertiesFile, so it needs the branch list filled beforehand.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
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

public class InternalSplitTask extends CompensableSplitTask {
	
	/**
	 * Type tag returned by getType for this kind of node.
	 */
	public static final String TYPE = "InternalSplitTask";
	/**
	 * Both images are created once, when the class is loaded: getImage returns this one and
	 * getIcon returns the icon below.
	 */
	private static final Image SPLIT_TASK_IMAGE = createImage("icons/internalsplit.png");
	private static final Image SPLIT_TASK_ICON = createImage("icons/iconinternalsplit.png");
	private static final long serialVersionUID = 1L;
	
	public InternalSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public Image getIcon() {
		return SPLIT_TASK_ICON;
	}
	
	public static Image getImage() {
		return SPLIT_TASK_IMAGE;
	}
	
	@Override
	public String toString() {
		// Shows the node by its label text.
		return getTaskLabel().getLabelString();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void readPropertiesFile(WorkflowProperty wProperty) throws ca.elbetra.logic.gui.exception.InternalError, ParseException {
		try {
			this.wProperty = wProperty;
			String containerName = wProperty.getContainer();
			String workflowName = wProperty.getWorkflowName();
			// The service file sits under the workflow's folder and is named after the node;
			// workflow "order" and node "split1" give "order" + separator + "split1.java".
			String fileName = workflowName + File.separator + getName() + "." + "java";
			File inputFile = IOUtil.getFile(containerName, fileName);
			String fileContent = MethodParser.getFileContent(inputFile);
			// VariableParser fills enumInfos, which the init and branch parsers then read, so
			// variables must be parsed before those methods.
			List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();
			this.variables = VariableParser.parseFileForVariable(fileContent, fileName, enumInfos, wProperty);
			this.stmtInit = MethodParser.parseFwdInitMethod(fileContent, fileName, variables, enumInfos);
			this.stmtAction = MethodParser.parseFwdActionMethod(fileContent, fileName);
			this.stmtFinal = MethodParser.parseFwdFinalizeMethod(fileContent, fileName, variables);
			this.stmtAbtInit = MethodParser.parseAbtInitMethod(fileContent, fileName, variables, enumInfos);
			this.stmtAbtAction = MethodParser.parseAbortMethod(fileContent, fileName);
			this.stmtAbtFinal = MethodParser.parseAbtFinalizeMethod(fileContent, fileName, variables);
			addGlobalVariablesIntoList(variables);
			// Branch conditions are parsed after the globals are added; prepareBranchForINT then
			// adjusts the list.
			branches = MethodParser.parseBranchConditionOnly(this, fileContent, enumInfos, inputFile.getAbsolutePath());
			Branch.prepareBranchForINT(branches);
		} catch (IOException ex) {
			// Service file unreadable: fall back to one unconditioned branch per connection
			branches = new ArrayList<Branch>();
			// One branch per outgoing connection, numbered from 1; three connections give branches
			// 1, 2 and 3, each with an empty condition.
			int noConns = getSourceConnections(false).size();
			int brNo = 1;
			for (int i = 0; i < noConns; i ++) {
				Branch br = new Branch();
				br.setBranchNumber(brNo++);
				br.setCondition("");
				branches.add(br);
			}
		} catch (FileNotFoundException fe) {
			// Service file missing: fall back to one unconditioned branch per connection
			branches = new ArrayList<Branch>();
			int noConns = getSourceConnections(false).size();
			int brNo = 1;
			for (int i = 0; i < noConns; i ++) {
				Branch br = new Branch();
				br.setBranchNumber(brNo++);
				br.setCondition("");
				branches.add(br);
			}	
		}
	}
	
	@Override
	public String translateToDVE(
			List<Shape> context,
			WorkflowProperty wfProperty, 
			String cmpStart, 
			String cmpEnd, 
			String cmpAbtStart, 
			String cmpAbtEnd,
			String cmpFail,
			int cloneCounter,
			boolean isFirstCmpableTask) 
			throws 	ca.elbetra.logic.gui.exception.InternalError, 
					ParseException, 
					FileNotFoundException, 
					IOException, 
					CoreException, 
					ClassNotFoundException, 
					ParserConfigurationException, 
					SAXException {
		// A shape reached along several paths, such as a join, emits code only on its first visit
		// and an empty string afterwards.
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		
		String dveCode = "";
		String body = "";
		
		dveCode += getHeaderDVE();
		
		// The process has a single state "tr", and every transition built below loops from "tr"
		// back to "tr".
		addDVEStateVariable("tr");
		setInitialState("tr");
		body += ("trans" + "\n");
		
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		for (int i = 0; i < targetNodes.size(); i++) {
			// Each outgoing branch gets its own global success counter, plus one abort counter,
			// all starting at 0.
			addIntoGlobalDVEVariables(getSuc(i), "int", "0");
		}
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		
		List<String> allLines = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		String line = "";
		String guard = "";
		String effect = "";
		// In a real context, the forward transition also requires the context check, besides a
		// token in the source's success counter for this node.
		if (isContextReal(context)) {
			guard = chkContextOk(context) + " & " + sourceNode.getSuc(this) + " > 0 ";
			effect = decrVar(sourceNode.getSuc(this)) + " , ";
			for (int i = 0; i < targetNodes.size(); i++) {
				// Branches are read by target index, so the list needs at least as many entries as
				// there are targets.
				Branch br = branches.get(i);
				String condition = br.getCondition();
				if (condition.length() > 0) {
					// A non-empty condition is appended to the increment as the factor "*
					// (condition )"; an empty one leaves the increment plain.
					effect += incrVar(getSuc(i)) + " * (" + condition + " )";
				} else {
					effect += incrVar(getSuc(i));
				}
				// Separators go between effects only, never after the last.
				if (i + 1 < targetNodes.size()) {
					effect += ", ";
				}
			}
			
			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
			
			// Abort transition: consumes the source's token and bumps this node's abort counter.
			// The first compensable task also appends the workflow reset composition.
			guard = 
					chkContextAbt(context) + " & " + 
					sourceNode.getSuc(this) + " > 0";
			effect = 
					decrVar(sourceNode.getSuc(this)) + " , " +
					incrVar(getAbt());
			if (isFirstCmpableTask) {
				effect += 
						", " +  
						DVETranslator.getWorkflowResetComposition();
			}
			lines = getAbtTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
			
		} else {
			// Without a real context, only the source's success counter is tested.
			guard = sourceNode.getSuc(this) + " > 0 ";
			effect += decrVar(sourceNode.getSuc(this)) + " , ";
			for (int i = 0; i < targetNodes.size(); i++) {
				Branch br = branches.get(i);
				String condition = br.getCondition();
				if (condition.length() > 0) {
					effect += incrVar(getSuc(i)) + " * (" + condition + " )";
				} else {
					effect += incrVar(getSuc(i));
				}
				if (i + 1 < targetNodes.size()) {
					effect += ", ";
				}
			}
			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
		}
		
		// The reverse-abort guard joins one "> 0" test per target with "|", so it holds as soon as
		// any target's counter is positive.
		guard = "";
		for (int i = 0; i < targetNodes.size(); i++) {
			guard += targetNodes.get(i).getRAbt(this) + " > 0 ";
			if ((i+1) < targetNodes.size()) {
				guard += "| ";
			}
		}
		
		effect = "";
		// Each target's decrement is multiplied by its own "> 0" test, and the abort counter is
		// then incremented once.
		for (int i = 0; i < targetNodes.size(); i++) {
			effect += decrVar(targetNodes.get(i).getRAbt(this)) + 
						" * (" + targetNodes.get(i).getRAbt(this) + " > 0) , ";
		}
		effect += incrVar(getAbt());
		if (isFirstCmpableTask) {
			effect += 
					", " +  
					DVETranslator.getWorkflowResetComposition();
		}
		lines = getAbtTxLines("tr", "tr", guard, effect);
		allLines.addAll(lines);
		
		// Transitions are joined with ",\n", and the list is closed with ";" before the footer.
		for (int i = 0; i < allLines.size(); i++) {
			body += (allLines.get(i));
			if (i+1 < allLines.size()) {
				body += (",\n");
			}
		}
		
		body += ";\n";
		body += getFooterDVE();
		
		// The state declaration is placed ahead of the transition body.
		dveCode += getDVEStateVariableStmt();
		dveCode += body;
		
		for (Shape target: targetNodes) {
			// Targets are translated with isFirstCmpableTask false, so only this node may append
			// the workflow reset.
			dveCode += target.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		}
		
		// The join comes after all branches; the translated flag stops it from being emitted
		// twice.
		Shape joinTask = getCorrespondingJoinTask();
		dveCode += joinTask.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		
		return dveCode;
	}
	
	@Override
	public String translateToJava(
			List<Shape> context,
			WorkflowProperty wfProperty, 
			String cmpStart, 
			String cmpEnd, 
			String cmpAbtStart, 
			String cmpAbtEnd,
			String cmpFail,
			int cloneCounter) 
			throws 	ca.elbetra.logic.gui.exception.InternalError, 
					ParseException, 
					FileNotFoundException, 
					IOException, 
					CoreException, 
					ClassNotFoundException, 
					ParserConfigurationException, 
					SAXException {
		if (isTranslated()) {
			return "";
		}
		setTranslated(true);
		
		// Reparses the service file, so this node's branches and statements are current before any
		// code is generated.
		readPropertiesFile(wfProperty);
		String javaCode = getHeaderJava(true, false, true, false, false, false);
	
		// mao collects the availability guards for action and abort, while maction and mabort
		// build those method bodies.
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort();
		
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();
		// Registers the same counters as the DVE translation.
		for (int i = 0; i < targetNodes.size(); i++) {
			addIntoGlobalDVEVariables(getSuc(i), "int", "0");
		}
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		
		String guard = "";
		
		if (isContextReal(context)) {
			guard = chkContextOkJ(context);
			String vGuard = guard + " & " + mapStmt(sourceNode.getSuc(this), " > 0 ");
			
			mao.createCondition(vGuard, "_ACTION");
			
			maction.createCondition(vGuard);
			maction.addDecrStmt(sourceNode.getSuc(this));
			for (int i = 0; i < targetNodes.size(); i++) {
				// Each branch re-tests the context guard together with
				// getBranchCondition(instanceId, n). Here n is 1-based, matching the branch
				// numbers.
				maction.createCondition(guard);
				maction.appendCondition(("getBranchCondition(" + 
						"instanceId, " + 
						(i + 1) + ")"));
				maction.addIncrStmt(getSuc(i));
				maction.addReturnStmt();
			}
			
			guard = 
					chkContextAbtJ(context) + " & " +
					mapStmt(sourceNode.getSuc(this), " > 0");
			
			mao.createCondition(guard, "_ABORT");
			
			mabort.createCondition(guard);
			mabort.addDecrStmt(sourceNode.getSuc(this));
			mabort.addIncrStmt(getAbt());
			mabort.addReturnStmt();
			
		} else {
			guard = mapStmt(sourceNode.getSuc(this), " > 0 ");
			
			mao.createCondition(guard, "_ACTION");
			
			maction.createCondition(guard);
			maction.addDecrStmt(sourceNode.getSuc(this));
			for (int i = 0; i < targetNodes.size(); i++) {
				// The source was decremented above, so a branch tests only its own condition.
				maction.createCondition("");
				maction.appendCondition(("getBranchCondition(" + 
						"instanceId, " + 
						(i + 1) + ")"));
				maction.addIncrStmt(getSuc(i));
				maction.addReturnStmt();
			}
		}
		
		guard = "";
		for (int i = 0; i < targetNodes.size(); i++) {
			guard += mapStmt(targetNodes.get(i).getRAbt(this), " > 0 ");
			if ((i+1) < targetNodes.size()) {
				guard += "| ";
			}
		}
		
		// Abort is offered when any target's counter is positive, as in the DVE guard.
		mao.createCondition(guard, "_ABORT");
		
		// The outer abort block bumps the abort counter once. Each nested block then decrements
		// one target's counter only when it is positive.
		mabort.createCondition(guard);
		mabort.addIncrStmt(getAbt());
		for (int i = 0; i < targetNodes.size(); i++) {
			String condition = mapStmt(targetNodes.get(i).getRAbt(this), " > 0");
			mabort.createCondition(condition);
			mabort.addDecrStmt(targetNodes.get(i).getRAbt(this));
			mabort.addReturnStmt();
		}
		
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += getFooterJava();
		// This node's service file is written before its targets and join write theirs.
		createJavaServiceFile(javaCode);
		
		// The return value is this node's app-context tag followed by the tags from each target
		// and from the join.
		String appContextTag = getAppContextTag();
		for (Shape target: targetNodes) {
			appContextTag += target.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
		
		Shape joinTask = getCorrespondingJoinTask();
		appContextTag += joinTask.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		
		return appContextTag;
	}
}
