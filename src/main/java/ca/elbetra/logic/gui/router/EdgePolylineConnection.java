package ca.elbetra.logic.gui.router;

import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Point;

/**
 * A polyline that remembers its end shapes and works out branch bend points from where those
 * shapes sit in the diagram.
 */
public class EdgePolylineConnection extends PolylineConnection {

	private Shape sourceNode;
	private Shape targetNode;
	private boolean compFlag = false;
	private boolean progCompFlag1 = false;
	private boolean progCompFlag2 = false;
	private static final int BEND_GAP = 25;
	
	/**
	 * Constructor for Edge RoutingConnection.
	 * 
	 * @param source Source Shape for this Edge Router Connection.
	 * @param target Target Shape for this Edge Router Connection.
	 * @param compFlag Whether this connection is compensable.
	 * @param progComp Programmable compensation code (3 or 4 set the matching flag).
	 */
	public EdgePolylineConnection(Shape source, Shape target, boolean compFlag, int progComp) {
		sourceNode = source;
		targetNode = target;
		this.compFlag = compFlag;
		// Any progComp other than 3 or 4, such as the 0 used for ordinary edges, leaves both flags
		// false.
		if (progComp == 3) 
			progCompFlag1 = true;
		else if (progComp == 4)
			progCompFlag2 = true;
	}


	protected void outlineShape(Graphics g) {
		if (!compFlag)
			g.drawPolyline(getPoints());
		else {
			g.drawPolyline(getPoints());
		}
	}
	
	/**
	 * Get Bend Points associated with this connection.
	 * 
	 * @return Bend Points associated with this connection.
	 */
	public List<Bendpoint> getBendPoint() {
		float xPos = 0, yPos = 0;
		// The checks run in order and the first match wins. Null means no bend points, not an
		// empty list.
		if(sourceNode instanceof ErrorHandler || targetNode instanceof ErrorHandler)
			return null;
		else if(sourceNode instanceof ProgrammableCompensation || targetNode instanceof ProgrammableCompensation)
			return null;
		else if(sourceNode instanceof AtomicTask && targetNode instanceof AtomicTask)
			return null;
		else if(sourceNode instanceof InputCondition)
			return null;
		else if(targetNode instanceof OutputCondition)
			return null;
		else if(sourceNode instanceof SplitTask && targetNode instanceof JoinTask)
			return null;
		else if(sourceNode instanceof LoopSplitTask && targetNode instanceof LoopJoinTask) {
			LoopSplitTask splitTask = (LoopSplitTask)sourceNode;
			// A loop split paired with a join that is not its own gets no bend points.
			if(splitTask.getCorrespondingJoinTask() != targetNode)
				return null;
			float xPos1 = Utility.getXPosition(sourceNode)+(sourceNode.getSize().width/2);
			float xPos2 = Utility.getXPosition(targetNode)+(targetNode.getSize().width/2);
			// There are two points, each at the horizontal centre of one task and 11 above the
			// loop row. For example, x=100 and width 40 gives xPos1=120. The width is halved with
			// integer division.
			yPos = Utility.getYPosition(getMaxDepth(), ((LoopJoinTask)targetNode).getLoopMaxDepth());			
			List<Bendpoint> bps = new ArrayList<Bendpoint>();
			bps.add(new BranchBendPoint((int)xPos1, (int)yPos - 11));
			bps.add(new BranchBendPoint((int)xPos2, (int)yPos - 11));
			return bps;
		} else
			if(sourceNode instanceof SplitTask)
				xPos = Utility.getXPosition(sourceNode) + sourceNode.getSize().width + BEND_GAP;
			else
				xPos = Utility.getXPosition(targetNode) - BEND_GAP;
			// The row comes from the source when the target is a join, and from the target
			// otherwise. Half the height is added to centre the point vertically.
			if(targetNode instanceof JoinTask) {
				yPos = Utility.getYPosition(getMaxDepth(), sourceNode);
				yPos += (sourceNode.getSize().height/2);
			}
			else {
				yPos = Utility.getYPosition(getMaxDepth(), targetNode);
				yPos += (targetNode.getSize().height/2);
			}
			List<Bendpoint> bps = new ArrayList<Bendpoint>();
			bps.add(new BranchBendPoint((int)xPos, (int)yPos));
			return bps;		
	}

	/**
	 * Get Maximum depth of the SWF diagram.
	 * 
	 * @return Maximum depth of the SWF diagram.
	 */
	private int getMaxDepth() {
		// The depth is always read from the source node's container.
		return sourceNode.getContainer().getMaxDepth();		
	}
	
	/**
	 * Custom BendPoint for EdgeRouting Connection.
	 * 
	 */
	class BranchBendPoint implements Bendpoint {
		int xPos;
		int yPos;
		
		/**
		 * Constructor for a Bend Point
		 * 
		 * @param x X-position for this BendPoint.
		 * @param y Y-position for this BendPoint.
		 */
		public BranchBendPoint(int x, int y) {
			xPos = x;
			yPos = y;
		}
		
		/**
		 * Get Point Location.
		 * 
		 *  @return Point location.
		 */
		public Point getLocation() {
			return new Point(xPos, yPos);
		}
	}
	
	/**
	 * Check whether this Edge Router Connection is compensable.
	 * 
	 * @return Whether this Edge Router Connection is compensable.
	 */
	public boolean isCompFlag() {
		return compFlag;
	}


	public boolean isProgComp1() {
		return progCompFlag1;
	}

	public boolean isProgComp2() {
		return progCompFlag2;
	}

	}
