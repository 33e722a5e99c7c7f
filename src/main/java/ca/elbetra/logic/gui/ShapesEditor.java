/*
 * Loads a workflow diagram and its property from the edited file and shows the diagram in a GEF
 * viewer whose palette has only selection and marquee tools. Saving writes both back. Dirty state
 * combines the command stack with a flag that markDirty raises for edits made outside commands,
 * and a successful save clears both. The editor also answers cross-workflow questions by reading
 * the properties of every workflow in the same container, using its own in-memory property in
 * place of the one on disk.
 */
package ca.elbetra.logic.gui;

import ca.elbetra.logic.gui.actions.ShapesContextMenuProvider;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.parts.ShapesEditPartFactory;
import ca.elbetra.logic.gui.util.WorkflowPropertyManager;
import ca.elbetra.logic.gui.util.XMLTaskReaderWriter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IEditorInput;

/**
 * The GEF editor for *.cwf workflow files.
 */
public class ShapesEditor extends GraphicalEditorWithFlyoutPalette {

	/**
	 * Read by the dialogs, which pass it to the diagram's operations.
	 */
	public GraphicalViewer graphicalViewer;
	/**
	 * Assigned in setInput, which runs before the viewer is built, so initializeGraphicalViewer
	 * can display it.
	 */
	private ShapesDiagram diagram;
	private WorkflowProperty property;
	/**
	 * Set by operations that change the model without a command.
	 */
	private boolean modelChanged = false;

	public ShapesEditor() {
		// The edit domain owns the command stack that isDirty and commandStackChanged consult.
		setEditDomain(new DefaultEditDomain(this));
	}

	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		IFile file = getFile();
		try {
			// If the file cannot be read, the error is logged and an empty diagram is opened
			// instead of failing. The property is still read and attached.
			diagram = XMLTaskReaderWriter.getContentFromXml(file);
		} catch (Exception e) {
			log("Cannot read " + file.getFullPath(), e);
			diagram = new ShapesDiagram(true);
		}
		property = WorkflowPropertyManager.readPropertyFile(file);
		diagram.setTheProp(property);
		setPartName(file.getName());
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setEditPartFactory(new ShapesEditPartFactory());
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer));
		viewer.setContextMenu(new ShapesContextMenuProvider(viewer, this));
		// This is the only place the public field is set, so it stays null until the viewer is
		// configured.
		graphicalViewer = viewer;
	}

	@Override
	protected void initializeGraphicalViewer() {
		super.initializeGraphicalViewer();
		getGraphicalViewer().setContents(diagram);
	}

	@Override
	protected PaletteRoot getPaletteRoot() {
		PaletteRoot root = new PaletteRoot();
		PaletteGroup tools = new PaletteGroup("Tools");
		SelectionToolEntry selection = new SelectionToolEntry();
		tools.add(selection);
		tools.add(new MarqueeToolEntry());
		root.add(tools);
		root.setDefaultEntry(selection);
		return root;
	}

	@Override
	public void commandStackChanged(EventObject event) {
		// Fired on every stack change, so undoing back to the save point clears the dirty marker.
		firePropertyChange(PROP_DIRTY);
		super.commandStackChanged(event);
	}

	@Override
	public boolean isDirty() {
		// doSave resets both parts. If either part is still set, the editor stays dirty.
		return getCommandStack().isDirty() || modelChanged;
	}

	public void markDirty() {
		modelChanged = true;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		IFile file = getFile();
		try {
			// The XML bytes use the platform default charset. Passing true forces the write even
			// if the resource is out of sync, and false keeps no local history. If a CoreException
			// is thrown, the save point and flag are not reset.
			file.setContents(new ByteArrayInputStream(XMLTaskReaderWriter.getProcessDescriptionInXML(diagram).getBytes()),
					true, false, monitor);
			WorkflowPropertyManager.writePropertyFile(getWorkflowProperty(), file);
			getCommandStack().markSaveLocation();
			modelChanged = false;
			firePropertyChange(PROP_DIRTY);
		} catch (CoreException e) {
			log("Cannot save " + file.getFullPath(), e);
			ErrorDialog.openError(getSite().getShell(), "Save failed", null, e.getStatus());
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Save As is refused, so the empty doSaveAs below is not offered.
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	public ShapesDiagram getModel() {
		return diagram;
	}

	public WorkflowProperty getWorkflowProperty() {
		return property;
	}

	/**
	 * The properties of all workflows in the container of the edited file, with this editor's own
	 * property in place of the one read from its file, so unsaved settings are seen.
	 */
	public List<WorkflowProperty> getAllWorkflowProperty() {
		// The list is copied so the substitution does not change what the manager returned. For
		// example, with A and B in the folder while editing A, the result holds B from its file
		// and this editor's A.
		List<WorkflowProperty> all = new ArrayList<WorkflowProperty>(WorkflowPropertyManager.getAllProperties(getFileContainer()));
		for (int i = 0; i < all.size(); i++) {
			if (isThisWorkflow(all.get(i)))
				all.set(i, property);
		}
		return all;
	}

	public boolean anotherRootNetExists() {
		for (WorkflowProperty prop : getAllWorkflowProperty()) {
			if (!isThisWorkflow(prop) && prop.isRootNetFlag())
				return true;
		}
		return false;
	}

	/**
	 * Returns the property of another workflow in the container that holds a composite task
	 * referring to the net, or null. Workflows whose file cannot be read are skipped.
	 */
	public WorkflowProperty referenceToTheNetExists(String netName) {
		IContainer container = getFileContainer();
		// Each other workflow's cwf file is read from disk, so unsaved edits in other open editors
		// are not seen. A workflow whose file cannot be read is skipped.
		for (WorkflowProperty prop : getAllWorkflowProperty()) {
			if (isThisWorkflow(prop))
				continue;
			ShapesDiagram other;
			try {
				other = XMLTaskReaderWriter.getContentFromXml(container.getFile(new Path(prop.getWorkflowName() + ".cwf")));
			} catch (Exception e) {
				continue;
			}
			for (Shape shape : other.getChildren()) {
				if (shape.isCompositeFlag() && netName.equals(shape.getCompositeNet()))
					return prop;
			}
		}
		return null;
	}

	private boolean isThisWorkflow(WorkflowProperty prop) {
		// Workflows are matched by name only. If this editor has no property, or a name is null,
		// nothing matches.
		return property != null && prop.getWorkflowName() != null
				&& prop.getWorkflowName().equals(property.getWorkflowName());
	}

	/**
	 * The edited file. The file editor input is asked through its adapter, which needs no class of
	 * the split org.eclipse.ui package held by org.eclipse.ui.ide.
	 */
	public IFile getFile() {
		return getEditorInput().getAdapter(IFile.class);
	}

	private IContainer getFileContainer() {
		return getFile().getParent();
	}

	private void log(String message, Exception e) {
		// Errors go to the plugin log under the plugin id. Each caller decides whether to also
		// tell the user.
		ShapesPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "ca.elbetra.logic.gui", message, e));
	}
}
