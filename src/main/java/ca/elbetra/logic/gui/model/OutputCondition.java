package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.Shape;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

/**
 * The output condition of a workflow net, where its token ends.
 */
public class OutputCondition extends Shape {

	private static final long serialVersionUID = 1;
	public static final String TYPE = "OutputCondition";

	public OutputCondition(ShapesDiagram container) {
		super(container);
		setName(TYPE);
		setSize(new Dimension(25, 25));
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getName();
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
