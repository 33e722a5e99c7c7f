package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.CompensableJoinTask;
import ca.elbetra.logic.gui.model.base.Shape;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Join of a speculative split: passes on the token of the branch that wins the competition.
 */
public class SpeculativeJoinTask extends CompensableJoinTask {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "SpeculativeJoinTask";

	public SpeculativeJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * The OK variable of the corresponding speculative split. The branch that wins the competition
	 * resets it, so the other branches see that they lost.
	 */
	public String getCorrSplitsOkVar() {
		getCorrespondingSplitTask().setwProperty(wProperty);
		return getCorrespondingSplitTask().getOk();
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
