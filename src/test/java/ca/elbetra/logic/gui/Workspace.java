package ca.elbetra.logic.gui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helper: projects, folders and files in the running workspace, event-loop waits, and the
 * workbench. The workbench is reached by reflection: a test fragment that named the types of
 * the split package org.eclipse.ui would import that package from one of its two bundles and hide
 * the other from the plug-in.
 */
public class Workspace {

    public static Object call(Object target, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Object workbench() throws Exception {
        return Class.forName("org.eclipse.ui.PlatformUI").getMethod("getWorkbench").invoke(null);
    }

    public static Object page() throws Exception {
        return call(call(workbench(), "getActiveWorkbenchWindow"), "getActivePage");
    }

    public static Object activeEditor() throws Exception {
        return call(page(), "getActiveEditor");
    }

    public static void closeEditors() throws Exception {
        call(page(), "closeAllEditors", false);
    }

    public static Object openEditor(IFile file) throws Exception {
        Class<?> ide = Class.forName("org.eclipse.ui.ide.IDE");
        return ide.getMethod("openEditor", Class.forName("org.eclipse.ui.IWorkbenchPage"), IFile.class, boolean.class)
                .invoke(null, page(), file, true);
    }

    public static IProject project(String name) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        return project;
    }

    /** A folder path such as "src/demo" inside the project, created with its parents. */
    public static IFolder folder(IProject project, String path) throws CoreException {
        IFolder folder = null;
        String prefix = "";
        for (String segment : path.split("/")) {
            folder = project.getFolder(prefix + segment);
            if (!folder.exists()) {
                folder.create(true, true, null);
            }
            prefix += segment + "/";
        }
        return folder;
    }

    public static IFile write(IFile file, String text) throws CoreException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(in, true, false, null);
        } else {
            file.create(in, true, null);
        }
        return file;
    }

    /** Runs the event loop until the condition holds or 10 s pass. */
    public interface Answer {
        void answer(Shell shell) throws Exception;
    }

    /**
     * Runs the action; a dialog it opens whose shell title is title is answered, or just closed
     * when answer is null. Returns the texts of the dialog's labels that are not empty, and an
     * empty list when no dialog opened.
     */
    public static List<String> answering(String title, Answer answer, Runnable action) {
        return answering(shell -> title.equals(shell.getText()), answer, action);
    }

    /** The same for a dialog of the given class. */
    public static List<String> answering(Class<?> dialog, Answer answer, Runnable action) {
        return answering(shell -> dialog.isInstance(shell.getData()), answer, action);
    }

    public static List<String> answering(java.util.function.Predicate<Shell> which, Answer answer, Runnable action) {
        Display display = Display.getCurrent();
        List<String> labels = new ArrayList<>();
        Runnable poll = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && labels.isEmpty() && which.test(shell)) {
                        collect(shell, Label.class, labels, l -> ((Label) l).getText());
                        labels.removeIf(String::isEmpty);
                        labels.add(0, shell.getText());
                        try {
                            if (answer == null) {
                                shell.close();
                            } else {
                                answer.answer(shell);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, poll);
        action.run();
        display.timerExec(-1, poll);
        return labels;
    }

    /** The controls of a kind under a composite, in order, mapped. */
    public static <T> void collect(Control control, Class<?> kind, List<T> out, java.util.function.Function<Control, T> map) {
        if (kind.isInstance(control)) {
            out.add(map.apply(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, kind, out, map);
            }
        }
    }

    public static <T extends Control> List<T> controls(Control root, Class<T> kind) {
        List<T> out = new ArrayList<>();
        collect(root, kind, out, c -> kind.cast(c));
        return out;
    }

    /** Presses the button whose text, without mnemonics, is text. */
    public static void press(Control root, String text) {
        for (Button button : controls(root, Button.class)) {
            if (button.getText().replace("&", "").equals(text)) {
                button.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static boolean waitFor(Condition condition) throws Exception {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return condition.holds();
    }
}
