package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableSplitTask;
import ca.elbetra.logic.gui.model.base.Shape;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Alternative split of the compensable flow: the branches are tried one after another in their order until one succeeds.
 */
public class AlternativeSplitTask extends CompensableSplitTask {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "AlternativeSplitTask";

	public AlternativeSplitTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Drawn by its own figure; it has no icon.
	 */
	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) {
		throw new UnsupportedOperationException();
	}
}
