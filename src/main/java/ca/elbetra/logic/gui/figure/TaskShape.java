/*
 * Abstract Draw2D Shape base for task figures, holding the model element that subclasses may read
 * while painting.
 */
package ca.elbetra.logic.gui.figure;

import ca.elbetra.logic.gui.model.base.ModelElement;

import org.eclipse.draw2d.Shape;

public abstract class TaskShape extends Shape {
	
	/**
	 * The base model element
	 */
	protected ModelElement theModel;
	
	public TaskShape(ModelElement theModel) {
		this.theModel = theModel;
	}
}
