package ca.elbetra.logic.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ca.elbetra.logic.cwf.engine.template.MCClassTemplate;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;

/** DVE and Java translation of a root net whose composite task names a subnet, run from the editor. */
class TranslationTest {

    EditorOperationsTest ops = new EditorOperationsTest();

    java.util.function.Predicate<org.eclipse.swt.widgets.Shell> reportOrError = shell -> shell.getData() instanceof org.eclipse.jface.dialogs.MessageDialog;

    @AfterEach
    void close() throws Exception {
        Workspace.closeEditors();
    }

    /** Opens name.cwf of the folder in the editor that ops drives. */
    void open(IFolder folder, String name) throws Exception {
        Workspace.write(folder.getFile(name + ".cwf"), ca.elbetra.logic.gui.util.XMLTaskReaderWriter.getProcessDescriptionInXML(new ShapesDiagram(true)));
        ops.editor = (ShapesEditor) Workspace.openEditor(folder.getFile(name + ".cwf"));
        ops.diagram = ops.editor.getModel();
    }

    static final String METHODS = "\tpublic void initialize() {}\n\tpublic void action() {}\n\tpublic void finalize() {}\n"
            + "\tpublic void abortInitialize() {}\n\tpublic void abort() {}\n\tpublic void abortFinalize() {}\n}\n";

    /**
     * Writes the task property file of every task of the open workflow: the file the task
     * properties wizard creates, with the methods the user fills in.
     */
    void writePropertyFiles(IFolder folder) throws Exception {
        String workflow = ops.editor.getWorkflowProperty().getWorkflowName();
        Workspace.folder(folder.getProject(), folder.getProjectRelativePath() + "/" + workflow);
        for (Shape shape : ops.diagram.getChildrenForOutlineView()) {
            if (!(shape instanceof InputCondition || shape instanceof OutputCondition)) {
                String template = MCClassTemplate.getInitialContent(shape, ops.editor.getWorkflowProperty().getPackageName());
                Workspace.write(folder.getFile(workflow + "/" + shape.getName() + ".java"),
                        template.substring(0, template.lastIndexOf('}')) + METHODS);
            }
        }
    }

    @Test
    void translatesBothNetsToDveAndJavaThatCompiles() throws Exception {
        ops.project = Workspace.project("trans");
        IFolder folder = Workspace.folder(ops.project, "src/demo");
        Workspace.write(folder.getFile("main.properties"), "rootNet=true\n");

        open(folder, "sub");
        ops.mark(ops.diagram.getInputCondition(), ops.diagram.getOutputCondition());
        assertNull(ops.run("Add Compensable Task/Compensable Task"));
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        int subShapes = ops.diagram.getChildrenForOutlineView().size();
        Workspace.closeEditors();

        open(folder, "main");
        ShapesDiagram main = ops.diagram;
        ops.mark(main.getInputCondition(), main.getOutputCondition());
        assertNull(ops.run("Add Traditional Task/Task"));
        Shape task = ops.first();
        ops.mark(task, main.getOutputCondition());
        assertNull(ops.run("Add Compensable Task/Parallel Block"));
        SplitTask split = (SplitTask) task.getTargetNodes().get(0);
        ops.mark(split.getTargetNodes().get(0), split.getTargetNodes().get(0));
        assertNull(ops.run("Add Error Handler/Forward Handler"));
        ops.mark(split.getTargetNodes().get(1), split.getTargetNodes().get(1));
        assertNull(ops.run("Add Programmable Compensation"));
        ops.mark(split.getCorrespondingJoinTask(), main.getOutputCondition());
        assertNull(ops.run("Add Compensable Task/Speculative Block"));
        ops.select(task);
        Workspace.answering("Make Composite Task", shell -> {
            Workspace.controls(shell, Text.class).get(0).setText("sub");
            Workspace.press(shell, "OK");
        }, ops.action("Make Composite Task")::run);
        ops.editor.doSave(null);
        writePropertyFiles(folder);

        List<String> report = Workspace.answering(reportOrError, null, ops.action("Translate to DVE")::run);
        assertEquals("Translate to DVE", report.get(0), report.toString());
        String dve = Files.readString(folder.getFile("main.dve").getLocation().toFile().toPath());
        assertEquals(main.getChildrenForOutlineView().size() + subShapes, dve.split("\nprocess ", -1).length - 1);
        assertTrue(dve.contains("int _Workflow_Composition_Ok = 1;"));
        assertTrue(dve.contains("int _main_" + main.getOutputCondition().getName() + "_SUC = 0;"), dve);
        assertTrue(dve.trim().endsWith("system async;"));

        report = Workspace.answering(reportOrError, null, ops.action("Generate Java")::run);
        assertEquals("Generate Java", report.get(0), report.toString());
        File container = folder.getLocation().toFile();
        for (String conf : new String[] { "InstanceInfo.hbm.xml", "WfInstance.hbm.xml", "applicationContext.xml", "clientApplicationContext.xml" }) {
            assertTrue(new File(container, "conf/" + conf).exists(), conf);
        }
        List<String> sources = new ArrayList<>();
        sources.add(new File(container, "util/Constants.java").getPath());
        for (String workflow : new String[] { "main", "sub" }) {
            for (File service : new File(container, workflow + "/service").listFiles()) {
                sources.add(service.getPath());
            }
        }
        // every task of both nets but the root net's input condition has its service class
        assertEquals(1 + main.getChildrenForOutlineView().size() - 1 + subShapes, sources.size());
        File engine = FileLocator.getBundleFileLocation(Platform.getBundle("ca.elbetra.logic.gui")).get();
        File out = Files.createTempDirectory("generated").toFile();
        List<String> args = new ArrayList<>(List.of("-d", out.getPath(), "-cp", engine.getPath(), "-proc:none", "-nowarn"));
        args.addAll(sources);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        assertEquals(0, compiler.run(null, null, errors, args.toArray(new String[0])), errors.toString());

        // a net that names itself as its subnet is refused
        ops.select(task);
        Workspace.answering("Make Composite Task", shell -> {
            Workspace.controls(shell, Text.class).get(0).setText("main");
            Workspace.press(shell, "OK");
        }, ops.action("Make Composite Task")::run);
        ops.editor.doSave(null);
        assertEquals("There is a cycle around workflow main. Cannot process cycle reference", ops.run("Translate to DVE"));
    }
}
