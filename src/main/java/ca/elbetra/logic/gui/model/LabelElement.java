package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.Shape;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;

/**
 * The two-line label shown under a task. It is a child of the diagram of its own, placed by its
 * task, and has no process of its own in a translation.
 */
public class LabelElement extends Shape {

	private static final long serialVersionUID = 1;
	public static final String TYPE = "LabelElement";

	private String labelString;
	private String labelString2;

	public LabelElement(ShapesDiagram container, String labelString, String labelString2) {
		super(container);
		this.labelString = labelString;
		this.labelString2 = labelString2;
		setSize(new Dimension(120, 30));
	}

	/**
	 * Puts the label 40 to the left of its task and 3 below the task's bottom edge.
	 */
	public void placeUnder(Shape task) {
		Point taskPos = task.getLocation();
		setLocation(new Point(taskPos.x - 40, taskPos.y + task.getSize().height + 3));
	}

	public String getLabelString() {
		return labelString;
	}

	public void setLabelString(String labelString) {
		this.labelString = labelString;
	}

	public String getLabelString2() {
		return labelString2;
	}

	public void setLabelString2(String labelString2) {
		this.labelString2 = labelString2;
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
		return labelString;
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) {
		return "";
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) {
		return "";
	}
}
