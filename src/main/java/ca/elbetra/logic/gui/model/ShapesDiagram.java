/*
 * Keeps the shapes of one workflow net and edits its graph in response to editor commands. Most
 * editing methods read the single, left or right selection from the transient ActivityMemory and
 * check it. They then rewire Connection objects through TaskFactory, ConnectionFactory and
 * reconnect or MergeConnection, and register new shapes with addChild, which fires
 * CHILD_ADDED_PROP. Finally they call resetPositions to recompute depths and coordinates and hand
 * the diagram back to the viewer with setContents so the figures redraw. Split and join tasks are
 * linked as matched pairs, and deleting one end removes the whole block.
 */
package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.cwf.ITranslator;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.exception.InvalidSelectionException;
import ca.elbetra.logic.gui.exception.NotApplicableException;
import ca.elbetra.logic.gui.exception.NotSelectionException;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.ModelElement;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;

public class ShapesDiagram extends ModelElement {

	private static final long serialVersionUID = 1L;
	/**
	 * Every shape of the net in insertion order, including labels, conditions, error handlers and
	 * programmable compensations; the layout pass visits all of them.
	 */
	private List<Shape> shapes = new ArrayList<Shape>();
	/**
	 * Transient, so Java serialization does not restore it and the field initializer does not run
	 * on read; resumeFromHibernate or getActivityMemory must rebuild it before selection-based
	 * methods are used.
	 */
	private transient ActivityMemory activityMemory = new ActivityMemory();
	private WorkflowProperty theProp;
	private InputCondition inputCondition;
	private OutputCondition outputCondition;
	/**
	 * Transient as well, so a deserialized diagram has no translator until setTheTranslator is
	 * called again.
	 */
	private transient ITranslator theTranslator = null;
	
	/**
	 * Returns the field as is, so after deserialization it can be null, unlike getActivityMemory,
	 * which creates the object on demand.
	 */
	public ActivityMemory getMemoryOb()
	{
		return activityMemory;
	}



	public void setTheTranslator(ITranslator theTranslator) {
		this.theTranslator = theTranslator;
	}



	public ITranslator getTheTranslator() {
		return theTranslator;
	}
	
	
	/**
	 * Leaves inputCondition and outputCondition null. resetPositions dereferences inputCondition,
	 * so setInputCondition with a connected condition must come before any editing method on a
	 * diagram built this way.
	 */
	public ShapesDiagram(){
		super(null);
		activityMemory = new ActivityMemory();
		System.out.println("Construction 1");
		
	} // end of ShapesDiagram construtor
	
	
	
	
	/**
	 * Builds the smallest valid net: an input condition at (50,100) and an output condition at
	 * (50+130,100) = (180,100), joined by one unidirectional connection. Both get depth 1.
	 */
	public ShapesDiagram(boolean def){
		super(null);
		// Adding Input and Output Conditions
		
		System.out.println("Construction 2");
		activityMemory = new ActivityMemory();
		inputCondition = new InputCondition(this);
		inputCondition.setLocation(new Point(xStartPos,yStartPos));
		addChild(inputCondition);
		outputCondition = new OutputCondition(this);
		outputCondition.setLocation(new Point(xStartPos+xGap,yStartPos));
		ConnectionFactory.createUniConnection(this, inputCondition, outputCondition);
		inputCondition.setMaxDepth(1);
		outputCondition.setMaxDepth(1);
		addChild(outputCondition);
		
		
	} // end of ShapesDiagram construction
	
	/**
	 * Replaces the selection memory lost during serialization and recomputes every position, so it
	 * should run before the restored diagram is edited.
	 */
	public void resumeFromHibernate()
	{
		activityMemory = new ActivityMemory();
		resetPositions();
	}
	
	public ActivityMemory getActivityMemory(){
		
		if(activityMemory == null)
			activityMemory = new ActivityMemory();
		
		return activityMemory;
	}
	
	
	public static final String CHILD_ADDED_PROP = "ShapesDiagram.ChildAdded";
	public static final String CHILD_REMOVED_PROP = "ShapesDiagram.ChildRemoved";

	/**
	 * Null is rejected. ArrayList.add always succeeds, so any non-null shape is appended and
	 * announced, even one already in the list.
	 */
	public boolean addChild(Shape s) {
		if (s != null && shapes.add(s)) {
			firePropertyChange(CHILD_ADDED_PROP, null, s);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the live list, so changes made through it bypass the CHILD_ADDED_PROP and
	 * CHILD_REMOVED_PROP events.
	 */
	public List<Shape> getChildren() {
		return shapes;
	}
	
	/**
	 * Visits every child, labels and conditions included, clearing its translated flag and
	 * rebuilding its statements.
	 */
	public void resetTranslatedFlag()
	{
		List<Shape> children = getChildren();
		
		for(Shape shape:children)
		{
				shape.setTranslated(false);
				shape.initializeStatements();
		}
	}
	
	/**
	 * Labels and the two conditions are skipped. The scan stops with true at the first remaining
	 * shape that Utility.isUncompensableTask reports, and it returns false for a net holding only
	 * conditions.
	 */
	public boolean isHoldingUncompensableTask()
	{
		List<Shape> children = getChildren();
		
		for(Object object:children)
		{
			if(object instanceof LabelElement)
				continue;
			else if(object instanceof InputCondition || object instanceof OutputCondition)
				continue;
			
			Shape theNode = (Shape)object;
			
			if(Utility.isUncompensableTask(theNode)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only labels are skipped here, so conditions are also asked for their composite flag.
	 */
	public List<Shape> getCompositeTasks()
	{
		List<Shape> compositeTaskList = new ArrayList<Shape>();
		for(Object object:shapes)
		{
			if(object instanceof LabelElement)
				continue;
			Shape theNode = (Shape)object;
			
			if(theNode.isCompositeFlag()){
				compositeTaskList.add(theNode);
			}
		}
		return compositeTaskList;
	}
	
	
	/**
	 * Same order as the children list, minus label elements.
	 */
	public List<Shape> getChildrenForOutlineView() {
		List<Shape> outlineShapes = new ArrayList<Shape>();
		
		for (Shape object : shapes) {
			
			if(object instanceof LabelElement)
				continue;
			
			outlineShapes.add(object);
		}
		return outlineShapes;
	}
	
	
	public InputCondition getInputCondition(){
		return inputCondition;
	}
	
	public OutputCondition getOutputCondition(){
		return outputCondition;
	}
	
	/**
	 * The shape's label is taken straight out of the list without an event. Its error handler and
	 * programmable compensation are removed recursively, so their CHILD_REMOVED_PROP events fire
	 * before the owner's. Connections are left alone; callers detach or merge them first.
	 */
	public boolean removeChild(Shape s) {
		if (s != null && shapes.remove(s)) {
			
			if(s.getTaskLabel() != null)
				shapes.remove(s.getTaskLabel());
			
			if(s.getAssociatedErrorHandler() != null)
				removeChild(s.getAssociatedErrorHandler());
			
			if(s.getAssociatedProgCompensation() != null)
				removeChild(s.getAssociatedProgCompensation());
			
			firePropertyChange(CHILD_REMOVED_PROP, null, s);
			return true;
		}
		return false;
	}
	

	/**
	 * Walks forward from s and removes every shape up to and including endNode. Atomic, join and
	 * loop nodes continue to their single successor; a split recurses into each branch. Example:
	 * split S with branches A and B to join J removes S, A, J, then B; the second visit to J finds
	 * it gone and removeChild returns false. Connections are still attached after removal, which
	 * is what lets the successors be read. A shape of any other type stops the walk without being
	 * removed.
	 */
	public void removeChildAll(Shape s, Shape endNode){
		
		
		if(s == endNode){
			removeChild(endNode);
			return;
		}
		
		if(s instanceof AtomicTask || s instanceof JoinTask || s instanceof LoopSplitTask || s instanceof LoopJoinTask){
			removeChild(s);
			Shape targetNode = s.getTargetNodes(true).get(0);
			removeChildAll(targetNode, endNode);
		}else if(s instanceof SplitTask){
			removeChild(s);
			List<Shape> targetNodes = s.getTargetNodes();
			for(Shape targetNode:targetNodes){
				removeChildAll(targetNode, endNode);
			}
		}
		
	}
	
	/**
	 * Returns 0 for an empty diagram, so getNextId then yields 1.
	 */
	protected int getMaxId() 
	{
		int maxId = 0;
		for (Shape shape : shapes) {
			if (maxId < shape.getId())
				maxId = shape.getId();
		}
		return maxId;
	}
	
	/**
	 * theTask itself is skipped so keeping a task's current name is not a clash. Shapes with a
	 * null name never match, and a null newName never matches because equals(null) is false.
	 */
	public boolean isDuplicateTaskName(Shape theTask, String newName)
	{
		for(Shape shape:shapes)
		{
			if(shape.getName() != null && shape.getName().equals(newName) && shape != theTask)
				return true;
		}
		
		return false;
	}
	

	
	/**
	 * Copies the current single selection into the left slot and redraws; nothing changes when no
	 * element is selected.
	 */
	public void selectLeftElement(ScrollingGraphicalViewer sViewer)
	{
		Shape theLeftElement = activityMemory.getSelectedElement();
		if(theLeftElement == null)
			return;
		
		activityMemory.setSelectedLeftElement(theLeftElement);
		sViewer.setContents(this);
	}
	
	
	/**
	 * Same as selectLeftElement but fills the right slot; together they supply the two ends used
	 * by the insertion and loop methods.
	 */
	public void selectRightElement(ScrollingGraphicalViewer sViewer)
	{
		Shape theRightElement = activityMemory.getSelectedElement();
		if(theRightElement == null)
			return;
		
		activityMemory.setSelectedRightElement(theRightElement);
		sViewer.setContents(this);
	}
	
	/**
	 * Returns the subnet name stored on the selected composite task, for the caller to open.
	 */
	public String checkValidityForOpeningSubnet() throws NotApplicableException, NotSelectionException
	{
		Shape selectedNode = activityMemory.getSelectedElement();
		
		if(selectedNode == null)
			throw new NotSelectionException("You have not selected any task");
		
		else if(selectedNode.isCompositeFlag() == false){
			throw new NotApplicableException("Please select a composite task");
		}
		
		return selectedNode.getCompositeNet();
	}
	
	
	/**
	 * Performs only the checks of makeCompositeTask, so a caller can test the selection before
	 * asking for a subnet name.
	 */
	public void checkValidityForCompositeAssignment() throws NotApplicableException, NotSelectionException
	{
		Shape leftNode = activityMemory.getSelectedElement();
		
		if(leftNode == null){
			throw new NotSelectionException("You have not selected any task");
		}else if(!(leftNode instanceof AtomicTask) && !(leftNode instanceof ProgrammableCompensation)){
				throw new NotApplicableException("The operation is not applicable for your selected node");
		}
		
		
	}
	
	/**
	 * Only atomic tasks and programmable compensations can be turned into composite tasks; the
	 * flag and subnet name are set, then the layout is recomputed.
	 */
	public void makeCompositeTask(ScrollingGraphicalViewer sViewer, String subnetName) throws NotApplicableException, NotSelectionException
	{
		Shape selectedNode = activityMemory.getSelectedElement();
		
		if(selectedNode == null)
			throw new NotSelectionException("You have not selected any task");
		else if(!(selectedNode instanceof AtomicTask) && !(selectedNode instanceof ProgrammableCompensation)){
				throw new NotApplicableException("The operation is not applicable for your selected node");
		}
		
		selectedNode.setCompositeFlag(true);
		selectedNode.setCompositeNet(subnetName);
		resetPositions();
		sViewer.setContents(this);
		
	}
	
	/**
	 * Clears the composite flag but leaves the stored subnet name on the task.
	 */
	public void breakCompositeTask(ScrollingGraphicalViewer sViewer) throws NotApplicableException, NotSelectionException
	{
		Shape selectedNode = activityMemory.getSelectedElement();
		
		if(selectedNode == null)
			throw new NotSelectionException("You have not selected any task");
		else if(!(selectedNode instanceof AtomicTask) && !(selectedNode instanceof ProgrammableCompensation)){
				throw new NotApplicableException("The operation is not applicable for your selected node");
		}
		
		selectedNode.setCompositeFlag(false);
		resetPositions();
		sViewer.setContents(this);
		
	}
	
	
	
	/**
	 * Needs the left selection to be a CompensableTask with no compensation yet; a null selection
	 * fails the instanceof test and also returns false. The new node is tied to the task by two
	 * connections, one in each direction, before it is added.
	 */
	public boolean addProgrammableCompensation(ScrollingGraphicalViewer sViewer, int insertCode)
	{
		Shape leftNode = activityMemory.getSelectedLeftElement();
		
		if(!(leftNode instanceof CompensableTask))
			return false;
		
		if(leftNode.getAssociatedProgCompensation() != null)
			return false;
		
		Shape progComp = TaskFactory.createProgrammableCompensation(this, leftNode, insertCode);
		
		new Connection(this, leftNode, progComp, 3);
		new Connection(this, progComp, leftNode, 4);
		addChild(progComp);
		
		
		resetPositions();
		sViewer.setContents(this);
		return true;
		
	}
	
	/**
	 * Unlike addProgrammableCompensation, eligibility comes from Utility.isCompensableTask rather
	 * than an instanceof check. One connection runs from the task to the new handler.
	 */
	public boolean addErrorHandler(ScrollingGraphicalViewer sViewer, int insertCode)
	{
	
		Shape leftNode = activityMemory.getSelectedLeftElement();
		
		if(!Utility.isCompensableTask(leftNode))
			return false;
		
		if(leftNode.getAssociatedErrorHandler() != null)
			return false;
			
		Shape errHandler = TaskFactory.createErrorHandler(this, leftNode, insertCode);
		
		new Connection(this, leftNode, errHandler, 2);
		addChild(errHandler);
		
		resetPositions();
		sViewer.setContents(this);
		return true;
		
	}
	
	
	
	/**
	 * The branches are tried in order and the first type match decides. A left atomic task or
	 * input condition inserts on its first outgoing link only if that link ends at the right node.
	 * A right atomic task or output condition inserts on its first incoming link only if that link
	 * starts at the left node. A left join ignores the right node and inserts after the join.
	 * Otherwise only a left split is accepted: its own join makes a new parallel branch, and a
	 * split directly after it inserts on the link between them.
	 */
	public boolean addCompensableTask(ScrollingGraphicalViewer sViewer, int insertCode)
	{
		
		Shape leftNode = activityMemory.getSelectedLeftElement();
		Shape rightNode = activityMemory.getSelectedRightElement();
		
		if(leftNode == null || rightNode == null)
			return false;
		else{
			
			if((leftNode instanceof AtomicTask) || leftNode instanceof InputCondition){
			
				// getSourceConnections returns links leaving the shape, so its getTarget is the
				// next node.
				Connection theConn = leftNode.getSourceConnections(false).get(0);
				if(theConn.getTarget() == rightNode){
					insertCompensableTaskIntoBranch(sViewer, theConn, insertCode);			
					return true;
				}
				return false;
			
			}else if(rightNode instanceof AtomicTask || rightNode instanceof OutputCondition){
			
				// getTargetConnections returns links arriving at the shape, hence the check on
				// getSource.
				Connection theConn = rightNode.getTargetConnections(false).get(0);
				if(theConn.getSource() == leftNode){
					insertCompensableTaskIntoBranch(sViewer, theConn, insertCode);			
					return true;
					
				}
				return false;
			
			}else if(leftNode instanceof JoinTask){
				Connection theConn = leftNode.getSourceConnections(false).get(0);
				insertCompensableTaskIntoBranch(sViewer, theConn, insertCode);
				return true;
			}
			else{
				
				// Reached only when the left node is not atomic, input or join and the right node
				// is not atomic or output. Of the others only a split fits.
				if(!(leftNode instanceof SplitTask))
					return false;
				SplitTask theSplitTask = (SplitTask)leftNode;
				if(theSplitTask.getCorrespondingJoinTask() == rightNode){
					// create parallel branch
					addCompensableTaskInNewBranch(sViewer, leftNode, rightNode, insertCode);
					return true;
				}
				else if(rightNode instanceof SplitTask){
					
					Connection theConn = rightNode.getTargetConnections(false).get(0);
					if(theConn.getSource() != leftNode)
						return false;
					
					insertCompensableTaskIntoBranch(sViewer, theConn, insertCode);					
					return true;
				
				}
				
				return false;
				
			}
			
		}
		
	}
	
	
	/**
	 * Acts on the single selection. A null selection matches no type and falls through to
	 * NotApplicableException. Every successful path ends by clearing the selections, recomputing
	 * positions and redrawing.
	 */
	public void deleteTask(ScrollingGraphicalViewer sViewer) throws NotSelectionException, NotApplicableException, InvalidSelectionException
	{
		Shape leftNode;
		Shape rightNode;
		
		Shape selectedNode = activityMemory.getSelectedElement();
		
		if(selectedNode instanceof AtomicTask){
			
			// An atomic task has exactly one predecessor and one successor here, which become the
			// two ends to rejoin.
			leftNode =  selectedNode.getSourceNodes().get(0);
			rightNode = selectedNode.getTargetNodes().get(0);
			
			// sourceConn is the task's outgoing link and targetConn its incoming one, following
			// how getSourceConnections is used elsewhere in this class.
			Connection sourceConn = selectedNode.getSourceConnections(false).get(0);
			Connection targetConn = selectedNode.getTargetConnections(false).get(0);
			
			//is this within a parallel block?
			if(leftNode instanceof SplitTask){
				
				Shape corrJoin = ((SplitTask)leftNode).getCorrespondingJoinTask();
				if(rightNode == corrJoin){
					// The branch disappears entirely, so the split must keep at least two.
					// Example: a split with 3 outgoing links may lose one and keep 2; with 2 it
					// would keep 1, so the deletion is refused.
					if((leftNode.getSourceConnections(false).size()) == 2)// can't have such operation
						throw new InvalidSelectionException("Cannot remove the task. Source split task should have more than 2 branches.");;
					// Both links are detached because the branch is dropped instead of bridged.
					sourceConn.disconnectBoth();
					targetConn.disconnectBoth();
					removeChild(selectedNode);
					// This path returns early and skips the shared tail, so it repeats the
					// clearing and redraw itself.
					activityMemory.resetSelectedElements();
					resetPositions();
					sViewer.setContents(this);
					return;
				}
				
			}
			else if(leftNode instanceof LoopJoinTask && rightNode instanceof LoopSplitTask){
				
				LoopSplitTask loopSplit = (LoopSplitTask)rightNode;
				LoopJoinTask loopJoin = (LoopJoinTask)leftNode;
				
				// A task that is the only node between a loop's join and its own split would leave
				// the loop body empty, so it stays.
				if(loopSplit.getCorrespondingJoinTask() == loopJoin)
					throw new InvalidSelectionException("Cannot remove the task. Loop Cannot have an empty branch.");
					
			}
			
			// The incoming link is given the outgoing link and both neighbours to bridge the gap
			// before the task itself is removed.
			targetConn.MergeConnection(sourceConn, leftNode, rightNode);
			removeChild(selectedNode);
			
			
		}
		else if(selectedNode instanceof SplitTask){
			
			// A split is deleted together with everything up to its matching join. The block's
			// outer neighbours are the split's predecessor and the join's successor.
			leftNode = selectedNode.getSourceNodes().get(0);
			Shape corrJoinTask  = ((SplitTask)selectedNode).getCorrespondingJoinTask();					
			rightNode = corrJoinTask.getTargetNodes().get(0);			
			
			// targetConn enters the split and sourceConn leaves the join; these are the two outer
			// links of the block.
			Connection targetConn = selectedNode.getTargetConnections(false).get(0);
			Connection sourceConn = corrJoinTask.getSourceConnections(false).get(0);			
			
			
			
			
			//is this within a parallel block?
			if(leftNode instanceof SplitTask){
				
				Shape corrJoin = ((SplitTask)leftNode).getCorrespondingJoinTask();
				if(rightNode == corrJoin){
					// Same branch-count rule as for an atomic task, applied to the enclosing
					// split.
					if((leftNode.getSourceConnections(false).size()) == 2)// can't have such operation
						throw new InvalidSelectionException("Cannot remove the task. Source split task should have more than 2 branches.");

					sourceConn.disconnectBoth();
					targetConn.disconnectBoth();
					// removeChildAll stops at corrJoinTask, so the whole nested block goes in one
					// call.
					removeChildAll(selectedNode, corrJoinTask);
					activityMemory.resetSelectedElements();
					resetPositions();
					sViewer.setContents(this);
					return;
				}
				
			}else if(leftNode instanceof LoopJoinTask && rightNode instanceof LoopSplitTask){
				
				LoopSplitTask loopSplit = (LoopSplitTask)rightNode;
				LoopJoinTask loopJoin = (LoopJoinTask)leftNode;
				
				if(loopSplit.getCorrespondingJoinTask() == loopJoin)
					throw new InvalidSelectionException("Cannot remove the task. Loop Cannot have an empty branch.");
					
				
			}
			
			// Bridges the split's predecessor to the join's successor before the block's shapes
			// are dropped.
			targetConn.MergeConnection(sourceConn, leftNode, rightNode);
			
			
			removeChildAll(selectedNode, corrJoinTask);
			
			
			
		}
		else if(selectedNode instanceof LoopJoinTask){
			
			// A loop join and its split sit on two separate paths, and each is spliced out of its
			// own path with MergeConnection before both are removed.
			Shape leftNode1 = selectedNode.getSourceNodes(true).get(0);
			Shape rightNode1 = selectedNode.getTargetNodes(true).get(0);
			
			LoopSplitTask corrSplitTask = ((LoopJoinTask)selectedNode).getCorrespondingSplitTask();
			
			Shape leftNode2 = corrSplitTask.getSourceNodes(true).get(0);
			Shape rightNode2 = corrSplitTask.getTargetNodes(true).get(0);
			
			
			
			Connection leftConn1 = selectedNode.getTargetConnections(false).get(0);
			Connection rightConn1 = selectedNode.getSourceConnections(false).get(0);
			
			Connection leftConn2 = corrSplitTask.getTargetConnections(false).get(0);
			Connection rightConn2 = corrSplitTask.getSourceConnections(false).get(0);
			
			leftConn1.MergeConnection(rightConn1, leftNode1, rightNode1);
			leftConn2.MergeConnection(rightConn2, leftNode2, rightNode2);
			
			removeChild(selectedNode);
			removeChild(corrSplitTask);
			
		}
		else if(selectedNode instanceof LoopSplitTask){
			
			// Mirror of the LoopJoinTask case, reaching the join through the split.
			LoopSplitTask splitTask = (LoopSplitTask)selectedNode;
			LoopJoinTask joinTask = splitTask.getCorrespondingJoinTask();
			
			Shape leftNode1 = joinTask.getSourceNodes(true).get(0);
			Shape rightNode1 = joinTask.getTargetNodes(true).get(0);
			
			Shape leftNode2 = splitTask.getSourceNodes(true).get(0);
			Shape rightNode2 = splitTask.getTargetNodes(true).get(0);
						
			Connection leftConn1 = joinTask.getTargetConnections(false).get(0);
			Connection rightConn1 = joinTask.getSourceConnections(false).get(0);
			
			Connection leftConn2 = splitTask.getTargetConnections(false).get(0);
			Connection rightConn2 = splitTask.getSourceConnections(false).get(0);
			
			leftConn1.MergeConnection(rightConn1, leftNode1, rightNode1);
			leftConn2.MergeConnection(rightConn2, leftNode2, rightNode2);
			
			removeChild(joinTask);
			removeChild(splitTask);
			
		}
		else if(selectedNode instanceof ErrorHandler){
			
			// An error handler has one incoming link from its task. That link is detached and the
			// task's back reference cleared, so the task can take a new handler later.
			Shape errorSource = ((ErrorHandler)selectedNode).getErrorSource();
			
			Connection targetConn = (Connection)selectedNode.getTargetConnections().get(0);
			targetConn.disconnectBoth();
			errorSource.setAssociatedErrorHandler(null);
			removeChild(selectedNode);
			
		}
		else if(selectedNode instanceof ProgrammableCompensation){
			
			// A programmable compensation has one link in each direction with its task, and both
			// are detached before the back reference is cleared.
			Shape errorSource = ((ProgrammableCompensation)selectedNode).getErrorSource();
			
			Connection sourceConn = (Connection)selectedNode.getSourceConnections().get(0);
			Connection targetConn = (Connection)selectedNode.getTargetConnections().get(0);
			sourceConn.disconnectBoth();
			targetConn.disconnectBoth();
			errorSource.setAssociatedProgCompensation(null);
			removeChild(selectedNode);
			
		}
		else{
			throw new NotApplicableException("Not implemented yet");
		}
		
		
		// Shared tail for every case that did not return early.
		activityMemory.resetSelectedElements();
		resetPositions();
		sViewer.setContents(this);
		
		
	}
	
	
	/**
	 * Wraps the stretch from the left to the right selection in a loop: predecessor, loopJoin,
	 * leftNode through rightNode, loopSplit, successor, plus a link from loopSplit back to
	 * loopJoin. It is refused in a true-compensable net, on missing selections, on conditions or
	 * existing loop nodes, inside a compensable block, or when Utility.checkValidityOfAddingLoop
	 * says no.
	 */
	public void addLoop(ShapesEditor shapesEditor, ScrollingGraphicalViewer sViewer, int insertCode) throws NotSelectionException, NotApplicableException, InvalidSelectionException
	{
		Shape leftNode;
		Shape rightNode;
		
		WorkflowProperty theFlowProp = shapesEditor.getWorkflowProperty();
	
		if(theFlowProp.isTrueCompensableFlag())
			throw new NotApplicableException("You cannot insert a Loop in a True-Compensable Net");
		
		leftNode = activityMemory.getSelectedLeftElement();
		rightNode = activityMemory.getSelectedRightElement();
		
		if(leftNode == null || rightNode == null)
			throw new InvalidSelectionException("You have to select two tasks for this operation");
		else if(leftNode instanceof InputCondition || leftNode instanceof OutputCondition || rightNode instanceof InputCondition 
				|| rightNode instanceof OutputCondition || leftNode instanceof LoopSplitTask || leftNode instanceof LoopJoinTask 
				|| rightNode instanceof LoopSplitTask || rightNode instanceof LoopJoinTask)
			throw new InvalidSelectionException("Invalid selection. You have to select two tasks for this operation");
		else{
			
			
			// sourceBr is the link arriving at leftNode and destBr the one leaving rightNode; both
			// are reused rather than recreated.
			Connection sourceBr = leftNode.getTargetConnections(false).get(0);
			Shape sourceNode = leftNode.getSourceNodes().get(0);
			
			Connection destBr = rightNode.getSourceConnections(false).get(0);
			Shape destNode = rightNode.getTargetNodes().get(0);
			
			
			// A compensable leftNode preceded by a compensable node means the loop would begin
			// inside a compensable block; the right end is checked the same way against its
			// successor.
			if(Utility.isCompensableTask(leftNode) && Utility.isCompensableTask(sourceNode)){
							
				throw new InvalidSelectionException("Cannot insert uncompensable element inside compensable block");
			}
			else if(Utility.isCompensableTask(rightNode) && Utility.isCompensableTask(destNode)){
				throw new InvalidSelectionException("Cannot insert uncompensable element inside compensable block");
			}
			
			
			if(Utility.checkValidityOfAddingLoop(this, leftNode, leftNode, rightNode) == false)
				throw new InvalidSelectionException("Invalid selection. Cannot insert loop here");
			
			
			LoopSplitTask loopSplit = TaskFactory.createLoopSplit(this);
			addChild(loopSplit);
			
			LoopJoinTask loopJoin = TaskFactory.createLoopJoin(this);
			addChild(loopJoin);
			
			// The pair is linked before any rewiring so later layout and deletion can find each
			// end from the other.
			loopSplit.setCorrespondingJoinTask(loopJoin);
			loopJoin.setCorrespondingSplitTask(loopSplit);
			
			// After this the predecessor points at loopJoin, and a fresh link continues from
			// loopJoin to leftNode.
			sourceBr.reconnect(sourceNode, loopJoin);
			ConnectionFactory.createUniConnection(this, loopJoin, leftNode);
			destBr.reconnect(rightNode, loopSplit);
			ConnectionFactory.createUniConnection(this, loopSplit, destNode);
			// The back edge from loopSplit to loopJoin that closes the loop.
			ConnectionFactory.createUniConnection(this, loopSplit, loopJoin);
			
			resetPositions();
			sViewer.setContents(this);
			
	
			
			
	}
}
	
	/**
	 * Mirrors addCompensableTask but reports failure by throwing InvalidSelectionException, is
	 * refused in a true-compensable net or between two compensable tasks, and also accepts loop
	 * nodes as ends.
	 */
	public void addTraditionalTask(ShapesEditor shapesEditor, ScrollingGraphicalViewer sViewer, int insertCode) throws NotSelectionException, NotApplicableException, InvalidSelectionException
	{
		Shape leftNode;
		Shape rightNode;
		
		WorkflowProperty theFlowProp = shapesEditor.getWorkflowProperty();
	
		if(theFlowProp.isTrueCompensableFlag())
			throw new NotApplicableException("You cannot insert an uncompensable task in a True-Compensable Net");
		
		leftNode = activityMemory.getSelectedLeftElement();
		rightNode = activityMemory.getSelectedRightElement();
		
		if(leftNode == null || rightNode == null)
			throw new InvalidSelectionException("You have to select two tasks for this operation");
		else{
			Connection theConn;
			
			if(Utility.isCompensableTask(leftNode) && Utility.isCompensableTask(rightNode)){
				throw new InvalidSelectionException("Cannot insert uncompensable element inside compensable block");
			}
			
			if((leftNode instanceof AtomicTask) || leftNode instanceof InputCondition){
				
				theConn = leftNode.getSourceConnections(false).get(0);
				if(theConn.getTarget() == rightNode)
					insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
				else
					throw  new InvalidSelectionException("Invalid selection");
					
			}else if(leftNode instanceof LoopSplitTask){
				
				// A loop split has two outgoing links. If the first is the back edge to its own
				// join, the second one is used instead, so the task lands on the exit path. The
				// right selection is not consulted in this case.
				theConn = leftNode.getSourceConnections(false).get(0);
				if((theConn.getTarget() instanceof LoopJoinTask)){
					
					LoopJoinTask ljoinTask = (LoopJoinTask)theConn.getTarget();
					if(ljoinTask.getCorrespondingSplitTask() == leftNode){
						theConn = leftNode.getSourceConnections(false).get(1);
					}
				}
				
				insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
					
			}else if(rightNode instanceof AtomicTask || rightNode instanceof OutputCondition){
				
				theConn = rightNode.getTargetConnections(false).get(0);
				if(theConn.getSource() == leftNode)
					insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
				else
					throw  new InvalidSelectionException("Invalid Selection");
				
			}else if(leftNode instanceof JoinTask){
				
				theConn = leftNode.getSourceConnections(false).get(0);
				insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
			}
			else{
				
				if(!(leftNode instanceof SplitTask))
					throw  new InvalidSelectionException("Invalid Selection");
				SplitTask theSplitTask = (SplitTask)leftNode;
				// Selecting a split and its own join adds a new parallel branch; a split, or loop
				// join, right after it gets the task on the link between them.
				if(theSplitTask.getCorrespondingJoinTask() == rightNode)
					addTraditionalTaskInNewBranch(sViewer, leftNode, rightNode, insertCode);
				else if(rightNode instanceof SplitTask){
					
					theConn = rightNode.getTargetConnections(false).get(0);
					if(theConn.getSource() != leftNode)
						throw  new InvalidSelectionException("Invalid selection");
				
					insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
				
				}else if(rightNode instanceof LoopJoinTask){
					
					theConn = rightNode.getTargetConnections(false).get(0);
					if(theConn.getSource() != leftNode)
						throw  new InvalidSelectionException("Invalid selection");
				
					insertTraditionalTaskIntoBranch(sViewer, theConn, insertCode);
					
				}
				else
					throw  new InvalidSelectionException("Invalid Selection");
				
			}
			
		}
		
		
		
	}
	
	/**
	 * Code 1 adds one atomic task between source and target. Codes 2 to 4 add a split and join of
	 * that code holding two atomic tasks. Any other code adds nothing but still recomputes the
	 * layout.
	 */
	private void addTraditionalTaskInNewBranch(ScrollingGraphicalViewer sViewer, Shape source, Shape target, int insertionCode)
	{
		
		if(insertionCode == 1){
			
			Shape atomicTask = TaskFactory.createAtomicTask(this, insertionCode);
			ConnectionFactory.createUniConnection(this, source, atomicTask);
			ConnectionFactory.createUniConnection(this, atomicTask, target);
			addChild(atomicTask);
			
		}
		else if(insertionCode == 2 || insertionCode == 3 || insertionCode == 4){
			
			SplitTask theSplit = TaskFactory.createSplitTask(this, insertionCode);
			addChild(theSplit);
			
			AtomicTask atomicTask1 = TaskFactory.createAtomicTask(this, 1);
			addChild(atomicTask1);
			
			AtomicTask atomicTask2 = TaskFactory.createAtomicTask(this, 1);
			addChild(atomicTask2);
			
			JoinTask theJoin = TaskFactory.createJoinTask(this, insertionCode);
			addChild(theJoin);
			
			// The pair is linked before the connections are made so both ends know each other when
			// layout runs.
			theSplit.setCorrespondingJoinTask(theJoin);
			theJoin.setCorrespondingSplitTask(theSplit);
			
			ConnectionFactory.createUniConnection(this, source, theSplit);
			ConnectionFactory.createUniConnection(this, theJoin, target);
			ConnectionFactory.createUniConnection(this, theSplit, atomicTask1);
			ConnectionFactory.createUniConnection(this, theSplit, atomicTask2);
			ConnectionFactory.createUniConnection(this, atomicTask1, theJoin);
			ConnectionFactory.createUniConnection(this, atomicTask2, theJoin);
			
		}
		
		resetPositions();
		sViewer.setContents(this);
	}
	
	
	
	
	
	/**
	 * The existing link is kept as the first hop. Example with code 1: A to B becomes A to T
	 * through the old link, then a new link from T to B.
	 */
	private void insertTraditionalTaskIntoBranch(ScrollingGraphicalViewer sViewer, Connection selectedBr, int insertionCode)
	{
	
	
		if(insertionCode == 1){
			
			Shape source = selectedBr.getSource();
			Shape target = selectedBr.getTarget();
			
			Shape atomicTask = TaskFactory.createAtomicTask(this, insertionCode);
			selectedBr.reconnect(source, atomicTask);
			ConnectionFactory.createUniConnection(this, atomicTask, target);
			addChild(atomicTask);
			
		}
		else if(insertionCode == 2 || insertionCode == 3 || insertionCode == 4){
			
			Shape source = selectedBr.getSource();
			Shape target = selectedBr.getTarget();
			
			SplitTask andSplit = TaskFactory.createSplitTask(this, insertionCode);
			addChild(andSplit);
			
			AtomicTask atomicTask1 = TaskFactory.createAtomicTask(this, 1);
			addChild(atomicTask1);
			
			AtomicTask atomicTask2 = TaskFactory.createAtomicTask(this, 1);
			addChild(atomicTask2);
			
			JoinTask andJoin = TaskFactory.createJoinTask(this, insertionCode);
			addChild(andJoin);
			
			andSplit.setCorrespondingJoinTask(andJoin);
			andJoin.setCorrespondingSplitTask(andSplit);
			
			selectedBr.reconnect(source, andSplit);
			
			ConnectionFactory.createUniConnection(this, andSplit, atomicTask1);
			ConnectionFactory.createUniConnection(this, andSplit, atomicTask2);
			ConnectionFactory.createUniConnection(this, atomicTask1, andJoin);
			ConnectionFactory.createUniConnection(this, atomicTask2, andJoin);
			ConnectionFactory.createUniConnection(this, andJoin, target);
			
		}
		
		resetPositions();
		sViewer.setContents(this);
		
		
	}
	
	/**
	 * Code 5 inserts one compensable task; codes 6 to 9 insert a split and join of that code
	 * holding two code-5 tasks. The reused first hop keeps its kind, links inside the block are
	 * bidirectional, and the link to target is bidirectional only when target is compensable.
	 */
	private void insertCompensableTaskIntoBranch(ScrollingGraphicalViewer sViewer, Connection selectedBr, int insertionCode)
	{
		
		
		if(insertionCode == 5){
			
			Shape source = selectedBr.getSource();
			Shape target = selectedBr.getTarget();
			
			Shape cmpTask = TaskFactory.createAtomicTask(this, insertionCode);
			selectedBr.reconnect(source, cmpTask);
			
			if(Utility.isCompensableTask(target))
				ConnectionFactory.createBiConnection(this, cmpTask, target);
			else
				ConnectionFactory.createUniConnection(this, cmpTask, target);
			
			
			addChild(cmpTask);
			
		}
		else if(insertionCode == 6 || insertionCode == 7 || insertionCode == 8 || insertionCode == 9){
			
			Shape source = selectedBr.getSource();
			Shape target = selectedBr.getTarget();
			
			SplitTask theSplit = TaskFactory.createSplitTask(this, insertionCode);
			addChild(theSplit);
			
			AtomicTask cmpTask1 = TaskFactory.createAtomicTask(this, 5);
			addChild(cmpTask1);
			
			AtomicTask cmpTask2 = TaskFactory.createAtomicTask(this, 5);
			addChild(cmpTask2);
			
			JoinTask theJoin = TaskFactory.createJoinTask(this, insertionCode);
			addChild(theJoin);
			
			theSplit.setCorrespondingJoinTask(theJoin);
			theJoin.setCorrespondingSplitTask(theSplit);
			
			selectedBr.reconnect(source, theSplit);
			
			ConnectionFactory.createBiConnection(this, theSplit, cmpTask1);
			ConnectionFactory.createBiConnection(this, theSplit, cmpTask2);
			ConnectionFactory.createBiConnection(this, cmpTask1, theJoin);
			ConnectionFactory.createBiConnection(this, cmpTask2, theJoin);
			
			
			if(Utility.isCompensableTask(target))
				ConnectionFactory.createBiConnection(this, theJoin, target);
			else
				ConnectionFactory.createUniConnection(this, theJoin, target);
			
		}
		
		resetPositions();
		sViewer.setContents(this);
		
		
	}
	
	/**
	 * The links to and from the surrounding split and join follow source: bidirectional if source
	 * is compensable, otherwise unidirectional. The links inside the new block are always
	 * bidirectional.
	 */
	private void addCompensableTaskInNewBranch(ScrollingGraphicalViewer sViewer, Shape source, Shape target, int insertionCode)
	{
		
		if(insertionCode == 5){
			
			Shape cmpTask = TaskFactory.createAtomicTask(this, insertionCode);
			
			if(Utility.isCompensableTask(source)){
				ConnectionFactory.createBiConnection(this, source, cmpTask);
				ConnectionFactory.createBiConnection(this, cmpTask, target);
			}
			else{
				ConnectionFactory.createUniConnection(this, source, cmpTask);
				ConnectionFactory.createUniConnection(this, cmpTask, target);
			}
			
			addChild(cmpTask);
			
				
		}
		else if(insertionCode == 6 || insertionCode == 7 || insertionCode == 8 || insertionCode == 9){
			
			SplitTask theSplit = TaskFactory.createSplitTask(this, insertionCode);
			addChild(theSplit);
			
			AtomicTask atomicTask1 = TaskFactory.createAtomicTask(this, 5);
			addChild(atomicTask1);
			
			AtomicTask atomicTask2 = TaskFactory.createAtomicTask(this, 5);
			addChild(atomicTask2);
			
			JoinTask theJoin = TaskFactory.createJoinTask(this, insertionCode);
			addChild(theJoin);
			
			theSplit.setCorrespondingJoinTask(theJoin);
			theJoin.setCorrespondingSplitTask(theSplit);
			if(Utility.isCompensableTask(source)){
				
				ConnectionFactory.createBiConnection(this, source, theSplit);
				ConnectionFactory.createBiConnection(this, theJoin, target);
				
				ConnectionFactory.createBiConnection(this, theSplit, atomicTask1);
				ConnectionFactory.createBiConnection(this, theSplit, atomicTask2);
				ConnectionFactory.createBiConnection(this, atomicTask1, theJoin);
				ConnectionFactory.createBiConnection(this, atomicTask2, theJoin);
			}
			else{
				
				ConnectionFactory.createUniConnection(this, source, theSplit);
				ConnectionFactory.createUniConnection(this, theJoin, target);
				
				ConnectionFactory.createBiConnection(this, theSplit, atomicTask1);
				ConnectionFactory.createBiConnection(this, theSplit, atomicTask2);
				ConnectionFactory.createBiConnection(this, atomicTask1, theJoin);
				ConnectionFactory.createBiConnection(this, atomicTask2, theJoin);
			}
			
		}
		
		resetPositions();
		sViewer.setContents(this);
	}
	
	
	
	/**
	 * The steps run in a fixed order because each uses the previous one's results: reset depths,
	 * count them, read the maximum from the input condition's first outgoing link, distribute
	 * depths, measure horizontal width, place split tasks, pair loop depths, then move every node.
	 */
	private void resetPositions()
	{
		Utility.resetDepthInformation(this);		
		
		System.out.println("Calling count depths");
		Utility.countDepths(this);
		
		Connection theConn = inputCondition.getSourceConnections(false).get(0);
		int maxDepth = theConn.getMaxDepth();
		System.out.println("Max Depth : " + maxDepth);
		// Stored for getMaxDepth and used as the vertical reference in relocateNodes.
		this.maxDepth = maxDepth;
		
		Utility.distributeDepth(this);
		
		
		 
		// The count starts at 1 from the first node after the input condition, and the result is
		// stored on that first connection.
		int maxHNode = Utility.findMaxNumberOfHorizontalNode(inputCondition, theConn.getTarget(), 1);
		
		inputCondition.setMyHorizontalDepth(0);
		theConn.setMyHorizontalDepth(maxHNode);
		
		
		Utility.setAbsoluteHorizPosToSplitTasks(this);
		
		
		
		Utility.assignDepthToLoopPair(this);
		

		System.out.println("Max horizontal depth : " + maxHNode);
		System.out.println("Relocating nodes");
		relocateNodes(maxHNode, maxDepth);
		
		
	}
	

	/**
	 * Error handlers and programmable compensations take their x from the task at the other end of
	 * their first incoming link, so they line up with it. Every other child, labels included, is
	 * placed from its own depth data.
	 */
	private void relocateNodes(int maxHNode, int maxDepth)
	{
		List<Shape> children = getChildren();
		for(Shape child : children)
		{
			child.printMe();
			
			if(child instanceof ErrorHandler){
				
				Connection sourceConn = (Connection)child.getTargetConnections().get(0);
				Shape sourceNode = sourceConn.getSource();
				child.setLocation(new Point(Utility.getXPosition(sourceNode), Utility.getYPosition(maxDepth, child ) ));
				
			}
			else if(child instanceof ProgrammableCompensation){
				
				Connection sourceConn = (Connection)child.getTargetConnections().get(0);
				Shape sourceNode = sourceConn.getSource();
				child.setLocation(new Point(Utility.getXPosition(sourceNode), Utility.getYPosition(maxDepth, child )));
			
			}else{
				
				child.setLocation(new Point(Utility.getXPosition(child), Utility.getYPosition(maxDepth, child)));
			
			
			}
			
		}
		
	}
	
	
	/**
	 * Example: ids 1, 4 and 2 give a maximum of 4, so the next id is 5. Gaps left by deleted
	 * shapes are not reused.
	 */
	public int getNextId() {
		return getMaxId() + 1;
	}

	@Override
	public int getMaxDepth() {
		return maxDepth;
	}

	
	/**
	 * Holds 1 until resetPositions first runs.
	 */
	private int maxDepth = 1;	// indicates the maximum abstract level depth of a workflow
	/**
	 * Layout constants in pixels; the default constructor puts the input condition at (50,100) and
	 * the output condition one xGap to its right.
	 */
	public final static int xStartPos = 50;
	public final static int yStartPos = 100;
	public final static int xGap = 130;
	public final static int yGap = 65;
	public final static int loopYGap = 11;
	
	public void setInputCondition(InputCondition inputCondition) {
		this.inputCondition = inputCondition;
	}

	public void setOutputCondition(OutputCondition outputCondition) {
		this.outputCondition = outputCondition;
	}

	/**
	 * Not set by either constructor, so it is null until setTheProp is called.
	 */
	public WorkflowProperty getTheProp() {
		return theProp;
	}

	public void setTheProp(WorkflowProperty theProp) {
		this.theProp = theProp;
	}


	
	
}
