package ca.elbetra.logic.gui.parts;

import org.eclipse.gef.editpolicies.ComponentEditPolicy;

/**
 * Default component edit policy for shape edit parts.
 */
class ShapeComponentEditPolicy extends ComponentEditPolicy {
}
