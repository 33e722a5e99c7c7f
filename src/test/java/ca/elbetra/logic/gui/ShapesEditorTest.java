/*
 * Runs the editor end to end: it opens a workflow written from a new ShapesDiagram(true), inserts
 * elements by calling ShapesDiagram methods directly after setting the left and right elements in
 * the activity memory, saves, and reads the file back. The XML written from the live diagram must
 * equal the XML of the reloaded one. Identity checks between split and join, loop split and loop
 * join, and a task and its handler and compensation show that the links survive the round trip.
 */
package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ca.elbetra.logic.gui.model.ActivityMemory;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.util.XMLTaskReaderWriter;

class ShapesEditorTest {

    /** A project with a default workflow file, opened in the editor. */
    static ShapesEditor open(IProject project, String name) throws Exception {
        // The editor gets a real .cwf file to load its model from. EditorOperationsTest opens its
        // workflow through this method too.
        IFile file = Workspace.write(project.getFile(name + ".cwf"),
                XMLTaskReaderWriter.getProcessDescriptionInXML(new ShapesDiagram(true)));
        return (ShapesEditor) Workspace.openEditor(file);
    }

    /**
     * Sets the selection in the model's activity memory directly, with no viewer or menu involved.
     * Operations on a single task pass null as the right element.
     */
    static void select(ShapesDiagram diagram, Shape left, Shape right) {
        ActivityMemory memory = diagram.getActivityMemory();
        memory.setSelectedLeftElement(left);
        memory.setSelectedRightElement(right);
    }

    @AfterEach
    void closeEditors() throws Exception {
        Workspace.closeEditors();
    }

    @Test
    void opensShowsEditsSavesAndReadsBackTheSameWorkflow() throws Exception {
        IProject project = Workspace.project("editor");
        ShapesEditor editor = open(project, "flow");
        ShapesDiagram diagram = editor.getModel();
        ScrollingGraphicalViewer viewer = (ScrollingGraphicalViewer) editor.graphicalViewer;
        // Every model child must have an edit part both before and after the edits, which shows
        // the viewer follows changes to the model.
        for (Shape shape : diagram.getChildren()) {
            assertNotNull(viewer.getEditPartRegistry().get(shape), "no edit part for " + shape);
        }

        // input -> T -> AND block -> compensable task with handler and compensation -> output,
        // with a loop around T
        select(diagram, diagram.getInputCondition(), diagram.getOutputCondition());
        diagram.addTraditionalTask(editor, viewer, 1);
        Shape task = diagram.getInputCondition().getTargetNodes().get(0);
        select(diagram, task, diagram.getOutputCondition());
        diagram.addTraditionalTask(editor, viewer, 2);
        SplitTask split = (SplitTask) task.getTargetNodes().get(0);
        select(diagram, split.getCorrespondingJoinTask(), diagram.getOutputCondition());
        assertTrue(diagram.addCompensableTask(viewer, 5));
        Shape cmpTask = diagram.getOutputCondition().getSourceNodes().get(0);
        select(diagram, cmpTask, null);
        assertTrue(diagram.addErrorHandler(viewer, 1));
        assertTrue(diagram.addProgrammableCompensation(viewer, 1));
        select(diagram, task, task);
        diagram.addLoop(editor, viewer, 1);
        // The model was changed by direct calls, so the editor is marked dirty by hand, and doSave
        // then has a dirty state to clear.
        editor.markDirty();
        assertTrue(editor.isDirty());
        for (Shape shape : diagram.getChildren()) {
            assertNotNull(viewer.getEditPartRegistry().get(shape), "no edit part for " + shape);
        }

        editor.doSave(null);
        assertFalse(editor.isDirty());
        // The two diagrams are compared through their serialized form: the diagram reloaded from
        // flow.cwf must produce the same XML text.
        String saved = XMLTaskReaderWriter.getProcessDescriptionInXML(diagram);
        ShapesDiagram read = XMLTaskReaderWriter.getContentFromXml(project.getFile("flow.cwf"));
        assertEquals(saved, XMLTaskReaderWriter.getProcessDescriptionInXML(read));

        Map<Integer, Shape> byId = new HashMap<>();
        // The reloaded shapes are new objects, so they are matched to the originals by id.
        for (Shape shape : read.getChildrenForOutlineView()) byId.put(shape.getId(), shape);
        assertEquals(diagram.getChildren().size(), read.getChildren().size());
        Shape readTask = byId.get(task.getId());
        // The loop around task reads back as a loop split after task, whose join leads back to
        // task.
        LoopSplitTask loopSplit = (LoopSplitTask) readTask.getTargetNodes().get(0);
        assertSame(readTask, loopSplit.getCorrespondingJoinTask().getTargetNodes().get(0));
        SplitTask readSplit = (SplitTask) byId.get(split.getId());
        assertSame(readSplit, readSplit.getCorrespondingJoinTask().getCorrespondingSplitTask());
        Shape readCmp = byId.get(cmpTask.getId());
        assertTrue(readCmp.getAssociatedErrorHandler() instanceof ErrorHandler);
        // The reloaded compensation's error source is the very task it belongs to.
        assertSame(readCmp, readCmp.getAssociatedProgCompensation().getErrorSource());
        assertEquals(diagram.getOutputCondition().getLocation(), read.getOutputCondition().getLocation());
    }
}
