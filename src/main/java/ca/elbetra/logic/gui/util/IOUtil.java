/*
 * Finds, creates, writes and removes files and folders in the Eclipse workspace. Each method
 * resolves workspace paths through ResourcesPlugin and then works on the matching java.io.File on
 * disk. The lookup methods resolve a container path first and then the file name relative to it,
 * and they throw the project's own FileNotFoundException when either is missing. The directory
 * helpers create missing folders with mkdirs under a WorkflowProperty's container.
 */
package ca.elbetra.logic.gui.util;

import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.model.WorkflowProperty;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class IOUtil {

	public static void createInitialFile(File file) throws IOException {
		try {
			// Nothing is ever written to out, so the file is created or truncated to zero bytes.
			// An IOException is printed and passed on to the caller.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileOutputStream os = new FileOutputStream(file, false);
			os.write(out.toByteArray());
			os.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public static File getFile(String containerName, String fileName) throws FileNotFoundException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource res = root.findMember(new Path(containerName));
		File file;
		// The member must exist and be a container, that is a project or folder; a missing path or
		// a plain file falls through to the exception below.
		if (res != null && res.exists() && res instanceof IContainer) {
			IContainer container = (IContainer) res;
			IFile iFile = container.getFile(new Path(fileName));
			// getLocation maps the workspace handle to its local file-system path, and the file
			// must really exist on disk, not just as a handle.
			file = iFile.getLocation().toFile();
			if(!file.exists())
				throw new FileNotFoundException("File \""+fileName+"\" does not exist.");
			else return file;
		}
		throw new FileNotFoundException("File \""+fileName+"\" does not exist.");
	}

	/**
	 * Makes the same checks as getFile, but returns the workspace IFile handle instead of the
	 * java.io.File.
	 */
	public static IFile getIFile(String containerName, String fileName) throws FileNotFoundException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource res = root.findMember(new Path(containerName));
		File file;
		if (res != null && res.exists() && res instanceof IContainer) {
			IContainer container = (IContainer) res;
			IFile iFile = container.getFile(new Path(fileName));
			file = iFile.getLocation().toFile();
			if(!file.exists())
				throw new FileNotFoundException("File \""+fileName+"\" does not exist.");
			else return iFile;
		}
		throw new FileNotFoundException("File \""+fileName+"\" does not exist.");
	}
	
	public static void writeIntoFile(IFile iFile, String fileContent) throws IOException {
			File file = iFile.getLocation().toFile();
	        // FileWriter without an append flag replaces the whole file. The finally block closes
	        // the writer even if write fails, and on normal completion the close also flushes the
	        // buffer.
	        BufferedWriter out = new BufferedWriter(new FileWriter(file));
	        try {
	            out.write(fileContent);
	        } finally {
	            out.close();
	        }
	}
	
	public static boolean deleteFileIfExists(IFile iFile) {
		File file = iFile.getLocation().toFile();
		// Returns true when a file was present, whatever delete then reports, and false when there
		// was nothing to delete.
		if(file.exists()) {
			file.delete();
			return true;
		} else 
			return false;
	}
	
	public static boolean createDirectoryUnderWorkflowIfNotExists(WorkflowProperty wProperty, String dirName) throws ca.elbetra.logic.gui.exception.InternalError, CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String containerName = wProperty.getContainer();
		String workflowName  = wProperty.getWorkflowName();
		IResource res = root.findMember(new Path(containerName));
		File file;
		if (res != null && res.exists() && res instanceof IContainer) {
			IContainer container = (IContainer) res;
			// Creates the workflow folder first and then the named folder inside it. For workflow
			// "wf" and dirName "out", the second path is wf/out inside the container. Because
			// mkdirs would also create missing parents, true here means only that the container
			// resolved.
			IFile iFile = container.getFile(new Path(workflowName));
			file = iFile.getLocation().toFile();
			if(!file.exists()) {
				file.mkdirs();
			}
							
			iFile = container.getFile(new Path(workflowName + File.separator + dirName));
			file = iFile.getLocation().toFile();
			if(!file.exists()) {
				file.mkdirs();
			}
			return true;
		}
		// Reached when the container path does not resolve to an existing container.
		throw new ca.elbetra.logic.gui.exception.InternalError("Error creating Directory");
	}

	// create directory inside the given container
	public static boolean createDirectoryIfNotExists(WorkflowProperty wProperty, String dirName) throws ca.elbetra.logic.gui.exception.InternalError, CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		String containerName = wProperty.getContainer();
		String workflowName  = wProperty.getWorkflowName();
		IResource res = root.findMember(new Path(containerName));
		File file;
		if (res != null && res.exists() && res instanceof IContainer) {
			IContainer container = (IContainer) res;
			// Unlike the method above, dirName is resolved directly against the container, with no
			// workflow folder in between.
			IFile iFile = container.getFile(new Path(dirName));
			file = iFile.getLocation().toFile();
			if(!file.exists()) {
				file.mkdirs();
			}
			return true;
		}
		throw new ca.elbetra.logic.gui.exception.InternalError("Error creating Directory");
	}

}
