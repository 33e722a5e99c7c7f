/*
 * Draws one diagram element and keeps its figure in step with the Shape model. createFigure picks
 * the figure from the model's class, falls back to an ellipse for conditions, and for other shapes
 * to an image taken reflectively from a static getImage() or a plain rectangle. While active, the
 * part listens to the model: size and location changes redo the bounds and marking colour, and
 * connection changes refresh the edge parts. Selecting the part stores the model in the
 * container's ActivityMemory, whose left and right elements later decide the blue and red marks.
 */
package ca.elbetra.logic.gui.parts;

import ca.elbetra.logic.gui.figure.AlternativeJoinTaskShape;
import ca.elbetra.logic.gui.figure.AlternativeSplitTaskShape;
import ca.elbetra.logic.gui.figure.BackwardHandlerkShape;
import ca.elbetra.logic.gui.figure.ForwardHandlerkShape;
import ca.elbetra.logic.gui.figure.InternalJoinTaskShape;
import ca.elbetra.logic.gui.figure.InternalSplitTaskShape;
import ca.elbetra.logic.gui.figure.LabelShape;
import ca.elbetra.logic.gui.figure.OrJoinTaskShape;
import ca.elbetra.logic.gui.figure.OrSplitTaskShape;
import ca.elbetra.logic.gui.figure.ParallelJoinTaskShape;
import ca.elbetra.logic.gui.figure.ParallelSplitTaskShape;
import ca.elbetra.logic.gui.figure.ProgrammableCompensationShape;
import ca.elbetra.logic.gui.figure.SpeculativeJoinTaskShape;
import ca.elbetra.logic.gui.figure.SpeculativeSplitTaskShape;
import ca.elbetra.logic.gui.model.ActivityMemory;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.compensable.AlternativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.BackwardHandler;
import ca.elbetra.logic.gui.model.compensable.ForwardHandler;
import ca.elbetra.logic.gui.model.compensable.InternalJoinTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.compensable.ParallelJoinTask;
import ca.elbetra.logic.gui.model.compensable.ParallelSplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.compensable.SpeculativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.SpeculativeSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.EllipseAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Edit part of a task, condition or label. The elements marked as left and right end of an
 * operation are drawn in blue and red.
 */
class ShapeEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener, NodeEditPart {

	/**
	 * Built on first use and shared by every source and target connection, since the figure's
	 * outline is the same for all of them.
	 */
	private ConnectionAnchor anchor;

	@Override
	public void activate() {
		if (!isActive()) {
			super.activate();
			// Registered only after super.activate, and removed in deactivate, so a part that is
			// not active gets no model events.
			getCastedModel().addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			getCastedModel().removePropertyChangeListener(this);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ShapeComponentEditPolicy());
	}

	@Override
	protected IFigure createFigure() {
		Shape model = getCastedModel();
		IFigure figure;
		// The first matching instanceof branch wins, so a model that is an instance of two listed
		// types gets the figure of the earlier one.
		if (model instanceof ParallelSplitTask)
			figure = new ParallelSplitTaskShape(model);
		else if (model instanceof ParallelJoinTask)
			figure = new ParallelJoinTaskShape(model);
		else if (model instanceof AlternativeSplitTask)
			figure = new AlternativeSplitTaskShape(model);
		else if (model instanceof AlternativeJoinTask)
			figure = new AlternativeJoinTaskShape(model);
		else if (model instanceof SpeculativeSplitTask)
			figure = new SpeculativeSplitTaskShape(model);
		else if (model instanceof SpeculativeJoinTask)
			figure = new SpeculativeJoinTaskShape(model);
		else if (model instanceof InternalSplitTask)
			figure = new InternalSplitTaskShape(model);
		else if (model instanceof InternalJoinTask)
			figure = new InternalJoinTaskShape(model);
		else if (model instanceof OrSplitTask)
			figure = new OrSplitTaskShape(model);
		else if (model instanceof OrJoinTask)
			figure = new OrJoinTaskShape(model);
		else if (model instanceof ForwardHandler)
			figure = new ForwardHandlerkShape(model);
		else if (model instanceof BackwardHandler)
			figure = new BackwardHandlerkShape(model);
		else if (model instanceof ProgrammableCompensation)
			figure = new ProgrammableCompensationShape(model);
		else if (model instanceof LabelElement) {
			LabelElement label = (LabelElement) model;
			// The label shows the element's two label strings; it is not filled so the diagram
			// shows through.
			LabelShape labelShape = new LabelShape(label.getLabelString(), label.getLabelString2());
			labelShape.setFill(false);
			figure = labelShape;
		}
		else if (isCondition())
			figure = new Ellipse();
		else {
			// Shapes with no dedicated figure use their class's image when it has one and a plain
			// rectangle otherwise.
			Image image = getImage(model);
			if (image != null)
				figure = new ImageFigure(image);
			else
				figure = new RectangleFigure();
		}
		// Labels stay transparent; every other figure is opaque over a white background.
		figure.setOpaque(!(model instanceof LabelElement));
		figure.setBackgroundColor(ColorConstants.white);
		return figure;
	}

	/**
	 * The image the model class's static getImage() returns, or null when it has none.
	 */
	private static Image getImage(Shape model) {
		try {
			// invoke(null) works only for a public static getImage; a missing method, an instance
			// method or a non-Image result throws, and the catch turns any of these into null.
			return (Image) model.getClass().getMethod("getImage").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	private boolean isCondition() {
		return getModel() instanceof InputCondition || getModel() instanceof OutputCondition;
	}

	private Shape getCastedModel() {
		return (Shape) getModel();
	}

	protected ConnectionAnchor getConnectionAnchor() {
		if (anchor == null) {
			// Conditions are ellipses, so an EllipseAnchor makes edges meet the curved outline;
			// other figures use a ChopboxAnchor on their bounding box.
			if (isCondition())
				anchor = new EllipseAnchor(getFigure());
			else
				anchor = new ChopboxAnchor(getFigure());
		}
		return anchor;
	}

	@Override
	protected List getModelSourceConnections() {
		return getCastedModel().getSourceConnections();
	}

	@Override
	protected List getModelTargetConnections() {
		return getCastedModel().getTargetConnections();
	}

	public ConnectionAnchor getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {
		// All four anchor methods return the same lazily built anchor, whatever the connection or
		// request.
		return getConnectionAnchor();
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	/**
	 * Remembers the shape the user selects, for the editor's operations.
	 */
	@Override
	public void setSelected(int value) {
		super.setSelected(value);
		// Deselection leaves the remembered element as it was; only a selection replaces it.
		if (value != SELECTED_NONE)
			getCastedModel().getContainer().getActivityMemory().setSelectedElement(getCastedModel());
	}

	public void propertyChange(PropertyChangeEvent event) {
		String prop = event.getPropertyName();
		// Size and location changes only redo visuals; connection list changes rebuild the
		// matching edge parts.
		if (Shape.SIZE_PROP.equals(prop) || Shape.LOCATION_PROP.equals(prop))
			refreshVisuals();
		else if (Shape.SOURCE_CONNECTIONS_PROP.equals(prop))
			refreshSourceConnections();
		else if (Shape.TARGET_CONNECTIONS_PROP.equals(prop))
			refreshTargetConnections();
	}

	@Override
	protected void refreshVisuals() {
		Shape shape = getCastedModel();
		// The rectangle from the model's location and size becomes this figure's constraint in the
		// parent's FreeformLayout.
		Rectangle bounds = new Rectangle(shape.getLocation(), shape.getSize());
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);

		ActivityMemory memory = shape.getContainer().getActivityMemory();
		Color mark = null;
		// The left element is tested first, so a shape that is both the left and the right element
		// is drawn blue; the tests compare identity.
		if (memory.getSelectedLeftElement() == shape)
			mark = ColorConstants.blue;
		else if (memory.getSelectedRightElement() == shape)
			mark = ColorConstants.red;
		getFigure().setForegroundColor(mark != null ? mark : ColorConstants.black);
		// An ImageFigure paints only its image, so the mark is shown as a 2-pixel border in the
		// mark colour, and a null border removes it when unmarked.
		if (getFigure() instanceof ImageFigure)
			getFigure().setBorder(mark != null ? new LineBorder(mark, 2) : null);
	}
}
