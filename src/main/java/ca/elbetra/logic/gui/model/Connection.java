package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.ModelElement;
import ca.elbetra.logic.gui.model.base.Shape;

import org.eclipse.draw2d.Graphics;

/**
 * An edge between two shapes. A forward edge carries the control flow. A compensable edge runs
 * between the same two shapes and carries the compensation back; a forward edge and its
 * compensable edge are each other's corresponding edge. Compensation codes mark the edges of
 * annotations, which are compensable too: 2 from a task to its error handler, 3 from a task to
 * its programmable compensation and 4 back from it.
 */
public class Connection extends ModelElement {

	private static final long serialVersionUID = 1;

	private Shape source;
	private Shape target;
	private boolean compensable;
	private int compensationCode;
	private int lineStyle;
	private Connection correspondingEdge;
	private boolean isConnected;
	private boolean brHoldingErrorHandler;
	private boolean brHoldingProgCompensation;

	public Connection(ShapesDiagram container, Shape source, Shape target) {
		this(container, source, target, false, 0);
	}

	public Connection(ShapesDiagram container, Shape source, Shape target, boolean compensable) {
		this(container, source, target, compensable, 0);
	}

	public Connection(ShapesDiagram container, Shape source, Shape target, int compensationCode) {
		this(container, source, target, true, compensationCode);
	}

	private Connection(ShapesDiagram container, Shape source, Shape target, boolean compensable, int compensationCode) {
		super(container);
		this.compensable = compensable;
		this.compensationCode = compensationCode;
		this.lineStyle = compensable ? Graphics.LINE_DASH : Graphics.LINE_SOLID;
		// A branch is one row deep until countDepths says otherwise.
		this.maxDepth = 1;
		reconnect(source, target);
	}

	public Shape getSource() {
		return source;
	}

	public Shape getTarget() {
		return target;
	}

	public boolean isCompensable() {
		return compensable;
	}

	public int getCompensationCode() {
		return compensationCode;
	}

	public int getLineStyle() {
		return lineStyle;
	}

	public Connection getCorrespondingEdge() {
		return correspondingEdge;
	}

	public void setCorrespondingEdge(Connection correspondingEdge) {
		this.correspondingEdge = correspondingEdge;
	}

	/**
	 * Attaches the edge to new ends. The corresponding edge moves with it.
	 */
	public void reconnect(Shape newSource, Shape newTarget) {
		if (newSource == null || newTarget == null || newSource == newTarget) {
			throw new IllegalArgumentException();
		}
		disconnect();
		source = newSource;
		target = newTarget;
		connect();
		if (correspondingEdge != null && (correspondingEdge.source != newSource || correspondingEdge.target != newTarget)) {
			correspondingEdge.reconnect(newSource, newTarget);
		}
	}

	private void connect() {
		if (!isConnected) {
			source.addConnection(this);
			target.addConnection(this);
			isConnected = true;
		}
	}

	private void disconnect() {
		if (isConnected) {
			source.removeConnection(this);
			target.removeConnection(this);
			isConnected = false;
		}
	}

	/**
	 * Detaches this edge and its corresponding edge from both ends.
	 */
	public void disconnectBoth() {
		if (isConnected) {
			source.removeConnectionBoth(this);
			target.removeConnectionBoth(this);
			isConnected = false;
			if (correspondingEdge != null) {
				correspondingEdge.isConnected = false;
			}
		}
	}

	/**
	 * Bypasses the shape between this edge (its incoming edge) and nextConn (its outgoing edge):
	 * this edge now runs from leftNode to rightNode and nextConn is removed. The result keeps a
	 * compensable edge only when both merged edges had one.
	 */
	public void MergeConnection(Connection nextConn, Shape leftNode, Shape rightNode) {
		nextConn.disconnectBoth();
		if (correspondingEdge != null && nextConn.getCorrespondingEdge() == null) {
			correspondingEdge.disconnect();
			correspondingEdge.correspondingEdge = null;
			correspondingEdge = null;
		}
		reconnect(leftNode, rightNode);
	}

	/**
	 * Same as MergeConnection(Connection, Shape, Shape); removedNode is the shape bypassed.
	 */
	public void MergeConnection(Connection nextConn, Shape leftNode, Shape rightNode, Shape removedNode) {
		MergeConnection(nextConn, leftNode, rightNode);
	}

	public boolean isBrHoldingErrorHandler() {
		return brHoldingErrorHandler;
	}

	public void setBrHoldingErrorHandler(boolean brHoldingErrorHandler) {
		this.brHoldingErrorHandler = brHoldingErrorHandler;
	}

	public boolean isBrHoldingProgCompensation() {
		return brHoldingProgCompensation;
	}

	public void setBrHoldingProgCompensation(boolean brHoldingProgCompensation) {
		this.brHoldingProgCompensation = brHoldingProgCompensation;
	}

	/**
	 * Marks the branch as holding a task with an error handler and/or a programmable
	 * compensation, and makes it one row deeper for each of them.
	 */
	public void setInitialMaxDepth(boolean errHandlerFlag, boolean progCompFlag) {
		brHoldingErrorHandler |= errHandlerFlag;
		brHoldingProgCompensation |= progCompFlag;
		int depth = 1 + (brHoldingErrorHandler ? 1 : 0) + (brHoldingProgCompensation ? 1 : 0);
		if (depth > maxDepth) {
			maxDepth = depth;
		}
	}
}
