package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.ShapesDiagram;

/**
 * A split task of the uncompensable flow.
 */
public abstract class TraditionalSplitTask extends SplitTask {

	private static final long serialVersionUID = 1;

	public TraditionalSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}
}
