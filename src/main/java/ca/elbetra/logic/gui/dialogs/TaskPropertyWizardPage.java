/*
 * Supplies the first wizard page for a task: two name fields, a description, an author and a
 * property-file checkbox, all filled from the task and its label. Every change to either name
 * field revalidates the joined name and enables or blocks Finish through setErrorMessage and
 * setPageComplete. TaskPropertyWizard reads the entered values through the getters after Finish.
 */
package ca.elbetra.logic.gui.dialogs;

import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TaskPropertyWizardPage extends WizardPage {
	private Text taskNameText1;
	private Text taskNameText2;
	private Text descriptionText;
	private Text authorText;
	/**
	 * Its initial check state mirrors whether the property file existed when the wizard opened;
	 * the wizard compares the old and new states.
	 */
	Button propertyFileButton;
	private ShapesDiagram content;
	private Shape selectedTask;
	private LabelElement theLabelElement;
	private boolean propFileExists;
	

	/**
	 * Constructor for TaskPropertyWizardPage.
	 */
	public TaskPropertyWizardPage(ShapesDiagram content, Shape selectedTask , boolean propFileExists) {
		super("TaskPropertyWizard");
		setTitle("Task Properties");
		setDescription("Create or update your task properties");
		this.content=content;
		this.selectedTask=selectedTask;
		theLabelElement= selectedTask.getTaskLabel();
		this.propFileExists=propFileExists;
	}

	/**
	 *  (non-Javadoc)
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Task Name:");

		taskNameText1 = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		taskNameText1.setLayoutData(gd);
		taskNameText1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		// An empty label fills the first grid column, so the second name field lines up under the
		// first in the two-column layout.
		label = new Label(container, SWT.NULL);
		label.setText("");

		taskNameText2 = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
		taskNameText2.setLayoutData(gd2);
		taskNameText2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		label = new Label(container, SWT.NULL);
		label.setText("&Description:");
		descriptionText = new Text(container, SWT.MULTI |
				SWT.V_SCROLL | SWT.BORDER| SWT.WRAP);
		descriptionText.setText(selectedTask.getNarration());
		gd = new GridData(GridData.FILL_BOTH);		
		descriptionText.setLayoutData(gd);
		
		label = new Label(container, SWT.NULL);
		label.setText("&Author:");

		authorText = new Text(container, SWT.BORDER | SWT.SINGLE);
		
		label = new Label(container, SWT.NULL);
		label.setText("&Create Property File:");
		
		propertyFileButton = new Button(container,SWT.CHECK);		
		propertyFileButton.setSelection(propFileExists);

		// initialize must run after all widgets exist, because setting the name texts fires the
		// modify listeners that read both fields. dialogChanged then sets the initial status.
		initialize();
		dialogChanged();
		setControl(container);
	}
	/**
	 * Fills the fields with the current values of the task.
	 */
	private void initialize() {		
		taskNameText1.setText(theLabelElement.getLabelString());
		taskNameText2.setText(theLabelElement.getLabelString2());
		authorText.setText(selectedTask.getAuthor());
	}
	/**
	 * Ensures that the task name is set, valid and unique.
	 */
	private void dialogChanged() {		
		String taskName = getTaskName();
		// getTaskName always inserts '_', so two empty fields give '_' of length 1 and hit this
		// check.
		if (taskName.length()<= 1) {
			updateStatus("Task Name cannot be empty");
			return;
		}
		if(validateTaskName(taskName)==false){
			updateStatus("Task Name can contain only alphaneumeric and '_' characters");
			return;
		}
		if(content.isDuplicateTaskName(selectedTask,taskName)){
			updateStatus("Task name already exists. Please select a unique task name.");
			return;
		}
		updateStatus(null);
	}
	
	private boolean validateTaskName(String taskName){
		// Accepts only ASCII letters, digits and '_'. For example, 'Ship-Order' fails at '-', and
		// accented letters fail too.
		for(int i=0; i<taskName.length();i++){
			char ch=taskName.charAt(i);
			if(((ch>='a' && ch <='z') || 
				(ch>='A' && ch<='Z') || 
				(ch>='0' && ch<='9') || ch=='_')==false)
				return false;
		}
		return true;
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message means the name is valid: the error is cleared and the page can finish.
		setPageComplete(message == null);
	}
	public boolean getFileStatus() {
		return propertyFileButton.getSelection();
	}		
	
	public String getDescriptionText() {
		return descriptionText.getText();
	}
	public String getTaskName1() {
		return taskNameText1.getText();
	}
	public String getTaskName2() {
		return taskNameText2.getText();
	}
	/**
	 * Joins both parts with '_' even when the second is empty, so 'Ship' and '' give 'Ship_'.
	 */
	public String getTaskName() {
		return taskNameText1.getText()+"_"+taskNameText2.getText();
	}
	
	public String getFileName() {
		return descriptionText.getText();
	}
	public String getAuthor() {
		return authorText.getText();
	}
}
