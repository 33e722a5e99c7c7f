package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.util.WorkflowPropertyManager;

class WorkflowCreationWizardTest {

    /** Fills the wizard page as a user would and presses Finish; returns the error shown, or null. */
    static String finish(IProject project, String fileName, boolean rootNet) throws Exception {
        WorkflowCreationWizard wizard = new WorkflowCreationWizard();
        Workspace.call(wizard, "init", Workspace.workbench(), new StructuredSelection(project));
        Shell shell = Display.getCurrent().getActiveShell();
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        List<Text> texts = new ArrayList<>();
        List<Combo> combos = new ArrayList<>();
        collect(wizard.getPages()[0].getControl(), texts, combos);
        texts.get(1).setText(fileName);
        texts.get(2).setText("ann");
        combos.get(0).setText(rootNet ? "True" : "False");
        String[] error = new String[1];
        Display display = Display.getCurrent();
        Runnable closeError = new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    if ("Error".equals(s.getText())) {
                        for (Control c : s.getChildren()) {
                            collectLabels(c, error);
                        }
                        s.close();
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closeError);
        boolean finished = wizard.performFinish();
        display.timerExec(-1, closeError);
        dialog.close();
        return finished ? null : error[0];
    }

    private static void collect(Control control, List<Text> texts, List<Combo> combos) {
        if (control instanceof Text) texts.add((Text) control);
        if (control instanceof Combo) combos.add((Combo) control);
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) collect(child, texts, combos);
        }
    }

    private static void collectLabels(Control control, String[] error) {
        if (control instanceof org.eclipse.swt.widgets.Label && ((org.eclipse.swt.widgets.Label) control).getText().length() > 0) {
            error[0] = ((org.eclipse.swt.widgets.Label) control).getText();
        }
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) collectLabels(child, error);
        }
    }

    @Test
    void finishWritesWorkflowAndPropertyFileAndOpensEditor() throws Exception {
        IProject project = Workspace.project("wizard");
        assertNull(finish(project, "order", true));
        IFile cwf = project.getFile("order.cwf");
        assertTrue(Workspace.waitFor(() -> Workspace.activeEditor() instanceof ShapesEditor));
        assertTrue(cwf.getLocation().toFile().exists());
        assertTrue(project.getFile("order.properties").exists());
        WorkflowProperty property = WorkflowPropertyManager.readPropertyFile(cwf);
        assertEquals("ann", property.getAuthorName());
        assertTrue(property.isRootNetFlag());
        assertEquals(2, ((ShapesEditor) Workspace.activeEditor()).getModel().getChildrenForOutlineView().size());
        Workspace.closeEditors();

        assertEquals("Another root net named order already exists", finish(project, "second", true));
        assertFalse(project.getFile("second.cwf").getLocation().toFile().exists());
        assertEquals("File order.cwf already exists.", finish(project, "order.cwf", false));
    }
}
