/*
 * Moves and resizes a Shape as an undoable editor command: the target rectangle is copied at
 * construction, execute records the shape's current bounds and then applies the new ones via redo,
 * and undo puts the recorded bounds back. canExecute accepts only move and resize requests, for
 * the shape itself or for its children.
 */
package ca.elbetra.logic.gui.model.commands;

import ca.elbetra.logic.gui.model.base.Shape;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class ShapeSetConstraintCommand extends Command {

  /** The new bounds. */
  private final Rectangle newBounds;
  /** The old bounds. */
  private Rectangle oldBounds;
  /** The part being modified. */
  private final Shape shape;
  /** The request. */
  private final ChangeBoundsRequest request;

  public ShapeSetConstraintCommand(final Shape theShape,
      final ChangeBoundsRequest req, final Rectangle rect)
  {
    if (theShape == null || req == null || rect == null) {
      throw new IllegalArgumentException();
    }
    shape = theShape;
    this.request = req;
    // Keeps its own copy, so later edits to the caller's rectangle cannot change the bounds this
    // command applies.
    newBounds = rect.getCopy();
    setLabel("move / resize");
  }

  @Override
  public boolean canExecute() {
    final Object type = request.getType();
    return RequestConstants.REQ_MOVE.equals(type)
        || RequestConstants.REQ_MOVE_CHILDREN.equals(type)
        || RequestConstants.REQ_RESIZE.equals(type)
        || RequestConstants.REQ_RESIZE_CHILDREN.equals(type);
  }

  @Override
  public void execute() {
    // The current bounds must be captured before redo overwrites them; undo reads this field, so
    // it depends on execute having run first.
    oldBounds = new Rectangle(shape.getLocation(), shape.getSize());
    redo();
  }

  @Override
  public void redo() {
    shape.setSize(newBounds.getSize());
    shape.setLocation(newBounds.getLocation());
  }

  @Override
  public void undo() {
    // Restores size and then location, in the same order that redo applies them.
    shape.setSize(oldBounds.getSize());
    shape.setLocation(oldBounds.getLocation());
  }

}
