/*
 * Shows a table of the outgoing branches of one selected split task, with each branch's order and
 * guard condition parsed from the workflow's property file. createControl first runs initialize,
 * which reads that file, parses its variables and picks a branch parser by the task's type.
 * fillTable then lists the result as table rows. Selecting a row marks the matching outgoing
 * connection as the diagram's selected branch and reloads the diagram into the editor's viewer.
 */
package ca.elbetra.logic.gui.dialogs;

import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.cwf.parser.VariableParser;
import ca.elbetra.logic.gui.ShapesEditor;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TaskPropertyBranchPage extends WizardPage {

    /**
     * Starts empty, so the table just has no rows when the task type matches no parser or parsing
     * fails early.
     */
    private List<Branch> branches = new ArrayList<Branch>();
    private ShapesDiagram content;
    private Shape selectedTask;
    ShapesEditor shapesEditor;
    private File propFile;

    public TaskPropertyBranchPage(ShapesEditor shapesEditor, ShapesDiagram content, Shape selectedTask, File propFile) {
        super("TaskPropertyWizard");
        setTitle("Task Properties");
        setDescription("Review your branch order and guard conditions");
        this.content = content;
        this.selectedTask = selectedTask;
        this.propFile = propFile;
        this.shapesEditor = shapesEditor;

    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new FillLayout());
        // Must run before fillTable, which reads the branches that initialize sets.
        initialize();

        // create the desired layout for this wizard page
        Table table = new Table(container, SWT.NONE);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn[] column = new TableColumn[3];
        column[0] = new TableColumn(table, SWT.NONE);
        column[0].setText("Branch Number");
        column[1] = new TableColumn(table, SWT.NONE);
        column[1].setText("Order");
        column[2] = new TableColumn(table, SWT.RIGHT);
        column[2].setText("Guard Condition");

        fillTable(table);

        // Columns are packed after the rows are added so each one fits its widest cell.
        for (int i = 0, n = column.length; i < n; i++) {
            column[i].pack();
        }
        setControl(container);
    }

    private void fillTable(final Table table) {

        // Redraw is paused while rows are added so the table repaints once at the end.
        table.setRedraw(false);

        Iterator<Branch> iterator = branches.iterator();
        Branch br = null;

        while (iterator.hasNext()) {
            br = iterator.next();
            TableItem item = new TableItem(table, SWT.NONE);
            int c = 0;
            // The first cell must stay "Branch " followed by the number, because the selection
            // listener parses that text back into a branch number.
            item.setText(c++, "Branch " + br.getBranchNumber());
            item.setText(c++, br.getOrderNumber() + "");
            item.setText(c++, br.getCondition());

        }
        table.setRedraw(true);
        table.addListener(SWT.Selection, new Listener() {

            public void handleEvent(Event e) {
                TableItem[] selection = table.getSelection();
                if (selection == null || selection.length == 0)
                    return;
                // getText() returns column 0, e.g. "Branch 3": the space is at index 6, substring
                // gives " 3", trim gives "3", so brNo is 3 and connection index 2 is used. This
                // assumes branch numbers are 1-based positions in the task's source connection
                // list.
                String brString = selection[0].getText();
                int index = brString.indexOf(" ");
                brString = brString.substring(index);
                brString = brString.trim();
                int brNo = Integer.parseInt(brString);
                Connection selectedBr = null;
                // Loop splits index into the full source connection list; other split types index
                // into getSourceConnections(false).
                if (selectedTask instanceof LoopSplitTask) {
                    selectedBr = (Connection) selectedTask.getSourceConnections().get(brNo - 1);
                } else {
                    selectedBr = selectedTask.getSourceConnections(false).get(brNo - 1);
                }
                content.getActivityMemory().setSelectedBranch(selectedBr);
                // Reloads the whole diagram into the editor's viewer after the selected branch
                // changes.
                ScrollingGraphicalViewer sViewer = (ScrollingGraphicalViewer) shapesEditor.graphicalViewer;
                sViewer.setContents(content);
            }

        });
    }

    private void initialize() {
        try {
            String fileContent = MethodParser.getFileContent(propFile.getAbsolutePath());
            // The same enumInfos list is handed to the variable parser first and then to the
            // condition parsers; the order-only parser for alternative splits does not take it.
            List<EnumInfo> enumInfos = new ArrayList<EnumInfo>();
            VariableParser.parseFileForVariable(fileContent, propFile.getAbsolutePath(), enumInfos,
                    shapesEditor.getWorkflowProperty());

            // XOR and loop splits get both condition and order, OR and internal splits get
            // condition only, and alternative splits get order only. Any other task type leaves
            // branches unchanged.
            if (selectedTask instanceof XorSplitTask) {
                branches =
                        MethodParser.parseBranchConditionAndOrder(selectedTask, fileContent, enumInfos,
                                propFile.getAbsolutePath());
            } else if (selectedTask instanceof LoopSplitTask) {
                branches = MethodParser.parseBranchConditionAndOrder(selectedTask, fileContent, enumInfos,
                        propFile.getAbsolutePath());
            } else if (selectedTask instanceof OrSplitTask) {
                branches = MethodParser.parseBranchConditionOnly(selectedTask, fileContent, enumInfos,
                        propFile.getAbsolutePath());
            } else if (selectedTask instanceof AlternativeSplitTask) {
                branches = MethodParser.parseBranchOrderOnly(selectedTask, fileContent,
                        propFile.getAbsolutePath());
            } else if (selectedTask instanceof InternalSplitTask) {
                branches =
                        MethodParser.parseBranchConditionOnly(selectedTask, fileContent, enumInfos, propFile.getAbsolutePath());
            }

        } catch (Exception ex) {
            // Any failure becomes the page's error message and marks the page incomplete. branches
            // keeps whatever it held before, so the table may be empty.
            updateStatus(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

    }

    private void updateStatus(String message) {
        setErrorMessage(message);
        // A null message clears the error and marks the page complete. initialize passes a non-null
        // text even for an exception that has no message.
        setPageComplete(message == null);
    }

}
