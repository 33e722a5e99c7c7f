package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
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

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Implements the functionality of XorSplit Connector
 */
public class XorSplitTask extends TraditionalSplitTask {

	// type of the Split Connector
	public static final String TYPE = "XorSplitTask";
	
	// Image of the split task on canvas
	private static final Image SPLIT_TASK_IMAGE = createImage("icons/xorsplit.png");

	// icon of the Split Connector
	private static final Image SPLIT_TASK_ICON = createImage("icons/iconxorsplit.png");
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a Split Task with a given label.
	 * @param container		reference to the parent
	 * @param labelString	label of the task (it is also the name of the task)
	 */
	public XorSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * Returns the type of the Split Task
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * Returns the image associated with the Split Task
	 */
	public Image getIcon() {
		return SPLIT_TASK_ICON; 
	}

	/**
	 * Returns the image associated with the Split Task
	 */
	public static Image getImage() {
		return SPLIT_TASK_IMAGE;
	}

	/**
	 * Returns the label of the Split task.
	 */
	public String toString(){
		return getTaskLabel().getLabelString();
	}
	
	/**
	 * Reads the properties file associated with the Split Connector.
	 * If the file cannot be read, one default branch per connection is created.
	 * @throws ParseException
	 */
	protected void readPropertiesFile(WorkflowProperty wProperty) throws ca.elbetra.logic.gui.exception.InternalError, ParseException{
	try{
			// The property is stored before the file is read, so it is kept even when reading
			// fails.
			this.wProperty = wProperty;
		
			// retrieve the container
			String container = wProperty.getContainer();
			
			// retrieve the name of the workflow
			String workflowName = wProperty.getWorkflowName();
			
			// get the associated file name
			String fileName = workflowName + File.separator + getName()+"."+"java";
			// The file is looked up as the workflow name, a separator, then the task name with
			// ".java", inside the container.
			File inputFile = IOUtil.getFile(container, fileName);
			String fileContent = MethodParser.getFileContent(inputFile);
			
			// parse the variables declared in the file
			List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();
			variables = VariableParser.parseFileForVariable(fileContent, fileName, enumInfos, wProperty);

			// parse the statements from init, action and finalize methods
			stmtInit = MethodParser.parseFwdInitMethod(fileContent, fileName, variables, enumInfos);
			stmtAction = MethodParser.parseFwdActionMethod(fileContent, fileName);
			stmtFinal = MethodParser.parseFwdFinalizeMethod(fileContent, fileName, variables);
			
			// add all the global variables to variables
			addGlobalVariablesIntoList(variables);
			
			// Branch conditions and order come from the parsed file, and a ParseException is not
			// caught here and propagates.
			branches = MethodParser.parseBranchConditionAndOrder(this,fileContent, enumInfos, inputFile.getAbsolutePath());
			Branch.prepareDefaultBranch(branches);
		}
		catch(IOException ioe){
			// When the file cannot be read, one branch per outgoing connection is created,
			// numbered from 1, so three connections give branches 1, 2 and 3.
			branches = new ArrayList<Branch>();
			int noConns = this.getSourceConnections(false).size();					
			for(int i=0, brNo=1; i < noConns; i++, brNo++){
				Branch br = new Branch();	
				br.setBranchNumber(brNo);
				branches.add(br);
			}
		}
		catch(FileNotFoundException nfe){
			// This is the same fallback for a missing file.
			branches = new ArrayList<Branch>();
			int noConns = this.getSourceConnections(false).size();					
			for(int i=0, brNo=1; i < noConns; i++, brNo++){
				Branch br = new Branch();
				br.setBranchNumber(brNo);
				branches.add(br);
			}
		}
	}
		
	/**
	 * Translate the Split task into DVE code.
	 */
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		if(isTranslated()){
			return "";
		}
		
		// set translated as true
		setTranslated(true);
		
		String dveCode = "";
		String body = "";
		
		dveCode += getHeaderDVE();
		addDVEStateVariable("tr");
		setInitialState("tr");
		
		// add transition statements
		body += "trans\n";

		// get the source nodes
		Shape sourceNode = getSourceNodes().get(0);
		
		// This assumes at least one source and reads only the first. Its token is consumed once
		// for the whole split, not once per branch.
		String guard = sourceNode.getSuc(this) + " > 0 ";
		String effect = decrVar(sourceNode.getSuc(this));
		
		for(int i = 0; i < branches.size(); i++){
			Branch br = branches.get(i);
			// Branch numbers are 1-based and counter indexes 0-based, so branch 1 uses getSuc(0).
			int brNo = br.getBranchNumber()-1;
			addIntoGlobalDVEVariables(this.getSuc(brNo), "int", "0"); 
			
			String condition = br.getCondition();
			// Priority follows list order, not branch number, because the branch at index i also
			// requires every earlier listed branch's counter to still be 0.
			String orderCond = getOrderCondition(branches, i);
			
			if(condition.length() > 0 & orderCond.length() > 0){
				condition += " & " + orderCond;
			}
			else if(condition.length() == 0 && orderCond.length() > 0){
				condition = orderCond;
			}
			
			// The condition is appended as a factor after the branch increment. Only the first
			// listed branch with no condition of its own gets an empty condition and is
			// incremented unconditionally.
			if(condition.length() > 0){
				effect += ", " + 
						  incrVar(getSuc((brNo))) + "* ("+ condition + ")";
			}
			else{
				effect += ", " + 
						  incrVar(getSuc((brNo)));
			}
		}
		
		// add transition lines to the body
		List<String> lines = getTxLines("tr", "tr", guard, effect);
		// Lines are separated by commas with no trailing comma, and the closing ";" is added after
		// the loop.
		for(int i = 0; i < lines.size(); i++){
			body += lines.get(i);
			if((i+1) < lines.size()){
				body += ",\n";
			}
		}
		
		// add finalization statements
		body += ";\n";

		// add the footer statements
		body += getFooterDVE();
		dveCode += getDVEStateVariableStmt();
		dveCode += body;
		
		// get all the target nodes
		List<Shape> targetNodes = getTargetNodes();
		
		// process target nodes one by one
		for (Shape target : targetNodes) {
			// Compensable targets start with a fresh, empty context and are flagged as the first
			// compensable task, while others inherit this split's context.
			if(Utility.isCompensableTask(target)){
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);
			}else{
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
			}	
		}
				
		return dveCode;
	}
	
	/**
	 * Returns the logical statement representing the order guards
	 * @param branches		branches of the split task
	 * @param currentIndex	index of the branch whose preceding branches are guarded
	 * @return				conjunction requiring all preceding branches to be untaken
	 */
	private String getOrderCondition(List<Branch> branches, int currentIndex){
		String orderCond = "";
		
		// If the first two listed branches are numbers 1 and 2, currentIndex 2 yields the counters
		// of getSuc(0) and getSuc(1), each compared with 0 and joined by " & ". A currentIndex of
		// 0 yields "".
		for(int i = 0; i < currentIndex; i++){
			Branch br = branches.get(i);
			int brNo = br.getBranchNumber()-1;
			
			// append "&" if not first statement
			if(orderCond.length()>0){
				orderCond += " & ";
			}
			
			// require that the preceding branch was not taken
			orderCond += "(" + getSuc(brNo) + " == 0)";
		}
		
		return orderCond;
	}

	/**
	 * Translate the Split task into Java code.
	 */
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// return empty string if it is already translated
		if(isTranslated()){
			return "";
		}
		
		// set the translation as true
		setTranslated(true);
				
		// read properties file
		readPropertiesFile(wfProperty);
		// The properties read above refresh the branch list, so the loop below uses the current
		// file or the per-connection fallback.
		String javaCode = getHeaderJava(false, false, true, true, false, false);
		
		// available operation and action
		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction methodAction = new MethodAction();
	
		// get the source nodes
		Shape sourceNode = getSourceNodes().get(0);

		// generate guard
		String guard = mapStmt(sourceNode.getSuc(this), " > 0 ");
		
		// consume the incoming token, otherwise return
		methodAction.createCondition(guard);
		// Without an incoming token the generated action returns before any branch is evaluated.
		methodAction.addDecrStmt(sourceNode.getSuc(this));
		methodAction.createElseCondition();
		methodAction.addReturnStmtOnly();
		
		// create the available operation of this action
		availableOperation.createCondition(guard, "_ACTION");
			
		// Branches are emitted in list order and each ends with a return statement, so the first
		// listed branch whose condition holds is the only one incremented.
		for(int i = 0; i < branches.size(); i++){
			Branch br = branches.get(i);
			// The 1-based branch number is passed to getBranchCondition, while the counter uses
			// the number minus 1.
			int brNo = br.getBranchNumber();

			// get the variable corresponding to the branch number
			addIntoGlobalDVEVariables(this.getSuc((brNo-1)), "int", "0"); 
						
			// add return statement
			methodAction.createCondition("getBranchCondition(instanceId, " + brNo + ")");
			methodAction.addIncrStmt(getSuc(brNo-1));
			methodAction.addReturnStmt();
		}
		
		// add available operation to the java code
		javaCode += availableOperation.toString();
				
		// add method actions to the java code
		javaCode += methodAction.toString();
		
		// add the footer statements
		javaCode += getFooterJava();
		
		// create a java service file
		createJavaServiceFile(javaCode);

		// add component into application context
		String appContextTag = getAppContextTag();
		
		// get all the target nodes
		List<Shape> targetNodes = getTargetNodes();
		
		// process target nodes one by one
		for (Shape target : targetNodes) {
			// Every target receives the same context unchanged.
			appContextTag += target.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
				
		// return the java code
		return appContextTag;		
	}
}
