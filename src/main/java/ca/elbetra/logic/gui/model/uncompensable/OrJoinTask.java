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
 * OR join paired with an OrSplitTask. It fires once the split's total token count equals the
 * tokens waiting on all incoming arcs.
 */
public class OrJoinTask extends TraditionalJoinTask {

	public static final String TYPE = "OrJoinTask";
	private static final Image JOIN_TASK_ICON = createImage("icons/iconorjoin.png");
	private static final long serialVersionUID = 1L;
	
	public OrJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);		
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
	 * getter method that return an Icon that will be shown to Label Editor
	 * 
	 * @return
	 */
	@Override
	public Image getIcon() {
		return JOIN_TASK_ICON;
	}
	
	/**
	 * Returns the image displayed in the palette
	 * 
	 * @return an instance of the icon
	 */
	public static Image getImage() {
		return JOIN_TASK_ICON;
	}
	
	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}
	
	/**
	 * translate this JoinTask into DVE format
	 * then traverse to down-below Shape
	 */
	@Override
	public String translateToDVE(List<Shape> context, 
			WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail,
			int cloneCounter, boolean isFirstCmpableTask) 
			throws ca.elbetra.logic.gui.exception.InternalError, ParseException, 
			FileNotFoundException, IOException, CoreException, 
			ClassNotFoundException, ParserConfigurationException, SAXException {

		// A join is reached once per incoming branch. Only the first visit emits code.
		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);
		
		String dveCode = "";
		String body = "";

		dveCode += getHeaderDVE();
		// state variable _status_id; <-- must be at the top of the file
		this.addDVEStateVariable("tr"); 
		// set the initial state
		this.setInitialState("tr");
		body += "trans\n";

		List<Shape> sourceNodes = this.getSourceNodes();
		// defined _t[id] variables.
		this.addIntoGlobalDVEVariables(getSuc(), "int", "0");
		
		// The paired split must be an OrSplitTask; any other type throws ClassCastException.
		OrSplitTask corrSplit = (OrSplitTask) getCorrespondingSplitTask();
		// Guard shape: total > 0 & total == (t1 + t2 + ...). If the split emitted 2 tokens over
		// arcs A and B, it fires when A's token plus B's token equals 2.
		String guard = corrSplit.getTotalTokenVar() + " > 0 & "
				+ corrSplit.getTotalTokenVar() + " == ("; 
		int cnt = 0;
		for (int i = 0; i < sourceNodes.size(); i++) {
			// if direct connection from split to join detected
			// for example: O(i) -> O(i+2) direct
			if ((sourceNodes.get(i) instanceof OrSplitTask) 
					&& (((OrSplitTask)sourceNodes.get(i)).getCorrespondingJoinTask() == this)) {
				guard += sourceNodes.get(i).getSuc(this, cnt); 
				// " + " goes only between terms, so the sum never ends with a dangling operator.
				if ((i+1) < sourceNodes.size()) {
					guard += " + ";
				}
				cnt++;
			} else {
				guard += sourceNodes.get(i).getSuc(this); 
				if ((i+1) < sourceNodes.size()) {
					guard += " + ";
				}
			}
		}
		guard += ")";
		
		String effect = "";
		// cnt is reset so the effect walks the same direct-arc variables in the same order as the
		// guard.
		cnt = 0;
		for (int i = 0; i < sourceNodes.size(); i++) {
			// if direct connection from split to join detected
			// for example: O(i) --(cond)-> O(i+2) direct
			if ((sourceNodes.get(i) instanceof OrSplitTask) 
					&& (((OrSplitTask)sourceNodes.get(i)).getCorrespondingJoinTask() == this)) {
				// Each source token is decremented only if it is positive, via the 0/1 factor. The
				// trailing ", " is closed by the reset term below.
				effect += decrVar(sourceNodes.get(i).getSuc(this, cnt)) +
						" * (" + 
						sourceNodes.get(i).getSuc(this, cnt) 
						+ " > 0 ), ";
				cnt++;
			} else {
				effect += decrVar(sourceNodes.get(i).getSuc(this)) +
						" * (" + 
						sourceNodes.get(i).getSuc(this) 
						+ " > 0 ), ";
			}
		}
		// reset the corresponding _t[i] to 0
		effect += corrSplit.getTotalTokenVar() + " = 0, ";
		// The total is cleared before this join emits its single outgoing token, so the paired
		// split starts from 0 next time.
		effect += incrVar(getSuc());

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
	
		dveCode += getDVEStateVariableStmt();
		dveCode += body;
		
		List<Shape> targetNodes = this.getTargetNodes();
		for (Shape target : targetNodes) {
			// translate for the first compensable task that 
			// connects after this SplitTask
			if (Utility.isCompensableTask(target)) {
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, 
						cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);
			} else {
				
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, 
						cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);	
			} 
		}

		return dveCode;
	}
	
	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty,
			String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
			String cmpFail, int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError,
			ParseException, FileNotFoundException, IOException,
			CoreException, ClassNotFoundException,
			ParserConfigurationException, SAXException {
		
		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);
		
		// reading properties file to have all variable and assign them 
		// to createAvailable function
		this.readPropertiesFile(wfProperty);

		String javaCode = getHeaderJava(false, false, false, 
				false, false, false);
		
		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction methodAction = new MethodAction();

		List<Shape> sourceNodes = this.getSourceNodes();
		// defined _t[id] variables.
		this.addIntoGlobalDVEVariables(getSuc(), "int", "0");
		
		OrSplitTask corrSplit = (OrSplitTask) getCorrespondingSplitTask();
		String guard = mapStmt(corrSplit.getTotalTokenVar(), " > 0") 
				+ " & " + mapVarOnly(corrSplit.getTotalTokenVar()) 
				+ " == ("; 
		// As in translateToDVE, each direct arc from the paired split is read through its own
		// variable (cnt counts them); any other source is read through getSuc(this).
		int cnt = 0;
		for (int i = 0; i < sourceNodes.size(); i++) {
			boolean direct = (sourceNodes.get(i) instanceof OrSplitTask) 
					&& (((OrSplitTask)sourceNodes.get(i)).getCorrespondingJoinTask() == this);
			guard += mapVarOnly(direct ? sourceNodes.get(i).getSuc(this, cnt++) : sourceNodes.get(i).getSuc(this));
			if ((i+1) < sourceNodes.size()) {
				guard += " + ";
			}
		}
		guard += ")";
		
		// create an availableOperation
		availableOperation.createCondition(guard, "_ACTION");
		methodAction.createCondition(guard);
		methodAction.createElseCondition();
		methodAction.addReturnStmtOnly();
		
		// One guarded decrement per incoming arc, each applied only if that arc's token is
		// positive. cnt is reset so the decrements walk the same direct-arc variables as the guard.
		cnt = 0;
		for (int i = 0; i < sourceNodes.size(); i++) {
			// _s ref pointer to the source node.
			boolean direct = (sourceNodes.get(i) instanceof OrSplitTask) 
					&& (((OrSplitTask)sourceNodes.get(i)).getCorrespondingJoinTask() == this);
			String sucVar = direct ? sourceNodes.get(i).getSuc(this, cnt++) : sourceNodes.get(i).getSuc(this);
			String guardCondition = mapStmt(sucVar, " > 0 ");
			// createCondition
			methodAction.createCondition(guardCondition);
			methodAction.addDecrStmt(sucVar);
		}
		
		// Final block after the decrements: reset the split's total, then produce this join's
		// token.
		methodAction.createCondition("");
		methodAction.setFlagDeclared(true);
		methodAction.addResetStmt(corrSplit.getTotalTokenVar());
		methodAction.addIncrStmt(getSuc());
		methodAction.addSetFlagStmt();

		javaCode += availableOperation.toString();
		javaCode += methodAction.toString();
		javaCode += getFooterJava();

		createJavaServiceFile(javaCode);
		
		String result = getAppContextTag();
		
		// after finish translated to the Java code of the top-most part
		// traverse a depth to finish translate other shapes
		List<Shape> targetNodes = this.getTargetNodes();
		for (Shape target : targetNodes) {
result += target.translateToJava(context, wfProperty, cmpStart, cmpEnd, 
					cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}
		
		return result;
	}

}
