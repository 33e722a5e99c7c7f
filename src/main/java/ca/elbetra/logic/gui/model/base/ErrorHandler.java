package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Handles the failure of the compensable task it is attached to, its error source. A task holds
 * at most one error handler.
 */
public abstract class ErrorHandler extends Shape {

	private static final long serialVersionUID = 1;

	protected Shape errorSource;

	public ErrorHandler(ShapesDiagram container, Shape errorSource, String labelString) {
		super(container);
		setSize(new Dimension(35, 25));
		taskLabel = new LabelElement(container, labelString, "");
		container.addChild(taskLabel);
		setName(labelString);
		this.errorSource = errorSource;
		errorSource.setAssociatedErrorHandler(this);
	}

	@Override
	public void setLocation(Point newLocation) {
		super.setLocation(newLocation);
		taskLabel.placeUnder(this);
	}

	public Shape getErrorSource() {
		return errorSource;
	}
}
