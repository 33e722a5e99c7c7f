/*
 * Shrinks a set of workflow diagrams and their DVE variable list to the tasks, statements and
 * variables that the property read from property.ltl depends on. readLTLPropertyFile seeds
 * taskList and preservedVariable. optimize then runs rounds until neither list grows: processTask
 * traces data dependence backward through each node's final, action and initialize statements, and
 * visitBackwardForDecisionMakingNode walks control flow back from newly preserved tasks to the
 * split that decides whether they run. Progress is recorded both in these lists and in preserved
 * flags on shapes, branches and statements. At the end it drops unmarked variables and statements,
 * deletes unpreserved deletable tasks, and prunes emptied subnets and duplicate AND-split
 * branches.
 */
package ca.elbetra.logic.cwf.mc.optimizer;

import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.DVEStatement;
import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.BranchInterface;
import ca.elbetra.logic.gui.model.base.CompensableSplitTask;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.base.TraditionalSplitTask;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.uncompensable.AndJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.LTLPropertyReader;
import ca.elbetra.logic.gui.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * None of the lists is ever cleared, so a second optimize call starts from the state the first one
 * left.
 */
public class WfOptimizer {
    /**
     * Tasks judged needed. Additions made by this class check contains first, so each shape enters
     * once, and the list's size is one of the two values whose growth keeps optimize looping.
     */
    private List<Shape> taskList;
    /**
     * Shapes preserved since the current round began, each waiting for a backward control-flow
     * walk; optimize replaces it with an empty list after each round.
     */
    private List<Shape> taskListForSearch;
    /**
     * Names of global variables the property depends on, matched by name against DVEVariable names
     * at the end of optimize.
     */
    private List<String> preservedVariable;
    /**
     * The caller's list, kept by reference and pruned in place.
     */
    private List<DVEVariable> variableList;
    /**
     * The initial map is replaced by the constructor argument.
     */
    private Map<String,ShapesDiagram> contents = new HashMap<String,ShapesDiagram>();
    
    /**
     * Keeps the given map and list themselves, not copies, so the deletions optimize makes are
     * seen in the caller's objects.
     */
    public WfOptimizer(Map<String,ShapesDiagram> contents, List<DVEVariable> variableList) {
        this.taskList = new ArrayList<Shape>();
        this.taskListForSearch = new ArrayList<Shape>();
        this.preservedVariable = new ArrayList<String>();
        this.contents = contents;
        this.variableList = variableList;
    }
    
    /**
     * Bumps the property's clone counter, then lets LTLPropertyReader fill preservedVariable,
     * taskList and contents from property.ltl in the property's container. Any exception ends the
     * method quietly, and if both lists are still empty, optimize then does nothing.
     */
    public void readLTLPropertyFile(WorkflowProperty wProperty) {
        wProperty.incrementCloneCounter();
        String containerName = wProperty.getContainer();
        String fileName = "property.ltl";
        
        try{
            IFile iLtlFile = IOUtil.getIFile(containerName, fileName);
            LTLPropertyReader.readLtlPropertyFile(iLtlFile, preservedVariable, taskList, contents);
        } catch(Exception e) {
            return;
        }
    }
    
    public void optimize() {
        // With neither seed tasks nor seed variables there is nothing to trace toward, so every
        // diagram is left untouched.
        if ((taskList.size() == 0) &&
            (preservedVariable.size() == 0)) { // No property detail has been specified.
            return;
        }
                
        // Runs first so that the compensable tasks it adds are covered by the initial processing
        // loop below.
        preserveStartingCompensableTasks();
        // do initial processing for tasks in the task list
        for (int i=0; i<taskList.size(); i++) {
            // The bound is re-read on each pass; initial processing can preserve more tasks, which
            // are appended and so also visited here.
            doInitialProcessing(taskList.get(i));
        }

        Set<String> wfs = contents.keySet();
        // process initial variable list from branches
        for (String wfName : wfs) {
            ShapesDiagram content = contents.get(wfName);
            for (Shape node : content.getChildrenForOutlineView()) {
                // This pre-pass traces every branching node's conditions without marking anything,
                // and preserves a node only when its traced locals reach a global that is already
                // preserved.
                processInitialVariableList(node);
            }
        }

        // visit all tasks in the net and find tasks to preserve
        int currentVarSize;
        int currentTaskSize;
        // Each round can add variables through processTask and tasks through both steps; the loop
        // ends only when a whole round adds neither. Both lists only grow, and this class never
        // adds a duplicate.
        do {
            currentVarSize = preservedVariable.size();
            currentTaskSize = taskList.size();
            for (String wfName : wfs) {
                ShapesDiagram content = contents.get(wfName);
                for (Shape node : content.getChildrenForOutlineView()) {
                    processTask(node);
                }
            }

            // The size is re-read each pass because the walk preserves tasks, which
            // doInitialProcessing appends here, so they are walked in the same round.
            for (int i=0; i<taskListForSearch.size(); i++) {
                Shape task = taskListForSearch.get(i);
                visitBackwardForDecisionMakingNode(task);
            }
            // Walked tasks are not walked again; tasks added later start the next round's list.
            taskListForSearch = new ArrayList<Shape>();
        } while ((currentVarSize != preservedVariable.size()) ||
                 (currentTaskSize != taskList.size()));

        // transform variable list to preserved variable list
        for (String var : preservedVariable) {
            // A name can match several DVEVariables; each match is marked.
            for (DVEVariable dvevar : variableList) {
                if (dvevar.getVarName().equals(var)) {
                    dvevar.setPreserved(true);
                }
            }
        }
        
        // delete non-preserved elements in the variable list
        for (int i=0; i<variableList.size(); i++) {
            DVEVariable var = variableList.get(i);
            if (!var.isPreserved()) {
                variableList.remove(var);
                // Stepping i back after a removal keeps the element that shifted into slot i from
                // being skipped; removing index 2 of five moves the old index 3 to index 2.
                i--;
            }
        }
        
        // delete non-preserved tasks and statements
        for (String wfName : wfs) {
            ShapesDiagram content = contents.get(wfName);
            List<Shape> nodes = content.getChildrenForOutlineView();
            
            for (Shape node : nodes) {
                // Only unpreserved nodes are offered to deleteTask, which still refuses any node
                // that isDeletable rejects.
                if (!taskList.contains(node)) {
                    deleteTask(content, node);
                } else {
                    // Preserved nodes keep only their marked statements, in both the normal and
                    // the abort phases.
                    updateStatements(node.getStmtInit());
                    updateStatements(node.getStmtAction());
                    updateStatements(node.getStmtFinal());
                    updateStatements(node.getStmtAbtInit());
                    updateStatements(node.getStmtAbtAction());
                    updateStatements(node.getStmtAbtFinal());
                }
            }
            
            // Once every task of a subnet is gone, the composite tasks that run it stop being
            // composite.
            if (content.getChildrenForOutlineView().size() == 2) { // only contains input condition and output condition
                deleteEmptySubnet(content);
            }
        }
        
        // Runs after all deletions, since removing tasks can leave several branches going straight
        // from a split to its join.
        deleteRedundantAndSplitBranches();
    }
    
    /**
     * Unlike doInitialProcessing, it takes the tokens of every branch, marks no statement and adds
     * no global; its only effect is to preserve source when the traced locals reach an initialize
     * statement whose global is already preserved.
     */
    private void processInitialVariableList(Shape source) {
        if (!(source instanceof BranchInterface)) {
            return;
        }
        
        List<Branch> branches = ((BranchInterface)source).getBranches();
        if (branches == null) {
            return;
        }
        
        List<String> localPreservedVarList = new ArrayList<String>();
        for (Branch theBr : branches) {
            List<String> tokens = theBr.getTokens();
            localPreservedVarList.addAll(tokens);
        }
        
        if (localPreservedVarList.size() > 0) {
            List<DVEStatement> stmtAction = source.getStmtAction();
            List<DVEStatement> stmtInit = source.getStmtInit();
            
            // With false, the action statements are only traced, so this pre-pass leaves no
            // statement marked.
            processStmtActionMethod(stmtAction, localPreservedVarList, false);
            
            processInitialStmtInitializeMethod(source, stmtInit, localPreservedVarList);
        } 
    }
    
    
    /**
     * For each diagram whose property does not have the true-compensable flag set, preserves every
     * compensable task whose first predecessor is not compensable, that is, the first task of each
     * compensable chain; in A→C1→C2 with A not compensable, only C1 is preserved.
     */
    private void preserveStartingCompensableTasks() {
        Set<String> wfs = contents.keySet();
        for (String wfName : wfs) {
            ShapesDiagram content = contents.get(wfName);
            if (content.getTheProp().isTrueCompensableFlag()) {
                continue;
            }
            for (Shape node : content.getChildrenForOutlineView()) {
                if (Utility.isCompensableTask(node)) {
                    // Only the first source node is examined.
                    Shape source = node.getSourceNodes().get(0);
                    if (!Utility.isCompensableTask(source)){
                        addTaskIntoPreservedList(node);
                    }
                }
            }
        }
    }
    
    /**
     * For each AND split, keeps the first outgoing connection that goes straight to its matching
     * join and disconnects every later one; connections to other targets are untouched. With
     * targets [T, join, join, U, join], index 1 is kept and indexes 2 and 4 are dropped. With no
     * direct connection, cIndex ends at the size and nothing is removed.
     */
    private void deleteRedundantAndSplitBranches() {
        Set<String> wfs = contents.keySet();
        for (String wfName : wfs) {
            ShapesDiagram content = contents.get(wfName);
            List<Shape> nodes = content.getChildrenForOutlineView();
            for (Shape node : nodes) {
                if (node instanceof AndSplitTask) {
                    AndSplitTask andSplit = (AndSplitTask)node;
                    // The matching join is cast to AndJoinTask, so an AND split is expected to
                    // pair with an AND join.
                    AndJoinTask andJoin = (AndJoinTask)(andSplit.getCorrespondingJoinTask());
                    List<Connection> conns = andSplit.getSourceConnections(false);
                    
                    int cIndex;
                    for (cIndex=0; cIndex<conns.size(); cIndex++) {
                        if (conns.get(cIndex).getTarget() == andJoin) {
                            break;
                        }
                    }
                    
                    // Starts just after the connection that is kept.
                    for (cIndex=cIndex+1; cIndex<conns.size(); cIndex++) {
                        if (conns.get(cIndex).getTarget() == andJoin) {
                            conns.get(cIndex).disconnectBoth();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The subnet is identified by the workflow name on its input condition's property. Matching
     * composite tasks lose their composite flag, while the diagram itself stays in contents.
     */
    private void deleteEmptySubnet(ShapesDiagram content) {
        List<Shape> compTasks = findCompositeTasksBySubnetName(content.getInputCondition().
                getwProperty().getWorkflowName());
        
        for (Shape compTask : compTasks) {
            compTask.setCompositeFlag(false);
        }
    }

    /**
     * Removes unmarked statements in place; null or empty lists return at once.
     */
    private void updateStatements(List<DVEStatement> stmts) {
        if ((stmts == null) || (stmts.size() == 0)) {
            return;
        }
        
        for (int i=0; i<stmts.size(); i++) {
            DVEStatement stmt = stmts.get(i);
            if (!stmt.isPreserved()) {
                stmts.remove(stmt);
                // Stepping back keeps the statement that shifted into slot i from being skipped.
                i--;
            }
        }
    }

    /**
     * From a preserved task, walks back along first predecessors until it reaches a split or loop
     * split and preserves it, so the choice that decides whether the task runs is kept. Recursion
     * ends at such a split, at an error source, or at the input condition of a net that no
     * composite task refers to.
     */
    private void visitBackwardForDecisionMakingNode(Shape task) {
        if (task instanceof InputCondition) {
            // At the start of a subnet, the walk continues outside it from each composite task
            // that runs the subnet, preserving that task too.
            List<Shape> compTasks = findCompositeTasksBySubnetName(task.getwProperty().getWorkflowName());
            for (Shape compTask : compTasks) {
                addTaskIntoPreservedList(compTask);
                // backward
                visitBackwardForDecisionMakingNode(compTask);
            } 
            return;
        } else if (task instanceof ErrorHandler) {
            // An error handler depends on its error source, which is preserved; if newly added, it
            // enters taskListForSearch and is walked on its own.
            Shape errorSource = ((ErrorHandler)task).getErrorSource();
            addTaskIntoPreservedList(errorSource);
        } else if (task instanceof ProgrammableCompensation) {
            // Same as for error handlers: the error source is preserved and, if new, walked later.
            Shape errorSource = ((ProgrammableCompensation)task).getErrorSource();
            addTaskIntoPreservedList(errorSource);
        } else if (task instanceof JoinTask) { //Task->Start Node->JoinTask
            // A join's branches are decided at its matching split, so the walk restarts from that
            // split without preserving it here.
            Shape splitTask = ((JoinTask)task).getCorrespondingSplitTask();
            visitBackwardForDecisionMakingNode(splitTask);
        } else if (task instanceof LoopJoinTask) {
            LoopJoinTask loopJoin = (LoopJoinTask)task;
            // The code takes the first two incoming connections: one from the loop split and one
            // from outside. Whichever index holds the loop split, that split is preserved and the
            // walk goes on from the other source.
            List<Connection> conns = loopJoin.getTargetConnections();
            if (conns.get(0).getSource() instanceof LoopSplitTask) {
                LoopSplitTask loopSplit = (LoopSplitTask)(conns.get(0).getSource());
                addTaskIntoPreservedList(loopSplit);
                
                Shape source = conns.get(1).getSource();
                // An entering source that is itself a split or loop split is the deciding node, so
                // it is preserved instead of walked past.
                if ((source instanceof SplitTask) || (source instanceof LoopSplitTask)) {
                    addTaskIntoPreservedList(source);
                } else {
                    visitBackwardForDecisionMakingNode(source);
                }
            } else {
                LoopSplitTask loopSplit = (LoopSplitTask)(conns.get(1).getSource());
                addTaskIntoPreservedList(loopSplit);
                
                Shape source = conns.get(0).getSource();
                if ((source instanceof SplitTask) || (source instanceof LoopSplitTask)) {
                    addTaskIntoPreservedList(source);
                } else {
                    visitBackwardForDecisionMakingNode(source);
                }
            }
        } else {
            // Any other node takes its first predecessor; a split or loop split there is preserved
            // and ends the walk, and any other node is walked through recursively.
            Shape source = task.getSourceNodes().get(0);
            if ((source instanceof SplitTask) || (source instanceof LoopSplitTask)){
                addTaskIntoPreservedList(source);
            } else {
                visitBackwardForDecisionMakingNode(source);
            } 
        }
    }
    
    /**
     * Scans every diagram for nodes flagged composite whose composite net name equals subnetName;
     * the null check keeps equals off nodes with no net name. Returns an empty list when none
     * match.
     */
    private List<Shape> findCompositeTasksBySubnetName(String subnetName) {
        List<Shape> composteTasks = new ArrayList<Shape>();
        
        Set<String> wfs = contents.keySet();
        for (String wfName : wfs) {
            ShapesDiagram content = contents.get(wfName);
            for (Shape node : content.getChildrenForOutlineView()) {
                if (node.isCompositeFlag() && 
                    node.getCompositeNet() != null && 
                    node.getCompositeNet().equals(subnetName)) {
                    composteTasks.add(node);
                }
            }
        }
        
        return composteTasks;
    }
    
    /**
     * Sets the preserved flag on every call, but adds and processes a shape only the first time,
     * so repeated calls within the fixed-point loop do not grow taskList.
     */
    private void addTaskIntoPreservedList(Shape source) {
        source.setPreserved(true);
        
        if (taskList.contains(source)) {
            return;
        }
        
        taskList.add(source);
        doInitialProcessing(source);
    }
    
    /**
     * Queues source for the backward walk. For branching nodes it then collects the tokens of
     * branches not yet marked, marks them, traces the action statements with marking, and lifts
     * the reached locals to globals through the initialize statements. Each branch thus
     * contributes only once across all calls.
     */
    private void doInitialProcessing(Shape source) {
        taskListForSearch.add(source);

        if (!(source instanceof BranchInterface)) {
            return;
        }
        
        List<Branch> branches = ((BranchInterface)source).getBranches();
        if (branches == null) {
            return;
        }
        
        List<String> localPreservedVarList = new ArrayList<String>();
        for (Branch theBr : branches) {
            if (theBr.isPreserved()) {
                continue;
            } else {
                theBr.setPreserved(true);
            }
            
            List<String> tokens = theBr.getTokens();
            localPreservedVarList.addAll(tokens);
        }
        
        if (localPreservedVarList.size() > 0) {
            List<DVEStatement> stmtAction = source.getStmtAction();
            List<DVEStatement> stmtInit = source.getStmtInit();
            
            processStmtActionMethod(stmtAction, localPreservedVarList, true);
            
            processStmtInitializeMethod(source, stmtInit, localPreservedVarList); 
        }
    }

    /**
     * A node new to the task list gets its initial processing, as in addTaskIntoPreservedList. A
     * new variable makes the outer loop run another round.
     */
    private void addVariableIntoGlobalPreservedList(String globalVar, Shape theNode) {
        theNode.setPreserved(true);
        
        if (!taskList.contains(theNode)) {
            taskList.add(theNode);
            doInitialProcessing(theNode);
        }
        
        // Duplicates are skipped, so the variable count grows only with new names.
        if (preservedVariable.contains(globalVar)) {
            return;
        }
        
        preservedVariable.add(globalVar);
    }

    /**
     * Runs two separate traces on the node: the normal phase (final, action, initialize) and the
     * abort phase (abort final, abort action, abort initialize). Each starts from globals already
     * preserved, goes through final statements to locals, back through actions, then through
     * initialize statements to new globals.
     */
    private void processTask(Shape node) {
        List<DVEStatement> stmtInit = node.getStmtInit();
        List<DVEStatement> stmtAction = node.getStmtAction();
        List<DVEStatement> stmtFinal = node.getStmtFinal();
        List<DVEStatement> stmtAbtInit = node.getStmtAbtInit();
        List<DVEStatement> stmtAbtAction = node.getStmtAbtAction();
        List<DVEStatement> stmtAbtFinal = node.getStmtAbtFinal();
        
        List<String> localPreservedVarList = new ArrayList<String>();
        
        // Order matters: final statements seed the local list, action tracing extends it, and only
        // the extended list is matched against initialize statements.
        processFinalizeMethod(node, stmtFinal, localPreservedVarList);
        processStmtActionMethod(stmtAction, localPreservedVarList, true);
        processStmtInitializeMethod(node, stmtInit, localPreservedVarList);
        
        // A fresh list keeps locals reached in the normal phase from selecting abort-phase
        // statements.
        localPreservedVarList = new ArrayList<String>();
        processFinalizeMethod(node, stmtAbtFinal, localPreservedVarList);
        processStmtActionMethod(stmtAbtAction, localPreservedVarList, true);
        processStmtInitializeMethod(node, stmtAbtInit, localPreservedVarList);
    }
    
    /**
     * Each final statement needs at least two tokens: token 0 is the global name it maps to and
     * token 1 the local. When the global is preserved, the local enters the list, the statement is
     * marked and the node preserved; tokens [g, x] with g preserved add x.
     */
    private void processFinalizeMethod(Shape node, 
                                       List<DVEStatement> stmtFinal, 
                                       List<String> localPreservedVarList) {
        for (DVEStatement stmt : stmtFinal) {
            String mapsTo = stmt.getTokens().get(0);
            String localVar = stmt.getTokens().get(1);

            if (preservedVariable.contains(mapsTo)) {
                localPreservedVarList.add(localVar);
                stmt.setPreserved(true);
                addTaskIntoPreservedList(node);
            } 
        }
    }
    
    /**
     * Used only by the pre-pass. Initialize statements with two or more tokens are read as local
     * then global; the first whose local was traced and whose global is already preserved
     * preserves node and ends the scan. One-token declarations are skipped, nothing is marked, and
     * no global is added.
     */
    private void processInitialStmtInitializeMethod(Shape node, 
                                                    List<DVEStatement> stmtInit,
                                                    List<String> localPreservedVarList) {
        if (localPreservedVarList.size() > 0) {
            for (DVEStatement stmt : stmtInit) {
                if (stmt.getTokens().size() > 1) { // if not a declaration
                    String localVar = stmt.getTokens().get(0);
                    String globalVar = stmt.getTokens().get(1);
                            
                    if (localPreservedVarList.contains(localVar) && 
                        preservedVariable.contains(globalVar)) {
                        addTaskIntoPreservedList(node);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Same token layout, but a traced local makes its global preserved, which keeps optimize
     * looping, marks the statement and preserves node; a one-token declaration is marked when its
     * local is traced. With list {x} and statements [x, g] and [y], g becomes preserved, the first
     * statement is marked and [y] stays unmarked.
     */
    private void processStmtInitializeMethod(Shape node, 
                                             List<DVEStatement> stmtInit,
                                             List<String> localPreservedVarList) {
        if (localPreservedVarList.size() > 0) {
            for (DVEStatement stmt : stmtInit) {
                if (stmt.getTokens().size() > 1) { // if not a declaration
                    String localVar = stmt.getTokens().get(0);
                    String globalVar = stmt.getTokens().get(1);
                            
                    if (localPreservedVarList.contains(localVar)) {
                        addVariableIntoGlobalPreservedList(globalVar, node);
                        stmt.setPreserved(true);
                        addTaskIntoPreservedList(node);                                  
                    }
                } else {
                    String localVar = stmt.getTokens().get(0);
                        
                    if (localPreservedVarList.contains(localVar)) {
                        stmt.setPreserved(true);  
                        addTaskIntoPreservedList(node);
                    }
                }
            }
        }
    }
    
    /**
     * Backward slicing: token 0 is the variable a statement defines, the rest are the variables it
     * reads. A statement defining a listed variable adds its read variables to the list, which is
     * extended in place for the caller's initialize step. Passes repeat until one matches nothing,
     * since a later statement can add a variable that an earlier one defines. With list {y} and
     * statements [x, w] then [y, x, z]: pass one takes the second (adds x, z), pass two the first
     * (adds w), pass three finds nothing.
     */
    private void processStmtActionMethod(List<DVEStatement> stmtAction,
                                         List<String> localPreservedVarList,
                                         boolean markFlag) {
        if (localPreservedVarList.size() > 0) {
            boolean found = true;
            // Statements already traced, so they are not traced again when not marked. Marks of
            // earlier calls, such as those of the branch conditions, stay.
            List<DVEStatement> traced = new ArrayList<DVEStatement>();
            
            while (found) {
                found = false;
                for (DVEStatement stmt : stmtAction) {
                    if (stmt.isPreserved() || traced.contains(stmt)) { // This statement has been selected already
                        continue;
                    }
                    
                    String mapsTo = stmt.getTokens().get(0);
                    // Backward tracing
                    if (localPreservedVarList.contains(mapsTo)) {
                        for (int i=1; i<stmt.getTokens().size(); i++) {
                            String localVar = stmt.getTokens().get(i);
                            localPreservedVarList.add(localVar);
                        }
                        // With markFlag false the statement is only traced, not marked.
                        if (markFlag) {
                            stmt.setPreserved(true);
                        }
                        traced.add(stmt);
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * Delete the input task
     * @param content The diagram containing the task
     * @param selectedNode The task to be deleted
     */
    public void deleteTask(ShapesDiagram content, Shape selectedNode) {
        // Check deletability
        if (!isDeletable(selectedNode)) {
            return;
        }
        
        // A node no longer in the diagram was already removed, such as a loop join removed
        // together with its loop split, so the call does nothing.
        List<Shape> nodes = content.getChildrenForOutlineView();
        boolean found = false;
        for (Shape node : nodes) {
            if (node == selectedNode) {
                found = true;
                break;
            }
        }
        
        if (!found) { // The node has been deleted
            return;
        }
        
        // Delete the current task
        if (selectedNode instanceof AtomicTask) {
            Shape leftNode = selectedNode.getSourceNodes().get(0);
            Shape rightNode = selectedNode.getTargetNodes().get(0);
            Connection sourceConn = selectedNode.getSourceConnections(false).get(0);
            Connection targetConn = selectedNode.getTargetConnections(false).get(0);
            targetConn.MergeConnection(sourceConn, leftNode, rightNode, selectedNode);

            content.removeChild(selectedNode);
        } else if (selectedNode instanceof SplitTask) {
            Shape leftNode = selectedNode.getSourceNodes().get(0);
            Shape corrJoinTask = ((SplitTask)selectedNode).getCorrespondingJoinTask();
            Shape rightNode = corrJoinTask.getTargetNodes().get(0);
            Connection targetConn = selectedNode.getTargetConnections(false).get(0);
            Connection sourceConn = corrJoinTask.getSourceConnections(false).get(0);
            targetConn.MergeConnection(sourceConn, leftNode, rightNode, selectedNode);

            content.removeChildAll(selectedNode, corrJoinTask);  
        } else if (selectedNode instanceof LoopSplitTask) {
            // A loop split is removed with its loop join; leftNode1 and rightNode1 are the join's
            // first predecessor and successor, leftNode2 and rightNode2 the split's.
            LoopSplitTask splitTask = (LoopSplitTask)selectedNode;
            LoopJoinTask joinTask = splitTask.getCorrespondingJoinTask();
            Shape leftNode1 = joinTask.getSourceNodes(true).get(0);
            Shape rightNode1 = joinTask.getTargetNodes(true).get(0);
            Shape leftNode2 = splitTask.getSourceNodes(true).get(0);
            Shape rightNode2 = splitTask.getTargetNodes(true).get(0);
            // When the join leads straight to the split, the body is empty, so the split's first
            // outgoing connection is cut and one merge links the join's predecessor to the split's
            // successor. Otherwise each node is bypassed on its own, join predecessor to join
            // successor and split predecessor to split successor.
            if (rightNode1 == splitTask) { // includes loop only case: LoopSplitTask targets LoopJoinTask
                Connection leftConn1 = joinTask.getTargetConnections(false).get(0);
                Connection rightConn1 = joinTask.getSourceConnections(false).get(0);
                Connection rightConn2 = splitTask.getSourceConnections(false).get(0);
                rightConn2.disconnectBoth(); // THE LOOP along must be deleted.
                leftConn1.MergeConnection(rightConn1, leftNode1, rightNode2, selectedNode);
            } else {
                Connection leftConn1 = joinTask.getTargetConnections(false).get(0);
                Connection rightConn1 = joinTask.getSourceConnections(false).get(0);
                Connection leftConn2 = splitTask.getTargetConnections(false).get(0);
                Connection rightConn2 = splitTask.getSourceConnections(false).get(0);
                leftConn1.MergeConnection(rightConn1, leftNode1, rightNode1, selectedNode);
                leftConn2.MergeConnection(rightConn2, leftNode2, rightNode2, selectedNode);
            }
            
            content.removeChild(joinTask);
            content.removeChild(splitTask); 
        } else {
            // Other node kinds are reported on standard error and left in the diagram.
            System.err.println("Not DONE : " + selectedNode.getClass().getName());
        }
    }
    
    /**
     * Check the deletability of the input task
     * @param node The selected task's node
     * @return TRUE if the selected <code>node</code> is deletable
     */
    private boolean isDeletable(Shape node){
        // Uncompensable tasks, traditional splits and both loop nodes are always deletable.
        if (node instanceof UnCompensableTask 
            || node instanceof TraditionalSplitTask 
            || (node instanceof LoopSplitTask)
            || (node instanceof LoopJoinTask)) {
            return true;
        } else if (node instanceof CompensableTask) {
            // A compensable task is deletable when it sits alone between input and output, or when
            // a neighbouring compensable task is not preserved; only the first source and target
            // are checked. In C1→C2→C3 with C1 and C3 preserved, C2 is kept.
            Shape source = node.getSourceNodes().get(0);
            Shape target = node.getTargetNodes().get(0);
            
            if ((source instanceof InputCondition) && (target instanceof OutputCondition)) {
                return true;
            }
            
            if (source instanceof CompensableTask && !taskList.contains(source)) {
                return true;
            }
            
            if (target instanceof CompensableTask && !taskList.contains(target)) {
                return true;
            }
            return false;
        } else if (node instanceof CompensableSplitTask) {
            return true;
        } else {
            // Any other kind of node is never deleted.
            return false;
        }
    }
}
