/*
 * Drives the workflow creation wizard through a real dialog and checks what it leaves in the
 * workspace. The finish helper opens the wizard on a project, fills in a file name and the author
 * "ann", sets the root-net combo, and runs performFinish while any dialog titled "Error" is closed
 * and its label texts are kept. The test then expects a first finish to succeed and two later
 * finishes to be refused with their messages.
 */
package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.util.WorkflowPropertyManager;

class WorkflowCreationWizardTest {

    /** Fills the wizard page as a user would and presses Finish; returns the error shown, or null. */
    static String finish(IProject project, String fileName, boolean rootNet) throws Exception {
        WorkflowCreationWizard wizard = new WorkflowCreationWizard();
        // init is reached by reflection, as the workbench is only available as an Object through
        // Workspace.
        Workspace.call(wizard, "init", Workspace.workbench(), new StructuredSelection(project));
        WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
        dialog.create();
        // Text fields come back in page order, so indexes 1 and 2 depend on the page layout; the
        // first field is left as init filled it.
        List<Text> texts = Workspace.controls(wizard.getPages()[0].getControl(), Text.class);
        texts.get(1).setText(fileName);
        texts.get(2).setText("ann");
        Workspace.controls(wizard.getPages()[0].getControl(), Combo.class).get(0).setText(rootNet ? "True" : "False");
        boolean[] finished = new boolean[1];
        // performFinish's result is passed out of the lambda through a one-element array.
        List<String> error = Workspace.answering("Error", null, () -> finished[0] = wizard.performFinish());
        dialog.close();
        // answering puts the shell title at index 0, so the last entry is the dialog's final
        // non-empty label, taken as the message.
        return finished[0] ? null : error.get(error.size() - 1);
    }

    @Test
    void finishWritesWorkflowAndPropertyFileAndOpensEditor() throws Exception {
        IProject project = Workspace.project("wizard");
        assertNull(finish(project, "order", true));
        IFile cwf = project.getFile("order.cwf");
        // The editor may open after performFinish returns, so the event loop is pumped for up to
        // 10 s.
        assertTrue(Workspace.waitFor(() -> Workspace.activeEditor() instanceof ShapesEditor));
        assertTrue(cwf.getLocation().toFile().exists());
        assertTrue(project.getFile("order.properties").exists());
        WorkflowProperty property = WorkflowPropertyManager.readPropertyFile(cwf);
        assertEquals("ann", property.getAuthorName());
        assertTrue(property.isRootNetFlag());
        assertEquals(2, ((ShapesEditor) Workspace.activeEditor()).getModel().getChildrenForOutlineView().size());
        Workspace.closeEditors();

        // A second root net is refused even under a new file name, and no file is written.
        assertEquals("Another root net named order already exists", finish(project, "second", true));
        assertFalse(project.getFile("second.cwf").getLocation().toFile().exists());
        // With rootNet false this exercises the check for an existing file name instead.
        assertEquals("File order.cwf already exists.", finish(project, "order.cwf", false));
    }
}
