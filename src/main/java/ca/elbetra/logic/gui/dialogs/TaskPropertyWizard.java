/*
 * Edits one task of a shapes diagram and keeps its Java property file in step. addPages checks
 * whether the file for the task's current name exists and stores the result in prevFileStatus.
 * performFinish later compares that with the checkbox on the first page to decide whether to
 * create, delete or rename the file. A second branch page appears only for split tasks that
 * already have a file. All file work runs inside the wizard container's progress runner, using the
 * container, workflow name and package from the editor's WorkflowProperty; paths take the form
 * container/workflowName/taskName.java, and the workspace is refreshed after each change made
 * through java.io.
 */
package ca.elbetra.logic.gui.dialogs;

import ca.elbetra.logic.cwf.engine.template.MCClassTemplate;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.exception.DuplicatePropertyException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * <p>
 * Wizard for editing the properties of a task. It updates the task's
 * name, label, author and narration, and creates, renames or deletes
 * the task's property file in the workflow directory.
 * </p>
 */

public class TaskPropertyWizard extends Wizard implements INewWizard {
	private TaskPropertyWizardPage pageW;
	private TaskPropertyBranchPage pageB;
	private IWorkbench workbench;
	private ShapesDiagram content;
	/**
	 * The task being edited. doFinish renames it in place, so its name before Finish is the key
	 * for finding the existing property file.
	 */
	private Shape selectedTask;	
	private ShapesEditor shapesEditor;
	/**
	 * Whether the property file existed when the pages were built. It is set in addPages and read
	 * in doFinish, so addPages must run before performFinish.
	 */
	private boolean prevFileStatus=false;

	public TaskPropertyWizard(ShapesDiagram content, ShapesEditor shapesEditor,Shape selectedTask) {
		super();
		// Needed so that getContainer().run in performFinish can show a progress bar for the file
		// work.
		setNeedsProgressMonitor(true);
		ImageDescriptor image = AbstractUIPlugin.
				imageDescriptorFromPlugin("ca.elbetra.logic.gui", "icons/undo100.png");
		setDefaultPageImageDescriptor(image);
		this.content=content;
		this.selectedTask=selectedTask;
		this.shapesEditor=shapesEditor;
	}
	/**
	 * Create a window-resize compatible wizard.
	 */
	protected boolean isResizable() {
		return true;
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		// Resolved from the task's name at this moment, before any edits. A null result means the
		// workflow container is not in the workspace, and it is treated like a missing file.
		File propFile = getPropertyFile();		
		if(propFile==null || propFile.exists()==false)
			prevFileStatus=false;
		else{
			prevFileStatus=true;
		}
		
		this.pageW = new TaskPropertyWizardPage(content,selectedTask,prevFileStatus);
		addPage(pageW);
		// The branch page needs an existing file, so it is skipped for new files and for tasks
		// that are not one of the split types.
		if(prevFileStatus==false || isEligibleForBranchReview()==false)
			return;
		pageB = new TaskPropertyBranchPage(shapesEditor,content,selectedTask,propFile);
		addPage(pageB);
	}
	
	private boolean isEligibleForBranchReview(){
		// Only these five split task types get the branch review page; every other Shape returns
		// false.
		if(selectedTask instanceof XorSplitTask
				||selectedTask instanceof OrSplitTask
				||selectedTask instanceof InternalSplitTask
				||selectedTask instanceof AlternativeSplitTask
				||selectedTask instanceof LoopSplitTask){
			return true;
		}
		return false;		
	}
	
	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;		
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {

		// Code for task properties wizard 
		final String label1 = pageW.getTaskName1();
		final String label2 = pageW.getTaskName2();
		final String description =pageW.getDescriptionText();
		final String authorText = pageW.getAuthor();
		final boolean newFileStatus = pageW.getFileStatus();

		// The page values above are captured as finals on the UI thread because this runnable runs
		// in a forked thread (first argument true below), where SWT widgets cannot be read.
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(label1, label2, description, authorText, newFileStatus,monitor);

				} catch (CoreException e) {
					// Each checked failure from doFinish is wrapped so it can cross the runner,
					// then unwrapped in the catch below.
					throw new InvocationTargetException(e);
				}catch(DuplicatePropertyException ex){
					throw new InvocationTargetException(ex);
					
				}catch(InternalError ex){
					throw new InvocationTargetException(ex);
					
				}finally {
					// Runs on success and on failure alike, so the monitor is always closed.
					monitor.done();
				}
			}
		};
		try {
			// fork=true runs op off the UI thread and cancelable=false disables the Cancel button;
			// the call returns after op ends.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// Shows the original exception's message, for example the duplicate-name text, and
			// keeps the wizard open by returning false.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), 
					"Error", realException.getMessage());
			return false;
		}

		return true;
	}
	/**
	 * The worker method. It updates the task's properties and
	 * creates, deletes or renames the task's property file
	 * depending on the previous and the new file status.
	 * @throws InternalError 
	 * @throws DuplicatePropertyException 
	 */

	private void doFinish(
			final String label1,
			final String label2,
			final String description,
			final String authorText,
			final boolean newFileStatus,
			IProgressMonitor monitor)
					throws CoreException, DuplicatePropertyException, InternalError {
		monitor.beginTask("Updating Task Properties ", 2);
		// Builds the full task name: label1 'Ship' with label2 'Order' gives 'Ship_Order', while
		// an empty label2 leaves just 'Ship'.
		String newName = label1;
		if(label2.length()>0)
			newName = newName+"_"+label2;
		// A duplicate name aborts here, before any change to the model or to files.
		if(content.isDuplicateTaskName(selectedTask, newName)){
			throw new DuplicatePropertyException("Task name already exists. Please select a unique task name.");
		}
		// Kept because the existing file is named after the old task name, and the delete and
		// rename steps must find it.
		String prevTaskName = selectedTask.getName();

		if(label2.length()>0)
			selectedTask.setName(label1+"_"+label2);
		else
			selectedTask.setName(label1);		
		selectedTask.setAuthor(authorText);
		selectedTask.setNarration(description);
		// The label keeps the two parts separately for display, while the task name joins them.
		LabelElement lElement = selectedTask.getTaskLabel();
		lElement.setLabelString(label1);
		lElement.setLabelString2(label2);
		// The previous and new file states choose the file step: off to on creates the file, on to
		// off deletes the file under the old name, on to on renames it to the new name, and off to
		// off does nothing. The model changes above are already applied if a file step throws.
		if(prevFileStatus==false && newFileStatus==true){
			createDirectoryIfNotExists(monitor);	
			createFileIfNotExists(selectedTask.getName(),monitor);
		}
		else if(prevFileStatus==true && newFileStatus==false){
			deleteFileIfExists(prevTaskName,monitor);
		}
		else if(prevFileStatus==true && newFileStatus==true){
			renameFileIfExists(prevTaskName, selectedTask.getName(), monitor);
		}		
		monitor.worked(1);
	}

	/**
	 * Moves oldName.java to newName.java in the workflow folder, or writes a fresh template at the
	 * new name when the old file is missing. For example, old 'A' and new 'B' under workflow 'wf'
	 * moves wf/A.java to wf/B.java. Every path that does not throw returns true.
	 */
	private boolean renameFileIfExists(String oldName,String newName, IProgressMonitor monitor)
	throws InternalError, CoreException {
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();		
		String containerName = wProperty.getContainer();
		String prevfileName = wProperty.getWorkflowName()+File.separator+oldName+"."+"java";
		String newfileName = wProperty.getWorkflowName()+File.separator+newName+"."+"java";
		IResource resource = root.findMember(new Path(containerName));
		File oldFile = null;
		File newFile = null;
		// When the container is missing, createDirectoryIfNotExists looks up the same container
		// and throws InternalError.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			createDirectoryIfNotExists(monitor);
			createFileIfNotExists(newName, monitor);
			return true;           
		}
		IContainer container = (IContainer) resource;
		IFile iFile1 = container.getFile(new Path(prevfileName));
		IFile iFile2 = container.getFile(new Path(newfileName));
		oldFile = iFile1.getLocation().toFile();
		newFile = iFile2.getLocation().toFile();
		//if file not exists then create an empty file
		if(oldFile.exists()){
			// java.io.File.renameTo reports failure only through a false result, which is turned
			// into an InternalError here.
			if(!oldFile.renameTo(newFile))
				throw new InternalError("Error renaming task property file");
		}
		else{
			this.createEmptyTaskPropertyFile(iFile2);
		}
		// The file was changed outside the Eclipse resource API, so the container is refreshed for
		// the workspace to see the change.
		container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		return true;
	}
	
	/**
	 * Deletes prevName.java from the workflow folder. Returns false without error when the folder
	 * or the file is missing, and true after a delete.
	 */
	private boolean deleteFileIfExists(String prevName,IProgressMonitor monitor)
	throws InternalError, CoreException {
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();		
		// Here the workflow folder itself (container/workflowName) is looked up, whereas the other
		// helpers look up the container and put the workflow name in the file path.
		String containerName = wProperty.getContainer()+"/"+wProperty.getWorkflowName();
		String fileName = prevName+"."+"java";
		IResource resource = root.findMember(new Path(containerName));
		File file = null;
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			return false;           
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		file = iFile.getLocation().toFile();
		if(file.exists()){
			if(!file.delete())
				throw new InternalError("Error deleting task property file");
		}else
			return false;
		container.refreshLocal(IResource.DEPTH_INFINITE, monitor);

		return true;
	}

	/**
	 * Writes the template file for taskName unless it already exists. An existing file is left
	 * untouched and true is returned either way; a missing container raises InternalError.
	 */
	private boolean createFileIfNotExists(String taskName,IProgressMonitor monitor)
	throws InternalError, CoreException {
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();		
		String containerName = wProperty.getContainer();
		String fileName = wProperty.getWorkflowName()+File.separator+taskName+"."+"java";
		IResource resource = root.findMember(new Path(containerName));
		File file = null;
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throw new InternalError("Error creating task property file");           
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		file = iFile.getLocation().toFile();
		//if file not exists then create an empty file
		if(file.exists()==false){	
			createEmptyTaskPropertyFile(iFile);
			container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return true;
		}
		return true;
	}

	/**
	 * Makes the workflow folder under the container with mkdirs. getFile only turns the relative
	 * path into a file-system location; no workspace file is created.
	 */
	private boolean createDirectoryIfNotExists(IProgressMonitor monitor)
	throws InternalError, CoreException {
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();		
		String containerName = wProperty.getContainer();
		String fileName = wProperty.getWorkflowName();
		IResource resource = root.findMember(new Path(containerName));
		File file = null;
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
			throw new InternalError("Error creating Directory");           
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		file = iFile.getLocation().toFile();
		if(file.exists()==false){
			file.mkdirs();
			container.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			return true;
		}
		return true;
	}	

	/**
	 * Returns the java.io.File for the task's current name whether or not it exists, or null when
	 * the container is missing.
	 */
	private File getPropertyFile(){
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();		
		String containerName = wProperty.getContainer();
		String fileName = wProperty.getWorkflowName()+File.separator+selectedTask.getName()+"."+"java";
		IResource resource = root.findMember(new Path(containerName));
		File file = null;
		if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {			
			return null;           
		}
		IContainer container = (IContainer) resource;
		IFile iFile = container.getFile(new Path(fileName));
		file = iFile.getLocation().toFile();
		return file;		
	}
	
	/**
	 * Writes the template content for the selected task with the workflow's package name. An
	 * IOException is printed and thrown on as an InternalError.
	 */
	private void createEmptyTaskPropertyFile(IFile iFile)throws InternalError {
		BufferedWriter out;
		try {
			WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
			String packageName = wProperty.getPackageName();
			File file = iFile.getLocation().toFile();
			// FileWriter replaces any existing content, and the finally block closes the writer
			// even if the template write fails.
			out = new BufferedWriter(new FileWriter(file));
			try {
				out.write(MCClassTemplate.getInitialContent(selectedTask,packageName));
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new InternalError("Error creating task property file");
		}				
	}	
	/**
	 * Wraps the message in an error Status with plugin id 'Invokatron' and throws it as a
	 * CoreException.
	 */
	private void throwCoreException(String message) throws CoreException {
		IStatus status =
			new Status(IStatus.ERROR, "Invokatron", IStatus.OK, message, null);
		throw new CoreException(status);
	}
}
