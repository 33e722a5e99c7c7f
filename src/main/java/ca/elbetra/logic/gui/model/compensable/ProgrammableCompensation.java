package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;

import java.util.List;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;

/**
 * Replaces the compensation of the compensable task it is attached to, its error source, with a
 * compensation of its own. A task holds at most one programmable compensation.
 */
public class ProgrammableCompensation extends Shape {

	private static final long serialVersionUID = 1L;
	public static final String TYPE = "ProgrammableCompensation";

	private Shape errorSource;

	public ProgrammableCompensation(ShapesDiagram container, Shape errorSource, String labelString) {
		super(container);
		setSize(new Dimension(35, 25));
		taskLabel = new LabelElement(container, labelString, "");
		container.addChild(taskLabel);
		setName(labelString);
		this.errorSource = errorSource;
		errorSource.setAssociatedProgCompensation(this);
	}

	@Override
	public void setLocation(Point newLocation) {
		super.setLocation(newLocation);
		taskLabel.placeUnder(this);
	}

	public Shape getErrorSource() {
		return errorSource;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Drawn by its own figure; it has no icon.
	 */
	@Override
	public Image getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return getTaskLabel().getLabelString();
	}

	@Override
	public String getXmlDescription() {
		String xmlDesc = super.getXmlDescription();
		String source = "\n\t\t<errorSource id=\"" + errorSource.getId() + "\" name=\"" + errorSource.getName() + "\"/>";
		return xmlDesc.substring(0, xmlDesc.lastIndexOf("\n\t</task>")) + source + "\n\t</task>";
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter) {
		throw new UnsupportedOperationException();
	}
}
