/*
 * Builds and maintains the Draw2D figure for a workflow Connection model in a GEF editor.
 * createFigure picks the arrow end and compensation mode from the model, colours the line red when
 * it is the container's selected branch or that branch's corresponding edge, and copies the
 * model's line style. While the part is active it listens to its model, and propertyChange then
 * updates only the line style of the existing figure.
 */
package ca.elbetra.logic.gui.parts;

import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.base.ModelElement;
import ca.elbetra.logic.gui.router.EdgePolylineConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

class ConnectionEditPart extends AbstractConnectionEditPart implements PropertyChangeListener {

  @Override
public void activate() {
    // The guard keeps the part from registering itself on the model a second time if activate is
    // called while it is already active.
    if (!isActive()) {
      super.activate();
      ((ModelElement) getModel()).addPropertyChangeListener(this);
    }
  }

  @Override
protected void createEditPolicies() {
    // Selection handle edit policy; no feedback is drawn on selection.
    installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {

      @Override
	protected void hideSelection() {
      }

      @Override
	protected void showSelection() {
      }
    });
  }

  @Override
protected IFigure createFigure() {
    Connection theConnModel = getCastedModel();

    EdgePolylineConnection connection;

    // Codes 2, 3 and 4 are checked before isCompensable, so they take precedence even on a
    // compensable connection. Each puts the arrow at the target. Codes 3 and 4 are passed on so
    // EdgePolylineConnection sets its first or second programmable-compensation flag, while code 2
    // passes 0 and sets neither.
    if (theConnModel.getCompensationCode() == 2) {
      connection = new EdgePolylineConnection(theConnModel.getSource(),
          theConnModel.getTarget(), false, 0);
      connection.setTargetDecoration(new PolygonDecoration());
      connection.setLineStyle(getCastedModel().getLineStyle());
    }
    else if (theConnModel.getCompensationCode() == 3) {
      connection = new EdgePolylineConnection(theConnModel.getSource(),
          theConnModel.getTarget(), false, 3);
      connection.setTargetDecoration(new PolygonDecoration());
      connection.setLineStyle(getCastedModel().getLineStyle());
    } 
    else if (theConnModel.getCompensationCode() == 4) {
        connection = new EdgePolylineConnection(theConnModel.getSource(),
            theConnModel.getTarget(), false, 4);
        connection.setTargetDecoration(new PolygonDecoration());
        connection.setLineStyle(getCastedModel().getLineStyle());
      }

    else if (theConnModel.isCompensable()) {
      // reverses the direction of the arrow
      connection = new EdgePolylineConnection(theConnModel.getSource(),
          theConnModel.getTarget(), true, 0);
      // With compFlag true, the only arrowhead sits at the source end, so the drawn direction runs
      // from target back to source.
      connection.setSourceDecoration(new PolygonDecoration());
      connection.setLineStyle(getCastedModel().getLineStyle());
    }
    else {
      connection = new EdgePolylineConnection(theConnModel.getSource(),
          theConnModel.getTarget(), false, 0);
      connection.setTargetDecoration(new PolygonDecoration());
      connection.setLineStyle(getCastedModel().getLineStyle());
    }

    // highlight the selected branch
    Connection selectedBranch = theConnModel.getContainer()
        .getActivityMemory().getSelectedBranch();
    // The colour is set only here when the figure is built; nothing in this class updates it if
    // the selected branch changes later.
    if (selectedBranch != null
        && (selectedBranch == theConnModel
            || selectedBranch.getCorrespondingEdge() == theConnModel)) {
      connection.setForegroundColor(ColorConstants.red);
    }
    return connection;
  }

  int randX = 150;
  int randY = 100;

  @Override
public void deactivate() {
    // Mirrors activate: the listener is removed only while the part is active, so a repeated call
    // does nothing.
    if (isActive()) {
      super.deactivate();
      ((ModelElement) getModel()).removePropertyChangeListener(this);
    }
  }

  /**
   * Convenience access method.
   *
   * @return Connection
   */
  private Connection getCastedModel() {
    return (Connection) getModel();
  }

  /**
   * @see PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
public void propertyChange(PropertyChangeEvent event) {
    String property = event.getPropertyName();
    // Only the "LineStyle" property is acted on; events with any other name are ignored.
    if ("LineStyle".equals(property)) {
      ((PolylineConnection) getFigure()).setLineStyle(getCastedModel().getLineStyle());
    }
  }

}
