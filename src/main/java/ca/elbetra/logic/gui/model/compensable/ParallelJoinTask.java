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
 * DESCRIPTION
 * 
 * This is the class that represents a parallel join task block.
 *
 */
public class ParallelJoinTask extends CompensableJoinTask {

	/** Holds the type name of this class of tasks **/
	public static final String TYPE = "ParallelJoinTask";
	
	/** The icon of this class of tasks **/
	private static final Image JOIN_TASK_ICON = createImage("icons/iconparjoin.png");

	
	private static final long serialVersionUID = 1L;

	
	/**
	 * Constructor
	 * 
	 * @param container a reference to the parent node
	 * @param labelString the label string of this node
	 */
	public ParallelJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	
	/**
	 * Return the type name of this class of tasks.
	 * 
	 * @return String
	 */
	// Refer to the inherited documentation
	@Override
	public String getType() {
		return TYPE;
	}

	
	/**
	 * Return the icon of this classe of tasks.
	 * 
	 * @return Image
	 */
	// Refer to the inherited documentation
	@Override
	public Image getIcon() {
		return JOIN_TASK_ICON;
	}
	
	
	public static Image getImage() {
		return JOIN_TASK_ICON;
	}
	
	
	// Refer to the inherited documentation
	@Override
	public String toString(){
		return getTaskLabel().getLabelString();
	}

	// Refer to the inherited documentation
	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {
		
		// A shape can be reached through several incoming paths; the translated flag makes later
		// visits add nothing, so each join is emitted only once.
		if(this.isTranslated())
			return "";
		
		this.setTranslated(true);	
		
		/*
		 * Step1:
		 * Print DVE header
		 * State variable...
		 * Init state...
		 */
		String dveCode = "";
		String body = "";
		
		dveCode += getHeaderDVE();

		addDVEStateVariable("tr");
		setInitialState("tr");
		
		body += "trans\n";
		
		List<Shape> sourceNodes;
		Shape targetNode;
		
		sourceNodes = this.getSourceNodes();
		// Only the first target drives the guards below, and this throws if the join has no
		// outgoing connection.
		targetNode = this.getTargetNodes().get(0);
		
		// create global variable....
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		// One abort counter per incoming branch, indexed by the branch's position in the source
		// list, so the abort effects below rely on the same order.
		for(int i=0; i<sourceNodes.size(); i++){
			addIntoGlobalDVEVariables(getAbt(i), "int", "0");
		}
		/*
		 * Step 2:
		 * Print DVE body...
		 */

		// transition stuff...
		List<String> allLines = new ArrayList<String>();
		List<String> lines = new ArrayList<String>();
		
		String line = "";
		String guard="", effect="";
		
		/***** Action part *****/
		/*
		 * If this lock is inside a context
		 */
		if(isContextReal(context)){
			/*
			 * Action part...
			 */
			guard = chkContextOk(context) + " & ";
			
			// The join fires only when every incoming branch has a pending success, and it
			// consumes one success from each.
			for(int i=0; i<sourceNodes.size(); i++){
				guard += sourceNodes.get(i).getSuc(this) + " > 0";
				if(i+1 < sourceNodes.size())
					guard += " & ";
			}
			effect = "";
			for(int i=0; i<sourceNodes.size(); i++){
				effect += decrVar(sourceNodes.get(i).getSuc(this)) + ", ";
			}
			
			effect += isWinningSpecCompetition(targetNode) + incrVar(getSuc());
			
			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
			
			/***** This is a branch if you call back of a context... *****/
			// include inside and outside...
			guard = chkContextAbt(context) +" & (";
			// This abort guard uses "|": a context abort applies as soon as any branch has
			// succeeded.
			for(int i=0; i<sourceNodes.size(); i++){
				guard += sourceNodes.get(i).getSuc(this)+" > 0";
				if(i+1 < sourceNodes.size())
					guard += " | ";
			}
			guard+= ")";
			effect = "";
			for(int i=0; i<sourceNodes.size(); i++){
				// Multiplying by the boolean (suc > 0) leaves idle branches untouched. For
				// example, with suc0 = 1 and suc1 = 0, abt0 goes up by 1 and suc0 drops to 0,
				// while abt1 and suc1 stay the same.
				effect += incrVar(getAbt(i)) +" *("+sourceNodes.get(i).getSuc(this)+" > 0) , ";

				// you should always pass suc!!
				effect += decrVar(sourceNodes.get(i).getSuc(this)) + " * ("+sourceNodes.get(i).getSuc(this)+" > 0) ";
				if(i+1 < sourceNodes.size())
					effect += ", ";
			}

			lines = getAbtTxLines( "tr", "tr", guard, effect);
			allLines.addAll(lines);

		}
		/*
		 * If this is an action outside the context...
		 */
		else{
			guard = "";
			
			for(int i=0; i<sourceNodes.size(); i++){
				guard += sourceNodes.get(i).getSuc(this)+" > 0";
				if(i+1 < sourceNodes.size()){
					guard += " & ";
				}
			}
			
			effect = "";
			for(int i=0; i<sourceNodes.size(); i++){
				effect += decrVar(sourceNodes.get(i).getSuc(this));
				effect += ", ";				
			}
			
			effect += incrVar(getSuc());
			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
		
		}
		
		/* Check to see if we have a connection with previous compensable join
		 * task, only in that case we have a link.
		 */
		
		if(Utility.isCompensableTask(targetNode)){

			/*
			 * we need to send an abort to the target of this shape.
			 * that is a compensable task...
			 */
			guard = targetNode.getRAbt(this) + " > 0 ";
			effect = "";
			for(int i=0; i<sourceNodes.size(); i++){
				effect += incrVar(getAbt(i)) +", ";
			}
			effect += decrVar(targetNode.getRAbt(this));
			lines = getAbtTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
		}
		
		// merge all of these transition lines...
		for(int i=0; i<allLines.size(); i++){
			body += allLines.get(i);
			// Transitions are separated by ",\n" with no trailing separator, because the block is
			// closed with ";".
			if(i+1 < allLines.size())
				body += ",\n";
		}
		
		body += ";\n";
		body += getFooterDVE();
		dveCode += getDVEStateVariableStmt() + body;
		
		// The split task is removed from a copy, so the caller's context list is left unchanged.
		// Shapes after the join are translated without it.
		List<Shape> cloneContext = new ArrayList<Shape>();
		cloneContext.addAll(context);
		cloneContext.remove(getCorrespondingSplitTask());
		List<Shape> targetNodes = this.getTargetNodes();
		
		for(Shape n:targetNodes){
			// Traversal stops at compensable join tasks; they are not translated from here.
			if(n instanceof CompensableJoinTask) // do not go further!
				continue;
			// Shapes after this join are never translated as the first compensable task.
			dveCode += n.translateToDVE(cloneContext, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		}
		
		return dveCode;
	}

	// Refer to the inherited documentation
	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

		if(this.isTranslated())
			return "";
		
		this.setTranslated(true);
		
		// Properties are read before the header is generated.
		readPropertiesFile(wfProperty);

		String javaCode = "";
		javaCode += this.getHeaderJava(true, false, false, false, false, false);
		
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
		MethodAbort mabort = new MethodAbort(true);

		// if it is not loop block, we expect only one target node
		List<Shape> sourceNodes;
		Shape targetNode;
		
		sourceNodes = this.getSourceNodes();
		targetNode = this.getTargetNodes().get(0);
		
		// create global variable....
		addIntoGlobalDVEVariables(getSuc(), "int", "0"); // we assume it is zero if it is not modified before
		for(int i=0; i<sourceNodes.size(); i++){
			addIntoGlobalDVEVariables(getAbt(i), "int", "0"); // we assume it is zero if it is not modified before
		}
		
		String guard = "";
		
		/* Success stuff */
		if(isContextReal(context)){
			guard = chkContextOkJ(context) + " & ";
			for(int i=0; i<sourceNodes.size(); i++){
				guard += mapStmt(sourceNodes.get(i).getSuc(this), " > 0");
				if(i+1 < sourceNodes.size())
					guard += " & ";
			}
			
			// Action
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			for(int i=0; i<sourceNodes.size(); i++){
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
			}
			
			isWinningSpecCompetitionJ(targetNode, maction);
			
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();						
				
			/* aborts send to outer context */
			guard = chkContextAbtJ(context) + " & (";
			for(int i=0; i<sourceNodes.size(); i++){
				guard += mapStmt(sourceNodes.get(i).getSuc(this), " > 0");
				if(i+1 < sourceNodes.size())
					guard += " | ";
			}
			guard += " )";

			mao.createCondition(guard, "_ABORT");

			String condition = chkContextAbtJ(context);
			// One abort clause per branch, each guarded by that branch's own success. The clause
			// sets a flag instead of returning, which passes the abort on.
			for(int i=0; i<sourceNodes.size(); i++){
				mabort.createCondition(condition);
				mabort.appendCondition(mapStmt(sourceNodes.get(i).getSuc(this), " > 0"));
				
				// on a call to abort a branch, unset success and make sure that this abort will be passed further!
				mabort.addDecrStmt(sourceNodes.get(i).getSuc(this)); 
				mabort.addIncrStmt(this.getAbt(i));
				mabort.addSetFlagStmt();
			}
			
		}
		/*
		 * If all the incoming connection were outside this context....
		 */
		else{
			guard = "";
			for(int i=0; i<sourceNodes.size(); i++){
				guard += mapStmt(sourceNodes.get(i).getSuc(this), " > 0");
				if(i+1 < sourceNodes.size())
					guard += " & ";
			}
			
			// Action
			mao.createCondition(guard, "_ACTION");
			maction.createCondition(guard);
			for(int i=0; i<sourceNodes.size(); i++){
				maction.addDecrStmt(sourceNodes.get(i).getSuc(this));
			}
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();
		}
		
		/* Abort part, here we assume that this operation is used only if the complilation will reach there and compensdate
		 * or compensdate and return to the caller service sub-model. We assume that outer link does not need it.
		 */
		if(Utility.isCompensableTask(targetNode)){
			
			/*
			 * If linked to a previous compensable join gate.
			 */
			guard = mapStmt(targetNode.getRAbt(this), " > 0 ");
			// The same guard appears in the available-operation list and in the abort method, so
			// the two stay consistent.
			mao.createCondition(guard, "_ABORT");
			
			mabort.createCondition(guard);
			for(int j=0; j<sourceNodes.size(); j++){
				mabort.addIncrStmt(this.getAbt(j));
			}
			mabort.addDecrStmt(targetNode.getRAbt(this));
			mabort.addReturnStmt();
		}
		
		// re-generate source codes
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += this.getFooterJava();
		
		// The service file is written before the recursion into targets.
		createJavaServiceFile(javaCode);
		
		String appContextTag = getAppContextTag();
		
		// Unlike the DVE path, this removes the split task from the caller's own list.
		context.remove(this.getCorrespondingSplitTask());
		List<Shape> targetNodes = this.getTargetNodes();
		
		for(Shape n:targetNodes){
			if(n instanceof CompensableJoinTask) // do not go further!
				continue;
			appContextTag += n.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
		
		// Only the accumulated app-context tags are returned; the Java code itself goes to the
		// service file.
		return appContextTag;
		
	}

}
