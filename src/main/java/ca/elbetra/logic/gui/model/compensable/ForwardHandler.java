/*
 * Models a forward error handler that turns the shape into a one-state DVE process and a generated
 * Java service. Its success, abort and fail alternatives each consume one unit of the error
 * source's fail counter. Success also increments a mem counter, recording that a failure was
 * handled. Two more alternatives are added only when the error source's first target is
 * compensable and the error source has no associated program compensation. Those alternatives wait
 * until both mem and the target's rAbt counter for this source are positive, consume both, and
 * report abort or fail from the handler. getXmlDescription serializes the shape for saving.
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
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class ForwardHandler extends ErrorHandler {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "ForwardHandler";
	private static final Image FORWARD_HANDLER_IMAGE = createImage("icons/fwdhandler.png");
	/**
	 * Both images are created once at class initialization; getImage is static so it can be used
	 * without an instance, while getIcon is the per-shape override.
	 */
	private static final Image FORWARD_HANDLER_ICON = createImage("icons/iconfwdhandler.png");	

	public ForwardHandler(ShapesDiagram content, Shape errorSource, String taskLabel) {
		super(content, errorSource, taskLabel);
	}

	@Override
	public String getType() {
		return TYPE;
	}	
	
	@Override
	public Image getIcon() {
		return FORWARD_HANDLER_ICON;		
	}
	
	public static Image getImage() {
		return FORWARD_HANDLER_IMAGE;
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
		// most once and later calls return an empty string.
		if (isTranslated()) {
			return "";
		} else {
			setTranslated(true);			
		}
				
		String dveCode = "";			
		String body = "";

		dveCode += getHeaderDVE();

		// The single state tr is also the initial state; every transition loops on tr, so all
		// behaviour lives in the counters.
		addDVEStateVariable("tr");
		setInitialState("tr");

		body += "trans\n";
		
		// mem is declared alongside suc, abt and fail, all as global ints starting at 0.
		addIntoGlobalDVEVariables(getMem(), "int", "0");
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		addIntoGlobalDVEVariables(getFail(), "int", "0");				
			
		Shape sourceNode = getErrorSource();
		List<String> allLines = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		
		String line = "";
		String guard = "";
		String effect = "";

		// success: remember the handled failure in mem
		guard = sourceNode.getFail() + " > 0 ";

		// Example: source fail 1, mem 0 → success leaves source fail 0, suc 1, mem 1. Unlike abort
		// and fail, success never appends the workflow reset.
		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getSuc()) + ", " + incrVar(getMem());
				
		lines = getTxLines("tr", "tr", guard, effect);
		allLines.addAll(lines);

		// abort
		guard = sourceNode.getFail() + " > 0 ";

		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getAbt());
		// The reset is appended only for the first task.
		if (isFirstTask) {
			effect += ", " + DVETranslator.getWorkflowResetComposition();
		}
		lines = getAbtTxLines("tr", "tr", guard, effect);
		allLines.addAll(lines);

		// fail
		guard = sourceNode.getFail() + " > 0 ";

		effect = decrVar(sourceNode.getFail()) + " , " + incrVar(getFail());
		// With a fail pointer, the failure is propagated through that variable and no reset is
		// added; otherwise the reset depends on isFirstTask.
		if (failPtr != null) {
			effect += ", " + incrVar(failPtr);
		} else {
			if (isFirstTask) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}			
		}

		line = "tr -> tr { guard " + guard + "; effect " + effect + ";}";
		allLines.add(line);

		// Only the first target of the error source is inspected; List.get throws
		// IndexOutOfBoundsException if the error source has no targets, so at least one is
		// required.
		Shape targetNode = getErrorSource().getTargetNodes().get(0);

		// a compensable target without its own compensation reports its abort back through this handler
		if (Utility.isCompensableTask(targetNode) && errorSource.getAssociatedProgCompensation() == null) {

			String line2 = "";
			String guard2 = "";

			// Both counters must be positive: mem shows the handler has already succeeded, and
			// rAbt counts the target's aborts toward this source. Example: mem 1, rAbt 1 → abort
			// leaves both at 0 and abt at 1, so another report needs another success first.
			guard2 = getMem() + " > 0 & " + targetNode.getRAbt(errorSource) + 
				                        " > 0 "; 

			// The effect variable is reused here; the earlier fail effect has already been copied
			// into its line.
			effect = decrVar(targetNode.getRAbt(errorSource)) + " , " + decrVar(getMem()) + ", " + incrVar(getAbt());
			if (isFirstTask) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}
			
			lines = getAbtTxLines("tr", "tr", guard2, effect);
			allLines.addAll(lines);

			// The fail alternative repeats the same guard inline, consumes the same two counters
			// and increments fail. failPtr is not used in this effect, and the reset depends only
			// on isFirstTask.
			line2 = "tr -> tr { guard " + getMem() + " > 0 & " + targetNode.getRAbt(errorSource) + " > 0 ;" + " effect " + decrVar(targetNode.getRAbt(errorSource)) + " , " + decrVar(getMem()) + ", " + incrVar(getFail());
			if (isFirstTask) {
				line2 += ", " + DVETranslator.getWorkflowResetComposition();
			}
			line2 += ";}";
			allLines.add(line2);
		}

		// Lines are joined by a comma and a newline and closed with a semicolon; the fail line is
		// always present, so the list is never empty.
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

		// Each outcome adds a tagged condition to the availability builder and a guarded body to
		// its own method builder.
		MethodAvailableOperation mao = new MethodAvailableOperation();
		MethodAction maction = new MethodAction();
	    MethodAbort mabort = new MethodAbort();
		MethodFail mfail = new MethodFail();
				
		addIntoGlobalDVEVariables(getMem(), "int", "0");
		addIntoGlobalDVEVariables(getSuc(), "int", "0");
		addIntoGlobalDVEVariables(getAbt(), "int", "0");
		addIntoGlobalDVEVariables(getFail(), "int", "0");				
			
		Shape sourceNode = getErrorSource();
		String guard = "";

		// success: remember the handled failure in mem
		guard = mapStmt(sourceNode.getFail(), " > 0 ");
		mao.createCondition(guard, "_ACTION");
		maction.createCondition(guard);
		maction.addDecrStmt(sourceNode.getFail());
		maction.addIncrStmt(getSuc());
		// mem is incremented only in the action body, matching the DVE success transition.
		maction.addIncrStmt(getMem());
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
		// Unlike the DVE path, no workflow reset is generated; only the optional fail pointer is
		// incremented.
		if (failPtr != null) {
		   mfail.addIncrStmt(failPtr);
        }		
		mfail.addReturnStmt();
		
		// Requires the error source to have at least one target, as in the DVE translator.
		Shape targetNode = getErrorSource().getTargetNodes().get(0);

		if (Utility.isCompensableTask(targetNode) && errorSource.getAssociatedProgCompensation() == null) {

			// Two mapped conditions are joined with &. The second abort and fail blocks go into
			// the same builders after their first blocks, each with a matching availability
			// condition.
			guard = mapStmt(getMem(), " > 0 ") + " & " +
				    mapStmt(targetNode.getRAbt(errorSource), " > 0 "); 

			mao.createCondition(guard, "_ABORT");
			mabort.createCondition(guard);
			mabort.addDecrStmt(targetNode.getRAbt(errorSource));
			mabort.addDecrStmt(getMem());
			mabort.addIncrStmt(getAbt());
			mabort.addReturnStmt();

			guard = mapStmt(getMem(), " > 0 ") + " & " +
				    mapStmt(targetNode.getRAbt(errorSource), " > 0 "); 
			mao.createCondition(guard, "_FAIL");
			mfail.createCondition(guard);
			mfail.addDecrStmt(targetNode.getRAbt(errorSource));
			mfail.addDecrStmt(getMem());
			mfail.addIncrStmt(getFail());
			mfail.addReturnStmt();
		}

		// Builders are appended in a fixed order: availability, action, abort, fail, then the
		// footer.
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += mfail.toString();

		javaCode += getFooterJava();

		// The code is written to a service file, and the caller receives the application-context
		// tag rather than the code.
		createJavaServiceFile(javaCode);

		return getAppContextTag();
	}
}
