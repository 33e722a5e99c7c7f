package ca.elbetra.logic.gui.util;

import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.CompensableJoinTask;
import ca.elbetra.logic.gui.model.base.CompensableSplitTask;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.ModelElement;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.AndJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.XorJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

import java.util.List;

public class Utility {
	public static boolean isCompensableTask(ModelElement theNode){
		if((theNode instanceof CompensableTask) || ((theNode instanceof CompensableSplitTask)) || ((theNode instanceof CompensableJoinTask)))
			return true;
		return false;
	}

	public static boolean isUncompensableTask(ModelElement theNode){
		if((theNode instanceof UnCompensableTask) || (theNode instanceof AndSplitTask) || (theNode instanceof AndJoinTask) || (theNode instanceof XorSplitTask) || (theNode instanceof XorJoinTask) || (theNode instanceof OrSplitTask) || (theNode instanceof OrJoinTask))
			return true;
		return false;
	}

	public static boolean checkValidityOfAddingLoop(ShapesDiagram content,Shape visitingNode, Shape leftNode, Shape rightNode) {
		// These checks come before the rightNode test, so a rightNode that is a join, a loop split
		// or the output condition is always rejected.
		if(visitingNode instanceof JoinTask){return false;}
		if(visitingNode instanceof LoopSplitTask){return false;}
		if(visitingNode instanceof OutputCondition){return false;}
		if(visitingNode==rightNode) {return true;}
		List<Shape> targetNodes = null;
		//Check for split task and process accordingly
		if(visitingNode instanceof SplitTask){
			Shape target = ((SplitTask) visitingNode).getCorrespondingJoinTask();
			if(target == rightNode) {return true;}
			targetNodes = target.getTargetNodes(true);
		}else{
			targetNodes = visitingNode.getTargetNodes(true);
		}		
		boolean flag = true;
		for (Shape target : targetNodes) {
			//Check for atomic tasks and recursively call the method
			if(target instanceof AtomicTask){			
				flag = Utility.checkValidityOfAddingLoop(content,target, leftNode, rightNode);
				if(!flag) {return false;}
			}//Check for split tasks and recursively call the method for the node following the corresponding join task
			else if(target instanceof SplitTask){
				// A nested split block is skipped as a whole, and the walk continues from the
				// first node after its join.
				target = ((SplitTask) target).getCorrespondingJoinTask();
				target = target.getTargetNodes(true).get(0);
				flag = Utility.checkValidityOfAddingLoop(content,target, leftNode, rightNode);
				if(!flag) {return false;}
			}//Check for Loop Join tasks
			else if(target instanceof LoopJoinTask){
				//Go to corresponding Loop Split task and get the next task ahead of it
				target = ((LoopJoinTask)target).getCorrespondingSplitTask();				
				target = target.getTargetNodes(true).get(0);
				flag = Utility.checkValidityOfAddingLoop(content,target, leftNode, rightNode);
				if(!flag) {return false;}
			}		
			//If Output Condition then return false
			else if(target instanceof OutputCondition){
				return false;
			}
			else{
				// Any other node, including a join met before rightNode, is checked by the
				// recursive call, which rejects joins at once.
				flag = Utility.checkValidityOfAddingLoop(content,target, leftNode, rightNode);
				if(!flag) {return false;}
			}
		}
		return true;
	}

	/* This method is used to increase the consistency of a reloaded model. It resets all the depth 
	 * information stored in connection and shapes objects to its default values.
	 */
	public static void resetDepthInformation(ShapesDiagram content){
		List<Shape> children = content.getChildren(); 
		for (final Shape child : children){
			child.setMaxDepth(0);		
			child.setMyHorizontalDepth(0);
			//Reset already executed flag for all shapes
			child.resetAlreadyExecuted();
			//Check for connections and break points array in a connection for outgoing links
			List<Connection> conns = child.getSourceConnections(false);
			if(conns!=null)
				for(int i =0; i<conns.size(); i++)
				{
					// Connections reset to 1 rather than 0 because countDepths sums connection
					// depths into a split's depth and treats each plain branch as one row.
					conns.get(i).setMaxDepth(1);
					//Reset the annotation flag for connections
					conns.get(i).setBrHoldingErrorHandler(false);
					conns.get(i).setBrHoldingProgCompensation(false);
				}
			if(child instanceof SplitTask)
			{
				((SplitTask) child).setChildsHDepth(0);
				((SplitTask) child).setHorizAbsPos(0);
			}
			else if(child instanceof JoinTask)
				((JoinTask) child).setChildsHDepth(0);
		}
	}
	/*This method is applicable to LoopJoinTask. It maintains the count of the maximum Depth of the sequence that occurs between
	*  a LoopJoinTask and its corresponding LoopSplitTask.
	*/
	public static void assignDepthToLoopPair(ShapesDiagram content){
		List<Shape> children = content.getChildren(); 
		//Search for all loop join tasks and store the information in them.
		for (final Shape node : children){
			if(node instanceof LoopJoinTask){
				LoopJoinTask joinTask = (LoopJoinTask)node;
				//Assign the maximum depth value to loopjoin task
				joinTask.setLoopMaxDepth(joinTask.getMaxDepth());
				traverseForLoopDepth(node, joinTask);
			}
		}
	}
	/*
	 * This method recursively searches for any node in sequence having greater depth than that of LoopSplit and LoopJoin tasks.
	 */
	private static void traverseForLoopDepth(Shape currentNode, LoopJoinTask joinTask){
		// There is no visited set, so a node reached along several branches is visited again.
		// Since only a maximum is kept, repeats do not change the result.
		if(joinTask.getCorrespondingSplitTask() == currentNode)
			return;
		else if(currentNode instanceof LabelElement)
			return;
		else{
			List<Shape> targets = currentNode.getTargetNodes(true);
			for (final Shape target : targets){
				if(target.getMaxDepth()>joinTask.getLoopMaxDepth())
					joinTask.setLoopMaxDepth(target.getMaxDepth());
				if(target.getAssociatedErrorHandler()!=null)
				{
					Shape errHandler = target.getAssociatedErrorHandler();
					if (errHandler.getMaxDepth()> joinTask.getLoopMaxDepth())
						joinTask.setLoopMaxDepth(errHandler.getMaxDepth());
				}
				traverseForLoopDepth(target, joinTask);
			}
		}
	}
	/*
	 * This is a public method which calls a number of helper methods in order to
	 * calculate various parameters for vertical and horizontal depth of a shape.
	 */
	public static void countDepths(ShapesDiagram content){
		List children = content.getChildren(); 
		//Set depth of input and output condition to be 1
		content.getInputCondition().setMaxDepth(1);
		content.getOutputCondition().setMaxDepth(1);
		//This loop increases the depth of a node lying in a sequence to greater than 1 if it has an errorhandler or prog Comp
		for (final Object child : children) {
			Shape theNode = (Shape) child;
			//Ordinary Atomic task or a loop split/loop join can have maxdepth of 1
			if(theNode instanceof CompensableTask || theNode instanceof UnCompensableTask
					|| theNode instanceof LoopSplitTask || theNode instanceof LoopJoinTask)
				theNode.setMaxDepth(1);
			if(child instanceof CompensableTask)
			{
				CompensableTask compTask = (CompensableTask)child;
				boolean errFlag = false;
				boolean progFlag = false;
				if(compTask.getAssociatedErrorHandler()!=null)
				{
					errFlag = true;
					compTask.setMaxDepth(2);
				}
				if(compTask.getAssociatedProgCompensation()!=null)
				{
					progFlag = true;
					// This relies on the depth of 1 set a few lines above. Only a prog
					// compensation gives 2; both annotations give 3.
					compTask.setMaxDepth(compTask.getMaxDepth()+1);
				}
				//Execute the following only if either of the annotations are not null
				if(compTask.getMaxDepth()>1){
					//Get the incoming connection for a compensable task and set the initial max depth attribute for that connection.
					Connection conn = compTask.getTargetConnections(false).get(0);
					conn.setInitialMaxDepth(errFlag, progFlag);
					//After this also set the depth of all the nodes upto near a split or a join task
					Shape prevNode = conn.getSource();
					propagateInitialMaxDepthToPrevNode(prevNode, errFlag, progFlag);
				}
			}
		}
		boolean done=false;
		while(!done)
		{
			done = true;
			for (final Object child : children) 
			{
				//find a split task where the depth of all childrens is set and maxdepth of split node is not set. 
				//It should set the depth of a split as a sum of all the childs + 1 only if it has an even number of branches
				if(child instanceof SplitTask)
				{
					SplitTask theSplit = (SplitTask)child;
					// A split depth of 0 means "not yet computed", which is why
					// resetDepthInformation sets shapes to 0. Connection depths are at least 1, so
					// each resolved split becomes non-zero and is taken only once. The loop ends
					// after a pass that resolves nothing.
					if(theSplit.getMaxDepth()==0 && theSplit.isChildFinishedDepthCount())
					{
						int localDepth=0;
						List<Connection> conns = theSplit.getSourceConnections(false);
						for (Connection connection : conns) 
						{
							localDepth += connection.getMaxDepth();
						}
						// An even branch count gets one extra row for the split, since no branch
						// is centred on it. Example: two branches of depth 1 give 3, and three
						// branches of depth 1 also give 3.
						if (conns.size()%2 == 0)
							localDepth +=1;
						theSplit.setMaxDepth(localDepth);			
						//Set the max depth of all preceeding connections of the split by this value
						propagateMaxDepthToPrevNode(theSplit, localDepth);
						int maxHDepth = 0;
						//Find the maximum horizontal depth of any branch originating from this split
						for (Connection connection : conns) 
						{
							Shape visitingNode =connection.getTarget();
							// Counting starts at 1 for the first node of the branch. Example: a
							// branch A, B, join gives A 1, B 2 and returns 3.
							int brHDepth = findMaxNumberOfHorizontalNode(theSplit,visitingNode,1);
							connection.setMyHorizontalDepth(brHDepth);
							if(maxHDepth<brHDepth)
							{
								maxHDepth = brHDepth;
							}
						}
						theSplit.setChildsHDepth(maxHDepth);
						// Another pass is needed because an enclosing split may only now have all
						// of its children counted.
						done = false;
					}
				}
			}
		}
	}
	/*	Horizontal depth is calculated by a recursive algorithm. Starting from a node on a branch of theSource, one is added for
	 * each atomic task, loop split, loop join or join task traversed in sequence and the child horizontal depth is added for each
	 * nested split, until the corresponding join of theSource (or the output condition when theSource is the input condition)
	 * is reached. The accumulated depth is returned.
	 */

	public static int findMaxNumberOfHorizontalNode(Shape theSource,Shape visitingNode, int hDepth) {
		// If the visiting node is the corresponding join task of the source split then store the depth in it if it is larger
		// and return the depth.
		if(theSource instanceof SplitTask && ((SplitTask)theSource).getCorrespondingJoinTask()== visitingNode)
		{
			JoinTask joinTask = (JoinTask)visitingNode;
			// The join is reached once from each branch, so only the longest branch length is
			// kept.
			if(joinTask.getChildsHDepth()<hDepth)
			{	visitingNode.setChildsHDepth(hDepth);
			joinTask.setMyHorizontalDepth(hDepth);}			
			return hDepth;
		}
		// if visitingNode is an atomic task, loop split or loop join task then recursively call this method for the 
		//next visiting nodes with incremental values of the depth.
		else if((visitingNode instanceof AtomicTask) || (visitingNode instanceof LoopSplitTask) || (visitingNode instanceof LoopJoinTask))
		{
			visitingNode.setMyHorizontalDepth(hDepth);
			Connection conn = visitingNode.getSourceConnections(false).get(0);
			return findMaxNumberOfHorizontalNode(theSource, conn.getTarget(),hDepth+1);
		}
		else if (visitingNode instanceof SplitTask)
		{
			SplitTask theVisitingSplit = (SplitTask)visitingNode;
			if(theSource instanceof InputCondition)
			{
				theVisitingSplit.setHorizAbsPos(hDepth);
			}
			theVisitingSplit.setMyHorizontalDepth(hDepth);
			//Increment the depth by the value which we get from this split for its outgoing connections
			//and look for corresponding Join task.
			Shape nextVisitingNode = theVisitingSplit.getCorrespondingJoinTask();
			// This relies on the nested split's getChildsHDepth already being set. Its whole block
			// then counts as that many columns, and the walk continues from its join.
			return findMaxNumberOfHorizontalNode(theSource, nextVisitingNode,hDepth+theVisitingSplit.getChildsHDepth());
		}
		else if(visitingNode instanceof JoinTask)
		{
			Connection conn= visitingNode.getSourceConnections(false).get(0);
			return findMaxNumberOfHorizontalNode(theSource, conn.getTarget(),hDepth+1);
		}
		else if((theSource instanceof InputCondition) && (visitingNode instanceof OutputCondition))
		{
			visitingNode.setMyHorizontalDepth(hDepth);
			return hDepth;
		}
		else
		{
			// Any other node ends the branch with a length of 1.
			return 1;
		}
	}

	/**
	 * This method propagates the intitial max depth to intervening nodes from the connection of a compensable task
	 */
	private static void propagateInitialMaxDepthToPrevNode(Shape theNode, boolean errHandlerFlag, boolean progCompFlag){
		while(true)
		{
			//return if the current node is inputCondition, JoinTask or SplitTask
			if(theNode instanceof InputCondition || theNode instanceof JoinTask || theNode instanceof SplitTask)
				return;
			// Nodes in a straight sequence are taken to have exactly one incoming connection.
			Connection connection = theNode.getTargetConnections(false).get(0);
			//Set the initial MaxDepth for the connection
			connection.setInitialMaxDepth(errHandlerFlag,progCompFlag);
			theNode = connection.getSource();
		}
	}

	/**
	 * Propagate the max depth value of the split task to all the preceding connections.
	 */
	private static void propagateMaxDepthToPrevNode(Shape theNode, int maxDepth){
		while(true)
		{
			//return when reached at inputcondition. At a join task continue from its corresponding split task.
			if(theNode instanceof InputCondition )
				return;
			else if (theNode instanceof JoinTask){
				// A join passes the value back past its whole block by continuing from its
				// matching split.
				SplitTask theSplit = ((JoinTask)theNode).getCorrespondingSplitTask();
				propagateMaxDepthToPrevNode(theSplit, maxDepth);
				return;
			}
			Connection connection = theNode.getTargetConnections(false).get(0);
			//Set max depth for a connection only if its depth is less than that the max value.
			if(connection.getMaxDepth()>=maxDepth)
				return;
			connection.setMaxDepth(maxDepth);
			theNode = connection.getSource();

		}
	}

/*	This method calls the helper method carryForwardDepthToSplitTasks starting from the node following the input condition
 *  and then stores the resulting depth of the output condition as final depth of the input condition.
 */
	public static void distributeDepth(ShapesDiagram content) {
		Connection connection = content.getInputCondition().getSourceConnections(false).get(0);
		int maxDepth = connection.getMaxDepth();
		// The whole model starts as the band [1, depth of the input's outgoing connection].
		int minDepth = 1;
		int runningDepth = 0;
		Shape theNode = connection.getTarget();
		carryForwardDepthToSplitTasks (theNode,minDepth,maxDepth, runningDepth);
		//Set the value of final depth
		int horizDepth = content.getOutputCondition().getMaxDepth();
		content.getInputCondition().setFinalMaxDepth(horizDepth);
		System.out.println("Horizontal Depth is :: "+ horizDepth);		
	}

	/**
	 * This method checks whether the depth between the current compensable task and its preceeding element is equal to the depth
	 * of sum of 1 and the elements already contained in either error handler or prog compensation.
	 */
	private static boolean matchDepth(CompensableTask compTask, int minDepth, int maxDepth) {
		Connection conn = compTask.getTargetConnections(false).get(0);
		//Check for error handler or prog compensation associated with the task
		if(compTask.getAssociatedErrorHandler()!=null || compTask.getAssociatedProgCompensation()!=null)
		{
			int correctedDepth=1;
			if(conn.isBrHoldingErrorHandler() || compTask.getAssociatedErrorHandler()!=null)
				correctedDepth++;
			if(conn.isBrHoldingProgCompensation() || compTask.getAssociatedProgCompensation()!=null)
				correctedDepth++;
			// The band given to the task must be exactly one row for the task plus one row per
			// annotation. Annotations held on the incoming branch count too. Example: a task with
			// an error handler needs a band two rows wide, such as [4,5].
			if((maxDepth-minDepth+1)==correctedDepth)
				return true;
			else
				return false;
		}
		return false;
	}

	/*Calculate final depth of split tasks and all the preceeding atomic tasks of the split tasks. The depth of a split task is
	 * distributed to the output branches depending on the max depth of their connections, and the depth found for a split task
	 * is carried forward to its corresponding join task.
	 */

	private static int carryForwardDepthToSplitTasks(Shape theNode, int minDepth, int maxDepth, int runningDepth) 
	{
		//Check if this shape is already executed and return its depth if true.
		if(theNode.isAlreadyExecuted())
			return theNode.getMaxDepth();
		//if the shape is either of atomic task, loop split or loop join then it can be executed only if
		// its occurring in a straight lined sequence. In that case get the conection, and recursively apply this method
		// for the target shape.
		else if((theNode instanceof AtomicTask) || (theNode instanceof LoopSplitTask) || (theNode instanceof LoopJoinTask))
		{
			// A one-row band places every node of a plain sequence on that row.
			if(minDepth==maxDepth) // Recursively call this if and only if min and max depth are equal
			{
				theNode.setFinalMaxDepth(minDepth);
				Connection connection = theNode.getSourceConnections(false).get(0);
				//Stop when the next node is a join task
				if(connection.getTarget() instanceof JoinTask)
				{
					// Joins are handled by their split's own call, so a branch stops here and
					// reports 0.
					return 0;
				}
				runningDepth = carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
				return runningDepth;
			}
			//If the Atomic Task is a CompensableTask then assign depth by matching it with annotated properties.
			else if((theNode instanceof CompensableTask) && matchDepth((CompensableTask)theNode, minDepth, maxDepth))
			{
				if(theNode.getAssociatedErrorHandler()!=null)
				{runningDepth = maxDepth-1;}
				if(theNode.getAssociatedProgCompensation()!=null)
				{runningDepth = minDepth+1;}
				theNode.setFinalMaxDepth(runningDepth);
				Connection connection = theNode.getSourceConnections(false).get(0);
				if(connection.getTarget() instanceof JoinTask)
				{
					return 0;
				}
				carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
				return runningDepth;
			}
			//If runningDepth is not 0 then put the atomic task at runningDepth and carry it forward, otherwise
			//take the depth returned from the following nodes.
			else
			{
				// With no imposed depth, a node takes the depth returned by the nodes after it, so
				// a sequence lines up with an annotated task further along.
				if(runningDepth!=0)
				{
					theNode.setFinalMaxDepth(runningDepth);
					Connection connection = theNode.getSourceConnections(false).get(0);
					if(connection.getTarget() instanceof JoinTask)
					{
						return 0;
					}
					carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
					return runningDepth;
				}
				else
				{
					Connection connection = theNode.getSourceConnections(false).get(0);
					if(connection.getTarget() instanceof JoinTask)
					{
						return 0;
					}
					runningDepth = carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
					theNode.setFinalMaxDepth(runningDepth);
					return runningDepth;
				}
			}
		}
		// if theNode is split task then calculate its own depth and distribute the depth to its branches.
		else if(theNode instanceof SplitTask)
		{
			SplitTask theSplitTask = (SplitTask)theNode;
			//Handle the case where the incoming connection of the split holds a depth different from the split's own depth
			if(theSplitTask.getMaxDepth()!=theSplitTask.getTargetConnections(false).get(0).getMaxDepth() && runningDepth==0)
			{
				//we should match this depth from corresponding join task and then come back to same node. Get the corresponding join task and
				//carry forward from there.
				JoinTask joinTask = ((SplitTask) theNode).getCorrespondingJoinTask();
				Connection j_con = joinTask.getSourceConnections(false).get(0);
				//add the value of running Depth to this split task and enter into a recursive call on the outgoing connection of a split task.
				runningDepth = carryForwardDepthToSplitTasks(j_con.getTarget(), minDepth, maxDepth, 0);
				return carryForwardDepthToSplitTasks(theNode, minDepth, maxDepth, runningDepth);
			}
			List<Connection> conns = theNode.getSourceConnections(false);
			int cMidIndex = (conns.size()/2);
			int sumUpperDepth = 0;
			int sumLowerDepth = 0;
			boolean evenConn = (conns.size()%2==0);
			int index=0;
			//Calculate the value of upperDepth as the sum of the values of maximum depth of all connections occurring in the first half of the
			//outgoing connections of this split.
			for (; index<cMidIndex; index++)
			{
				sumUpperDepth+=conns.get(index).getMaxDepth();
			}
			//for all the connections starting from the mid index, sum up the max depth of the connections
			for (; index<conns.size(); index++) 
			{
				sumLowerDepth += conns.get(index).getMaxDepth();
			}
			//Own Depth of the split task is the value which is remaining after subtracting sumupperDepth from carried forward Depth,
			//or the running Depth if it is set.
			int ownDepth = maxDepth -sumUpperDepth;
			if(runningDepth!=0)
				ownDepth= runningDepth; 
				// This runs whether or not runningDepth was set; only the value of ownDepth
				// depends on it.
				theNode.setFinalMaxDepth(ownDepth);
			//Set the connection depth for the incoming connection of a split task.
			Connection conn = theNode.getTargetConnections(false).get(0);
			conn.setMaxDepth(theNode.getMaxDepth());
			JoinTask joinTask = ((SplitTask)theNode).getCorrespondingJoinTask();
			// The join is handled here, before the branches. Branch walks return 0 on reaching a
			// join and never process it themselves.
			carryForwardDepthToSplitTasks(joinTask, minDepth, maxDepth, ownDepth);
			// run a loop on outgoing connections from the split task and for each output node, apply a recursive call to carrayforward depth
			//method by pushing minimum depth with respect to the connections and total depth targeting on the connectionn
			int distributedMaxDepth = maxDepth;
			if(runningDepth!=0)
				distributedMaxDepth= runningDepth+sumUpperDepth;
			for (int i=0 ; i< conns.size(); i++) 
			{
				Connection connection = conns.get(i);
				int connectionsMaxDepth = connection.getMaxDepth();
				int branchMaxDepth = distributedMaxDepth;
				// Worked example: band maximum 5 with three branches of depth 1, 3 and 1 gives
				// branch bands [5,5], [2,4] and [1,1]; each branch then takes the rows just below
				// the previous one.
				int branchMinDepth = (distributedMaxDepth)-connectionsMaxDepth+1;
				// With an even branch count the middle branch and every branch after it move down
				// one row, leaving a free row for the split itself. This is the extra row that
				// countDepths adds for even branch counts. Example: two branches of depth 1 under
				// a split of depth 3 give rows 3 and 1, and the split takes row 2.
				if(evenConn && i==(conns.size()/2))
				{
					branchMaxDepth =branchMaxDepth-1;
					branchMinDepth =branchMinDepth-1;
					distributedMaxDepth = distributedMaxDepth-1;
				}
				carryForwardDepthToSplitTasks(connection.getTarget(), branchMinDepth, branchMaxDepth, 0);
				distributedMaxDepth = distributedMaxDepth-connectionsMaxDepth;				
			}
			return ownDepth;
		}
		// If join task is to be handled then find the outgoing connection and carry the depth forward to the following node.
		else if(theNode instanceof JoinTask)
		{
			//this is the case when we have already gotten the final depth of the Join task
			if(runningDepth!=0)
			{
				theNode.setFinalMaxDepth(runningDepth);
				Connection connection = theNode.getSourceConnections(false).get(0);
				//Check to ensure that we do not enter an infinite recursive loop if two joins are opposite to each other
				if(connection.getTarget() instanceof JoinTask)
				{
					return 0;
				}
				carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
				// no need to alter the value of depth here as it is the same
				return runningDepth;
			}
			else
			{
				Connection connection = theNode.getSourceConnections(false).get(0);
				if(connection.getTarget() instanceof JoinTask)
				{
					return 0;
				}
				runningDepth = carryForwardDepthToSplitTasks(connection.getTarget(), minDepth, maxDepth, runningDepth);
				theNode.setFinalMaxDepth(runningDepth);
				return runningDepth;
			}
		}
		else{
			//If the node is outputcondition then update running Depth to it and return
			if(theNode instanceof OutputCondition && runningDepth!=0)
			{
				theNode.setFinalMaxDepth(runningDepth);
				return runningDepth;
			}
			return runningDepth;
		}
	}

	public static void setAbsoluteHorizPosToSplitTasks(ShapesDiagram content){
		List<Shape> children = content.getChildren(); 
		for (final Shape child : children){
			if(child instanceof SplitTask)
			{
				SplitTask splitTask = (SplitTask)child;
				float absHDepth = getSplitTasksAbsHoriz(splitTask);
				//Specify this depth to split task object
				splitTask.setHorizAbsPos(absHDepth);

			}			
		}
	}

	private static float getSplitTasksAbsHoriz(SplitTask splitTask){
		float totalHDepth =0;
		// A zero horizAbsPos also means "not yet computed", which resetDepthInformation restores.
		if(splitTask==null)
			return 0;
		//If the horizontal depth has already been counted for this split task, then return the horizontal depth
		else if(splitTask.getHorizAbsPos()!=0)
		{
			return splitTask.getHorizAbsPos();
		}
		// A split outside every branch must already hold a non-zero position, since
		// findSplitBranch returns null for it.
		Connection splitBranch = findSplitBranch(splitTask);
		SplitTask prevSplit = (SplitTask)splitBranch.getSource();
		float countBrNodes =  splitBranch.getMyHorizontalDepth();
		float countMaxHNodes = prevSplit.getChildsHDepth();
		float myHorizDepth;
		// A branch shorter than the parent's widest branch is stretched to the same width.
		// Example: widest 5 and branch 2 give a factor of 6/3 = 2, so position 1 maps to 2.
		myHorizDepth = splitTask.getMyHorizontalDepth()*((countMaxHNodes+1)/(countBrNodes+1));
		totalHDepth = getSplitTasksAbsHoriz(prevSplit)+myHorizDepth;
		return totalHDepth;
	}
	/**
	 * Traverses a Connection path to take it to corresponding split task of a parent join task in case when 
	 * it is not hooked up directly to a split
	 */
	public static SplitTask findSplitTask(Shape theTask) {
		Shape theNode = theTask;
		while(true)
		{
			Connection conn = theNode.getTargetConnections(false).get(0);
			Shape prevNode = conn.getSource();
			// At a join the walk jumps to its split, so a sibling block before the task is
			// skipped. Returns null when the task lies on no split branch.
			if(prevNode instanceof JoinTask)
			{
				SplitTask theSplit = ((JoinTask)prevNode).getCorrespondingSplitTask();
				theNode = theSplit;
			}
			else if(prevNode instanceof InputCondition)
				return null;
			else if(prevNode instanceof SplitTask)
				return (SplitTask)prevNode;
			else
				theNode = prevNode;
		}
	}
	/**
	 * Traverses a Connection path back to the split task on whose branch the task lies and returns the
	 * outgoing connection of that split task starting the branch
	 */
	public static Connection findSplitBranch(Shape theTask) {
		Shape theNode = theTask;
		while(true)
		{
			Connection conn = theNode.getTargetConnections(false).get(0);
			Shape prevNode = conn.getSource();
			// A sibling block is skipped by jumping from its join to its split. Returns null when
			// no enclosing split exists.
			if(prevNode instanceof JoinTask)
			{
				SplitTask theSplit = ((JoinTask)prevNode).getCorrespondingSplitTask();
				theNode = theSplit;
			}
			else if(prevNode instanceof InputCondition)
				return null;
			else if(prevNode instanceof SplitTask)
				return conn;
			else
				theNode = prevNode;
		}
	}
	/**
	 * Takes a shape and returns its calculated horizontal position from the top left corner
	 */
	public static float getXPosition(Shape theNode){
		if((theNode instanceof AtomicTask) || (theNode instanceof LoopSplitTask) || (theNode instanceof LoopJoinTask) || (theNode instanceof SplitTask) || (theNode instanceof JoinTask))
		{
			float totalHDepth = 0;
			Connection splitBr = Utility.findSplitBranch(theNode);
			if(splitBr!=null)
			{
				SplitTask splitTask = (SplitTask)splitBr.getSource();
				totalHDepth += splitTask.getHorizAbsPos();
				float countBrNodes =  splitBr.getMyHorizontalDepth();
				float countMaxHNodes = splitTask.getChildsHDepth();
				if(theNode instanceof JoinTask)
				{	countBrNodes = countMaxHNodes;}
				float myHorizDepth;
				myHorizDepth = theNode.getMyHorizontalDepth()*((countMaxHNodes+1)/(countBrNodes+1));
				totalHDepth += myHorizDepth;
			}
			else
			{
				totalHDepth = theNode.getMyHorizontalDepth();
			}
			// The x coordinate is 50 plus 130 per column. Example: 3 columns give 440.
			return 50+(totalHDepth*130);
		}else{
			return 50 + (theNode.getMyHorizontalDepth()*130);
		}
	}
	/**
	 * Takes the max depth of the entire model and a shape and return the vertical position of that shape.
	 */
	public static int getYPosition(int maxDepth,Shape theNode) {
		// Deeper rows are drawn higher. With maxDepth 5, depth 5 is at y 100 and depth 1 is at y
		// 360.
		return 100 + ((maxDepth-theNode.getMaxDepth())*65);		
	}
	/**
	 * Takes the max depth of the entire model and the max depth of a loop and return the vertical position for that depth.
	 */
	public static int getYPosition(int maxDepth,int loopMaxDepth) {
		return 100 + ((maxDepth-loopMaxDepth)*65);		
	}
}
