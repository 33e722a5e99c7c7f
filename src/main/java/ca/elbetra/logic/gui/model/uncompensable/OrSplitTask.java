/*
 * Models an OR-split node of a workflow diagram and translates it both into a DVE model process
 * and into a generated Java service. readPropertiesFile parses the task's companion Java source
 * for variables, init, action and finalize statements and branch conditions, and falls back to one
 * always-true branch per outgoing connection when that file cannot be read. Both translators mark
 * the task as translated before emitting anything. Each then emits a step that takes one token
 * from the first source node's counter for this task, resets a total-token counter and adds a
 * token to every branch counter whose condition holds. Finally it recurses into each target node,
 * appending the targets' output to its own. translateToDVE uses the branches field as it already
 * stands, while translateToJava refills it through readPropertiesFile first.
 */
package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.TraditionalSplitTask;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class OrSplitTask extends TraditionalSplitTask
{
	public static final String TYPE = "OrSplitTask"; //$NON-NLS-1$

	@Override
	public String getType()
	{
		return TYPE;
	}

	/**
	 * Both images are created once, when the class is initialised, and are shared by every
	 * OrSplitTask.
	 */
	private static final Image SPLIT_TASK_IMAGE = createImage("icons/orsplit.png"); //$NON-NLS-1$
	private static final Image SPLIT_TASK_ICON = createImage("icons/iconorsplit.png"); //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

	public OrSplitTask(ShapesDiagram container, String labelString)
	{
		super(container, labelString);
	}

	@Override
	public Image getIcon()
	{
		return SPLIT_TASK_ICON;
	}

	public static Image getImage()
	{
		return SPLIT_TASK_IMAGE;
	}

	@Override
	public String toString()
	{
		return getTaskLabel().getLabelString();
	}

	/**
	 * Names the per-task global counter of branches taken in one firing; a task named Split1 gives
	 * "_Split1_TT".
	 */
	public String getTotalTokenVar()
	{
		return "_" + getName() + "_TT";
	}

	@Override
	protected void readPropertiesFile(WorkflowProperty wProperty) throws InternalError, ParseException
	{
		try
		{
			this.wProperty = wProperty;

			String containerName = wProperty.getContainer();
			String workflowName = wProperty.getWorkflowName();

			// The companion source lives in the workflow's folder and is named after the task, so
			// workflow "wf" and task "Split1" give wf/Split1.java with the platform separator.
			String fileName = workflowName + File.separator + getName() + "." + "java";
			File inputFile = IOUtil.getFile(containerName, fileName);
			String fileContent = MethodParser.getFileContent(inputFile);
			// The same list is handed to the variable, init and branch parsers, and variables are
			// parsed first because the init and finalize parsers take the parsed variables.
			List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();

			variables = VariableParser.parseFileForVariable(fileContent, fileName, enumInfos, wProperty);
			stmtInit = MethodParser.parseFwdInitMethod(fileContent, fileName, variables, enumInfos);
			stmtAction = MethodParser.parseFwdActionMethod(fileContent, fileName);
			stmtFinal = MethodParser.parseFwdFinalizeMethod(fileContent, fileName, variables);
			addGlobalVariablesIntoList(variables);

			branches = MethodParser.parseBranchConditionOnly(this,fileContent, enumInfos, inputFile.getAbsolutePath());
			Branch.prepareDefaultBranchForOR(branches);
		}
		catch (IOException ex)
		{
			/* we cannot read the java file, so every branch is unconditional */
			branches = new ArrayList<Branch>();
			// One branch is built per outgoing connection, numbered from 1; three connections give
			// branches 1, 2 and 3, each with condition " 1 == 1 ", so every target receives a
			// token.
			int noConns = getSourceConnections(false).size();

			int brNo = 1;
			for (int i = 0; i < noConns; i++)
			{
				Branch br = new Branch();
				br.setBranchNumber(brNo++);
				br.setCondition(" 1 == 1 ");
				branches.add(br);
			}
			return;
		}
		catch (FileNotFoundException fe)
		{
			// The project's own FileNotFoundException gets the same always-true fallback as an
			// unreadable file.
			branches = new ArrayList<Branch>();
			int noConns = getSourceConnections(false).size();

			int brNo = 1;
			for (int i = 0; i < noConns; i++)
			{
				Branch br = new Branch();
				br.setBranchNumber(brNo++);
				br.setCondition(" 1 == 1 ");
				branches.add(br);
			}
			return;
		}
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
					throws InternalError, ParseException, FileNotFoundException, IOException, CoreException,
					ClassNotFoundException, javax.xml.parsers.ParserConfigurationException,
					org.xml.sax.SAXException
	{
		// Translation recurses through target nodes, so a task reached again through another path
		// returns nothing instead of emitting its process twice.
		if (isTranslated())
		{
			return "";
		}
		setTranslated(true);

		String dveCode = "";
		String body = "";

		dveCode += getHeaderDVE();

		/****** add state variable for this task ***********/
		addDVEStateVariable("tr");
		setInitialState("tr");
		/**** end state variable ***************************/
		body += "trans\n"; //$NON-NLS-1$

		// Only the first source node is used, and get(0) throws if the split has no source.
		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();

		addIntoGlobalDVEVariables(getTotalTokenVar(), "int", "0");

		// The transition is enabled only while the source node's success counter for this task is
		// positive.
		String guard = sourceNode.getSuc(this) + " > 0 ";
		// Firing consumes that token and zeroes the total so it counts only the branches taken in
		// this firing.
		String effect = decrVar(sourceNode.getSuc(this)) + " , " + getTotalTokenVar() + " = 0";

		for (int i = 0; i < branches.size(); i++)
		{
			Branch br = branches.get(i);
			String condition = br.getCondition();

			addIntoGlobalDVEVariables(getSuc(i), "int", "0");

			// Each branch index i gets its own global counter starting at 0, and both its
			// increment and the total's increment are written together with that branch's
			// condition in parentheses.
			effect += ", " + incrVar(getSuc(i)) + " * (" + condition + " ) , " + incrVar(getTotalTokenVar()) + " * ("
					+ condition + ")";
		}

		// The transition lines are joined with ",\n" and the block is closed by the ";" appended
		// below.
		List<String> lines = getTxLines("tr", "tr", guard, effect);
		for (int i = 0; i < lines.size(); i++)
		{
			body += lines.get(i);
			if (i + 1 < lines.size())
				body += ",\n";
		}

		body += ";\n";
		body += getFooterDVE();

		dveCode += getDVEStateVariableStmt();
		dveCode += body;

		/* translate target tasks */
		for (Shape target : targetNodes)
		{
			// A compensable target starts with an empty context and isFirstCmpableTask set to
			// true, while any other target inherits the caller's context.
			if (Utility.isCompensableTask(target))
			{
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);
			}
			else
			{
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
			}
		}

		return dveCode;
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter)
					throws InternalError, ParseException, FileNotFoundException, IOException, CoreException,
					ClassNotFoundException, javax.xml.parsers.ParserConfigurationException,
					org.xml.sax.SAXException
	{
		if (isTranslated())
		{
			return "";
		}
		setTranslated(true);

		// Branch conditions are reread here, so the Java path does not depend on an earlier call.
		readPropertiesFile(wfProperty);

		String javaCode = getHeaderJava(false, false, true, false, false, false);

		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction action = new MethodAction();

		Shape sourceNode = getSourceNodes().get(0);
		List<Shape> targetNodes = getTargetNodes();

		addIntoGlobalDVEVariables(getTotalTokenVar(), "int", "0");

		String guard = mapStmt(sourceNode.getSuc(this), " > 0 ");
		// The _ACTION operation is offered only when the source counter for this task is positive.
		availableOperation.createCondition(guard, "_ACTION");
		action.createCondition(guard);
		action.addDecrStmt(sourceNode.getSuc(this));
		action.addResetStmt(getTotalTokenVar());

		/* else */
		action.createElseCondition();
		action.addReturnStmtOnly();
		/* end else */

		for (int i = 0; i < branches.size(); i++)
		{
			addIntoGlobalDVEVariables(getSuc(i), "int", "0");

			// Branch i is asked for by its 1-based number, so the loop's i = 0 maps to branch 1,
			// matching the numbering the fallback assigns.
			action.createCondition("getBranchCondition(instanceId, " + (i + 1) + ")");
			action.addIncrStmt(getSuc(i));
			action.addIncrStmt(getTotalTokenVar());
		}
		action.createCondition("");
		action.setFlagDeclared(true);
		action.addSetFlagStmt();

		javaCode += availableOperation.toString();
		javaCode += action.toString();
		javaCode += getFooterJava();
		// This task's service file is written before its targets are translated.
		createJavaServiceFile(javaCode);

		/********* update the context file ********/
		String appContextTag = getAppContextTag();

		/* translate target tasks */
		for (Shape target : targetNodes)
		{
			appContextTag += target.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		return appContextTag;
	}
}
