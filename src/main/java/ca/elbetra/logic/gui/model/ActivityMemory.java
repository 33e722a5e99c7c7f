package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.Shape;

/**
 * What the user has picked in the editor: the element selected in the viewer, the elements marked
 * as left and right end of an operation, and the split branch highlighted by the task properties
 * wizard.
 */
public class ActivityMemory {

	private Shape selectedElement;
	private Shape selectedLeftElement;
	private Shape selectedRightElement;
	private Connection selectedBranch;

	public Shape getSelectedElement() {
		return selectedElement;
	}

	public void setSelectedElement(Shape selectedElement) {
		this.selectedElement = selectedElement;
	}

	public Shape getSelectedLeftElement() {
		return selectedLeftElement;
	}

	public void setSelectedLeftElement(Shape selectedLeftElement) {
		this.selectedLeftElement = selectedLeftElement;
	}

	public Shape getSelectedRightElement() {
		return selectedRightElement;
	}

	public void setSelectedRightElement(Shape selectedRightElement) {
		this.selectedRightElement = selectedRightElement;
	}

	public Connection getSelectedBranch() {
		return selectedBranch;
	}

	public void setSelectedBranch(Connection selectedBranch) {
		this.selectedBranch = selectedBranch;
	}

	public void resetSelectedElements() {
		selectedElement = null;
		selectedLeftElement = null;
		selectedRightElement = null;
		selectedBranch = null;
	}
}
