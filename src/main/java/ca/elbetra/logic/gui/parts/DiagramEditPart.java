/*
 * Shows the ShapesDiagram as a free-form layer and keeps its child edit parts in step with the
 * diagram's children. Activation subscribes this part to the diagram's property events, and a
 * child-added or child-removed event rebuilds the children from getModelChildren. The layout
 * policy turns moves and resizes of Shape children into ShapeSetConstraintCommand and gives no
 * command for creation. refreshVisuals installs a router that takes each EdgePolylineConnection's
 * bend point as its routing constraint.
 */
package ca.elbetra.logic.gui.parts;

import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.commands.ShapeSetConstraintCommand;
import ca.elbetra.logic.gui.router.EdgePolylineConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Edit part of the whole diagram: a free-form layer holding the shapes, with the edges routed
 * through the bend points the EdgePolylineConnection works out.
 */
class DiagramEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener {

	@Override
	public void activate() {
		// The guard keeps a second activate call from registering this listener twice.
		if (!isActive()) {
			super.activate();
			((ShapesDiagram) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((ShapesDiagram) getModel()).removePropertyChangeListener(this);
		}
	}

	@Override
	protected IFigure createFigure() {
		IFigure figure = new FreeformLayer();
		figure.setBorder(new MarginBorder(3));
		// FreeformLayout places each child at the rectangle given as its constraint;
		// ShapeEditPart.refreshVisuals sets those rectangles from the model.
		figure.setLayoutManager(new FreeformLayout());
		return figure;
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {

			@Override
			protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
				// Any other child or constraint type gets null, which leaves the move or resize
				// without a command.
				if (child.getModel() instanceof Shape && constraint instanceof Rectangle)
					return new ShapeSetConstraintCommand((Shape) child.getModel(), request, (Rectangle) constraint);
				return null;
			}

			@Override
			protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
				// The request-carrying overload above does not call this one, so this path yields
				// no command.
				return null;
			}

			@Override
			protected Command getCreateCommand(CreateRequest request) {
				// Creation requests get no command, so this policy never adds a shape to the
				// diagram.
				return null;
			}
		});
	}

	@Override
	protected List getModelChildren() {
		// refreshChildren compares this list with the current child edit parts to add or drop
		// parts.
		return ((ShapesDiagram) getModel()).getChildren();
	}

	@Override
	protected void refreshVisuals() {
		ConnectionLayer cLayer = (ConnectionLayer) getLayer(LayerConstants.CONNECTION_LAYER);
		// Setting the router on the connection layer applies it to every connection in the
		// diagram.
		cLayer.setConnectionRouter(new EdgeRouter());
	}

	public void propertyChange(PropertyChangeEvent event) {
		String prop = event.getPropertyName();
		// Other property names are ignored here; each shape part handles its own size, location
		// and connection changes.
		if (ShapesDiagram.CHILD_ADDED_PROP.equals(prop) || ShapesDiagram.CHILD_REMOVED_PROP.equals(prop))
			refreshChildren();
	}

	/**
	 * Routes each edge through the bend points its EdgePolylineConnection works out from the
	 * shapes' places.
	 */
	private static class EdgeRouter extends BendpointConnectionRouter {

		@Override
		public Object getConstraint(Connection c) {
			// Connections of any other kind keep the constraint the base router holds for them.
			if (c instanceof EdgePolylineConnection)
				return ((EdgePolylineConnection) c).getBendPoint();
			return super.getConstraint(c);
		}
	}
}
