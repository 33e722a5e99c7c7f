/*
 * Stores each workflow's settings as a java.util.Properties file in the same container as its
 * ".cwf" file, named after the workflow. writePropertyFile serializes the settings in memory and
 * then creates or overwrites the workspace file. readPropertyFile starts from defaults and
 * overlays whatever the file holds; getAllProperties lists the container's folder on disk and
 * reads each ".cwf" it finds; getRootNet searches that list.
 */
package ca.elbetra.logic.gui.util;

import ca.elbetra.logic.gui.model.WorkflowProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Reads and writes the property file of a workflow, "&lt;workflow&gt;.properties" beside its
 * ".cwf" file, holding the author, the root net flag and the true-compensable flag.
 */
public class WorkflowPropertyManager {

	public static final String PROPERTY_EXTENSION = "properties";

	private static final String AUTHOR = "author";
	private static final String ROOT_NET = "rootNet";
	private static final String TRUE_COMPENSABLE = "trueCompensable";

	private static IFile getPropertyFile(IContainer container, String workflowName) {
		// For a workflow named "order" this resolves to "order.properties" in the given container.
		return container.getFile(new Path(workflowName + "." + PROPERTY_EXTENSION));
	}

	public static void writePropertyFile(WorkflowProperty property, IFile cwfFile) throws CoreException {
		Properties props = new Properties();
		// Properties cannot hold a null value, so a missing author is written as an empty string.
		props.setProperty(AUTHOR, property.getAuthorName() == null ? "" : property.getAuthorName());
		props.setProperty(ROOT_NET, String.valueOf(property.isRootNetFlag()));
		props.setProperty(TRUE_COMPENSABLE, String.valueOf(property.isTrueCompensableFlag()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The workflow name goes into the header comment line of the file.
			props.store(out, "Workflow " + property.getWorkflowName());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "ca.elbetra.logic.gui", e.getMessage(), e));
		}
		IFile propFile = getPropertyFile(cwfFile.getParent(), property.getWorkflowName());
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		// An existing file is overwritten with force on and no local history; otherwise the file
		// is created with force on.
		if (propFile.exists()) {
			propFile.setContents(in, true, false, null);
		} else {
			propFile.create(in, true, null);
		}
	}

	/**
	 * The property of the workflow in cwfFile. A workflow without a property file gets an empty
	 * author and both flags off.
	 */
	public static WorkflowProperty readPropertyFile(IFile cwfFile) {
		IContainer container = cwfFile.getParent();
		// The defaults (empty author, both flags off) are what is returned when no file exists or
		// it cannot be read.
		WorkflowProperty property = new WorkflowProperty(container.getFullPath().toString(), cwfFile.getName(), "", false, false);
		IFile propFile = getPropertyFile(container, property.getWorkflowName());
		// The file is checked on disk rather than through the workspace, so a file written outside
		// the workspace is still read; getLocation is null when the resource has no local path.
		if (propFile.getLocation() != null && propFile.getLocation().toFile().exists()) {
			Properties props = new Properties();
			try {
				InputStream in = new FileInputStream(propFile.getLocation().toFile());
				props.load(in);
				in.close();
			} catch (IOException e) {
				return property;
			}
			// Missing keys fall back safely: the author to "", and each flag to false because
			// parseBoolean(null) is false, as is any text other than "true" in any case.
			property.updateAttributes(props.getProperty(AUTHOR, ""),
					Boolean.parseBoolean(props.getProperty(ROOT_NET)),
					Boolean.parseBoolean(props.getProperty(TRUE_COMPENSABLE)));
		}
		return property;
	}

	/**
	 * The properties of every workflow (".cwf" file) in the container, in name order.
	 */
	public static List<WorkflowProperty> getAllProperties(IContainer container) {
		List<WorkflowProperty> properties = new ArrayList<WorkflowProperty>();
		// listFiles returns null when the location is not a directory or cannot be read; that case
		// yields an empty list.
		File[] files = container.getLocation().toFile().listFiles();
		if (files == null) {
			return properties;
		}
		// All files share one directory, so sorting by path sorts by name.
		Arrays.sort(files);
		for (File file : files) {
			// Only regular files ending in "." plus the workflow extension count; folders and
			// other files are skipped.
			if (file.isFile() && file.getName().endsWith("." + WorkflowProperty.FILE_EXTENSION)) {
				properties.add(readPropertyFile(container.getFile(new Path(file.getName()))));
			}
		}
		return properties;
	}

	/**
	 * The root net among the other workflows of cwfFile's container, or null when there is none.
	 */
	public static WorkflowProperty getRootNet(IFile cwfFile) {
		// A throwaway WorkflowProperty derives the workflow name from the file name the same way
		// readPropertyFile does, so the names compare equal for the same file.
		String workflowName = new WorkflowProperty("", cwfFile.getName(), "", false, false).getWorkflowName();
		for (WorkflowProperty property : getAllProperties(cwfFile.getParent())) {
			// The caller's own workflow is skipped; if several others carry the flag, the first in
			// name order is returned.
			if (property.isRootNetFlag() && !property.getWorkflowName().equals(workflowName)) {
				return property;
			}
		}
		return null;
	}
}
