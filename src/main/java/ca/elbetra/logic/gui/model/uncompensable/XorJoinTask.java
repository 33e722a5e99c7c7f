package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.TraditionalJoinTask;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 *	Implements the functionality of XorJoin structured connector
 */
public class XorJoinTask extends TraditionalJoinTask{

	// type of the task
	public static final String TYPE = "XorJoinTask"; 
	
	// icon of the join task
	private static final Image JOIN_TASK_ICON = createImage("icons/iconxorjoin.png");
	
	private static final long serialVersionUID = 1L;
		
	/**
	 * Creates a join task with a given label. 
	 * @param container			parent container containing the task
	 * @param labelString		label of the task
	 */
	public XorJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * returns the type of the join task.
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * Returns the image associated with the join task.
	 */
	public Image getIcon() {
		return JOIN_TASK_ICON;
	}

	/**
	 * Returns the image associated with the join task.
	 */
	public static Image getImage() {
		return JOIN_TASK_ICON;
	}
	
	/**
	 * returns the label of the join task.
	 */
	public String toString(){
		return getTaskLabel().getLabelString();
	}

	/**
	 * Translate the XorJoin task into DVE code.
	 */
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// return empty string if it is already translated
		if(isTranslated()){
			// A join with several incoming arcs is reached once per predecessor, so later visits
			// return nothing and its process is emitted only once. The flag is set before targets
			// are visited, so a path that leads back here also stops.
			return "";
		}
		
		// set the translation as true
		setTranslated(true);
		
		String dveCode = "";
		String body = "";
		
		// add the header of the DVE code
		dveCode += getHeaderDVE();
		addDVEStateVariable("tr");
		setInitialState("tr");
		
		// add transition statements
		body += "trans\n";
		
		// add global variable
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		
		// get the first source node
		Shape sourceNode = getSourceNodes().get(0);
		
		// get all the source nodes
		List<Shape> sourceNodes = getSourceNodes();
		
		// add all the transition guards and effects
		List<String> allLines =	new ArrayList<String>();
		
		// Index of the next direct arc from the paired XorSplit. Each occurrence of that split in
		// the source list takes the next index (0, 1, ...), so every direct arc is read through
		// its own counter.
		int directArcCount = 0;
		for(int i = 0; i < sourceNodes.size(); i++){
			
			String guard = "";
			String effect = "";
			if(sourceNodes.get(i) instanceof XorSplitTask && ((XorSplitTask) sourceNodes.get(i)).getCorrespondingJoinTask() == this){
				// There is one transition per incoming arc. A token on any single arc fires the
				// join and moves to this join's counter, and no arc waits for another.
				guard = sourceNodes.get(i).getSuc(this, directArcCount) + " > 0";
				effect = decrVar(sourceNodes.get(i).getSuc(this, directArcCount)) + ", " +
							incrVar(getSuc());
				directArcCount++; 
			}
			else{
				// Any other source is read through its single counter for this join.
				guard = sourceNodes.get(i).getSuc(this) + " > 0";
				effect = decrVar(sourceNodes.get(i).getSuc(this)) + ", " +
							incrVar(getSuc());
			}			
			
			// get the list of all the transition lines
			List<String> lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
		}
		
		// add transition lines to the body
		for(int i = 0; i < allLines.size(); i++){
			body += allLines.get(i);
			// Lines are separated by commas with no trailing comma, and the closing ";" is added
			// after the loop.
			if((i+1) < allLines.size()){
				body += ",\n";
			}
		}
		
		// add finalization statements
		body += ";\n";
		
		// add the footer statements
		body += getFooterDVE();
		// The state variable statement reflects the state registered above, so it is taken after
		// addDVEStateVariable.
		dveCode += getDVEStateVariableStmt();
		dveCode += body;
		
		// get all the target nodes
		List<Shape> targetNodes = getTargetNodes();
		
		// process target nodes one by one
		for (Shape target : targetNodes) {
			// Compensable targets start with a fresh, empty context and are flagged as the first
			// compensable task, while others inherit this join's context.
			if(Utility.isCompensableTask(target)){
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);
			}else{
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
			}
		}

		// return the DVE code
		return dveCode;		
	}
	
	/**
	 * Translate the XorJoin task into Java code.
	 */
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		// return empty string if it is already translated
		if(isTranslated()){
			// This is the same once-only rule as the DVE translation, and the flag is again set
			// before targets are visited.
			return "";
		}
		
		// set the translation as true
		setTranslated(true);
				
		// read properties file
		readPropertiesFile(wfProperty);
		String javaCode = getHeaderJava(false, false, false, false, false, false);
		
		// available operation and action
		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction methodAction = new MethodAction();
		
		// add global variable
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		
		// get all the source nodes
		List<Shape> sourceNodes = getSourceNodes();
		
		// Each source arc gets one guarded block that consumes one token from that arc and
		// increments the join's counter. As in translateToDVE, every direct arc from the paired
		// XorSplit is read through its own counter.
		int directArcCount = 0;
		for(int i = 0; i < sourceNodes.size(); i++){
			
			String sucVar = (sourceNodes.get(i) instanceof XorSplitTask && ((XorSplitTask) sourceNodes.get(i)).getCorrespondingJoinTask() == this) ?
					sourceNodes.get(i).getSuc(this, directArcCount++) : sourceNodes.get(i).getSuc(this);
			String guard = mapStmt(sucVar, " > 0");
			
			// create the available operation of this action
			availableOperation.createCondition(guard, "_ACTION");
			
			// add statements into method action
			methodAction.createCondition(guard);
			methodAction.addDecrStmt(sucVar);
			methodAction.addIncrStmt(getSuc());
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
