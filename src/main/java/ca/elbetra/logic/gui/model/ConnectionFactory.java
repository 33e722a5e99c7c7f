package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.Shape;

/**
 * Creates the edges of a diagram: a forward edge alone, or a forward edge with its compensable
 * edge for the compensable flow between compensable elements.
 */
public class ConnectionFactory {

	public static Connection createUniConnection(ShapesDiagram container, Shape source, Shape target) {
		return new Connection(container, source, target);
	}

	/**
	 * Returns the forward edge; its corresponding edge is the compensable one.
	 */
	public static Connection createBiConnection(ShapesDiagram container, Shape source, Shape target) {
		Connection forward = new Connection(container, source, target);
		Connection backward = new Connection(container, source, target, true);
		forward.setCorrespondingEdge(backward);
		backward.setCorrespondingEdge(forward);
		return forward;
	}
}
