package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.ShapesDiagram;

/**
 * A split task of the compensable flow.
 */
public abstract class CompensableSplitTask extends SplitTask {

	private static final long serialVersionUID = 1;

	public CompensableSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}
}
