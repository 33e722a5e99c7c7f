/*
 * Drives the shapes editor through its context menu, as a user would, and checks the workflow
 * model that results. Each test opens a new flow.cwf in project ops. The helpers rebuild the
 * context menu, find an entry by its slash-separated path, run its action and return the last
 * error message collected, so a test can assert either success (null) or the exact refusal text.
 * mark selects two shapes and runs the left and right selection entries before an insert, and
 * first returns the shape right after the input condition, where inserts that span from the input
 * condition put their element.
 */
package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;

/** The editor's operations, run from its context menu on a workflow opened from a .cwf file. */
class EditorOperationsTest {

    /**
     * TranslationTest sets these three fields itself on its own instance, because JUnit runs open
     * and close only for this class's tests.
     */
    IProject project;
    ShapesEditor editor;
    ShapesDiagram diagram;

    @BeforeEach
    void open() throws Exception {
        project = Workspace.project("ops");
        // ShapesEditorTest.open writes the XML of a new ShapesDiagram(true) into flow.cwf before
        // opening it, so every test starts from that diagram loaded from a file.
        editor = ShapesEditorTest.open(project, "flow");
        diagram = editor.getModel();
    }

    @AfterEach
    void close() throws Exception {
        Workspace.closeEditors();
    }

    /** Runs the context menu entry at path ("Menu/Entry"); returns the error shown, or null. */
    String run(String path) {
        // action(path) is evaluated before answering is called, because of the bound method
        // reference, so a missing entry throws before any dialog is handled. An empty list gives
        // null, and otherwise the last message is returned.
        List<String> error = Workspace.answering("Error", null, action(path)::run);
        return error.isEmpty() ? null : error.get(error.size() - 1);
    }

    IAction action(String path) {
        MenuManager menu = (MenuManager) editor.graphicalViewer.getContextMenu();
        // The menu is emptied and then rebuilt on each lookup, so the search sees only the one set
        // of entries built for the current selection.
        menu.removeAll();
        ((org.eclipse.gef.ContextMenuProvider) menu).buildContextMenu(menu);
        return find(menu, path.split("/"), 0);
    }

    /**
     * Walks the menu one path segment per level. A submenu whose text matches path[index] is
     * entered with index + 1, and an action whose text matches is returned, with the first match
     * winning. For example, "Add Traditional Task/AND Block" matches the submenu at index 0 and
     * then the action at index 1.
     */
    private IAction find(IMenuManager menu, String[] path, int index) {
        for (IContributionItem item : menu.getItems()) {
            if (item instanceof IMenuManager && path[index].equals(((MenuManager) item).getMenuText())) {
                return find((IMenuManager) item, path, index + 1);
            }
            if (item instanceof org.eclipse.jface.action.ActionContributionItem
                    && path[index].equals(((org.eclipse.jface.action.ActionContributionItem) item).getAction().getText())) {
                return ((org.eclipse.jface.action.ActionContributionItem) item).getAction();
            }
        }
        // This is also reached through the recursion when a submenu matched but the rest of the
        // path did not, because the recursive call throws instead of letting the outer loop go on.
        // The message shows the whole path.
        throw new IllegalStateException("no menu entry " + String.join("/", path));
    }

    /** Selects the shapes in the viewer and marks them left and right, as a user does. */
    void mark(Shape left, Shape right) {
        GraphicalViewer viewer = editor.graphicalViewer;
        // Selection is made on the edit part registered for the model shape. Each assertNull fails
        // the test at once if a marking entry reports an error.
        viewer.select((EditPart) viewer.getEditPartRegistry().get(left));
        assertNull(run("Select Left Element"));
        viewer.select((EditPart) viewer.getEditPartRegistry().get(right));
        assertNull(run("Select Right Element"));
    }

    void select(Shape shape) {
        editor.graphicalViewer.select((EditPart) editor.graphicalViewer.getEditPartRegistry().get(shape));
    }

    Shape first() {
        return diagram.getInputCondition().getTargetNodes().get(0);
    }

    @Test
    void insertsTasksBlocksAndLoopsAndRefusesWhatDoesNotFit() throws Exception {
        // Marking the input and output conditions and inserting a task links the new task straight
        // to the output condition and makes the editor dirty.
        mark(diagram.getInputCondition(), diagram.getOutputCondition());
        assertNull(run("Add Traditional Task/Task"));
        Shape task = first();
        assertTrue(task instanceof UnCompensableTask);
        assertSame(diagram.getOutputCondition(), task.getTargetNodes().get(0));
        assertTrue(editor.isDirty());

        mark(task, diagram.getOutputCondition());
        assertNull(run("Add Traditional Task/AND Block"));
        // The AND block goes between task and the output condition, so task now targets the split,
        // which has two branches and a join that leads on to the output condition.
        SplitTask split = (SplitTask) task.getTargetNodes().get(0);
        assertTrue(split instanceof AndSplitTask);
        assertEquals(2, split.getTargetNodes().size());
        assertSame(diagram.getOutputCondition(), split.getCorrespondingJoinTask().getTargetNodes().get(0));

        // With task marked as both ends, the loop wraps just that task, and its loop join takes
        // the place right after the input condition.
        mark(task, task);
        assertNull(run("Add Loop"));
        assertTrue(first() instanceof LoopJoinTask);
        // a loop join and a split are no left and right end of a branch
        mark(first(), split);
        // The same selection gives a different message from the compensable insert and from the
        // traditional insert.
        assertEquals("The selected elements do not fit this operation.", run("Add Compensable Task/Compensable Task"));
        assertEquals("Invalid Selection", run("Add Traditional Task/Task"));

        // a split of two branches keeps both
        select(split.getTargetNodes().get(0));
        assertEquals("Cannot remove the task. Source split task should have more than 2 branches.", run("Delete Task"));
        assertEquals(2, split.getTargetNodes().size());
        select(task);
        // task is the only element inside the loop, so deleting it would leave the loop with an
        // empty branch.
        assertEquals("Cannot remove the task. Loop Cannot have an empty branch.", run("Delete Task"));
        select(first());
        // Deleting the loop join removes the loop: task is again first after the input condition,
        // with a single source.
        assertNull(run("Delete Task"));
        assertSame(task, first());
        assertEquals(task.getSourceNodes().size(), 1);

        // compensable task with its error handler and programmable compensation
        mark(split.getCorrespondingJoinTask(), diagram.getOutputCondition());
        assertNull(run("Add Compensable Task/Compensable Task"));
        Shape cmpTask = diagram.getOutputCondition().getSourceNodes().get(0);
        assertTrue(cmpTask instanceof CompensableTask);
        mark(cmpTask, cmpTask);
        assertNull(run("Add Error Handler/Forward Handler"));
        assertNull(run("Add Programmable Compensation"));
        assertNotNull(cmpTask.getAssociatedErrorHandler());
        assertNotNull(cmpTask.getAssociatedProgCompensation());
        // After the forward handler was added, a backward handler is refused for the same task. A
        // split cannot take a programmable compensation at all.
        assertEquals("The selected elements do not fit this operation.", run("Add Error Handler/Backward Handler"));
        mark(split, split);
        assertEquals("The selected elements do not fit this operation.", run("Add Programmable Compensation"));

        // no loop in a true-compensable net
        editor.getWorkflowProperty().updateAttributes("ann", false, true);
        mark(cmpTask, cmpTask);
        assertEquals("You cannot insert a Loop in a True-Compensable Net", run("Add Loop"));
    }

    @Test
    void keepsTheCompensableFlowWhenATaskBetweenCompensableTasksIsDeleted() throws Exception {
        mark(diagram.getInputCondition(), diagram.getOutputCondition());
        // After these three inserts the order is input, A, C, B, output: B goes between A and the
        // output condition, then C between A and B. So first, middle and last are A, C and B.
        run("Add Compensable Task/Compensable Task");
        mark(first(), diagram.getOutputCondition());
        run("Add Compensable Task/Compensable Task");
        mark(first(), first().getTargetNodes().get(0));
        run("Add Compensable Task/Compensable Task");
        // Saving, closing and reopening means the edges under test come from the file reader, not
        // from the insert operations.
        editor.doSave(null);
        Workspace.closeEditors();

        // read back, edges between compensable tasks carry their compensable edge
        editor = (ShapesEditor) Workspace.openEditor(project.getFile("flow.cwf"));
        diagram = editor.getModel();
        Shape first = first();
        Shape middle = first.getTargetNodes().get(0);
        Shape last = middle.getTargetNodes().get(0);
        assertEquals(2, first.getSourceConnections().size(), "the forward edge and its compensable edge");
        select(middle);
        // Deleting middle joins first straight to last. The new link again carries both the
        // forward and the compensable edge, so last still has two incoming connections.
        assertNull(run("Delete Task"));
        assertFalse(diagram.getChildren().contains(middle));
        assertSame(last, first.getTargetNodes().get(0));
        assertEquals(2, first.getSourceConnections().size(), "the forward edge and its compensable edge");
        assertEquals(2, last.getTargetConnections().size());
    }

    @Test
    void makesAndBreaksCompositeTasks() throws Exception {
        mark(diagram.getInputCondition(), diagram.getOutputCondition());
        run("Add Traditional Task/Task");
        Shape task = first();
        select(task);
        // The handler fills the dialog's first text field with the subnet name and presses OK. The
        // action is looked up after select, so it is built for the chosen task.
        Workspace.answering("Make Composite Task", shell -> {
            Workspace.controls(shell, Text.class).get(0).setText("sub");
            Workspace.press(shell, "OK");
        }, action("Make Composite Task")::run);
        assertTrue(task.isCompositeFlag());
        assertEquals("sub", task.getCompositeNet());
        // The task names the subnet sub, but the project has no sub.cwf, so opening the subnet
        // reports an error.
        assertEquals("Workflow sub.cwf does not exist.", run("Open Subnet"));
        select(task);
        assertNull(run("Break Composite Task"));
        assertFalse(task.isCompositeFlag());
        // The input condition is neither a composite task nor a task with properties, so both
        // entries refuse it, each with its own message.
        select(diagram.getInputCondition());
        assertEquals("Please select a composite task", run("Open Subnet"));
        assertEquals("The operation is not applicable for your selected node", run("Task Properties..."));
    }

    @Test
    void taskPropertiesRenameTheTaskAndItsPropertyFile() throws Exception {
        mark(diagram.getInputCondition(), diagram.getOutputCondition());
        run("Add Traditional Task/Task");
        Shape task = first();
        select(task);
        // The first text field sets the name and the first check box in the wizard is ticked.
        // After Finish, the property file exists as flow/Pay.java, in the folder named after the
        // workflow.
        Workspace.answering(org.eclipse.jface.wizard.WizardDialog.class, shell -> {
            Workspace.controls(shell, Text.class).get(0).setText("Pay");
            Workspace.controls(shell, org.eclipse.swt.widgets.Button.class).stream()
                    .filter(b -> (b.getStyle() & org.eclipse.swt.SWT.CHECK) != 0).findFirst().get().setSelection(true);
            Workspace.press(shell, "Finish");
        }, action("Task Properties...")::run);
        assertEquals("Pay", task.getName());
        assertEquals("Pay", task.getTaskLabel().getLabelString());
        assertTrue(project.getFile("flow/Pay.java").exists());

        select(task);
        Workspace.answering(org.eclipse.jface.wizard.WizardDialog.class, shell -> {
            // Only the second text field is filled here. The name becomes Pay_Order, and the
            // property file is renamed, since Pay.java no longer exists.
            Workspace.controls(shell, Text.class).get(1).setText("Order");
            Workspace.press(shell, "Finish");
        }, action("Task Properties...")::run);
        assertEquals("Pay_Order", task.getName());
        assertFalse(project.getFile("flow/Pay.java").exists());
        assertTrue(project.getFile("flow/Pay_Order.java").exists());
    }

    @Test
    void settingsRefuseASecondRootNetAndSaveTheOthers() throws Exception {
        // A second workflow, other, in the same project already claims the root net through its
        // properties file.
        Workspace.write(project.getFile("other.cwf"), "<workflow/>");
        Workspace.write(project.getFile("other.properties"), "rootNet=true\n");
        // A one-element array lets the handler lambda pass the error text out of the dialog.
        String[] refusal = new String[1];
        Workspace.answering(ca.elbetra.logic.gui.dialogs.WorkflowSettingsDialog.class, shell -> {
            // Setting the first combo to True and pressing Ok raises an error inside the open
            // dialog. The dialog's controls are still used afterwards for a second attempt.
            Workspace.controls(shell, Combo.class).get(0).setText("True");
            List<String> message = Workspace.answering("Error", null, () -> Workspace.press(shell, "Ok"));
            refusal[0] = message.get(message.size() - 1);
            // The third text field takes the author name and the first combo goes back to False,
            // and this second Ok is accepted.
            Workspace.controls(shell, Text.class).get(2).setText("bob");
            Workspace.controls(shell, Combo.class).get(0).setText("False");
            Workspace.press(shell, "Ok");
        }, action("Workflow Settings...")::run);
        assertEquals("Root net already exists", refusal[0]);
        // The refused flag is not kept, while the author name reaches the workflow's property
        // file, as readPropertyFile shows.
        assertFalse(editor.getWorkflowProperty().isRootNetFlag());
        assertEquals("bob", ca.elbetra.logic.gui.util.WorkflowPropertyManager.readPropertyFile(editor.getFile()).getAuthorName());
    }
}
