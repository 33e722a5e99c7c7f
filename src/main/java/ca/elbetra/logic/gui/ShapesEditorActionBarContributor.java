/*
 * Registers retarget actions that the workbench binds to whichever handlers the active editor
 * supplies. declareGlobalActionKeys is left empty, so no extra global keys are added.
 */
package ca.elbetra.logic.gui;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;

/**
 * Contributes undo, redo and delete to the workbench for the workflow editor.
 */
public class ShapesEditorActionBarContributor extends ActionBarContributor {

	@Override
	protected void buildActions() {
		addRetargetAction(new UndoRetargetAction());
		addRetargetAction(new RedoRetargetAction());
		addRetargetAction(new DeleteRetargetAction());
	}

	@Override
	protected void declareGlobalActionKeys() {
	}
}
