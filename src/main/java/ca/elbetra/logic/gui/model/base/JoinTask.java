/*
 * Models the shape that closes a split block. It sizes itself, adds its label to the diagram,
 * keeps the label under it when moved, links to its matching split task and adds that link to its
 * XML description.
 */
package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Closes the block of branches that its corresponding split task opens.
 */
public abstract class JoinTask extends Shape {

	private static final long serialVersionUID = 1;

	/**
	 * Set after construction through setCorrespondingSplitTask; getXmlDescription reads it, so it
	 * must be set before export.
	 */
	private SplitTask correspondingSplitTask;

	public JoinTask(ShapesDiagram container, String labelString) {
		super(container);
		setSize(new Dimension(35, 25));
		taskLabel = new LabelElement(container, labelString, "");
		container.addChild(taskLabel);
		setName(labelString);
	}

	@Override
	public void setLocation(Point newLocation) {
		super.setLocation(newLocation);
		taskLabel.placeUnder(this);
	}

	public SplitTask getCorrespondingSplitTask() {
		return correspondingSplitTask;
	}

	public void setCorrespondingSplitTask(SplitTask correspondingSplitTask) {
		this.correspondingSplitTask = correspondingSplitTask;
	}

	@Override
	public String getXmlDescription() {
		String xmlDesc = super.getXmlDescription();
		String pair = "\n\t\t<correspondingTask id=\"" + correspondingSplitTask.getId() + "\" name=\"" + correspondingSplitTask.getName() + "\"/>";
		// Cuts the inherited text at its last closing task tag, inserts the pair element and puts
		// the tag back, making the element the task's last child.
		return xmlDesc.substring(0, xmlDesc.lastIndexOf("\n\t</task>")) + pair + "\n\t</task>";
	}
}
