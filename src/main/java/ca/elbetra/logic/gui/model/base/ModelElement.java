package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.gui.model.ShapesDiagram;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base of every element of a workflow diagram: property-change support for the edit parts, the
 * property source the Properties view uses, the diagram that holds the element, its depth in the
 * layout, and whether it is a composite task standing for a subnet.
 */
public abstract class ModelElement implements IPropertySource, Serializable {

	private static final long serialVersionUID = 1;
	private static final IPropertyDescriptor[] EMPTY_ARRAY = new IPropertyDescriptor[0];

	private transient PropertyChangeSupport pcsDelegate = new PropertyChangeSupport(this);

	private ShapesDiagram container;

	/** Vertical depth in the layout (rows); 0 means not yet counted. */
	protected int maxDepth;

	/** Column of the element on its branch. */
	private int myHorizontalDepth;

	private boolean compositeFlag = false;

	/** Name of the subnet workflow a composite task stands for. */
	private String compositeNet = "";

	public ModelElement(ShapesDiagram container) {
		this.container = container;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (l == null) {
			throw new IllegalArgumentException();
		}
		pcsDelegate.addPropertyChangeListener(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (l != null) {
			pcsDelegate.removePropertyChangeListener(l);
		}
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (pcsDelegate.hasListeners(property)) {
			pcsDelegate.firePropertyChange(property, oldValue, newValue);
		}
	}

	public ShapesDiagram getContainer() {
		return container;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public int getMyHorizontalDepth() {
		return myHorizontalDepth;
	}

	public void setMyHorizontalDepth(int myHorizontalDepth) {
		this.myHorizontalDepth = myHorizontalDepth;
	}

	public boolean isCompositeFlag() {
		return compositeFlag;
	}

	public void setCompositeFlag(boolean compositeFlag) {
		this.compositeFlag = compositeFlag;
	}

	public String getCompositeNet() {
		return compositeNet;
	}

	public void setCompositeNet(String compositeNet) {
		this.compositeNet = compositeNet;
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return EMPTY_ARRAY;
	}

	public Object getPropertyValue(Object id) {
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}
}
