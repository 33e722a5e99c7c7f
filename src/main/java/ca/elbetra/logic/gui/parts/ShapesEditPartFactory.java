/*
 * Maps each model object of the editor to a fresh edit part holding it as its model.
 */
package ca.elbetra.logic.gui.parts;

import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Makes the edit part for each model object of the editor.
 */
public class ShapesEditPartFactory implements EditPartFactory {

	/**
	 * A diagram, shape or connection gets its own part kind; any other model object throws
	 * IllegalArgumentException.
	 */
	public EditPart createEditPart(EditPart context, Object model) {
		EditPart part;
		if (model instanceof ShapesDiagram)
			part = new DiagramEditPart();
		else if (model instanceof Shape)
			part = new ShapeEditPart();
		else if (model instanceof Connection)
			part = new ConnectionEditPart();
		else
			throw new IllegalArgumentException("No edit part for " + model);
		part.setModel(model);
		return part;
	}
}
