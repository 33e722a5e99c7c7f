package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.BranchInterface;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.Utility;

import java.io.File;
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
 * Loop split shape paired with a LoopJoinTask. The arc from this split back to its own join is the
 * loop connection and is left out of getSourceConnections(boolean).
 */
public class LoopSplitTask extends Shape implements BranchInterface {

	public static final String TYPE = "LoopSplitTask";
	private static final Image SPLIT_TASK_IMAGE = Shape.createImage("icons/loop.png");
	private static final Image SPLIT_TASK_ICON = Shape.createImage("icons/iconloopsplit.png");
	private static final long serialVersionUID = 1L;
	/** Collection of Branch */
	private transient List<Branch> branches;
	/** Corresponding join task for other bound */
	private LoopJoinTask correspondingJoinTask;
	/** Corresponding Join Task Id */
	private int correspondingJoinTaskId;
	/** Horizontal absolute position */
	private float horizAbsPos;
	
	public LoopSplitTask(ShapesDiagram container, String labelString) {
		super(container);
		// Fixed 35x25 size. setLocation uses this height to place the label.
		this.setSize(new Dimension(35, 25));

		// The label is a separate child of the container and is moved by setLocation.
		taskLabel = new LabelElement(container, labelString, "");
        container.addChild(taskLabel);
        
		// set the name for saving it at save a file
		super.setName(labelString); 
	}

	/**
	 * Getter method, get descriptive xml for the shape that is stored in to
	 * file
	 * 
	 * @return
	 */
	@Override
	public String getXmlDescription() {
		//<task> <node id="..." name="...">
		// for label,  <label1 name.../>
		//.. </task>
		
		String xmlDesc = "\n";

		xmlDesc += "\n	<task id=\"" + this.getId() + "\" name=\""
				+ this.getName() + "\" type=\"" + this.getType() + "\">";
		if (taskLabel != null) {
			xmlDesc += "\n		<label1 name=\""
					+ this.taskLabel.getLabelString() + "\"/>";
			xmlDesc += "\n		<label2 name=\""
					+ this.taskLabel.getLabelString2() + "\"/>";
		}
		
		// get all succeeding node ids
		List<Shape> targets = getTargetNodes();
		for (Shape target : targets) {
			xmlDesc += "\n		<target id=\"" + target.getId()
					+ "\" name=\"" + target.getName() + "\"/>";
		}
		
		if (isCompositeFlag()) {
			xmlDesc += "\n		<composite ref=\"" + getCompositeNet()
					+ "\"/>";
		}
		
		xmlDesc += "\n		<correspondingTask id=\"" + this.getCorrespondingJoinTask().getId()
				+ "\" name=\"" + this.getCorrespondingJoinTask().getName() + "\"/>";
		xmlDesc += "\n	</task>";
		return xmlDesc;
	}
	
	/**
	 * Return names of type of this object.
	 * 
	 * @return
	 */
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * Get conditional statements on the branches
	 * 
	 * @return
	 */
	public List<Branch> getBranches() {
		return branches;
	}
	
	/**
	 * Check whether the child is finish only with the depth count
	 * @return
	 */
	public boolean isChildFinishedDepthCount() {

		// get all outgoing connections and check each target until a join task that
		// correspond with this split task is found.
		// if find -> then the start and end tag has been properly construct
		// else is fine
		List<Shape> targetNodes = this.getTargetNodes();
		// for each outgoing connection target, visit that node of the outgoing
		for (Shape shape : targetNodes) {
			// stop at the first branch that is not finished
			if (visitNodesForDepthCount(shape) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Visits the node and its successors until the corresponding join task is reached
	 * @param theNode
	 * @return
	 */
	private boolean visitNodesForDepthCount(Shape theNode) {
			
		// The branch is finished once it reaches this split's own join. A node with no targets
		// also counts as finished.
		if (theNode == this.correspondingJoinTask) {
			// the succeeding join task that correspond with this split
			// task is found --> reachable the final
			return true;
		}
		
		// a split task with a depth of 0 -> the branch is not finished
		if ((theNode instanceof SplitTask) && (theNode.getMaxDepth() == 0)) {
			return false;
		}
		
		List<Shape> targetNodes = theNode.getTargetNodes();
		// for each outgoing connection target, visit that node of the outgoing
		for (Shape shape : targetNodes) {
			if (visitNodesForDepthCount(shape) == false) {
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Overrides the superclass method to remove the loop connection
	 */
	@Override
	public List<Connection> getSourceConnections(boolean compFlag) {

		ArrayList<Connection> srcConns = new ArrayList<Connection>();
		// visit all the source connections
		for (int i = 0; i < this.getSourceConnections().size(); i++) {
			LoopJoinTask joinTask;
			Connection theConn = (Connection)this.getSourceConnections().get(i);
			// not a loop join --> add all connection
			if (!(theConn.getTarget() instanceof LoopJoinTask)) {
				srcConns.add(theConn);
			} else {
				joinTask = (LoopJoinTask)theConn.getTarget();
				// skip the loop connection
				if (joinTask.getCorrespondingSplitTask() != this) {
					srcConns.add(theConn);
				}
			}
		}
		
		return srcConns;
	}

	public LoopJoinTask getCorrespondingJoinTask() {
		return correspondingJoinTask;
	}

	public void setCorrespondingJoinTask(LoopJoinTask correspondingJoinTask) {
		this.correspondingJoinTask = correspondingJoinTask;
	}
	
	public float getHorizAbsPos() {
		return horizAbsPos;
	}

	public void setHorizAbsPos(float horizAbsPos) {
		this.horizAbsPos = horizAbsPos;
	}
	
	/**
	 * Sets the location of this element. Overrides the superclass method to automatically change the label location. 
	 * @param newLocation - Must not be <code>null</code>.
	 * @throws IllegalArgumentException if newLocation == null
	 */
	@Override
	public void setLocation(Point newLocation) {
		// Checked before super.setLocation, so a null argument moves neither the shape nor its
		// label.
		if (newLocation == null) {
			throw new IllegalArgumentException();
		}
		super.setLocation(newLocation);
		
		// change the label position
		Point labelPos = new Point(newLocation.x - 40, newLocation.y + this.getSize().height + 3);
		taskLabel.setLocation(labelPos);
	}
	
	/**
	 * Return the icon that is shown on the condition dialog
	 * 
	 * @return
	 */
	@Override
	public Image getIcon() {
		
		return SPLIT_TASK_ICON;
	}
	
	/**
	 * Returns the image displayed in the palette
	 * 
	 * @return an instance of the icon
	 */
	public static Image getImage() {
		return SPLIT_TASK_IMAGE;
	}
	
	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}
	
	/**
	 * check branching condition
	 * 
	 * @param wProperty
	 *            - workflow property.
	 * @throws InternalError
	 * @throws ParseException
	 */
	@Override
	protected void readPropertiesFile(WorkflowProperty wProperty) 
			throws ca.elbetra.logic.gui.exception.InternalError, ParseException {

		try {
			this.wProperty = wProperty;
			String containerName = wProperty.getContainer();
			// get workflow name
			String workflowName = wProperty.getWorkflowName();
			
			// The condition file is <workflowName>/<name>.java inside the container. Renaming the
			// shape changes which file is read.
			String fileName = workflowName + File.separator
					+ this.getName() + "." + "java";
			
			// open the file and parse the condition and it's order.
			File inputFile = IOUtil.getFile(containerName, fileName);

			// construct string content of opening file
			String fileContent = MethodParser.getFileContent(inputFile);
			
			List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();
			// parse all global variables in the current file
			// var[int] task1, var[boolean] task2, var[2]{'a','b'} task3
			variables = VariableParser.parseFileForVariable(fileContent, fileName, enumInfos, wProperty);
			// -------------------------------------------------
			// parsing initOperation Method
			// -------------------------------------------------
			stmtInit = MethodParser.parseFwdInitMethod(fileContent, fileName, 
					variables, enumInfos);
			
			// -------------------------------------------------
			// parsing actionOperation Method
			// -------------------------------------------------
			stmtAction = MethodParser.parseFwdActionMethod(fileContent, fileName);
			
			// -------------------------------------------------
			// parsing finalizeOperation Method
			// -------------------------------------------------
			stmtFinal = MethodParser.parseFwdFinalizeMethod(fileContent, fileName, 
					variables);
			
			// store all global variables names
			addGlobalVariablesIntoList(variables);

			// get branching condition of the current file
			branches = MethodParser.parseBranchConditionAndOrder(this,
					fileContent, enumInfos, inputFile.getAbsolutePath());
			// if default branch exist
			Branch.prepareDefaultBranch(branches);
		} catch (IOException ioExc) { // not found the condition java file so
			// instead create Branch that contains nothing; 
			// create a default branching condition : set the 
			// branching number from 1 to N -> base on total source connections
			branches = new ArrayList<Branch>();
			// Fallback: one unconditional branch per outgoing connection, numbered 1..N. Three
			// connections give branches 1, 2 and 3. Zero connections give an empty list.
			int noConns = this.getSourceConnections().size();
			int brno = 1;
			for (int i = 0; i < noConns ; i++, brno++) {
				Branch br = new Branch();
				br.setBranchNumber(brno);
				branches.add(br);
			}
		} catch (FileNotFoundException fnfExc) { // not found the condition java file so
			// instead create Branch that contains nothing; 
			// create a default branching condition : set the 
			// branching number from 1 to N -> base on total source connections
			branches = new ArrayList<Branch>();
			int noConns = this.getSourceConnections().size();
			int brno = 1;
			for (int i = 0; i < noConns ; i++, brno++) {
				Branch br = new Branch();
				br.setBranchNumber(brno);
				branches.add(br);
			}
		}
	}
	
	/**
	 * translate this SplitTask into DVE format
	 * First, generate _tr, _state_id, state_init, trans decl.
	 * Second, generate outer Token selection transition.
	 * @throws IOException 
	 * @throws ca.elbetra.logic.gui.exception.InternalError 
	 * @throws FileNotFoundException 
	 * @throws ParseException 
	 */
	@Override
	public String translateToDVE(List<Shape> context,
			WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, 
			int cloneCounter, boolean isFirstCmpableTask) 
			throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, 
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

		// The translated flag is set before successors are visited. A path that loops back here
		// then returns "" instead of recursing forever, and a split reached from several branches
		// is emitted once.
		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);
		
		String dveCode = "";
		String body = "";
		
		// start translation
		dveCode += getHeaderDVE();
		// state variable _status_id; <-- must be at the top of the file
		this.addDVEStateVariable("tr"); 
		// set the initial state
		this.setInitialState("tr");
		body += "trans\n";
		
		// Assumes exactly one incoming node. With no source this throws.
		Shape sourceNode = this.getSourceNodes().get(0); // just one
		// guard: the source token is > 0
		String guard = sourceNode.getSuc(this) + " > 0 ";
		// effect: consume the source token
		String effect = decrVar(sourceNode.getSuc(this));
		
		// token_var ++ or assign branch to token_var
		for (int i = 0; i < branches.size(); i++) {
			// translate branheing condition into dve
			Branch branch = branches.get(i);
			// Branch numbers are 1-based and token indices are 0-based, so branch 2 uses
			// getSuc(1).
			int brno = branch.getBranchNumber() - 1;
			// token_var[brno] = 0
			addIntoGlobalDVEVariables(this.getSuc(brno), "int", "0");
			String cond = branch.getCondition();
			String orderCond = getOrderCondition(branches, i);
			// guard = guard & cond1 & !cond2 ...
			if (cond.length() > 0 & orderCond.length() > 0) {
				cond += " & " + orderCond;
			} else if ((cond.length() == 0) && (orderCond.length() > 0)) {
				cond = orderCond;
			}
			// if cond is not empty
			if (cond.length() > 0) {
				// The condition is a 0/1 factor on the increment. For branches [1: c1, 2: c2] the
				// effect becomes decr(src), incr(getSuc(0))* (c1), incr(getSuc(1))* (c2 &
				// (getSuc(0) == 0)).
				effect += ", " + this.incrVar(this.getSuc(brno)) + "* (" + cond + ")";
			} else {// unconditional
				effect += ", " + this.incrVar(this.getSuc(brno));
			}
			// effect = effect + ", cond->token_var++"
		}
		
		List<String> lines = getTxLines("tr", "tr", guard, effect);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			body += line;
			if ((i + 1) < lines.size()) {
				body += ",\n";
			}
		}
		body += ";\n";

		body += getFooterDVE();

		// The state variable statement must come before the transition body. addDVEStateVariable
		// is called first so that it is included here.
		dveCode += getDVEStateVariableStmt();
		dveCode += body;

		// after finish translated to the DVE code of the top-most part
		// traverse a depth to finish translate other shapes
		List<Shape> targetNodes = this.getTargetNodes();
		for (Shape target : targetNodes) {
			// translate for the first compensable task that
			// connects after this SplitTask
			if (Utility.isCompensableTask(target)) {
				// A compensable successor starts with a fresh empty context and is flagged as the
				// first compensable task.
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, 
					cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);

			} else {
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, 
						cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);	
			}
		}

		return dveCode;
	}
	
	/**
	 * Create order condition based on the current order index.
	 * 
	 * @param branches
	 * @param currentIndex
	 * @return
	 */
	private String getOrderCondition(List<Branch> branches, int currentIndex) {
		// Joins "(token == 0)" for every branch before currentIndex. Index 0 gives "". Index 2
		// over branch numbers 1 and 3 gives "(getSuc(0) == 0) & (getSuc(2) == 0)".
		String orderCond = "";
		for (int i = 0; i < currentIndex; i++) {
			// conatenate order < current_order
			Branch branch = branches.get(i);
			int brno = branch.getBranchNumber() - 1;
			if (orderCond.length() > 0) {
				orderCond += " & ";
			}
			orderCond += "(" + this.getSuc(brno) + " == 0)";
		}
		return orderCond;
	}
	
	@Override
	public String translateToJava(List<Shape> context,
			WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail,
			int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParserConfigurationException,
			SAXException {

		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);
		
		// readin operations, parse, etc.
		this.readPropertiesFile(wfProperty);
		
		String javaCode = getHeaderJava(false, false, true, true, false, false);
		
		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction methodAction = new MethodAction();
		Shape sourceNode = this.getSourceNodes().get(0); // just one
		// guard: the source token is > 0
		String guard = mapStmt(sourceNode.getSuc(this), " > 0 ");

		// consume the source token, otherwise return
		methodAction.createCondition(guard);
		methodAction.addDecrStmt(sourceNode.getSuc(this));
		methodAction.createElseCondition();
		methodAction.addReturnStmtOnly();
		
		availableOperation.createCondition(guard, "_ACTION");

		// token_var ++ or assign branch to token_var
		for (int i = 0; i < branches.size(); i++) {
			// translate branheing condition into java
			Branch branch = branches.get(i);
			int brno = branch.getBranchNumber();
			// token_var[brno] = 0
			addIntoGlobalDVEVariables(this.getSuc(brno - 1), "int", "0");
			// getBranchCondition receives the 1-based branch number, while the token variable uses
			// brno - 1.
			String cond = "getBranchCondition(instanceId, " + brno + ")";

			methodAction.createCondition(cond);
			methodAction.addIncrStmt(this.getSuc(brno - 1));
			// Each branch block ends with a return, following branch list order like the order
			// conditions in the DVE translation.
			methodAction.addReturnStmt();
		}		
	
		javaCode += availableOperation.toString();
		javaCode += methodAction.toString();
		
		javaCode += getFooterJava();
		
		// create file service
		createJavaServiceFile(javaCode);
		
		String result = getAppContextTag();

		// after finish translated to the Java code of the top-most part
		// traverse a depth to finish translate other shapes
		List<Shape> targetNodes = this.getTargetNodes();
		for (Shape target : targetNodes) {
			result += target.translateToJava(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
		
		return result;
	}

	public int getCorrespondingJoinTaskId() {
		return correspondingJoinTaskId;
	}

	public void setCorrespondingJoinTaskId(int correspondingJoinTaskId) {
		this.correspondingJoinTaskId = correspondingJoinTaskId;
	}
}
