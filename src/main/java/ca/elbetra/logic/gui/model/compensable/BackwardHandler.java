/*
 * Models an error-handler shape attached to an error-source task and turns it into two artifacts:
 * a one-state DVE process and a generated Java service. Both translators follow the same pattern.
 * They check the instance's translated flag, register this handler's suc, abt and fail counters as
 * global variables, and then emit three alternatives: success, abort and fail. Each alternative is
 * guarded by the error source's fail counter being positive, consumes one unit of it, and
 * increments one of the handler's counters. getXmlDescription serializes the shape's id, name,
 * labels, targets, composite reference and error source.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodFail;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.Shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class BackwardHandler extends ErrorHandler {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "BackwardHandler";
	/**
	 * Both images are created once when the class is initialized; getImage is static so it can be
	 * used without an instance, while getIcon is the per-shape override.
	 */
	private static final Image BACKWARD_HANDLER_IMAGE = createImage("icons/bckhandler.png");
	private static final Image BACKWARD_HANDLER_ICON = createImage("icons/iconbckhandler.png");	

	public BackwardHandler(ShapesDiagram content, Shape errorSource, String taskLabel) {
		super(content, errorSource, taskLabel);
	}

	@Override
	public String getType() {
		return TYPE;
	}	
	
	@Override
	public Image getIcon() {
		return BACKWARD_HANDLER_ICON;		
	}
	
	public static Image getImage() {
		return BACKWARD_HANDLER_IMAGE;
	}	
	
	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}

	@Override
	public String getXmlDescription() {
		// Labels, targets and the composite reference are optional, but errorSource is
		// dereferenced unconditionally, so it must be set before this is called.
		String xmlDesc = "\n";
		xmlDesc += "\n\t" + "<task id=\"" + getId() + "\" name=\"" + getName() + "\" type=\"" + getType() + "\">";

		if (taskLabel != null) {
			xmlDesc += "\n\t\t" + "<label1 name=\"" + taskLabel.getLabelString() + "\"/>";
			xmlDesc += "\n\t\t" + "<label2 name=\"" + taskLabel.getLabelString2() + "\"/>";
		}

		List<Shape> targets = getTargetNodes();
		for (Shape target : targets) {
			xmlDesc += "\n\t\t" + "<target id=\"" + target.getId() + "\" name=\"" + target.getName() + "\"/>";
		}
				
		// add composite net if it's a composite task
		if (isCompositeFlag()) {
			xmlDesc += "\n\t\t" + "<composite ref=\"" + getCompositeNet() + "\"/>";
		}

		xmlDesc += "\n\t\t" + "<errorSource id=\"" + errorSource.getId() + "\" name=\"" + errorSource.getName() + "\"/>";
		xmlDesc += "\n\t" + "</task>";
		
		return xmlDesc;
	}

	@Override
	public String translateToDVE(List<Shape> params, WorkflowProperty wfProperty, String ownerTaskName, String ownerTaskNameEnd, 
			                     String ownerTaskCompensationName, String ownerTaskCompensationNameEnd, String failPtr, int cloneCount, boolean isFirstTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException {
		// The flag is set before any output is produced, so each instance emits its process at
		// most once and every later call returns an empty string.
		if (isTranslated()) {
			return "";
		} else {
			setTranslated(true);			
		}
				
		String dveCode = "";			
		String body = "";

		dveCode += getHeaderDVE();

		// The process has a single state, tr, which is also its initial state; every transition
		// loops from tr back to tr, so all behaviour lives in the counter variables.
		addDVEStateVariable("tr");
		setInitialState("tr");

		body += "trans\n";
		
		// The three outcome counters are declared as global int variables initialised to 0.
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		addIntoGlobalDVEVariables(getFail(), "int", "0");				
			
		Shape sourceNode = getErrorSource();
		List<String> allLines = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		
		String line = "";
		String guard = "";
		String effect = "";

		// success
		guard = sourceNode.getFail() + " > 0 ";

		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getSuc());
		// The workflow reset is appended to the success and abort effects only for the first task.
		if (isFirstTask) {
			effect += ", " + DVETranslator.getWorkflowResetComposition();
		}		
		lines = getTxLines("tr", "tr", guard, effect);
		allLines.addAll(lines);

		// abort
		guard = sourceNode.getFail() + " > 0 ";
	
		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getAbt());
		if (isFirstTask) {
			effect += ", " + DVETranslator.getWorkflowResetComposition();
		}		
		lines = getAbtTxLines("tr", "tr", guard, effect);
		allLines.addAll(lines);		
	
		// fail
		guard = sourceNode.getFail() + " > 0 ";

		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getFail());
		// With a fail pointer, the failure is propagated by also incrementing that variable, and
		// no reset is added; the reset is used only when there is no pointer and this is the first
		// task.
		if (failPtr != null) {
			effect += ", " + incrVar(failPtr);
		} else {
		    if (isFirstTask) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}		
		}

		line = "tr -> tr { guard " + guard + "; effect " + effect + ";}";		
		allLines.add(line);

		// Lines are joined by a comma and a newline and closed with a semicolon, e.g. lines a, b,
		// c give a,⏎b,⏎c;⏎. The fail line is always added, so the list is never empty.
		for (int i = 0; i < allLines.size(); i++) {
			body += allLines.get(i);

			if (i+1 < allLines.size()) {
				body += ",\n";
			}
		}
		body += ";\n";

		body += getFooterDVE();

		// The state declaration goes between the header and the transitions, after tr has been
		// registered above.
		dveCode += getDVEStateVariableStmt(); 
		dveCode += body;

		return dveCode;
	}	

	@Override
	public String translateToJava(List<Shape> params, WorkflowProperty wfProperty, String ownerTaskName, String ownerTaskNameEnd, String ownerTaskCompensationName,
		                          String ownerTaskCompensationNameEnd, String failPtr, int cloneCount) throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException
	{
		if (isTranslated()) {
			return "";
		} else {
			setTranslated(true);			
		}

		readPropertiesFile(wfProperty);

		String javaCode = getHeaderJava(true, true, false, false, false, false);

		// Each outcome adds a condition tagged _ACTION, _ABORT or _FAIL to the availability
		// builder, plus a guarded body to its own method builder. That body decrements the
		// source's fail counter, increments this handler's counter and returns.
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
	    MethodAbort mabort = new MethodAbort();
        MethodFail mfail = new MethodFail();
		
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		addIntoGlobalDVEVariables(getFail(), "int", "0");				
			
		Shape sourceNode = getErrorSource();
		String guard = "";

		// success
		guard = mapStmt(sourceNode.getFail(), " > 0 ");
		mao.createCondition(guard, "_ACTION");
		maction.createCondition(guard);
		maction.addDecrStmt(sourceNode.getFail());
		maction.addIncrStmt(getSuc());
		maction.addReturnStmt();		

		// abort
		guard = mapStmt(sourceNode.getFail(), " > 0 ");
		mao.createCondition(guard, "_ABORT");
		mabort.createCondition(guard);
		mabort.addDecrStmt(sourceNode.getFail());
		mabort.addIncrStmt(getAbt());
		mabort.addReturnStmt();	

		// fail
		guard = mapStmt(sourceNode.getFail(), " > 0 ");
		mao.createCondition(guard, "_FAIL");
		mfail.createCondition(guard);
		mfail.addDecrStmt(sourceNode.getFail());
		mfail.addIncrStmt(getFail());
		// Unlike the DVE path, no workflow reset is generated here; only the optional fail pointer
		// is incremented.
		if (failPtr != null) {
		   mfail.addIncrStmt(failPtr);
		}		
		mfail.addReturnStmt();

		// Builders are appended in a fixed order: availability, action, abort, fail, then the
		// footer.
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += mfail.toString();

		javaCode += getFooterJava();

		// The generated code is written to a service file, and the caller receives the
		// application-context tag rather than the code.
		createJavaServiceFile(javaCode);

		return getAppContextTag();
	}
}
