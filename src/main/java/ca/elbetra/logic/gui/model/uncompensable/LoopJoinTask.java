/*
 * Models the merge point of a loop in a workflow diagram, linked to the LoopSplitTask paired with
 * it. Unlike the AND join, each incoming branch gets its own transition, so the node fires
 * whenever any single predecessor counter is positive and moves one token to the outgoing counter.
 * The class also places its own label beneath the shape and writes an XML description that
 * includes the paired split task. It can list its target connections with the back edge from its
 * own split removed. Translation follows the same pattern as the other tasks: mark the node
 * translated, emit it, then recurse into the targets.
 */
package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

public class LoopJoinTask extends Shape {

    public static final String TYPE = "LoopJoinTask";
    private static final Image JOIN_TASK_ICON = createImage("icons/iconloopjoin.png");
    private static final long serialVersionUID = 1;
    /**
     * getXmlDescription reads this reference unconditionally, so it must be set before
     * serializing.
     */
    private LoopSplitTask correspondingSplitTask;
    /**
     * Stored apart from correspondingSplitTask; neither setter updates the other.
     */
    private int correspondingSplitTaskId;
    /**
     * Starts at 0 and changes only through setLoopMaxDepth.
     */
    private int loopMaxDepth = 0;

    public int getLoopMaxDepth(){
        return loopMaxDepth;
    }
    public void setLoopMaxDepth(int loopMaxDepth){
        this.loopMaxDepth = loopMaxDepth;
    }

    /**
     * Uses the plain Shape constructor, so the fixed 35 by 25 size and the label are set up here.
     * The label is added to the container as a separate child, so it moves only when setLocation
     * repositions it.
     */
    public LoopJoinTask(ShapesDiagram container, String labelString) {
        super(container);
        this.setSize(new Dimension(35, 25));

        this.taskLabel = new LabelElement(container, labelString, "");
        container.addChild(this.taskLabel);

        super.setName(labelString);

    }

     @Override
    public String getXmlDescription() {
        String xmlDesc = "\n";
        xmlDesc += "\n\t<task id=\"" + getId() + "\" name=\"" + getName() + "\" type=\"" + getType() + "\">";
        if (this.taskLabel != null) {
            xmlDesc += "\n\t\t<label1 name=\"" + taskLabel.getLabelString() + "\"/>";
            xmlDesc += "\n\t\t<label2 name=\"" + taskLabel.getLabelString2() + "\"/>";
        }
        List<Shape> targets = this.getTargetNodes();
        for (Shape target : targets) {
            xmlDesc += "\n\t\t<target id=\"" + target.getId() + "\" name=\"" + target.getName() + "\"/>";
        }
        if (this.isCompositeFlag()) {
            xmlDesc += "\n\t\t<composite ref=\"" + this.getCompositeNet() + "\"/>";
        }

        // Throws NullPointerException when no corresponding split task has been set.
        xmlDesc += "\n\t\t<correspondingTask id=\"" + this.getCorrespondingSplitTask() .getId()
                    + "\" name=\"" + this.getCorrespondingSplitTask().getName() + "\"/>";
        xmlDesc += "\n\t</task>";
        return xmlDesc;
    }

    @Override
    public String getType() {
        return LoopJoinTask.TYPE;
    }

    @Override
    public void printMe(){
        System.out.println("Class : " + this.getClass().getName()
                            + " id : " + this.getId()
                            + " maxDepth : " + this.getMaxDepth()
                            + " horiz : " + this.getMyHorizontalDepth()
                            + " loopDepth: " + this.getLoopMaxDepth());
    }
    public LoopSplitTask getCorrespondingSplitTask() {
        return correspondingSplitTask;
    }

    public void setCorrespondingSplitTask(LoopSplitTask correspondingSplitTask) {
        this.correspondingSplitTask = correspondingSplitTask;
    }

    /**
     * Rejects null before moving the shape, then places the label 40 pixels left of the shape's x
     * and 3 pixels below its bottom edge; at (100, 50) with height 25, the label goes to (60, 78).
     */
    public void setLocation(Point newLocation) {
        if (newLocation == null) {
            throw new IllegalArgumentException();
        }
        super.setLocation(newLocation);
        Point labelPos = new Point(newLocation.x - 40, newLocation.y + getSize().height + 3);
        this.taskLabel.setLocation(labelPos);
    }

    /**
     * With cmpFlag true, all target connections are returned unfiltered. Otherwise only
     * non-compensable connections are kept, in their original order, without the back edge from
     * the paired loop split.
     */
    public List<Connection> getTargetConnections(boolean cmpFlag) {

        if (cmpFlag) {
            return this.getTargetConnections();
        } else {
            ArrayList<Connection> uncmpTargetConns = new ArrayList<Connection>();
            for (int i = 0; i < this.getTargetConnections().size(); i++) {
                Connection theConn = (Connection) this.getTargetConnections().get(i);
                if (!theConn.isCompensable()) {
                    
                    // skip the back edge coming from this join's own loop split task
                    if(theConn.getSource() instanceof LoopSplitTask){
                        LoopSplitTask splitTask = (LoopSplitTask) theConn.getSource();
                        // This compares identity, so a LoopSplitTask paired with some other join
                        // is kept and only this join's own split is dropped.
                        if(splitTask.getCorrespondingJoinTask() == this)
                            continue;
                    }
                    uncmpTargetConns.add(theConn);
                }
            }
            return uncmpTargetConns;
        }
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
     * Returns this node's DVE process text followed by that of all reachable targets, or an empty
     * string if this node was already translated in the current pass.
     */
    public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty,
                                 String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                 String cmpFail, int cloneCounter, boolean isFirstCmpableTask)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        // The flag is set before recursing, so when recursion later reaches this join again in the
        // same pass, it stops here with an empty string.
        if (this.isTranslated()) {
            return "";
        }
        this.setTranslated(true);

        // header part:

        String dveCode = "";
        String body = "";

        dveCode += this.getHeaderDVE();

        this.addDVEStateVariable("tr");   //<== add a DVE state variable "tr"
        this.setInitialState("tr");

        body += "trans\n";  // <== open a DVE transaction

        // Declared once before the loop, since every per-predecessor transition increments this
        // same counter.
        this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");

        //create one transition per predecessor:

        Shape sourceNode = this.getSourceNodes().get(0);
        List<Shape> sourceNodes = this.getSourceNodes();  
        List<String> allLines = new ArrayList<String>();
        // Each predecessor yields its own transition from tr to tr. With predecessors whose
        // getSuc(this) values are p and q, there are two transitions, guarded by p > 0 and q > 0,
        // and each decrements only its own counter and increments the outgoing one. Any one
        // predecessor is therefore enough to fire, unlike the AND join's single combined guard.
        for(int i = 0; i < sourceNodes.size(); i++){
            String guard ="";
            String effect = "";
            guard = sourceNodes.get(i).getSuc(this) + " > 0"; //<== only i > 0 is needed
            effect = this.decrVar(sourceNodes.get(i).getSuc(this)) + ", "; //<== i --
            effect += this.incrVar(this.getSuc()); //<== successor variable ++
            
            List<String> lines = this.getTxLines("tr", "tr", guard, effect);
            allLines.addAll(lines);
        }
        // The transitions of all predecessors go into one trans block, separated by commas and
        // closed by a single semicolon.
        for (int i = 0; i < allLines.size(); i++) {
            body += allLines.get(i);
            if ((i + 1) < allLines.size()) {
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
     * Writes this node's Java service file as a side effect, then returns its application-context
     * tag followed by the tags of all targets.
     */
    public String translateToJava(List<Shape> context, WorkflowProperty wfProperty,
                                  String cmpStart, String cmpEnd, String cmpAbtStart, String cmpAbtEnd,
                                  String cmpFail, int cloneCounter)
            throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException, ParserConfigurationException, SAXException {

        if (this.isTranslated()) {
            return "";
        }
        this.setTranslated(true);

        this.readPropertiesFile(wfProperty); //<== read properties file [ wfProperty ]

        // build up Java code

        String javaCode = this.getHeaderJava(false, false, false, false,false,false);

        MethodAvailableOperation mao = new MethodAvailableOperation();
        MethodAction mut = new MethodAction();

        // Registered once before the loop, matching the DVE path, because every predecessor's
        // action increments this counter.
        this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");

        List<Shape> sourceNodes = this.getSourceNodes();
        // For each predecessor, in order, the same two builders receive the availability
        // condition, the action's condition, the decrement of that predecessor's counter, the
        // increment of the outgoing counter and a return.
        for(int i = 0; i < sourceNodes.size(); i++){
            String guard = this.mapStmt(sourceNodes.get(i).getSuc(this), " > 0");
            mao.createCondition(guard, "_ACTION");
            mut.createCondition(guard);
            mut.addDecrStmt(sourceNodes.get(i).getSuc(this));
            mut.addIncrStmt(this.getSuc());
            mut.addReturnStmt();
        }
        
        // add mao method and mut method to the javaCode variable:

        javaCode += mao.toString();
        javaCode += mut.toString();

        // get footer java

        javaCode += this.getFooterJava();

        // create Java service file

        this.createJavaServiceFile(javaCode);

        //recursive translation:

        String appContextTag = this.getAppContextTag();

        List<Shape> targetNodes = this.getTargetNodes();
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

    public int getCorrespondingSplitTaskId() {
        return correspondingSplitTaskId;
    }

    public void setCorrespondingSplitTaskId(int correspondingSplitTaskId) {
        this.correspondingSplitTaskId = correspondingSplitTaskId;
    }
}
