/*
 * Collects a container, file name, author, root-net flag and compensable flag from one wizard
 * page. On Finish it runs a worker off the UI thread that checks the target, writes a default
 * diagram as XML straight to disk and refreshes the workspace. Writing the property file and
 * opening the editor are queued back onto the display thread, so their errors appear in a dialog
 * but do not change what Finish returned. init must run before addPages, because init is where the
 * page is built.
 */
package ca.elbetra.logic.gui;

import ca.elbetra.logic.gui.exception.DuplicatePropertyException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.util.WorkflowPropertyManager;
import ca.elbetra.logic.gui.util.XMLTaskReaderWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Wizard that creates a new workflow file with its property file and opens
 * the new file in the editor.
 */

public class WorkflowCreationWizard extends Wizard implements INewWizard {

    /**
     * This is Page 1. It allows the user to give the new file a name.
     */
    private NewWorkflowWizardPage pageW;

    private ISelection selection;

    /*
     * This is needed to open the Editor after creating the new file.
     */
    private IWorkbench workbench;

    /**
     * Progress monitoring is turned on so the container can show the worker's two progress units
     * while it runs.
     */
    public WorkflowCreationWizard() {
        super();
        setNeedsProgressMonitor(true);
        ImageDescriptor image = AbstractUIPlugin.imageDescriptorFromPlugin("ca.elbetra.logic.gui", "icons/undo100.png");
        setDefaultPageImageDescriptor(image);
    }

    /**
     * Adding the page to the wizard.
     */
    public void addPages() {
        // Relies on init having already built pageW; the workbench calls init before pages are
        // added.
        addPage(pageW);
    }

    /**
     * Creates the wizard page and keeps the workbench for opening the editor.
     */
    public void init(final IWorkbench aWorkbench, final IStructuredSelection currentSelection) {

        pageW = new NewWorkflowWizardPage(aWorkbench, currentSelection);
        this.workbench = aWorkbench;

    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We
     * will create an operation and run it using wizard as execution context.
     */
    public boolean performFinish() {
        // Page values are read here on the UI thread and kept as finals, because the worker below
        // runs in a forked thread where SWT widgets must not be touched.
        final String containerName = pageW.getContainerName();
        final String fileName = pageW.getFileName();

        final WorkflowProperty properties = new WorkflowProperty(pageW.getContainerName(),
                pageW.getFileName(), pageW.getAuthor(),
                pageW.getRootNet(), pageW.getTrueCompensable());
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(containerName, fileName, properties, monitor);
                } catch (CoreException e) {
                    // Both checked failures are wrapped so they can leave run(); performFinish
                    // unwraps them again for the error dialog.
                    throw new InvocationTargetException(e);
                } catch (DuplicatePropertyException ex) {
                    throw new InvocationTargetException(ex);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // fork=true runs op in a separate thread and cancelable=false gives no Cancel button.
            // Returning false on either failure keeps the wizard open so the user can change the
            // input.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(),
                    "Error",
                    realException.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The worker method. It will find the container, create the file (failing
     * if it already exists), and open the editor on the newly created file.
     */
    private void doFinish(String containerName, String fileName, WorkflowProperty properties,
            IProgressMonitor monitor) throws CoreException, DuplicatePropertyException {
        // create a sample file
        monitor.beginTask("Creating " + fileName, 2);
        IWorkspaceRoot myRoot = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = myRoot.findMember(new Path(containerName));
        // findMember gives null for a path that does not exist, and the resource must also be a
        // project or folder to hold the new file. throwCoreException always throws, so the cast
        // below is reached only for an existing container.
        if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
            throwCoreException("Container \"" + containerName + "\" does not exist.");
        }
        IContainer container = (IContainer) resource;

        final IFile iFile = container.getFile(new Path(fileName));
        File file = iFile.getLocation().toFile();

        // Existence is checked on the local file system, not through the workspace, so a file that
        // is on disk but not yet refreshed into the workspace still stops creation.
        if (file.exists()) {
            throwCoreException("File " + fileName + " already exists.");
        }
        System.out.println("File path : " + file.getAbsolutePath());
        System.out.println("Root path : " + file.getParent());

        // Only a workflow flagged as root net is checked, and any root net that getRootNet finds
        // for the new file aborts creation before anything is written.
        if (properties.isRootNetFlag()) {
            WorkflowProperty rootNetprop = WorkflowPropertyManager.getRootNet(iFile);
            if (rootNetprop != null) {
                throw new DuplicatePropertyException(
                        "Another root net named " + rootNetprop.getWorkflowName() + " already exists");
            }

        }
        // The file is written with java.io, bypassing the workspace API, so refreshLocal is needed
        // before the workspace and the editor can see it.
        createInitialFile(iFile);
        container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        monitor.worked(1);
        monitor.setTaskName("Opening file for editing...");
        // The worker is off the UI thread, so editor and property-file work is posted to the
        // display thread. asyncExec returns at once, so the second worked(1) does not wait for
        // that work, and its errors never reach performFinish.
        getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();
                if (iFile != null && page != null) {
                    try {
                        WorkflowPropertyManager.writePropertyFile(properties, iFile);
                        IDE.openEditor(page, iFile, true);
                    } catch (PartInitException e) {
                        e.printStackTrace();
                        MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Error", e.getMessage());
                    } catch (CoreException e) {
                        e.printStackTrace();
                        MessageDialog.openError(page.getWorkbenchWindow().getShell(), "Error", e.getMessage());
                    }

                }
            }
        });
        monitor.worked(1);

    }

    /**
     * Overwrites the file (append is false) with the XML of a fresh ShapesDiagram(true), encoded
     * by getBytes in the platform default charset. The finally block closes the stream even when
     * the write fails. An IOException is turned into a CoreException so performFinish reports it.
     */
    private void createInitialFile(IFile iFile) throws CoreException {
        try {
            File file = iFile.getLocation().toFile();
            FileOutputStream os = new FileOutputStream(file, false);
            try {
                os.write(XMLTaskReaderWriter.getProcessDescriptionInXML(new ShapesDiagram(true)).getBytes());
            } finally {
                os.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throwCoreException("File " + iFile.getName() + " could not be written: " + ex.getMessage());
        }
    }

    /**
     * Always throws; doFinish relies on this to stop right after the call.
     */
    private void throwCoreException(String message) throws CoreException {
        IStatus status = new Status(IStatus.ERROR, "Invokatron", IStatus.OK, message, null);
        throw new CoreException(status);
    }

    /**
     * Creates the default diagram for a new workflow.
     */
    private Object createDefaultContent() {
        return new ShapesDiagram(true);
    }

    /**
     * Builds the same default diagram XML as createInitialFile, but as an in-memory stream. If
     * building it throws, the exception is printed and null is returned.
     */
    protected InputStream getInitialContents() {

        ByteArrayInputStream bais = null;

        try {

            bais = new ByteArrayInputStream(XMLTaskReaderWriter.getProcessDescriptionInXML(new ShapesDiagram(true)).getBytes());

        } catch (Exception ioe) {

            ioe.printStackTrace();

        }

        return bais;

    }

}
