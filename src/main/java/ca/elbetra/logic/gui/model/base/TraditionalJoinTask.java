package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.ShapesDiagram;

/**
 * A join task of the uncompensable flow.
 */
public abstract class TraditionalJoinTask extends JoinTask {

	private static final long serialVersionUID = 1;

	public TraditionalJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}
}
