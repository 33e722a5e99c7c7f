/*
 * Builds a wizard page with a container field and browse button, a file name, an author and two
 * True/False combos. The page stays complete only while the container and file name pass
 * validation. Every edit to those two fields reruns dialogChanged, which reports the first failing
 * check and sets completion through updateStatus. The container is prefilled from the workbench
 * selection before the first validation, and the wizard reads the getters when it finishes.
 */
package ca.elbetra.logic.gui;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * The page of the new workflow wizard: container, file name, author, root net and true
 * compensable.
 */
public class NewWorkflowWizardPage extends WizardPage {

	/**
	 * The expected extension, without the dot. It is used by the default name, by validation and
	 * by getFileName.
	 */
	private static final String EXTENSION = "cwf";
	private IStructuredSelection selection;
	private Text containerText;
	private Text fileText;
	private Text authorText;
	private Combo rootNet;
	private Combo trueCompensable;

	public NewWorkflowWizardPage(IWorkbench workbench, IStructuredSelection selection) {
		super("newWorkflowPage");
		setTitle("Compensable Workflow");
		setDescription("Create a new compensable workflow file.");
		this.selection = selection;
	}

	/**
	 * The grid has three columns: a label, a field, and then either the browse button or a field
	 * spanning two columns.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(3, false));
		ModifyListener validator = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		};

		new Label(composite, SWT.NULL).setText("&Container:");
		containerText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(validator);
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		fileText = addText(composite, "&File name:");
		// The default name is set before its listener is attached, so no validation runs while the
		// author field and combos are still null.
		fileText.setText("workflow." + EXTENSION);
		fileText.addModifyListener(validator);
		authorText = addText(composite, "&Author name:");
		rootNet = addCombo(composite, "Root net:");
		trueCompensable = addCombo(composite, "True Compensable:");

		initialize();
		dialogChanged();
		setControl(composite);
	}

	private Text addText(Composite composite, String label) {
		new Label(composite, SWT.NULL).setText(label);
		Text text = new Text(composite, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		text.setLayoutData(gd);
		return text;
	}

	private Combo addCombo(Composite composite, String label) {
		new Label(composite, SWT.NULL).setText(label);
		// READ_ONLY limits the value to the two items. The getters therefore compare only against
		// "True", and every combo starts at False.
		Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setItems(new String[]{"True", "False"});
		combo.setText("False");
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		combo.setLayoutData(gd);
		return combo;
	}

	/**
	 * Takes the container from the selection: a project or folder itself, or the container of a
	 * selected file.
	 */
	private void initialize() {
		// Only a single selected element is used. An empty, missing or multiple selection leaves
		// the container blank, and dialogChanged then reports that blank container.
		if (selection == null || selection.isEmpty() || selection.size() > 1)
			return;
		Object obj = selection.getFirstElement();
		if (obj instanceof IResource) {
			IContainer container;
			if (obj instanceof IContainer)
				container = (IContainer) obj;
			else
				container = ((IResource) obj).getParent();
			if (container != null)
				containerText.setText(container.getFullPath().toString());
		}
	}

	private void handleBrowse() {
		// The false argument stops the user from typing a new container name, so only existing
		// containers can be chosen. The single result is a workspace path.
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(),
				ResourcesPlugin.getWorkspace().getRoot(), false, "Select a file container");
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			if (result != null && result.length == 1)
				containerText.setText(((IPath) result[0]).toString());
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: container given, container an
	 * accessible project or folder, name given, name valid for a file, extension cwf. For example,
	 * "wf.xml" fails only the last check, while "wf" passes because it has no extension.
	 */
	private void dialogChanged() {
		String containerName = getContainerName();
		String fileName = fileText.getText().trim();
		if (containerName.length() == 0) {
			updateStatus("File container must be specified");
			return;
		}
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// The bitmask test keeps only the PROJECT and FOLDER bits, so a file or the workspace root
		// path is rejected.
		if (container == null
				|| (container.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0
				|| !container.isAccessible()) {
			updateStatus("File container must exist");
			return;
		}
		if (fileName.length() == 0) {
			updateStatus("File name must be specified");
			return;
		}
		IStatus nameStatus = ResourcesPlugin.getWorkspace().validateName(fileName, IResource.FILE);
		if (!nameStatus.isOK()) {
			updateStatus("File name must be valid");
			return;
		}
		String ext = new Path(fileName).getFileExtension();
		if (ext != null && !EXTENSION.equals(ext)) {
			updateStatus("File extension must be \"" + EXTENSION + "\"");
			return;
		}
		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message clears the error and also marks the page complete.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText.getText().trim();
	}

	/**
	 * Returns the file name, with ".cwf" appended when the user left the extension out.
	 */
	public String getFileName() {
		// For example, "order" becomes "order.cwf", while "order.cwf" is returned unchanged.
		String fileName = fileText.getText().trim();
		if (new Path(fileName).getFileExtension() == null)
			return fileName + "." + EXTENSION;
		return fileName;
	}

	public String getAuthor() {
		// Unlike the other text getters, this one returns the author untrimmed.
		return authorText.getText();
	}

	public boolean getRootNet() {
		return "True".equals(rootNet.getText());
	}

	public boolean getTrueCompensable() {
		return "True".equals(trueCompensable.getText());
	}
}
