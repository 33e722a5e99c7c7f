/*
 * Models the AND-join node of a workflow diagram and produces two outputs from it. The first is a
 * DVE process with one transition that waits until every incoming counter is positive, takes one
 * token from each, and adds one token to the outgoing counter. The second is a Java service with
 * the same guard and action. Both translators mark the node translated before anything else, emit
 * this node's code, then recurse into every target and join the results in order. The translated
 * flag lives across a whole pass, so a node reached along several paths is emitted only once.
 */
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

public class AndJoinTask extends TraditionalJoinTask {

    public static final String TYPE = "AndJoinTask";

    /**
     * Created once when the class initializes and shared by all instances; getIcon and getImage
     * both return this same image.
     */
    private static final Image JOIN_TASK_ICON = createImage("icons/iconandjoin.png");
    private static final long serialVersionUID = 1;

    public AndJoinTask(ShapesDiagram container, String labelString) {
        super(container, labelString);
    }

    @Override
    public String getType() {
        return AndJoinTask.TYPE;
    }

    public Image getIcon() {
        return JOIN_TASK_ICON;
    }

    public static Image getImage() {
        return JOIN_TASK_ICON;
    }

    public String toString() {
        return this.getTaskLabel().getLabelString();
    }

    /**
     * Returns this node's DVE process text followed by the text of everything reachable through
     * its targets, or an empty string when this node was already translated in the current pass.
     */
    public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty,
                                 String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                 String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        // The flag is set before any recursion, so a later call in the same pass that leads back
        // here returns empty instead of emitting the process again.
        if (this.isTranslated()) return "";
        this.setTranslated(true);

        // header part:

        String dveCode = "";
        // Transition text is collected apart from dveCode so that the state declaration, which
        // exists only after addDVEStateVariable, can be placed between the header and the
        // transitions.
        String body = "";

        dveCode += this.getHeaderDVE();

        this.addDVEStateVariable("tr");   //<== add a DVE state variable "tr"
        // One state is enough because the transition goes from tr back to tr; all progress is
        // carried by the global counters.
        this.setInitialState("tr");

        body += "trans\n";  // <== open a DVE transaction

        //create the guard portion of DVE transaction:

        List<Shape> sourceNodes = this.getSourceNodes();
        String guard = "";
        for (int i = 0; i < sourceNodes.size(); i++) {
            // For two sources whose getSuc(this) values are x and y, the loop produces x > 0 & y >
            // 0, so the join fires only after every incoming branch has delivered a token.
            guard += sourceNodes.get(i).getSuc(this) + " > 0";//<== add statement [ like [ i > 0 ]
            if ((i + 1) < sourceNodes.size()) { //<== if the number of predecessor is greater
                // than 1, use AND operator ( expression for AND operator in DVE is "&" )
                guard += " & ";
            }
        }

        //create the effect portion of DVE transaction:

        String effect = "";
        for (int i = 0; i < sourceNodes.size(); i++) {
            effect += this.decrVar(sourceNodes.get(i).getSuc(this));//<== add a decrement of each predecessor variable
            // The separator follows every decrement, including the last one, because the increment
            // of the outgoing counter is appended after the loop.
            effect += ", ";
        }

        // Declares the outgoing counter as a global int starting at 0 before the effect increments
        // it.
        this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
        effect += this.incrVar(this.getSuc());

        // write guard and effect together with state "tr"
        // and put it into body variable

        List<String> lines = this.getTxLines("tr", "tr", guard, effect);
        // Transition lines are separated by commas, and the last one is closed with the semicolon
        // that ends the trans block.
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

        List<Shape> targetNodes = this.getTargetNodes();
        // Compensable targets start with a fresh empty context and are flagged as the first
        // compensable task; all other targets inherit the caller's context.
        for (Shape target : targetNodes) {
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
     * Writes the Java service for this node as a side effect, then returns this node's
     * application-context tag followed by the tags of all targets.
     */
    public String translateToJava(List<Shape> context, WorkflowProperty wfProperty,
                                  String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                  String cmpFail, int cloneCounter)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        if (this.isTranslated()) return "";
        this.setTranslated(true);

        this.readPropertiesFile(wfProperty); //<== read properties file [ wfProperty ]

        // build up Java code

        String javaCode = this.getHeaderJava(false, false, false, false, false, false);

        // mao collects the condition under which the action is available and mut collects the
        // action body; both are rendered with toString once filled.
        MethodAvailableOperation mao = new MethodAvailableOperation();
        MethodAction mut = new MethodAction();

        //create the condition for the AvailableOperation method:

        String guard = "";
        List<Shape> sourceNodes = this.getSourceNodes();
        for (int i = 0; i < sourceNodes.size(); i++) {
            // Builds the same all-sources-positive test as the DVE guard, with each term formed
            // through mapStmt.
            guard += this.mapStmt(sourceNodes.get(i).getSuc(this), " > 0");
            if ((i + 1) < sourceNodes.size()) {
                guard += " & ";
            }
        }
        mao.createCondition(guard, "_ACTION");

        //create the body of the action method:

        mut.createCondition(guard);
        for (int i = 0; i < sourceNodes.size(); i++) {
            mut.addDecrStmt(sourceNodes.get(i).getSuc(this));
        }
        
        // Repeats the registration made in translateToDVE, so the counter is recorded whichever
        // translation runs.
        this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
        mut.addIncrStmt(this.getSuc()); 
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

        // Unlike the DVE path, every target receives the caller's context unchanged, whether it is
        // compensable or not.
        List<Shape> targetNodes = this.getTargetNodes();
        for (Shape target : targetNodes) {
            appContextTag += target.translateToJava(context, wfProperty,
                    cmpStart, cmpEnd,
                    cmpAbtStart, cmpAbtEnd,
                    cmpFail, cloneCounter);
        }

        return appContextTag;
    }
}
