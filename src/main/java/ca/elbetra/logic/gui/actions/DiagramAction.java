/*
 * Wraps one editor operation, chosen by an int code, as a JFace action that the context menu
 * creates. run dispatches on the code, then reads two flags: fits, which an add operation clears
 * when the selection does not match, and changed, which is cleared by operations that only select,
 * navigate, open dialogs or write files. Any exception returns before the flags are read.
 * CWFException messages are shown as they are; other exceptions are also logged.
 */
package ca.elbetra.logic.gui.actions;

import ca.elbetra.logic.cwf.engine.servicemaker.JavaTranslator;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.ShapesPlugin;
import ca.elbetra.logic.gui.dialogs.TaskPropertyWizard;
import ca.elbetra.logic.gui.dialogs.WorkflowSettingsDialog;
import ca.elbetra.logic.gui.exception.CWFException;
import ca.elbetra.logic.gui.exception.NotApplicableException;
import ca.elbetra.logic.gui.exception.NotSelectionException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.IOUtil;
import ca.elbetra.logic.gui.util.WorkflowPropertyManager;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ide.IDE;

/**
 * One of the editor's operations on its workflow, offered in the editor's context menu. Each
 * runs the matching method of ShapesDiagram with the editor's viewer; a refusal is shown to the
 * user, and a change marks the editor dirty.
 */
public class DiagramAction extends Action {

	/**
	 * Operation codes matched in run. The menu pairs each one with an insertCode that picks a
	 * variant, such as a kind of block.
	 */
	public static final int SELECT_LEFT = 1;
	public static final int SELECT_RIGHT = 2;
	public static final int ADD_COMPENSABLE_TASK = 3;
	public static final int ADD_TRADITIONAL_TASK = 4;
	public static final int ADD_LOOP = 5;
	public static final int ADD_ERROR_HANDLER = 6;
	public static final int ADD_PROG_COMPENSATION = 7;
	public static final int DELETE_TASK = 8;
	public static final int MAKE_COMPOSITE = 9;
	public static final int BREAK_COMPOSITE = 10;
	public static final int OPEN_SUBNET = 11;
	public static final int TASK_PROPERTIES = 12;
	public static final int WORKFLOW_SETTINGS = 13;
	public static final int TRANSLATE_TO_DVE = 14;
	public static final int GENERATE_JAVA = 15;

	private final ShapesEditor editor;
	private final int operation;
	/**
	 * Passed unchanged to the add operations and ignored by the others.
	 */
	private final int insertCode;

	public DiagramAction(ShapesEditor editor, String text, int operation, int insertCode) {
		super(text);
		this.editor = editor;
		this.operation = operation;
		this.insertCode = insertCode;
	}

	@Override
	public void run() {
		ShapesDiagram diagram = editor.getModel();
		ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer) editor.graphicalViewer;
		Shell shell = editor.getSite().getShell();
		// fits starts true, so only the three add operations that return a boolean can report a
		// mismatch. changed starts true, so any branch that does not clear it marks the editor
		// dirty.
		boolean fits = true;
		boolean changed = true;
		try {
			switch (operation) {
			case SELECT_LEFT:
				diagram.selectLeftElement(viewer);
				changed = false;
				break;
			case SELECT_RIGHT:
				diagram.selectRightElement(viewer);
				changed = false;
				break;
			case ADD_COMPENSABLE_TASK:
				fits = diagram.addCompensableTask(viewer, insertCode);
				break;
			case ADD_TRADITIONAL_TASK:
				diagram.addTraditionalTask(editor, viewer, insertCode);
				break;
			case ADD_LOOP:
				diagram.addLoop(editor, viewer, insertCode);
				break;
			case ADD_ERROR_HANDLER:
				fits = diagram.addErrorHandler(viewer, insertCode);
				break;
			case ADD_PROG_COMPENSATION:
				fits = diagram.addProgrammableCompensation(viewer, insertCode);
				break;
			case DELETE_TASK:
				diagram.deleteTask(viewer);
				break;
			case MAKE_COMPOSITE:
				// The selection is checked before the name is asked for, so an invalid selection
				// fails without showing the dialog.
				diagram.checkValidityForCompositeAssignment();
				InputDialog nameDialog = new InputDialog(shell, "Make Composite Task", "Workflow name of the subnet:", "", null);
				// Cancel or a blank name leaves the model untouched and the editor clean.
				// Otherwise the trimmed name is passed on.
				changed = nameDialog.open() == Window.OK && nameDialog.getValue().trim().length() > 0;
				if (changed) {
					diagram.makeCompositeTask(viewer, nameDialog.getValue().trim());
				}
				break;
			case BREAK_COMPOSITE:
				diagram.breakCompositeTask(viewer);
				break;
			case OPEN_SUBNET:
				// The subnet file is the returned name plus .cwf, in the same container as the
				// edited file. A missing file is reported, not created.
				IFile subnet = getContainer().getFile(new Path(diagram.checkValidityForOpeningSubnet() + ".cwf"));
				changed = false;
				if (!subnet.exists()) {
					MessageDialog.openError(shell, "Error", "Workflow " + subnet.getName() + " does not exist.");
				} else {
					IDE.openEditor(editor.getSite().getPage(), subnet, true);
				}
				break;
			case TASK_PROPERTIES:
				Shape selected = diagram.getActivityMemory().getSelectedElement();
				if (selected == null) {
					throw new NotSelectionException("You have not selected any task");
				} else if (selected.getTaskLabel() == null) {
					throw new NotApplicableException("The operation is not applicable for your selected node");
				}
				// On OK the whole diagram is set again as the viewer's contents so the edited
				// properties are shown.
				changed = new WizardDialog(shell, new TaskPropertyWizard(diagram, editor, selected)).open() == Window.OK;
				if (changed) {
					viewer.setContents(diagram);
				}
				break;
			case WORKFLOW_SETTINGS:
				// Settings are written directly to the property file on OK, so the editor is not
				// marked dirty for them.
				changed = false;
				if (new WorkflowSettingsDialog(shell, editor, diagram).open() == Window.OK) {
					WorkflowPropertyManager.writePropertyFile(editor.getWorkflowProperty(), editor.getFile());
				}
				break;
			case TRANSLATE_TO_DVE:
				changed = false;
				String dveCode = new DVETranslator(editor).doTheTranslation();
				IFile dveFile = getContainer().getFile(new Path(editor.getWorkflowProperty().getWorkflowName() + ".dve"));
				IOUtil.writeIntoFile(dveFile, dveCode);
				// Refreshing the whole container to full depth lets the workspace see files
				// written into it.
				getContainer().refreshLocal(IResource.DEPTH_INFINITE, null);
				MessageDialog.openInformation(shell, "Translate to DVE", "The DVE model is written to " + dveFile.getFullPath() + ".");
				break;
			case GENERATE_JAVA:
				changed = false;
				new JavaTranslator(editor).doTheTranslation();
				getContainer().refreshLocal(IResource.DEPTH_INFINITE, null);
				MessageDialog.openInformation(shell, "Generate Java", "The Java service classes are generated in " + getContainer().getFullPath() + ".");
				break;
			}
		} catch (CWFException e) {
			MessageDialog.openError(shell, "Error", e.getMessage());
			return;
		} catch (Exception e) {
			ShapesPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "ca.elbetra.logic.gui", e.toString(), e));
			MessageDialog.openError(shell, "Error", e.toString());
			return;
		}
		// A false fits takes priority over changed, so an add that did not fit is reported and the
		// editor is left clean.
		if (!fits) {
			MessageDialog.openError(shell, "Error", "The selected elements do not fit this operation.");
		} else if (changed) {
			editor.markDirty();
		}
	}

	private IContainer getContainer() {
		return editor.getFile().getParent();
	}
}
