/*
 * Rebuilds the context menu each time it is shown, with new DiagramAction objects bound to the
 * editor. Selection, add, delete, composite and subnet actions go into the edit group, with add
 * variants in submenus. Property, settings and translation actions go into the rest group. The
 * third argument to each action is the variant code that the diagram's add method receives.
 */
package ca.elbetra.logic.gui.actions;

import ca.elbetra.logic.gui.ShapesEditor;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * The editor's context menu: its operations on the workflow.
 */
public class ShapesContextMenuProvider extends ContextMenuProvider {

	private final ShapesEditor editor;

	public ShapesContextMenuProvider(EditPartViewer viewer, ShapesEditor editor) {
		super(viewer);
		this.editor = editor;
	}

	@Override
	public void buildContextMenu(IMenuManager menu) {
		// The standard GEF groups are created first because appendToGroup needs the named group to
		// exist.
		GEFActionConstants.addStandardActionGroups(menu);
		String group = GEFActionConstants.GROUP_EDIT;
		menu.appendToGroup(group, action("Select Left Element", DiagramAction.SELECT_LEFT, 0));
		menu.appendToGroup(group, action("Select Right Element", DiagramAction.SELECT_RIGHT, 0));
		MenuManager compensable = new MenuManager("Add Compensable Task");
		// Compensable variants use codes 5 to 9, traditional ones 1 to 4, and error handlers 1 and
		// 2. Every other action passes 0.
		compensable.add(action("Compensable Task", DiagramAction.ADD_COMPENSABLE_TASK, 5));
		compensable.add(action("Parallel Block", DiagramAction.ADD_COMPENSABLE_TASK, 6));
		compensable.add(action("Alternative Block", DiagramAction.ADD_COMPENSABLE_TASK, 7));
		compensable.add(action("Speculative Block", DiagramAction.ADD_COMPENSABLE_TASK, 8));
		compensable.add(action("Internal Choice Block", DiagramAction.ADD_COMPENSABLE_TASK, 9));
		menu.appendToGroup(group, compensable);
		MenuManager traditional = new MenuManager("Add Traditional Task");
		traditional.add(action("Task", DiagramAction.ADD_TRADITIONAL_TASK, 1));
		traditional.add(action("AND Block", DiagramAction.ADD_TRADITIONAL_TASK, 2));
		traditional.add(action("XOR Block", DiagramAction.ADD_TRADITIONAL_TASK, 3));
		traditional.add(action("OR Block", DiagramAction.ADD_TRADITIONAL_TASK, 4));
		menu.appendToGroup(group, traditional);
		menu.appendToGroup(group, action("Add Loop", DiagramAction.ADD_LOOP, 0));
		MenuManager handler = new MenuManager("Add Error Handler");
		handler.add(action("Forward Handler", DiagramAction.ADD_ERROR_HANDLER, 1));
		handler.add(action("Backward Handler", DiagramAction.ADD_ERROR_HANDLER, 2));
		menu.appendToGroup(group, handler);
		menu.appendToGroup(group, action("Add Programmable Compensation", DiagramAction.ADD_PROG_COMPENSATION, 0));
		menu.appendToGroup(group, action("Delete Task", DiagramAction.DELETE_TASK, 0));
		menu.appendToGroup(group, action("Make Composite Task", DiagramAction.MAKE_COMPOSITE, 0));
		menu.appendToGroup(group, action("Break Composite Task", DiagramAction.BREAK_COMPOSITE, 0));
		menu.appendToGroup(group, action("Open Subnet", DiagramAction.OPEN_SUBNET, 0));
		// Dialogs and generators go in the rest group, which the standard group order places after
		// the edit group.
		String rest = GEFActionConstants.GROUP_REST;
		menu.appendToGroup(rest, action("Task Properties...", DiagramAction.TASK_PROPERTIES, 0));
		menu.appendToGroup(rest, action("Workflow Settings...", DiagramAction.WORKFLOW_SETTINGS, 0));
		menu.appendToGroup(rest, action("Translate to DVE", DiagramAction.TRANSLATE_TO_DVE, 0));
		menu.appendToGroup(rest, action("Generate Java", DiagramAction.GENERATE_JAVA, 0));
	}

	private DiagramAction action(String text, int operation, int insertCode) {
		// Each action holds the editor rather than a model, so when it runs it works on the model
		// the editor has at that moment.
		return new DiagramAction(editor, text, operation, insertCode);
	}
}
