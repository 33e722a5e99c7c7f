/*
 * Models the AND-split node of a workflow diagram. When its single incoming counter is positive,
 * the node takes one token from it and adds one token to the counter of every outgoing branch, so
 * all branches proceed in parallel. translateToDVE emits this as one self-looping DVE transition.
 * translateToJava emits it as an availability condition plus an action in a generated Java
 * service. Each translator marks the node translated first, emits its own code, then recurses into
 * every target and joins the results, so a shared downstream node appears once per pass.
 */
package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.TraditionalSplitTask;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

public class AndSplitTask extends TraditionalSplitTask {
    public static final String TYPE = "AndSplitTask";

    /**
     * Two separate images are kept: getImage returns this one, while getIcon returns
     * SPLIT_TASK_ICON; both are created once at class initialization.
     */
    private static final Image SPLIT_TASK_IMAGE = createImage("icons/andsplit.png");

    private static final Image SPLIT_TASK_ICON = createImage("icons/iconandsplit.png");

    private static final long serialVersionUID = 1;

    public AndSplitTask(ShapesDiagram container, String labelString) {
        super(container, labelString);
    }

    @Override
    public String getType() {
        return AndSplitTask.TYPE;
    }

    public Image getIcon() {
        return SPLIT_TASK_ICON;
    }

    public static Image getImage() {
        return SPLIT_TASK_IMAGE;
    }

    public String toString() {
        return this.getTaskLabel().getLabelString();
    }

    /**
     * Returns this node's DVE process text followed by that of all reachable targets, or an empty
     * string if this node was already translated in the current pass.
     */
    public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty,
                                 String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                 String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        // Marked before recursing, so any later call in the same pass returns empty rather than
        // emitting a second process.
        if (this.isTranslated()) return "";
        this.setTranslated(true);

        // header part:

        String dveCode = "";
        // The body is built separately so the state declaration, which reflects
        // addDVEStateVariable, can be inserted between the header and the transitions.
        String body = "";

        dveCode += this.getHeaderDVE();

        this.addDVEStateVariable("tr");   //<== add a DVE state variable "tr"
        this.setInitialState("tr");

        body += "trans\n";   // <== open a DVE transaction

        //create the guard portion of DVE transaction:
        
        Shape sourceNode = this.getSourceNodes().get(0);
        List<Shape> targetNodes = this.getTargetNodes();

        // The guard needs only the single source counter, read from the first source node; get(0)
        // above assumes at least one incoming edge and throws IndexOutOfBoundsException when there
        // is none.
        String guard = "";
       
        guard += sourceNode.getSuc(this) + " > 0 ";//<== add statement [ like [ i > 0 ]
         
        //create the effect portion of DVE transaction:

        String effect = "";
        // The decrement is followed by a separator because the increments for the targets are
        // appended next.
        effect += this.decrVar(sourceNode.getSuc(this)) + " , "; //<== add a decrement of the predecessor variable

        // Target index i is paired with getSuc(i); each counter is declared as a global int at 0
        // and then incremented. With three targets, the effect is the decrement followed by three
        // increments, with commas between them but none after the last.
        for (int i = 0; i < targetNodes.size(); i++) {
            this.addIntoGlobalDVEVariables(this.getSuc(i), "int", "0");
            effect += this.incrVar(this.getSuc(i));
            if ((i + 1) < targetNodes.size()) {
                effect += ", ";
            }
        }

        // write guard and effect together with state "tr"
        // and put it into body variable

        List<String> lines = this.getTxLines("tr", "tr", guard, effect);
        // Lines are comma-separated, and the semicolon after the last one closes the trans block.
        for (int i = 0; i < lines.size(); i++) {
            body += lines.get(i);
            if ((i + 1) < lines.size()) {
                body += ",\n";
            }
        }
        body += ";\n"; // <== close the DVE transaction

        body += this.getFooterDVE();

        //integrate into dveCode variable:

        dveCode += this.getDVEStateVariableStmt();
        dveCode += body;

        // recursive translation:

        for (Shape target : targetNodes) {
            // Compensable targets start with a fresh empty context and are flagged as the first
            // compensable task; all other targets inherit the caller's context.
            if (Utility.isCompensableTask(target)) {
                dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty,
                        cmpStart, cmpEnd,
                        cmpAbtStart, cmpAbtEnd,
                        cmpFail, cloneCounter, true);
            } else {
                dveCode += target.translateToDVE(context, wfProperty,
                        cmpStart, cmpEnd,
                        cmpAbtStart, cmpAbtEnd,
                        cmpFail, cloneCounter, false);
            }
        }

        return dveCode;
    }

    /**
     * Writes this node's Java service file as a side effect, then returns its application-context
     * tag followed by the tags of all targets.
     */
    public String translateToJava(List<Shape> context, WorkflowProperty wfProperty,
                                  String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                  String cmpFail, int cloneCounter)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        if (this.isTranslated()) return "";
        this.setTranslated(true);

        this.readPropertiesFile(wfProperty); //<== read properties file [ wfProperty ]

        // build up Java code

        String javaCode = this.getHeaderJava(false, false, false, false,false,false);

        MethodAvailableOperation mao = new MethodAvailableOperation();
        MethodAction mut = new MethodAction();

        //create the condition for the AvailableOperation method:

        String guard = "";
        Shape sourceNode = this.getSourceNodes().get(0);
        List<Shape> targetNodes = this.getTargetNodes();

        // Uses the same single-source test as the DVE guard, formatted through mapStmt.
        guard += this.mapStmt(sourceNode.getSuc(this) , " > 0 ");
        mao.createCondition(guard, "_ACTION");

        //create the body of the action method:

        mut.createCondition(guard);
        // Mirrors the DVE effect: one decrement for the source, then one increment per target
        // index, with each counter registered as a global before it is used.
        mut.addDecrStmt(sourceNode.getSuc(this));
        for (int i = 0; i < targetNodes.size(); i++) {
            this.addIntoGlobalDVEVariables(this.getSuc(i), "int", "0");
            mut.addIncrStmt(this.getSuc(i));
        }
        mut.addReturnStmt();

        // add mao method and mut method to the javaCode variable:

        javaCode += mao.toString();
        javaCode += mut.toString();

        // get footer java

        javaCode += this.getFooterJava();

        // create Java service file

        this.createJavaServiceFile(javaCode);

        //recursive translation:

        String appContextTag = this.getAppContextTag();

        // Every target receives the caller's context unchanged; the compensable distinction made
        // in translateToDVE is not made here.
        for (Shape target : targetNodes) {
            appContextTag += target.translateToJava(context, wfProperty,
                    cmpStart, cmpEnd,
                    cmpAbtStart, cmpAbtEnd,
                    cmpFail, cloneCounter);
        }

        return appContextTag;
    }

    
}
