/*
 * A diagram node in a workflow editor. It keeps its position, size and connections for the
 * graphical view, and turns one task into DVE process text and a generated Java service class.
 * Connections sit in separate outgoing and incoming lists, and the traversal helpers filter out
 * compensable edges before deriving neighbours. Before translation, readPropertiesFile parses the
 * task's companion Java file into variable and statement lists, and the transition builders splice
 * those lists into each transition's effect. Every generated name comes from getProcessName, so
 * wProperty must be set before any naming, header or transition method runs.
 */
package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodDummy;
import ca.elbetra.logic.cwf.engine.template.ServiceClassTemplate;
import ca.elbetra.logic.cwf.mc.translator.DVEStatement;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.ShapesPlugin;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.ParallelSplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.compensable.SpeculativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.SpeculativeSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.xml.sax.SAXException;

public abstract class Shape extends ModelElement {
	
	/**
	 * Shared by every shape for the property sheet. The key constants are declared further down,
	 * but as compile-time constant strings they already hold their values when this array is
	 * built.
	 */
	private static IPropertyDescriptor[] descriptors = { 
		new TextPropertyDescriptor(Shape.XPOS_PROP, "X"),
		new TextPropertyDescriptor(Shape.YPOS_PROP, "Y"),
		new TextPropertyDescriptor(Shape.WIDTH_PROP, "Width"), 
		new TextPropertyDescriptor(Shape.HEIGHT_PROP, "Height") };
	static {
		// Each descriptor gets the same validator, which accepts only non-negative integer text:
		// "12" passes, "-3" yields "Value must be >=  0" and "abc" yields "Not a number".
		// setPropertyValue relies on this to parse without its own checks.
		for (int i = 0; i < descriptors.length; i++) {
			((PropertyDescriptor) descriptors[i]).setValidator(new ICellEditorValidator() {
				public String isValid(Object value) {
					int intValue = -1;
					try {
						intValue = Integer.parseInt(((String)value));
						return intValue >= 0 ? null : "Value must be >=  0";
					} catch (NumberFormatException exc) {
						return "Not a number";
					}
				}
			});
		}
	}

	/**
	 * The private keys address single coordinates in the property sheet, while LOCATION_PROP and
	 * SIZE_PROP are the event names fired when the whole point or dimension changes.
	 */
	private static final String HEIGHT_PROP = "Shape.Height";
	public static final String LOCATION_PROP = "Shape.Location";

	private static final long serialVersionUID = 1;
	public static final String SIZE_PROP = "Shape.Size";
	public static final String SOURCE_CONNECTIONS_PROP = "Shape.SourceConn";
	public static final String TARGET_CONNECTIONS_PROP = "Shape.TargetConn";
	/**
	 * The task name; the process name is built from the workflow name 
	 * and this name.
	 */
	private String name;
	
	/**
	 * Author and narration start as empty strings, not null, so callers can concatenate them
	 * without a null check.
	 */
	private String author = "";
	
	private String narration = "";
	
	private static final String WIDTH_PROP = "Shape.Width";
	
	private static final String XPOS_PROP = "Shape.xPos";
	private static final String YPOS_PROP = "Shape.yPos";

	/**
	 * Linked handler whose depth setFinalMaxDepth places one level below this shape.
	 */
	private ErrorHandler associatedErrorHandler;
	
	/**
	 * Linked compensation whose depth setFinalMaxDepth places one level above this shape.
	 */
	private ProgrammableCompensation associatedProgCompensation;

	protected LabelElement taskLabel = null;
	
	/**
	 * Transient flags are not serialized. alreadyExecuted is set by setFinalMaxDepth and cleared
	 * by resetAlreadyExecuted. translated makes readPropertiesForOptimization read each shape only
	 * once until it is cleared.
	 */
	private transient boolean alreadyExecuted = false;
	private transient int childsHDepth;
	/**
	 * Assigned from the container's counter in the constructor, and overwritable through setId.
	 */
	private int id = 0;
	
	private transient boolean translated = false;

	/**
	 * Default bounds are (0,0) and 35x25. The getters hand out copies, so outside code changes
	 * them only through the setters that fire events.
	 */
	private Point location = new Point(0, 0);
	private Dimension size = new Dimension(35, 25);
	/**
	 * Raw lists of Connection: source holds edges leaving this shape and target holds edges
	 * arriving. Their order fixes the index used by the indexed _SUC and _ABT names.
	 */
	private List sourceConnections = new ArrayList();
	private List targetConnections = new ArrayList();

	/**
	 * State names and the initial state consumed by getDVEStateVariableStmt; initializeStatements
	 * resets both.
	 */
	protected List<String> stateVarList = new ArrayList<String>();
	protected String initialState = "";

	/**
	 * Forward statement lists, replaced wholesale by readPropertiesFile and spliced in order into
	 * transition effects by getTxLines.
	 */
	protected List<DVEStatement> stmtInit = new ArrayList<DVEStatement>();
	protected List<DVEStatement> stmtAction = new ArrayList<DVEStatement>();
	protected List<DVEStatement> stmtFinal = new ArrayList<DVEStatement>();

	/**
	 * Abort statement lists, filled only for compensable tasks, error handlers and programmable
	 * compensations; for other shapes they stay as they were.
	 */
	protected List<DVEStatement> stmtAbtInit = new ArrayList<DVEStatement>();
	protected List<DVEStatement> stmtAbtAction = new ArrayList<DVEStatement>();
	protected List<DVEStatement> stmtAbtFinal = new ArrayList<DVEStatement>();

	/**
	 * Parsed task variables. LOCAL ones are declared inside the process and GLOBAL non-entity ones
	 * are handed to the translator.
	 */
	protected List<DVEVariable> variables = new ArrayList<DVEVariable>();

	/**
	 * Source of the workflow name, clone counter and package for every generated name. Several
	 * methods below overwrite it from another shape.
	 */
	protected WorkflowProperty wProperty;
	/**
	 * setTargetIds stores the caller's list itself, so later additions go into that same list.
	 */
	private List<String> targetIds = new ArrayList<String>();
	
	private boolean preserved = false;
	
	public abstract String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, 
			int cloneCounter, boolean isFirstCmpableTask) throws InternalError, ParseException, FileNotFoundException, 
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException;
	
	public abstract String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, 
			int cloneCounter) throws InternalError, ParseException, FileNotFoundException, 
			IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException;

	/**
	 * The id comes from the owning diagram, so the container must be non-null.
	 */
	public Shape(ShapesDiagram container) {
		super(container);
		this.id = container.getNextId();
	}
	
	/**
	 * Loads the image from a resource path resolved against ShapesPlugin's class. Any exception,
	 * including a missing resource, is printed and turns into null, so callers must cope with a
	 * null icon.
	 */
	protected static Image createImage(String name) {
		try {
			InputStream stream = ShapesPlugin.class.getResourceAsStream(name);
			Image image = new Image(null, stream);
			stream.close();
			return image;
		} catch (Exception ioe) {
			System.err.println(ioe.getMessage());
			return null;
		}
	}

	/**
	 * Null and self-loop connections are rejected. A connection whose ends are both other shapes
	 * falls through both branches and is ignored without an event. Listeners receive null as the
	 * old value and the connection as the new one.
	 */
	public void addConnection(Connection conn) {
		if ((conn == null) || (conn.getSource() == conn.getTarget())) {
			throw new IllegalArgumentException();
		}
		if (conn.getSource() == this) {
			sourceConnections.add(conn);
			firePropertyChange(SOURCE_CONNECTIONS_PROP, null, conn);
		} else if (conn.getTarget() == this) {
			targetConnections.add(conn);
			firePropertyChange(TARGET_CONNECTIONS_PROP, null, conn);
		}
	}
	
	/**
	 * Follows the order of sourceConnections and skips compensable edges. The same target appears
	 * twice when two forward arcs lead to it, which getSuc(Shape, int) depends on.
	 */
	public List<Shape> getTargetNodes() {
		List<Shape> targetNodes = new ArrayList<Shape>();
		for (int i = 0; i < sourceConnections.size(); i++) {
			Connection conn = (Connection) sourceConnections.get(i);
			if (!conn.isCompensable()){
				targetNodes.add(conn.getTarget());
			}
		}
		return targetNodes;
	}
	
	/**
	 * Like getTargetNodes, but also drops any edge that runs from a loop split straight into its
	 * own loop join task.
	 */
	public List<Shape> getTargetNodes(boolean excludeLoopFlag) {
		List<Shape> targetNodes = new ArrayList<Shape>();
		for (int i = 0; i < sourceConnections.size(); i++) {
			Connection conn = (Connection) sourceConnections.get(i);
			if (!conn.isCompensable()){
				if(conn.getTarget() instanceof LoopJoinTask){
					LoopJoinTask joinTask = (LoopJoinTask)conn.getTarget();
					if(joinTask.getCorrespondingSplitTask() == conn.getSource()){
						continue;
					}
				}
				targetNodes.add(conn.getTarget());
			}
		}
		return targetNodes;
	}
	
	/**
	 * Mirror of getTargetNodes over incoming edges. Its order gives the index used by getRAbt.
	 */
	public List<Shape> getSourceNodes() {
		List<Shape> sourceNodes = new ArrayList<Shape>();
		for (int i = 0; i < targetConnections.size(); i++) {
			Connection conn = (Connection) targetConnections.get(i);
			if (!conn.isCompensable()){
				sourceNodes.add(conn.getSource());
			}
		}
		return sourceNodes;
	}
	
	/**
	 * Like getSourceNodes, but also drops an incoming edge whose source is a loop split and whose
	 * target is that split's own join task.
	 */
	public List<Shape> getSourceNodes(boolean excludeLoopFlag) {
		List<Shape> sourceNodes = new ArrayList<Shape>();
		for (int i = 0; i < targetConnections.size(); i++) {
			Connection conn = (Connection) targetConnections.get(i);
			if (!conn.isCompensable()){
				if(conn.getSource() instanceof LoopSplitTask){
					LoopSplitTask splitTask = (LoopSplitTask)conn.getSource();
					if(splitTask.getCorrespondingJoinTask() == conn.getTarget()){
						continue;
					}
				}
				sourceNodes.add(conn.getSource());
			}
		}
		return sourceNodes;
	}

	public abstract Image getIcon();

	public Point getLocation() {
		return location.getCopy();
	}

	/**
	 * @see IPropertySource#getPropertyDescriptors()
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors;
	}

	/**
	 * @see IPropertySource#getPropertyValue(Object)
	 */
	public Object getPropertyValue(Object propertyId) {
		// Values are returned as strings to match the text descriptors. Unknown ids are delegated
		// to the parent class.
		if (XPOS_PROP.equals(propertyId)) {
			return Integer.toString(location.x);
		}
		if (YPOS_PROP.equals(propertyId)) {
			return Integer.toString(location.y);
		}
		if (HEIGHT_PROP.equals(propertyId)) {
			return Integer.toString(size.height);
		}
		if (WIDTH_PROP.equals(propertyId)) {
			return Integer.toString(size.width);
		}
		return super.getPropertyValue(propertyId);
	}

	public Dimension getSize() {
		return size.getCopy();
	}

	/**
	 * Returns a fresh copy, so callers may modify the list without touching this shape.
	 */
	public List getSourceConnections() {
		return new ArrayList(sourceConnections);
	}
	
	/**
	 * A true flag returns every outgoing edge; a false flag returns only the non-compensable ones,
	 * in list order.
	 */
	public List<Connection> getSourceConnections(boolean compFlag) {
		if(compFlag)
			return getSourceConnections();
		ArrayList<Connection> uncmpSrcConns = new ArrayList<Connection>();
		for(int i = 0; i < sourceConnections.size(); i++){
			Connection theConn = (Connection) sourceConnections.get(i);
			if(!theConn.isCompensable()){
				uncmpSrcConns.add(theConn);
			}
		}
		return uncmpSrcConns;
	}

	public List getTargetConnections() {
		return new ArrayList(targetConnections);
	}
	
	/**
	 * Same filtering as getSourceConnections(boolean), applied to incoming edges.
	 */
	public List<Connection> getTargetConnections(boolean cmpFlag) {
		if(cmpFlag)
			return getTargetConnections();
		ArrayList<Connection> uncmpTargetConns = new ArrayList<Connection>();
		for(int i = 0; i < targetConnections.size(); i++){
			Connection theConn = (Connection) targetConnections.get(i);
			if(!theConn.isCompensable()){
				uncmpTargetConns.add(theConn);
			}
		}
		return uncmpTargetConns;
	}
	
	/**
	 * Returns the live list, so changes made through it bypass the property events fired by add
	 * and remove.
	 */
	public List getOriginalTargetConnections() {
		return (targetConnections);
	}

	/**
	 * Also removes the paired edge from the same list when one exists. The event reports only the
	 * connection passed in.
	 */
	public void removeConnectionBoth(Connection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		if (conn.getSource() == this) {
			sourceConnections.remove(conn);
			if(conn.getCorrespondingEdge() != null){
				sourceConnections.remove(conn.getCorrespondingEdge());
			}
			firePropertyChange(SOURCE_CONNECTIONS_PROP, null, conn);
		} else if (conn.getTarget() == this) {
			targetConnections.remove(conn);
			if(conn.getCorrespondingEdge() != null){
				targetConnections.remove(conn.getCorrespondingEdge());
			}
			firePropertyChange(TARGET_CONNECTIONS_PROP, null, conn);
		}
	}
	
	/**
	 * Removes only the given connection. As with addConnection, an edge touching neither end is
	 * ignored without an event.
	 */
	public void removeConnection(Connection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		if (conn.getSource() == this) {
			sourceConnections.remove(conn);
			firePropertyChange(SOURCE_CONNECTIONS_PROP, null, conn);
		} else if (conn.getTarget() == this) {
			targetConnections.remove(conn);
			firePropertyChange(TARGET_CONNECTIONS_PROP, null, conn);
		}
	}

	/**
	 * Mutates the existing point in place, so the event's new value is the shape's own Point
	 * instance and its old value is null.
	 */
	public void setLocation(Point newLocation) {
		if (newLocation == null) {
			throw new IllegalArgumentException();
		}
		location.setLocation(newLocation);
		firePropertyChange(LOCATION_PROP, null, location);
	}

	/**
	 * Each coordinate edit keeps the other coordinate. For example, setting X to "40" on a shape
	 * at (10,20) moves it to (40,20). Parsing relies on the validators having already rejected
	 * non-numeric text.
	 */
	public void setPropertyValue(Object propertyId, Object value) {
		if (XPOS_PROP.equals(propertyId)) {
			int x = Integer.parseInt((String)value);
			setLocation(new Point(x, location.y));
		} else if (YPOS_PROP.equals(propertyId)) {
			int y = Integer.parseInt((String)value);
			setLocation(new Point(location.x, y));
		} else if (HEIGHT_PROP.equals(propertyId)) {
			int height = Integer.parseInt((String)value);
			setSize(new Dimension(size.width, height));
		} else if (WIDTH_PROP.equals(propertyId)) {
			int width = Integer.parseInt((String)value);
			setSize(new Dimension(width, size.height));
		} else {
			super.setPropertyValue(propertyId, value);
		}
	}

	/**
	 * A null size is silently ignored, unlike setLocation, which throws. The size object is
	 * updated in place.
	 */
	public void setSize(Dimension newSize) {
		if (newSize != null) {
			size.setSize(newSize);
			firePropertyChange(SIZE_PROP, null, size);
		}
	}

	public int getChildsHDepth() {
		return childsHDepth;
	}

	public void setChildsHDepth(int childsHDepth) {
		this.childsHDepth = childsHDepth;
	}

	public int getId() {
		return id;
	}

	public void printMe() {
		System.out.println("Class : " + this.getClass().getName() + " id : " + this.id + " maxDepth : "
				+ getMaxDepth() + " horiz : " + getMyHorizontalDepth());
	}

	public ErrorHandler getAssociatedErrorHandler() {
		return associatedErrorHandler;
	}

	public void setAssociatedErrorHandler(ErrorHandler associatedErrorHandler) {
		this.associatedErrorHandler = associatedErrorHandler;
	}

	/**
	 * Places linked shapes relative to this depth. For example, a depth of 3 gives the error
	 * handler 4 and the programmable compensation 2. It then marks this shape as processed for the
	 * depth pass.
	 */
	public void setFinalMaxDepth(int maxDepth) {
		Shape errHandler = getAssociatedErrorHandler();
		if (errHandler != null)
			errHandler.setMaxDepth(maxDepth + 1);
		Shape progCompensation = getAssociatedProgCompensation();
		if (progCompensation != null)
			progCompensation.setMaxDepth(maxDepth - 1);
		this.maxDepth = maxDepth;

		alreadyExecuted = true;
	}

	public void resetAlreadyExecuted() {
		alreadyExecuted = false;
	}

	public boolean isAlreadyExecuted() {
		return alreadyExecuted;
	}

	public ProgrammableCompensation getAssociatedProgCompensation() {
		return associatedProgCompensation;
	}

	public void setAssociatedProgCompensation(ProgrammableCompensation associatedProgCompensation) {
		this.associatedProgCompensation = associatedProgCompensation;
	}

	public LabelElement getTaskLabel() {
		return taskLabel;
	}

	public void setTaskLabel(LabelElement taskLabel) {
		this.taskLabel = taskLabel;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getNarration() {
		return narration;
	}

	public void setNarration(String narration) {
		this.narration = narration;
	}

	/**
	 * Clears only the DVE state list and the initial state; variables and statement lists are
	 * kept.
	 */
	public void initializeStatements() {
		stateVarList = new ArrayList<String>();
		initialState = "";
	}

	/**
	 * Only LOCAL variables are declared inside the process. GLOBAL ones go to the
	 * translator instead.
	 */
	protected String getHeaderDVE() {
		// Opens the process block with a brace that getFooterDVE closes. Only LOCAL variables are
		// declared here, and state declarations are added separately by subclasses.
		String header = "\n";
		header += "process " + getProcessName() + "{\n";
		for (DVEVariable var : variables) {
			if (var.getVarType() == DVEVariable.LOCAL) {
				header += var.getVariableStatement();
			}
		}
		return header;
	}
	
	protected String getHeaderJava(boolean abortFlag, boolean failFlag, boolean hasBrCondition, 
			boolean hasBrOrder, boolean cmpAction, boolean cmpAbort) {
		// The generated class sits in the workflow package plus ".service": "com.x" becomes
		// "com.x.service". Each flag adds both an import and the matching implemented interface,
		// so the two lists always agree.
		String header = "package " + wProperty.getPackageName() + ".service" + ";\n";
		header += "import java.util.List;\n" +
				  "import java.util.ArrayList;\n" +
				  "import java.util.Map;\n" +
				  "import ca.elbetra.logic.cwf.engine.base.AbstractTask;\n" +
				  "import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;\n" +
				  "import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;\n";
		header += "import " + wProperty.getRootPackage() + ".util.Constants;\n";
		header += "import ca.elbetra.logic.cwf.engine.base.ActionInterface;\n";
		if(hasBrCondition){
			header += "import ca.elbetra.logic.cwf.engine.base.IBranchCondition;\n";
		}
		if(abortFlag){
			header += "import ca.elbetra.logic.cwf.engine.base.AbortInterface;\n";
		}
		if(failFlag){
			header += "import ca.elbetra.logic.cwf.engine.base.FailInterface;\n";
		}
		if(cmpAction){
			header += "import ca.elbetra.logic.cwf.engine.base.CmpActionInterface;\n";
		}
		if(cmpAbort){
			header += "import ca.elbetra.logic.cwf.engine.base.CmpAbortInterface;\n";
		}
		header += "\n";
		header += "public class " + getProcessName() +  " extends AbstractTask ";
		header += "implements ActionInterface";
		if(hasBrCondition) {
			header +=", IBranchCondition";
		}
		if(abortFlag){
			header +=", AbortInterface";
		}
		if(failFlag){
			header +=", FailInterface";
		}
		if(cmpAction){
			header +=", CmpActionInterface";
		}
		if(cmpAbort){
			header +=", CmpAbortInterface";
		}
		header += "{\n";
		return header;
	}
	
	protected String getAppContextTag() {
		// For workflow "W", task "T" and clone counter 2, this gives bean "W_T", class
		// "<package>.service.W_T_2" and service "W_T_Service". Only the class name carries the
		// clone suffix.
		String beanId = wProperty.getWorkflowName() + "_" + this.getName();
		String fullClassName = wProperty.getPackageName() + ".service." 
			    + getProcessName();
		String serviceName = wProperty.getWorkflowName() + "_" + this.getName() + "_Service";
		return ServiceClassTemplate.getAppContextTag(beanId, fullClassName, serviceName);	
	}
	
	protected String getFooterJava() {
		// Emits getTaskName returning the process name, then the closing brace of the class opened
		// by getHeaderJava.
		String code = "\n\n\tpublic String getTaskName(){";
		code += "\n\t\treturn \"" + getProcessName() + "\";";
		code += "\n\t}";
		code += "\n}\n";
		return code;
	}
	
	protected String getAbortDefaultImpl(){
		// The abort and fail bodies are identical apart from the method name. Both refer to
		// workflowEngineService and updateTask, which the generated class must resolve.
		String code = "\n\n\tpublic void abort(int instanceId){\n";
		code += "\n\t\tMap<String, Integer> varMap = workflowEngineService.getVarMap(instanceId);";
		code += "\n\t\tupdateTask(instanceId, varMap);";
		code += "\n\t}";
		return code;
	}
	
	protected String getFailDefaultImpl(){
		String code = "\n\n\tpublic void fail(int instanceId){\n";
		code += "\n\t\tMap<String, Integer> varMap = workflowEngineService.getVarMap(instanceId);";
		code += "\n\t\tupdateTask(instanceId, varMap);";
		code += "\n\t}";
		return code;
	}

	protected void addDVEStateVariable(String state) {
		stateVarList.add(state);
	}

	protected void setInitialState(String state) {
		initialState = state;
	}

	/**
	 * For states [a, b] and initial a, this produces "state a, b;\ninit a;\n". An empty or null
	 * list produces "" and emits no init line.
	 */
	protected String getDVEStateVariableStmt() {
		String stmt = "";
		if (stateVarList == null || stateVarList.size() == 0)
			return stmt;
		stmt += "state ";
		for (int i = 0; i < stateVarList.size(); i++) {
			stmt += stateVarList.get(i);
			if (i + 1 < stateVarList.size())
				stmt += ", ";
		}
		stmt += ";\n";
		stmt += "init " + initialState + ";\n";
		return stmt;
	}

	/**
	 * Array form of getDVEStateVariableStmt, with no newline after the init line: ["s0","s1"] with
	 * "s0" gives "state s0, s1;\ninit s0;".
	 */
	protected String getDVEStateVariables(String[] states, String initialState) {
		String stmt = "";
		if (states == null || states.length == 0)
			return "";
		stmt += "state ";
		for (int i = 0; i < states.length; i++) {
			stmt += states[i];
			if (i + 1 < states.length)
				stmt += ", ";
		}
		stmt += ";\n";
		stmt += "init " + initialState + ";";
		return stmt;
	}

	/**
	 * Emits the same LOCAL declarations as getHeaderDVE, without the process opening.
	 */
	protected String getDVELocalVariableStmt() {
		String stmt = "";
		if (variables.size() == 0)
			return "";
		for (DVEVariable var : variables) {
			if (var.getVarType() == DVEVariable.LOCAL) {
				stmt += var.getVariableStatement();
			}
		}
		return stmt;
	}

	/**
	 * The variable is added as GLOBAL. The task information ties it to this workflow and task
	 * name.
	 */
	protected void addIntoGlobalDVEVariables(String varName, String type, String initialValue) {
		// The global variable goes to the translator rather than this shape's variables list,
		// tagged with the workflow and task names.
		DVEVariable theVar = new DVEVariable(varName, type, initialValue, DVEVariable.GLOBAL);
		theVar.setTaskInformation(wProperty.getWorkflowName(), getName());
		getContainer().getTheTranslator().addIntoDVEVariable(theVar);
	}

	/**
	 * Every name in the list gets the same type and initial value.
	 */
	protected void addIntoLocalDVEVariables(List<String> vars, String type, String initialValue) {
		for (int i = 0; i < vars.size(); i++) {
			DVEVariable theVar = new DVEVariable(vars.get(i), type, initialValue, DVEVariable.LOCAL);
			variables.add(theVar);
		}
	}

	protected String getFooterDVE() {
		return "}";
	}

	/**
	 * Builds DVE assignment fragments with a trailing space, for example incrVar("x") gives "x = x
	 * + 1 ". These are meant to be joined with ", " into transition effects.
	 */
	protected String setVar(String varName) {
		return varName + " = 1 ";
	}

	protected String setVar(String varName, String value) {
		return varName + " = " + value + " ";
	}
	
	protected String resetVar(String varName) {
		return varName + " = 0 ";
	}

	protected String incrVar(String varName) {
		return varName + " = " + varName + " + 1 ";
	}

	protected String decrVar(String varName) {
		return varName + " = " + varName + " - 1 ";
	}

	/**
	 * This is the mutex for start execution of a task. Another task which wants
	 * to execute this task waits on this variable
	 */
	public String getMem() {
		return "_M_" + getProcessName();
	}

	/**
	 * This variable holds number of tokens if the task is inside a branch
	 * construct. But, for a concurrent task, it contains either 1 or 0
	 */
	public String getOk() {
		return "_" + getProcessName() + "_OK";
	}

	/**
	 * This variable is to handle the forced abort scenario.
	 */
	public String getForceAbt() {
		return "_" + getProcessName() + "_FORCE_ABT";
	}

	/**
	 * True when any enclosing construct is a parallel or speculative split.
	 */
	protected boolean isContextReal(List<Shape> context) {
		for (Shape ob : context) {
			if (ob instanceof ParallelSplitTask || ob instanceof SpeculativeSplitTask) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a conjunction requiring every non-alternative enclosing split's OK counter to be
	 * positive. For context [Alt A, Par P, Spec S], it gives "_W_P_OK > 0  & _W_S_OK > 0 ". An
	 * empty or all-alternative context gives "".
	 */
	public String chkContextOk(List<Shape> context) {
		String stmt = "";
		int index = 0;
		for (index = 0; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			}
			stmt += node.getOk() + " > 0 ";
			// The increment is needed because break skips the loop's own increment; without it,
			// the second loop would emit the first node again with a leading "&".
			index++;
			break;
		}

		for (; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			} else
				stmt += " & " + node.getOk() + " > 0 ";
		}
		return stmt;
	}

	/**
	 * Same conjunction as chkContextOk, but each test is wrapped by mapStmt so it reads the
	 * variable map in generated Java.
	 */
	public String chkContextOkJ(List<Shape> context) {
		String stmt = "";
		int index = 0;
		for (index = 0; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			}
			stmt += mapStmt(node.getOk(), " > 0 ");
			index++;
			break;
		}

		for (; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			} else
				stmt += " & " + mapStmt(node.getOk(), " > 0 ");
		}
		return stmt;
	}

	/**
	 * Builds a parenthesised disjunction that holds when any non-alternative enclosing split's OK
	 * counter is zero, such as "(_W_P_OK == 0 | _W_S_OK == 0 ) ". The closing parenthesis is added
	 * only if an opening one was written.
	 */
	public String chkContextAbt(List<Shape> context) {
		if (context.size() == 0){
			return "";
		}
		String stmt = "";
		int index = 0;
		for (index = 0; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			}
			stmt += "(" + node.getOk() + " == 0 ";
			index++;
			break;
		}

		for (; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			} else
				stmt += "| " + node.getOk() + " == 0 ";
		}
		if (stmt.length() > 0) {
			stmt += ") ";
		}
		return stmt;
	}

	/**
	 * Java form of chkContextAbt, with each comparison wrapped by mapStmt.
	 */
	public String chkContextAbtJ(List<Shape> context) {
		if (context.size() == 0){
			return "";
		}
		String stmt = "";
		int index = 0;
		for (index = 0; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			}
			stmt += "(" + mapStmt(node.getOk(), " == 0 ") ;
			index++;
			break;
		}

		for (; index < context.size(); index++) {
			Shape node = context.get(index);
			if (node instanceof AlternativeSplitTask) {
				continue;
			} else
				stmt += "| " + mapStmt(node.getOk(), " == 0 ") ;
		}
		if (stmt.length() > 0) {
			stmt += ") ";
		}
		return stmt;
	}

	/**
	 * Walks the context from last to first, comparing each node with the one visited just before
	 * it. Parallel counters are zeroed and speculative or alternative counters are decremented.
	 * After a speculative or alternative node, the change applies only when that node's counter is
	 * zero: "x = x - 1  * (0 == p)" subtracts 1 only when p is 0. For [P1, S2], the result is "
	 * _S2_OK = _S2_OK - 1 , _P1_OK = (_P1_OK) - (_P1_OK) * (0==_S2_OK)".
	 */
	public String resetContext(List<Shape> context) {
		String stmt = "";
		Shape prevNode = null;
		for (int index = context.size() - 1; index >= 0; index--) {
			Shape currentNode = context.get(index);

			if (prevNode == null && (currentNode instanceof SpeculativeSplitTask || currentNode instanceof AlternativeSplitTask)) {
				stmt += ", " + decrVar(currentNode.getOk());
			} else if ((prevNode instanceof SpeculativeSplitTask || prevNode instanceof AlternativeSplitTask)
					&& (currentNode instanceof SpeculativeSplitTask || currentNode instanceof AlternativeSplitTask)) {
				stmt += ", " + decrVar(currentNode.getOk()) + " * (0 == " + prevNode.getOk() + ") ";
			} else if (prevNode == null && currentNode instanceof ParallelSplitTask) {
				stmt += ", " + resetVar(currentNode.getOk());
			} else if (prevNode instanceof ParallelSplitTask && currentNode instanceof ParallelSplitTask) {
				stmt += ", " + resetVar(currentNode.getOk());
			} else if ((prevNode instanceof SpeculativeSplitTask || prevNode instanceof AlternativeSplitTask) 
					&& currentNode instanceof ParallelSplitTask) {
				stmt += ", " + currentNode.getOk() + " = (" + currentNode.getOk() + ") - (" + currentNode.getOk() + ") * (0==" + prevNode.getOk() + ")";
			} else if (prevNode instanceof ParallelSplitTask && 
					((currentNode instanceof SpeculativeSplitTask)||(currentNode instanceof AlternativeSplitTask))) {
				stmt += ", " + decrVar(currentNode.getOk());
			}

			prevNode = currentNode;
		}
		// Drops the leading comma, so at least one node must match a case; substring(1) on an
		// empty string throws.
		return stmt.substring(1);
	}
	
	/**
	 * Same case analysis as resetContext, but each step becomes a condition plus a decrement or
	 * reset in a MethodDummy. An empty condition string marks unconditional steps, and the
	 * dependent cases test the previous node's counter for zero through mapStmt.
	 */
	public String resetContextJ(List<Shape> context) {
		Shape prevNode = null;
		String condition = "";
		MethodDummy md = new MethodDummy();
		for (int index = context.size() - 1; index >= 0; index--) {
			Shape currentNode = context.get(index);

			if (prevNode == null && (currentNode instanceof SpeculativeSplitTask || currentNode instanceof AlternativeSplitTask)) {
				md.createCondition("");
				md.addDecrStmt(currentNode.getOk());
			} else if ((prevNode instanceof SpeculativeSplitTask || prevNode instanceof AlternativeSplitTask)
					&& (currentNode instanceof SpeculativeSplitTask || currentNode instanceof AlternativeSplitTask)) {
				condition = mapStmt(prevNode.getOk(), " == 0");
				md.createCondition(condition);
				md.addDecrStmt(currentNode.getOk());
				
			} else if (prevNode == null && currentNode instanceof ParallelSplitTask) {
				md.createCondition("");
				md.addResetStmt(currentNode.getOk());
				
			} else if (prevNode instanceof ParallelSplitTask && currentNode instanceof ParallelSplitTask) {
				md.createCondition("");
				md.addResetStmt(currentNode.getOk());
			} else if ((prevNode instanceof SpeculativeSplitTask || prevNode instanceof AlternativeSplitTask) 
					&& currentNode instanceof ParallelSplitTask) {
				condition = mapStmt(prevNode.getOk(), " == 0");
				md.createCondition(condition);
				md.addResetStmt(currentNode.getOk());
			} else if (prevNode instanceof ParallelSplitTask && 
					((currentNode instanceof SpeculativeSplitTask)||(currentNode instanceof AlternativeSplitTask))) {
				md.createCondition("");
				md.addDecrStmt(currentNode.getOk());
			} 

			prevNode = currentNode;
		}
		return md.getStmtsOnly();
	}

	/**
	 * Workflow "Order" and task "Pay" give "Order_Pay"; with clone counter 3 they give
	 * "Order_Pay_3". Every DVE variable and Java class name below derives from this value.
	 */
	public String getProcessName() {
		String processName = wProperty.getWorkflowName() + "_" + this.getName();
		if (wProperty.getCloneCounter() > 0) {
			processName = processName + "_" + wProperty.getCloneCounter();
		}
		return processName;
	}

	/**
	 * For ("x", " > 0 "), this yields "(varMap.get(Constants.x) != null &&
	 * varMap.get(Constants.x).getValue()  > 0 )". The null test makes a missing key evaluate to
	 * false instead of failing.
	 */
	public String mapStmt(String varName, String condition) {
		return "(varMap.get(Constants." + varName + ") != null && varMap.get(Constants." + varName + ").getValue() " + condition + ")";
	}
	
	/**
	 * Unlike mapStmt, this has no null test, so the key must be present in the generated code's
	 * map.
	 */
	public String mapVarOnly(String varName) {
		return " varMap.get(Constants." + varName + ").getValue()";
	}
	
	public String constStmt(String varName) {
		return "Constants." + varName;
	}

	/**
	 * This is the variable holds value if the task failed.
	 */
	public String getCmpFail() {
		return "_" + getProcessName() + "_CFail";
	}

	/**
	 * This is the variable holds value if the task aborts.
	 */
	public String getCmpAbtEnd() {
		return "_" + getProcessName() + "_CAbtEnd";
	}

	/**
	 * This is the variable holds value when the task commences abort.
	 */
	public String getCmpAbtStart() {
		return "_" + getProcessName() + "_CAbtStart";
	}

	/**
	 * This is the variable holds value if the task complete its forward
	 * execution.
	 */
	public String getCmpEnd() {
		return "_" + getProcessName() + "_CEnd";
	}

	/**
	 * This is the variable holds value when the task starts forward execution
	 */
	public String getCmpStart() {
		return "_" + getProcessName() + "_CStart";
	}

	/**
	 * This variable holds status of a transition when it enters in the target 
	 * node of a forward edge and then that token goes to the different source 
	 * node of corresponding edges. 
	 */
	public String getSuc() {
		return "_" + getProcessName() + "_SUC";
	}
	
	/**
	 * Indexed variant of the _SUC variable, used when there are several 
	 * target nodes.
	 * @param corrInd index of the target node
	 */
	public String getSuc(int corrInd){
		return "_" + getProcessName() + "_SUC"+"_"+corrInd;
	}

	/**
	 * Returns the appropriate _SUC variable according to corresponding edges 
	 */
	public String getSuc(Shape targetNode) throws InternalError{
		// This shape first takes the target's wProperty, so the name reflects the target's
		// workflow and clone counter. With one forward target, the unindexed name is returned
		// without checking it. Otherwise, the index is the target's first position in
		// getTargetNodes. A missing target, or no targets at all, raises InternalError.
		wProperty = targetNode.wProperty;
		List<Shape> targetNodes = getTargetNodes();
		if(targetNodes.size() == 1){
			return getSuc();
		}else{
			for(int i = 0; i < targetNodes.size(); i++){
				if(targetNodes.get(i) == targetNode){
					return getSuc(i);
				}
			}
		}
		throw new InternalError("Source node for task "+targetNode.getProcessName()+" not found");
	}

	/**
	 * Returns the appropriate _SUC variable according to corresponding edges. If there are multiple direct arcs 
	 * to the same target node, <code>directArcCount</code> selects which 
	 * occurrence (0 for the first) is meant. 
	 */
	public String getSuc(Shape targetNode, int directArcCount) throws InternalError{
		// Picks among repeated arcs to the same target. With targets [A, B, A], target A and count
		// 1, the first A is skipped and "_..._SUC_2" is returned. A count beyond the number of
		// occurrences ends in InternalError.
		wProperty = targetNode.wProperty;
		List<Shape> targetNodes = getTargetNodes();
		if(targetNodes.size() == 1){
			return getSuc();
		}else{
			for(int i = 0; i < targetNodes.size(); i++){
				if(targetNodes.get(i) == targetNode){
					if(directArcCount == 0){
						return getSuc(i);
					}
					else{
						directArcCount--;
					}
				}
			}
		}
		throw new InternalError("Source node for task "+targetNode.getProcessName()+" not found");
	}
	
	/**
	 * This variable holds number of transaction successful or unsuccessful 
	 * from <i>Go_Abort</i> to <i>Pink_Text</i> state.
	 */
	public String getAbt() {
		return "_" + getProcessName() + "_ABT";
	}

	/**
	 * Indexed variant of the _ABT variable, used to identify tokens at a 
	 * source node of a backward edge when there are several source nodes.
	 * @param corrInd index of the source node
	 */
	public String getAbt(int corrInd){
		return "_" + getProcessName() + "_ABT"+"_"+corrInd;
	}
	
	/**
	 * Returns the appropriate _ABT variable for the given source node. 
	 */
	public String getRAbt(Shape sourceNode) throws InternalError{
		// Mirrors getSuc(Shape) over incoming non-compensable edges: it copies the source's
		// wProperty, returns the plain _ABT name for a single source, and otherwise returns the
		// one indexed by the source's position.
		wProperty = sourceNode.wProperty;
		List<Shape> sourceNodes = getSourceNodes();
		if(sourceNodes.size() == 1){
			return getAbt();
		}else{
			for(int i = 0; i < sourceNodes.size(); i++){
				if(sourceNodes.get(i) == sourceNode){
					return getAbt(i);
				}
			}
		}
		throw new InternalError("Target node for task "+sourceNode.getProcessName()+" not found");
	}


	/**
	 * This variable holds value if the task fails.
	 */
	public String getFail() {
		return "_" + getProcessName() + "_FAIL";
	}
	
	/**
	 * Indexed variant of the _FAIL variable.
	 * @param corrInd index of the corresponding node
	 */
	public String getFail(int corrInd){
		return "_" + getProcessName() + "_FAIL"+"_"+corrInd;
	}


	/**
	 * If the target node is join task of speculative execution then this method 
	 * returns the reset statement for corresponding split task 
	 */
	public String isWinningSpecCompetition(Shape targetNode) {
		// The copy runs in the opposite direction to getSuc: the target takes this shape's
		// wProperty, so the split's OK variable is named in this workflow. A speculative join
		// yields its split's reset, such as "_X_OK = 0 , "; any other target yields "".
		targetNode.wProperty = wProperty;
		if (targetNode instanceof SpeculativeJoinTask) {
			SpeculativeJoinTask target = (SpeculativeJoinTask) targetNode;
			String varName = target.getCorrSplitsOkVar();
			return resetVar(varName) + ", ";
		} else {
			return "";
		}
	}
	/**
	 * If the target node is join task of speculative execution then this method 
	 * adds the reset statement for corresponding split task to the given method 
	 */
	public void isWinningSpecCompetitionJ(Shape targetNode, MethodAction mut) {
		// Same test as isWinningSpecCompetition, but the reset is appended to the given method
		// instead of returned as text.
		targetNode.wProperty = wProperty;
		if (targetNode instanceof SpeculativeJoinTask) {
			SpeculativeJoinTask target = (SpeculativeJoinTask) targetNode;
			String varName = target.getCorrSplitsOkVar();
			mut.addResetStmt(varName);
		} 
	}

	/**
	 * Hands only GLOBAL variables that are not entity-typed to the translator; local and entity
	 * variables are skipped.
	 */
	protected void addGlobalVariablesIntoList(List<DVEVariable> vars) {
		for (DVEVariable var : vars) {
			if (var.getVarType() == DVEVariable.GLOBAL && (!var.isEntityType())) {
				getContainer().getTheTranslator().addIntoDVEVariable(var);
			}
		}
	}
	
	/**
	 * Registers LOCAL variables with the translator for the Java path, in contrast to the
	 * global-only DVE registration above.
	 */
	protected void addLocalVariablesIntoListJ(List<DVEVariable> vars) {
		for (DVEVariable var : vars) {
			if (var.getVarType() == DVEVariable.LOCAL) {
				getContainer().getTheTranslator().addIntoDVEVariable(var);
			}
		}
	}
	
	/**
	 * True when any forward init statement has ND values, which switches getTxLines to its
	 * expanding path.
	 */
	protected boolean checkForNDdata(){
		for(DVEStatement stat : stmtInit){
			if(stat.getNdValues() != null)
				return true;
		}
		return false;
	}
	
	protected boolean checkForAbtNDdata(){
		for(DVEStatement stat : stmtAbtInit){
			if(stat.getNdValues() != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Concatenates init statements without ND values, then action and final statements, each
	 * followed by ", ", so the caller's own effect can follow directly. ND init statements appear
	 * only in the expanding path.
	 */
	private String getForwardStatements(){
		String stmt = "";
		for(DVEStatement statOb : stmtInit){
			if(statOb.getNdValues() == null){
				stmt += statOb.getStatement() + ", ";
			}
		}
		for(DVEStatement statOb : stmtAction){
			stmt += statOb.getStatement() + ", ";
		}
		for(DVEStatement statOb : stmtFinal){
			stmt += statOb.getStatement() + ", ";
		}
		return stmt;
	}

	/**
	 * Without ND data, this yields one transition. For from "a", to "b", an empty guard, effect "x
	 * = 1 " and one init statement "y = 0", the line is "a -> b { effect y = 0, x = 1  ;}". The
	 * guard clause is written only when the guard is non-empty.
	 */
	protected List<String> getTxLines(String fromState, String toState, String guard, String effect) {
		List<String> lines = new ArrayList<String>();
		if(!checkForNDdata()){
			String st = fromState + " -> " + toState + " { ";
			if(guard.length() > 0)
				st += "guard " + guard + " ; ";
			st += "effect " + getForwardStatements() + 
				effect + " ;}";
			lines.add(st);
			return lines;
		}
		generateTxLines(0, "", lines, fromState, toState, guard, effect);
		return lines;
	}
	
	/**
	 * Recursive expansion over stmtInit in order. Plain statements are appended once, and each ND
	 * statement branches once per alternative, so two ND statements with 2 and 3 alternatives
	 * yield 6 lines. At the end of the list, action and final statements are appended and one
	 * transition line is emitted.
	 */
	private void generateTxLines(int initIndex, String runningLine, List<String> lines, String fromState, String toState, String guard, String effect){
		if(initIndex == stmtInit.size()){
			//create one line
			for(DVEStatement statOb : stmtAction){
				runningLine += statOb.getStatement() + ", ";
			}
			for(DVEStatement statOb : stmtFinal){
				runningLine += statOb.getStatement() + ", ";
			}
			String st = fromState + " -> " + toState + " { ";
			if(guard.length() > 0)
				st += "guard " + guard + " ; ";
			st += "effect " + runningLine + effect + " ;}";
			lines.add(st);
			return;
		}
		DVEStatement theStmt = stmtInit.get(initIndex);
		if(theStmt.getNdValues() != null){
			List<DVEStatement> ndStatements = theStmt.getNDStatements();
			for(DVEStatement ndStmt : ndStatements){
				String nextStmt = runningLine + ndStmt.getStatement() + ", ";
				generateTxLines(initIndex + 1, nextStmt, lines, fromState, toState, guard, effect);
			}
			return;
		}
		runningLine += theStmt.getStatement() + ", ";
		generateTxLines(initIndex + 1, new String(runningLine), lines, fromState, toState, guard, effect);
	}
	
	/**
	 * Abort counterpart of getForwardStatements, built from the three abort lists.
	 */
	private String getAbortStatements(){
		String stmt = "";
		for(DVEStatement statOb : stmtAbtInit){
			if(statOb.getNdValues() == null){
				stmt += statOb.getStatement() + ", ";
			}
		}
		for(DVEStatement statOb : stmtAbtAction){
			stmt += statOb.getStatement() + ", ";
		}
		for(DVEStatement statOb : stmtAbtFinal){
			stmt += statOb.getStatement() + ", ";
		}
		return stmt;
	}

	/**
	 * Abort counterpart of getTxLines, switching to expansion when any abort init statement has ND
	 * values.
	 */
	protected List<String> getAbtTxLines(String fromState, String toState, String guard, String effect) {
		List<String> lines = new ArrayList<String>();
		if(!checkForAbtNDdata()){
			String st = fromState + " -> " + toState + " { ";
			if(guard.length() > 0)
				st += "guard " + guard + " ; ";
			st += "effect " + getAbortStatements() + 
				effect + " ;}";
			lines.add(st);
			return lines;
		}
		generateAbtTxLines(0, "", lines, fromState, toState, guard, effect);
		return lines;
	}
	
	/**
	 * Same recursive expansion as generateTxLines, over the abort init list.
	 */
	private void generateAbtTxLines(int initIndex, String runningLine, List<String> lines, String fromState, String toState, String guard, String effect){
		if(initIndex == stmtAbtInit.size()){
			//create one line
			for(DVEStatement statOb : stmtAbtAction){
				runningLine += statOb.getStatement() + ", ";
			}
			for(DVEStatement statOb : stmtAbtFinal){
				runningLine += statOb.getStatement() + ", ";
			}
			String st = fromState + " -> " + toState + " { ";
			if(guard.length() > 0)
				st += "guard " + guard + " ; ";
			st += "effect " + runningLine + effect + " ;}";
			lines.add(st);
			return;
		}
		DVEStatement theStmt = stmtAbtInit.get(initIndex);
		if(theStmt.getNdValues() != null){
			List<DVEStatement> ndStatements = theStmt.getNDStatements();
			for(DVEStatement ndStmt : ndStatements){
				String nextStmt = runningLine + ndStmt.getStatement() + ", ";
				generateAbtTxLines(initIndex + 1, nextStmt, lines, fromState, toState, guard, effect);
			}
			return;
		}
		runningLine += theStmt.getStatement() + ", ";
		generateAbtTxLines(initIndex + 1, new String(runningLine), lines, fromState, toState, guard, effect);
	}
	
	/**
	 * Reads "<workflow>/<task>.java" from the workflow's container. Variables are parsed first
	 * because the init and finalize parsers take them, and the same enumInfos list goes to the
	 * variable parser and the init parsers. If the file is absent, the exception is swallowed and
	 * every list keeps its previous contents; other read failures become InternalError.
	 */
	protected void readPropertiesFile(WorkflowProperty wProperty) throws InternalError, ParseException {
		try{
			// Stored before parsing because getName-based paths and addGlobalVariablesIntoList
			// build names through wProperty.
			this.wProperty = wProperty;
			String containerName = wProperty.getContainer();
			String workflowName = wProperty.getWorkflowName();
			String fileName = workflowName + File.separator + getName() + "." + "java";
			File inputFile = IOUtil.getFile(containerName, fileName);
			String fileContent;
			fileContent = MethodParser.getFileContent(inputFile);
			List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();
			variables = VariableParser.parseFileForVariable(fileContent, fileName, enumInfos, wProperty);
			stmtInit = MethodParser.parseFwdInitMethod(fileContent, fileName, variables, enumInfos);
			stmtAction = MethodParser.parseFwdActionMethod(fileContent, fileName);
			stmtFinal = MethodParser.parseFwdFinalizeMethod(fileContent, fileName, variables);
			
			// Only these kinds of shape have abort sections parsed, so the abort lists of other
			// shapes stay as they were.
			if (Utility.isCompensableTask(this) 
					|| this instanceof ErrorHandler
					|| this instanceof ProgrammableCompensation) 
			{
				stmtAbtInit = MethodParser.parseAbtInitMethod(fileContent, fileName, variables, enumInfos);
				stmtAbtAction = MethodParser.parseAbortMethod(fileContent, fileName);
				stmtAbtFinal = MethodParser.parseAbtFinalizeMethod(fileContent, fileName, variables);
			}
			
			addGlobalVariablesIntoList(variables);
		}catch(IOException ioe){
			throw new InternalError("Error reading task property file of "+getName()+": "+ioe.getMessage());
		} catch (FileNotFoundException e) {
			// A task without a property file has no variables or statements.
		}
	}

	public boolean isTranslated() {
		return translated;
	}

	public void setTranslated(boolean translated) {
		this.translated = translated;
	}

	public WorkflowProperty getwProperty() {
		return wProperty;
	}

	public void setwProperty(WorkflowProperty wProperty) {
		this.wProperty = wProperty;
	}
	
	/**
	 * Writes "<workflow>/service/<processName>.java" inside the workspace container named by the
	 * property. The container must already exist, or FileNotFoundException is thrown. Any existing
	 * file is deleted before the new content is written.
	 */
	protected void createJavaServiceFile(String javaCode) throws IOException, FileNotFoundException {
		String containerName = wProperty.getContainer();
		String fileName = wProperty.getWorkflowName() + "/service/" + getProcessName() + ".java";
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		if(resource == null || !resource.exists() || !(resource instanceof IContainer)) {
           throw new FileNotFoundException("Container \"" + containerName
              + "\" does not exist.");
        }
		IContainer container = (IContainer) resource;
		final IFile iFile = container.getFile(new Path(fileName));
		IOUtil.deleteFileIfExists(iFile);
		IOUtil.writeIntoFile(iFile, javaCode);
	}
	
	public abstract String getType();
	
	public List<String> getTargetIds() {
		return targetIds;
	}

	public void addIntoTargetId(String targetId){
		this.targetIds.add(targetId);
	}
	
	public void setTargetIds(List<String> targetIds) {
		this.targetIds = targetIds;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Emits a task element with id, name and type, both label strings when a label exists, one
	 * target element per non-compensable outgoing edge, and a composite reference for composite
	 * tasks. Values are inserted verbatim into the attributes.
	 */
	public String getXmlDescription(){
		String xmlDesc = "\n";
		xmlDesc += "\n\t<task id=\"" + getId() +"\" name=\"" + getName() + "\" type=\"" + getType() + "\">";
		if(taskLabel != null){
			xmlDesc += "\n\t\t<label1 name=\"" + taskLabel.getLabelString() + "\"/>";
			xmlDesc += "\n\t\t<label2 name=\"" + taskLabel.getLabelString2() + "\"/>";
		}
		List<Shape> targets = getTargetNodes();
		for(Shape target : targets){
			xmlDesc += "\n\t\t<target id=\"" + target.getId() + "\" name=\"" + target.getName() + "\"/>";
		}
		if(isCompositeFlag()){
			xmlDesc += "\n\t<composite ref=\"" + getCompositeNet() + "\"/>";
		}
		xmlDesc += "\n\t</task>";
		return xmlDesc;
	}
	
	/**
	 * Runs once per shape until translated is cleared. The flag is set before reading, so any path
	 * that reaches this shape again returns at once. Composite tasks with a non-empty net name
	 * also have that subnet read through the translator, which must be a DVETranslator.
	 */
	public void readPropertiesForOptimization(WorkflowProperty wfProperty) throws InternalError, ParseException, FileNotFoundException, IOException, 
				CoreException, ClassNotFoundException, ParserConfigurationException, SAXException{
		if(isTranslated())
			return;
		this.wProperty = wfProperty;
		setTranslated(true);
		readPropertiesFile(wfProperty);
		if(isCompositeFlag() && getCompositeNet() != null && (getCompositeNet().length() > 0)){
			((DVETranslator)getContainer().getTheTranslator()).readSubnetPropertiesForOptimization(getCompositeNet(), wfProperty);
		}
	}
	
	public List<DVEStatement> getStmtInit() {
		return stmtInit;
	}

	public List<DVEStatement> getStmtAction() {
		return stmtAction;
	}

	public List<DVEStatement> getStmtFinal() {
		return stmtFinal;
	}

	public List<DVEStatement> getStmtAbtInit() {
		return stmtAbtInit;
	}

	public List<DVEStatement> getStmtAbtAction() {
		return stmtAbtAction;
	}

	public List<DVEStatement> getStmtAbtFinal() {
		return stmtAbtFinal;
	}
	
	public boolean isPreserved() {
		return preserved;
	}


	/**
	 * Plain flag stored with the shape; nothing in this class reads it.
	 */
	public void setPreserved(boolean preserved) {
		this.preserved = preserved;
	}
}
