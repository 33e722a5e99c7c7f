/*
 * Gives each atomic task a 35 by 25 size and a label element added to the same diagram, and keeps
 * that label under the task whenever the task moves.
 */
package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * A single task of a workflow, compensable or not, with its label under it.
 */
public abstract class AtomicTask extends Shape {

	private static final long serialVersionUID = 1;

	public AtomicTask(ShapesDiagram container, String labelString) {
		super(container);
		setSize(new Dimension(35, 25));
		taskLabel = new LabelElement(container, labelString, "");
		container.addChild(taskLabel);
		setName(labelString);
	}

	@Override
	public void setLocation(Point newLocation) {
		// The superclass moves the task first, so placeUnder reads the new location.
		super.setLocation(newLocation);
		taskLabel.placeUnder(this);
	}
}
