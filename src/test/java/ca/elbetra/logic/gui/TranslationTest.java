/*
 * Builds workflows through EditorOperationsTest's menu helpers, writes each task's property file
 * from its class template, runs the editor's Translate to DVE and Generate Java entries, and
 * inspects the files they write. Each test uses src/demo of its own project, where main.properties
 * makes main the root net, so main is translated together with any subnet its composite task
 * names. In each test the nets are saved and their property files written before translation runs.
 * The last test also compiles the generated services against the plugin bundle with the system
 * Java compiler.
 */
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
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;

/** DVE and Java translation of a root net whose composite task names a subnet, run from the editor. */
class TranslationTest {

    EditorOperationsTest ops = new EditorOperationsTest();

    /**
     * Matches any shell that holds a MessageDialog, so translate collects both the success report
     * and any error dialog.
     */
    java.util.function.Predicate<org.eclipse.swt.widgets.Shell> reportOrError = shell -> shell.getData() instanceof org.eclipse.jface.dialogs.MessageDialog;

    @AfterEach
    void close() throws Exception {
        Workspace.closeEditors();
    }

    /** Opens name.cwf of the folder in the editor that ops drives. */
    void open(IFolder folder, String name) throws Exception {
        // Each call writes a new default diagram over name.cwf, then points ops at the new editor
        // and its model.
        Workspace.write(folder.getFile(name + ".cwf"), ca.elbetra.logic.gui.util.XMLTaskReaderWriter.getProcessDescriptionInXML(new ShapesDiagram(true)));
        ops.editor = (ShapesEditor) Workspace.openEditor(folder.getFile(name + ".cwf"));
        ops.diagram = ops.editor.getModel();
    }

    /**
     * Empty bodies for the six methods of a task property class, followed by the class's closing
     * brace. Tests cut that brace off with lastIndexOf('}') when they need to append more members.
     */
    static final String METHODS = "\tpublic void initialize() {}\n\tpublic void action() {}\n\tpublic void finalize() {}\n"
            + "\tpublic void abortInitialize() {}\n\tpublic void abort() {}\n\tpublic void abortFinalize() {}\n}\n";

    /**
     * Writes the task property file of every task of the open workflow: the file the task
     * properties wizard creates, with the methods the user fills in.
     */
    void writePropertyFiles(IFolder folder) throws Exception {
        String workflow = ops.editor.getWorkflowProperty().getWorkflowName();
        // Property files go in a folder named after the workflow next to the .cwf file, for
        // example src/demo/main for main.
        Workspace.folder(folder.getProject(), folder.getProjectRelativePath() + "/" + workflow);
        for (Shape shape : ops.diagram.getChildrenForOutlineView()) {
            // Input and output conditions get no property file, and every other shape in the
            // outline view gets one.
            if (!(shape instanceof InputCondition || shape instanceof OutputCondition)) {
                String template = MCClassTemplate.getInitialContent(shape, ops.editor.getWorkflowProperty().getPackageName());
                Workspace.write(folder.getFile(workflow + "/" + shape.getName() + ".java"),
                        template.substring(0, template.lastIndexOf('}')) + METHODS);
            }
        }
    }

    /** The folder src/demo of a new project, where the workflow main is the root net. */
    IFolder rootNetFolder(String project) throws Exception {
        ops.project = Workspace.project(project);
        IFolder folder = Workspace.folder(ops.project, "src/demo");
        // The settings test shows that a project accepts only one root net, and here main claims
        // it.
        Workspace.write(folder.getFile("main.properties"), "rootNet=true\n");
        return folder;
    }

    void makeComposite(Shape task, String subnet) {
        ops.select(task);
        Workspace.answering("Make Composite Task", shell -> {
            Workspace.controls(shell, Text.class).get(0).setText(subnet);
            Workspace.press(shell, "OK");
        }, ops.action("Make Composite Task")::run);
    }

    /** Inserts the entry's element between the input and the output condition of the open workflow. */
    Shape insert(String entry) {
        ops.mark(ops.diagram.getInputCondition(), ops.diagram.getOutputCondition());
        assertNull(ops.run(entry));
        return ops.first();
    }

    /** Replaces the property file of the shape by its template with the given members. */
    void writePropertyFile(IFolder folder, Shape shape, String members) throws Exception {
        String template = MCClassTemplate.getInitialContent(shape, ops.editor.getWorkflowProperty().getPackageName());
        Workspace.write(folder.getFile(ops.editor.getWorkflowProperty().getWorkflowName() + "/" + shape.getName() + ".java"),
                template.substring(0, template.lastIndexOf('}')) + members + "}\n");
    }

    /**
     * Runs the entry and expects the first collected dialog text to be the entry's own name, with
     * the whole list shown if it is not. Then it reads the written file from disk through its
     * file-system location.
     */
    String translate(IFolder folder, String action, String file) throws Exception {
        List<String> report = Workspace.answering(reportOrError, null, ops.action(action)::run);
        assertEquals(action, report.get(0), report.toString());
        return Files.readString(folder.getFile(file).getLocation().toFile().toPath());
    }

    @Test
    void reducedModelKeepsWhatTheBranchConditionsRead() throws Exception {
        IFolder folder = rootNetFolder("reduce");
        open(folder, "main");
        Shape split = insert("Add Traditional Task/XOR Block");
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        // the condition reads c, the finalize writes the property's variable from e: both come from d
        writePropertyFile(folder, split, "\tint c;\n\tint d;\n\tint e;\n"
                + "\tpublic void initialize() {\n\t\td = order.getAmount();\n\t}\n"
                + "\tpublic void action() {\n\t\tc = d;\n\t\te = d;\n\t}\n"
                + "\tpublic void finalize() {\n\t\torder.setTotal(e);\n\t}\n"
                + "\tpublic boolean branchCondition(int brNo) {\n\t\tif (brNo == 1) return c > 0;\n\t\treturn c <= 0;\n\t}\n"
                + "\tpublic int getBranchOrder(int brNo) {\n\t\treturn 1;\n\t}\n");
        // The expected effect shows getAmount and setTotal becoming order_amount and order_total,
        // with the chain through d, c and e kept in order because both the condition and the LTL
        // property depend on it.
        Workspace.write(folder.getFile("property.ltl"), "#define done (order_total > 0)\n");
        String dve = translate(folder, "Translate to DVE", "main.dve");
        assertTrue(dve.contains("effect d = order_amount, c = d , e = d , order_total = e,"), dve);
    }

    @Test
    void failureInsideASubnetResetsTheComposition() throws Exception {
        IFolder folder = rootNetFolder("nested");
        open(folder, "sub");
        // sub gets two compensable tasks in a row, and main then gets one compensable task that is
        // made composite on sub.
        insert("Add Compensable Task/Compensable Task");
        ops.mark(ops.first(), ops.diagram.getOutputCondition());
        assertNull(ops.run("Add Compensable Task/Compensable Task"));
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        Workspace.closeEditors();
        open(folder, "main");
        insert("Add Compensable Task/Compensable Task");
        makeComposite(ops.first(), "sub");
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        String dve = translate(folder, "Translate to DVE", "main.dve");
        String composite = ops.first().getName();
        // Counts the lines that raise the composite task's _CFail counter. Each of the three must
        // also reset _Workflow_Composition_Ok to 0.
        List<String> failures = dve.lines().filter(line -> line.contains("_main_" + composite + "_CFail + 1")).toList();
        assertEquals(3, failures.size(), dve);
        for (String failure : failures) {
            assertTrue(failure.contains("_Workflow_Composition_Ok = 0"), failure);
        }
    }

    @Test
    void internalChoiceOutsideABlockTakesTheSourceTokenToABranch() throws Exception {
        IFolder folder = rootNetFolder("choice");
        open(folder, "main");
        Shape split = insert("Add Compensable Task/Internal Choice Block");
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        // METHODS without its closing brace, then a branch condition that always holds, and the
        // brace added by writePropertyFile.
        writePropertyFile(folder, split, METHODS.substring(0, METHODS.lastIndexOf('}'))
                + "\tpublic boolean branchCondition(int brNo) {\n\t\treturn 1 == 1;\n\t}\n");
        // Generated services are named workflow_task_1.java and sit under workflow/service.
        String java = translate(folder, "Generate Java", "main/service/main_" + split.getName() + "_1.java");
        // the token is taken first, so a branch asks its condition alone
        assertTrue(java.contains("if ( getBranchCondition(instanceId, 1) )"), java);
        assertTrue(java.contains("if ( getBranchCondition(instanceId, 2) )"), java);
    }

    @Test
    void translatesBothNetsToDveAndJavaThatCompiles() throws Exception {
        IFolder folder = rootNetFolder("trans");

        open(folder, "sub");
        insert("Add Compensable Task/Compensable Task");
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        // The shape count of sub is taken before its editor closes, to check the combined totals
        // later.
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
        // Marking one branch task as both ends puts the forward handler on the first branch and
        // the programmable compensation on the second.
        ops.mark(split.getTargetNodes().get(0), split.getTargetNodes().get(0));
        assertNull(ops.run("Add Error Handler/Forward Handler"));
        ops.mark(split.getTargetNodes().get(1), split.getTargetNodes().get(1));
        assertNull(ops.run("Add Programmable Compensation"));
        ops.mark(split.getCorrespondingJoinTask(), main.getOutputCondition());
        assertNull(ops.run("Add Compensable Task/Speculative Block"));
        ops.mark(main.getOutputCondition().getSourceNodes().get(0), main.getOutputCondition());
        assertNull(ops.run("Add Traditional Task/OR Block"));
        // The OR block's join is the output condition's first source. The OR split, whose branch
        // condition is written below, is reached through that join.
        Shape orSplit = ((JoinTask) main.getOutputCondition().getSourceNodes().get(0)).getCorrespondingSplitTask();
        // task is made composite only after the blocks are in place, and it names sub, which was
        // saved above.
        makeComposite(task, "sub");
        ops.editor.doSave(null);
        writePropertyFiles(folder);
        writePropertyFile(folder, orSplit, METHODS.substring(0, METHODS.lastIndexOf('}'))
                + "\tpublic boolean branchCondition(int brNo) {\n\t\treturn 1 == 1;\n\t}\n");

        List<String> report = Workspace.answering(reportOrError, null, ops.action("Translate to DVE")::run);
        assertEquals("Translate to DVE", report.get(0), report.toString());
        String dve = Files.readString(folder.getFile("main.dve").getLocation().toFile().toPath());
        // Splitting on a newline followed by "process " with limit -1 gives one more piece than
        // there are process declarations. The count must equal all outline shapes of main plus
        // those of sub.
        assertEquals(main.getChildrenForOutlineView().size() + subShapes, dve.split("\nprocess ", -1).length - 1);
        assertTrue(dve.contains("int _Workflow_Composition_Ok = 1;"));
        assertTrue(dve.contains("int _main_" + main.getOutputCondition().getName() + "_SUC = 0;"), dve);
        assertTrue(dve.trim().endsWith("system async;"));

        report = Workspace.answering(reportOrError, null, ops.action("Generate Java")::run);
        assertEquals("Generate Java", report.get(0), report.toString());
        // Generate Java writes into the folder's file-system location: conf for the four XML
        // files, util/Constants.java, and one service folder per workflow.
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
        // the engine calls cmpAction of the composite traditional task for its _CMP_ACTION
        String composite = Files.readString(new File(container, "main/service/main_" + task.getName() + "_1.java").toPath());
        assertTrue(composite.contains("implements ActionInterface, CmpActionInterface{"), composite);
        assertTrue(composite.contains("public void cmpAction(long instanceId)"), composite);
        // and the engine runs the subnet's tasks that the context names
        String context = Files.readString(new File(container, "conf/applicationContext.xml").toPath());
        assertTrue(context.contains("class=\"demo.sub.service.sub_InputCondition_1\""), context);
        // the user writes the OR split's branch condition, as the README says
        File branching = new File(container, "main/service/main_" + orSplit.getName() + "_1.java");
        String source = Files.readString(branching.toPath());
        // A getBranchCondition that returns true is appended inside the generated OR split class,
        // before its final brace.
        Files.writeString(branching.toPath(), source.substring(0, source.lastIndexOf('}'))
                + "\tpublic boolean getBranchCondition(long instanceId, int branchIndex) { return true; }\n}\n");
        File engine = FileLocator.getBundleFileLocation(Platform.getBundle("ca.elbetra.logic.gui")).get();
        File out = Files.createTempDirectory("generated").toFile();
        // Uses the plugin bundle's location on disk as the classpath, turns off annotation
        // processing and warnings, and writes classes to a temporary directory.
        List<String> args = new ArrayList<>(List.of("-d", out.getPath(), "-cp", engine.getPath(), "-proc:none", "-nowarn"));
        args.addAll(sources);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        // run returns 0 on success. Diagnostics go to errors and become the failure message.
        assertEquals(0, compiler.run(null, null, errors, args.toArray(new String[0])), errors.toString());

        // a net that names itself as its subnet is refused
        makeComposite(task, "main");
        ops.editor.doSave(null);
        assertEquals("There is a cycle around workflow main. Cannot process cycle reference", ops.run("Translate to DVE"));
    }
}
