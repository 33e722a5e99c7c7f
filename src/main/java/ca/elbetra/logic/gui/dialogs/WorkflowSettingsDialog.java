/*
 * Lets the user change a workflow's author and its root-net and true-compensable flags, with the
 * container and workflow name shown read-only. The values are read from the editor's
 * WorkflowProperty when the dialog area is built. On OK, okPressed checks the flag changes against
 * the editor and the diagram and, if they pass, writes all three values back with updateAttributes
 * before closing. The OK button is built by hand so that its click goes straight to okPressed.
 */
package ca.elbetra.logic.gui.dialogs;

import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.ShapesPlugin;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WorkflowSettingsDialog extends TitleAreaDialog {

	/**
	 * Loaded once when the class is initialised and shared by every dialog instance.
	 */
	private static final Image SETTINGS_DIALOG_ICON=createImage("icons/undo32.png");
	private ShapesEditor shapesEditor;
	private Text containerText;
	private Text fileText;
	private Text authorText;
	private Combo rootNet;
	private Combo trueCompensable;
	/**
	 * The diagram being edited; it is used only to check for uncompensable tasks when true
	 * compensable is switched on.
	 */
	private ShapesDiagram container;

	public WorkflowSettingsDialog(Shell parentShell,ShapesEditor shapesEditor,ShapesDiagram container) {
		super(parentShell);
		this.shapesEditor=shapesEditor;
		setDefaultImage(SETTINGS_DIALOG_ICON);
		this.container=container;		
	}

	/**
	 * Creates contents of dialog window
	 */
	@Override
	public void create() {
		super.create();
		setTitle("Workflow Settings");
		setMessage("Change your workflow settings", IMessageProvider.INFORMATION);
	}

	/**
	 * Creates the dialog window area contents, i.e. container,
	 * workflow name, author, root net and true compensable fields
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns=2;

		// Fields are added straight to parent, which gets a two-column grid holding one label and
		// one control per row.
		parent.setLayout(layout);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();

		//Container area
		Label label = new Label(parent, SWT.NONE);
		label.setText("Container:");
		containerText = new Text(parent, SWT.SINGLE|SWT.READ_ONLY|SWT.BORDER);
		containerText.setText(wProperty.getContainer());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);		
		containerText.setLayoutData(gd);		

		//filename area
		label = new Label(parent, SWT.NONE);
		label.setText("Workflow name:");
		fileText = new Text(parent, SWT.SINGLE|SWT.READ_ONLY|SWT.BORDER);
		fileText.setText(wProperty.getWorkflowName());
		gd = new GridData(GridData.FILL_HORIZONTAL);		
		fileText.setLayoutData(gd);		

		//author area
		label = new Label(parent, SWT.NONE);
		label.setText("Author name:");
		authorText = new Text(parent, SWT.SINGLE | SWT.BORDER);
		authorText.setText(wProperty.getAuthorName());
		gd = new GridData(GridData.FILL_HORIZONTAL);		
		authorText.setLayoutData(gd);
		authorText.setFocus();	

		//rootNet
		label = new Label(parent, SWT.NONE);
		label.setText("Root net:");		
		rootNet = new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
		// The read-only combos limit the choice to 'True' or 'False'; isRootNet and
		// isTrueCompensable compare against 'True' exactly.
		rootNet.setItems(new String[]{"True","False"});
		String text="False";
		if(wProperty.isRootNetFlag()){
			text="True";
		}	
		rootNet.setText(text);

		//trueCompensable
		label = new Label(parent, SWT.NONE);
		label.setText("True Compensable:");		
		trueCompensable = new Combo(parent, SWT.DROP_DOWN|SWT.READ_ONLY);
		trueCompensable.setItems(new String[]{"True","False"});
		text="False";
		if(wProperty.isTrueCompensableFlag()){
			text="True";
		}	
		trueCompensable.setText(text);

		return parent;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan=3;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = SWT.CENTER;
		parent.setLayoutData(gridData);
		// OK uses the custom builder below and Cancel the standard createButton, so each adds a
		// column to the button bar's grid.
		createOkButton(parent, OK, "Ok", true);
		Button cancelButton = createButton(parent, CANCEL, "Cancel",
				false);       
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Sets CANCEL explicitly and closes without saving anything.
				setReturnCode(CANCEL);
				close();
			}
		});		 
	}

	/**
	 * Method for creating OK button.
	 */
	protected Button createOkButton(Composite parent, int id,
			String label, boolean defaultButton) {
		((GridLayout) parent.getLayout()).numColumns++;
		// The bar's grid gains one column first, as the standard createButton does, so each button
		// sits in its own column.
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		// The button id is stored as widget data, in the same way the standard dialog buttons keep
		// theirs.
		button.setData(new Integer(id));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				okPressed();
			}
		});
		if (defaultButton) {
			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
		}
		setButtonLayoutData(button);

		return button;
	}
	@Override
	protected boolean isResizable() {
		return true;
	}

	// save content of the dialog
	private void saveInput() {								
		WorkflowProperty wProperty = shapesEditor.getWorkflowProperty();
		wProperty.updateAttributes(
				getAuthorName(),
				isRootNet(),
				isTrueCompensable());						
	}

	// loads an image resource relative to ShapesPlugin
	protected static Image createImage(String name){
		// The name has no leading '/', so it is resolved relative to ShapesPlugin's package.
		InputStream stream = ShapesPlugin.class.getResourceAsStream(name);
		Image image = new Image(null, stream);
		try {
			// A failed close is ignored, since the image is already built from the stream.
			stream.close();
		} catch (IOException ioe) {}
		return image;
	}
	@Override
	protected void okPressed() {
		WorkflowProperty thisProperty = shapesEditor.getWorkflowProperty();
		// Only changes are checked: switching root net on is refused when another root net exists,
		// and an unchanged flag passes.
		if(thisProperty.isRootNetFlag()==false && isRootNet()){		
			if(shapesEditor.anotherRootNetExists()){
				showMessage("Root net already exists");
				return;
			}			
		}
		
		// Switching true compensable off is refused while another workflow references this one;
		// the message names that workflow.
		if(thisProperty.isTrueCompensableFlag() && isTrueCompensable()==false){
			WorkflowProperty refNetProp = shapesEditor.referenceToTheNetExists(thisProperty.getWorkflowName());			
			if(refNetProp!=null){
				showMessage("Cannot change True compensable attribute. "+refNetProp.getWorkflowName()+" holding this reference.");
				return;
			}
		}
		else if(thisProperty.isTrueCompensableFlag()==false && isTrueCompensable()==true){
			// Switching true compensable on is refused while the diagram holds any uncompensable
			// task.
			if(container.isHoldingUncompensableTask()){
				showMessage("Cannot Change to True compensable net, it holds some uncompensable task.");
				return;
			}
		}
		// Reached only when all checks pass; super.okPressed then closes the dialog with OK.
		saveInput();
		super.okPressed();
	}
	/**
	 * Uses an information dialog titled 'Error', and the settings dialog stays open after it.
	 */
	private void showMessage(String message){
		MessageDialog.openInformation(
				getShell(),
				"Error",
				message);
	}
	private String getAuthorName(){		
		return authorText.getText();
	}
	private boolean isRootNet(){
		if(rootNet.getText().equals("True"))
			return true;
		return false;

	}
	private boolean isTrueCompensable(){
		if(trueCompensable.getText().equals("True"))
			return true;		
		return false;
	}    

}
