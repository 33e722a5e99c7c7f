package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * Opens a block of branches that its corresponding join task closes.
 */
public abstract class SplitTask extends Shape implements BranchInterface {

	private static final long serialVersionUID = 1;

	/** Branch conditions and order, read from the task property file. */
	protected transient List<Branch> branches;

	private JoinTask correspondingJoinTask;

	/** Horizontal position of the split in the whole net, in columns; 0 means not yet counted. */
	private float horizAbsPos;

	public SplitTask(ShapesDiagram container, String labelString) {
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

	public List<Branch> getBranches() {
		return branches;
	}

	public JoinTask getCorrespondingJoinTask() {
		return correspondingJoinTask;
	}

	public void setCorrespondingJoinTask(JoinTask correspondingJoinTask) {
		this.correspondingJoinTask = correspondingJoinTask;
	}

	public float getHorizAbsPos() {
		return horizAbsPos;
	}

	public void setHorizAbsPos(float horizAbsPos) {
		this.horizAbsPos = horizAbsPos;
	}

	/**
	 * True when every split nested inside the block already has its depth counted.
	 */
	public boolean isChildFinishedDepthCount() {
		for (Shape target : getTargetNodes()) {
			if (!isBranchCounted(target)) {
				return false;
			}
		}
		return true;
	}

	private boolean isBranchCounted(Shape node) {
		if (node == correspondingJoinTask) {
			return true;
		}
		if (node instanceof SplitTask && node.getMaxDepth() == 0) {
			return false;
		}
		for (Shape target : node.getTargetNodes(true)) {
			if (!isBranchCounted(target)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getXmlDescription() {
		String xmlDesc = super.getXmlDescription();
		String pair = "\n\t\t<correspondingTask id=\"" + correspondingJoinTask.getId() + "\" name=\"" + correspondingJoinTask.getName() + "\"/>";
		return xmlDesc.substring(0, xmlDesc.lastIndexOf("\n\t</task>")) + pair + "\n\t</task>";
	}
}
