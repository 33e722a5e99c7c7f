/*
 * Models a compensable task in a workflow diagram and translates it into one of two outputs: a DVE
 * process for model checking, or a generated Java service plus an application-context tag.
 * translateToDVE and translateToJava are the entry points. Each one returns nothing if the task is
 * already marked translated, otherwise sets the mark and passes the workflow property to any
 * attached error handler and programmable compensation. It then uses the composite path when a
 * nested net name is set, or the atomic path otherwise. Finally it appends the translations of the
 * handler, the compensation and every non-join target. Both outputs describe the task as tokens
 * moving between integer counters: a guard tests that an input counter is positive, and the effect
 * decrements it and increments an output counter such as suc, abt or fail. Composite tasks also
 * own five cmp counters that start, end, abort and fail their nested net, and they pass these
 * counters to translateSubnet.
 */
package ca.elbetra.logic.gui.model.compensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodCmpAbort;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodCmpAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodFail;
import ca.elbetra.logic.cwf.mc.translator.DVETranslator;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.CompensableJoinTask;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

/**
 * Every helper called on this but not declared here comes from the superclass chain: the counter
 * names such as getSuc and getCmpStart, the context checks, the header and footer builders, and
 * the translated flag. Changing what those helpers return changes every transition and method body
 * built below.
 */
public class CompensableTask 	extends 	AtomicTask	{

	/**
	 * Kind tag returned by getType; as a public constant it can be compared with a shape's getType
	 * result without an instance.
	 */
	public static final String TYPE = "CompensableTask";

	/**
	 * Only forwards the owning diagram and the label text to AtomicTask.
	 */
	public CompensableTask(final ShapesDiagram container, final String labelString)	{
		super(container, labelString);
	}

	/**
	 * Both images are created once, when the class is initialised, and are shared by every
	 * instance, so neither getIcon nor getImage loads a file again. The larger image is exposed
	 * statically and the small icon per instance.
	 */
	private static final Image COMPENSABLE_TASK_IMAGE =
			createImage("icons/cmptask.png");
	private static final Image COMPENSABLE_TASK_ICON =
			createImage("icons/iconcmptask.png");
	private static final long serialVersionUID = 1L;

	

	@Override
	public String getType() {
		return TYPE;
	}

	
	@Override
	public Image getIcon() 
	{
		return COMPENSABLE_TASK_ICON;
	}
	
	
	/**
	 * Static so the diagram image can be obtained before any CompensableTask exists; instances
	 * report their small icon through getIcon instead.
	 */
	public static Image getImage() {
		return COMPENSABLE_TASK_IMAGE;
	}
	
	/**
	 * Renders the task as its label text alone, so anything that prints a task shows the label
	 * string.
	 */
	@Override
	public String toString() {
		return this.getTaskLabel().getLabelString();
	}
	
    
	/**
	 * Emits the DVE process for a task that wraps a nested net. The source's success token moves
	 * into cmpStart to launch the net. The cmpEnd, cmpAbtEnd and cmpFail tokens coming back from
	 * the net are turned into this task's suc, abt or fail. Error-handler and compensable-target
	 * transitions are added after the context-dependent ones. The result is the process text
	 * followed by the nested net's own translation.
	 */
	private String translateCompositeTask(
			final List<Shape> context, final WorkflowProperty wfProperty,
			final String cmpStart, final String cmpEnd, final String cmpAbtStart,
			final String cmpAbtEnd, final String cmpFail,
			final int cloneCounter, final boolean isFirstCmpableTask)
			throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException,
			ParserConfigurationException, SAXException {

		String dveCode = "";

		String body = "";

		// Every transition loops tr -> tr, so the process has one state and all of its behaviour
		// lives in the guards and effects on shared counters.
		final String stateVariable = "tr";
		dveCode += this.getHeaderDVE();

		// The state is registered and made initial here, before getDVEStateVariableStmt is
		// appended ahead of the body, so that statement is produced after the state exists.
		this.addDVEStateVariable(stateVariable);

		this.setInitialState(stateVariable);

		// The transition list opens with the trans keyword; entries are later joined with commas
		// and closed with a semicolon.
		body += "trans\n";
		
		final ErrorHandler errHandler = this.getAssociatedErrorHandler(); 
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		// All outputs start at 0 tokens. They are global because other shapes read them, in the
		// same way this task reads sourceNode.getSuc(this) in its own guards.
		this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getAbt(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getFail(), "int", "0");

		// The five cmp counters are this task's handshake with its nested net. They are passed to
		// translateSubnet at the end, so the subnet's transitions read and write these same
		// globals.
		this.addIntoGlobalDVEVariables(this.getCmpStart(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpEnd(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpAbtStart(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpAbtEnd(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpFail(), "int", "0");

		// Only the first source and the first target take part; an empty list makes get(0) throw
		// IndexOutOfBoundsException before any transition is built.
		final Shape sourceNode = this.getSourceNodes().get(0);
		final Shape targetNode = this.getTargetNodes().get(0);

		final List<String> allLines = new ArrayList<String>();

		List<String> lines = new ArrayList<String>();

		String line = "";
		String guard = "";
		String effect = "";

		// With a real context, each guard also checks the context state (ok or aborted), and
		// aborting transitions clear the context through resetContext.
		if (this.isContextReal(context)) {
			// Computed once, only to test whether the context has anything to reset. When it is
			// empty, the reset and its trailing comma are left out so the effect list has no empty
			// element.
			final String resetStmt = this.resetContext(context);
			// real context

			guard = this.chkContextOk(context) + " & "
					+ sourceNode.getSuc(this) + " > 0 ";

			// Launches the nested net. For example, with source suc at 1 and cmpStart at 0, firing
			// leaves suc at 0 and cmpStart at 1.
			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getCmpStart());

			// getTxLines returns a list rather than one line, so one logical transition can
			// contribute several entries; all of them are kept in order.
			lines = this.getTxLines(stateVariable, stateVariable, guard, effect);

			allLines.addAll(lines);

			guard = this.chkContextOk(context) + " & " + this.getCmpEnd()
					+ " > 0 ";

			// The text from isWinningSpecCompetition sits directly before the increment, so it has
			// to be empty or end with its own separator for the effect to remain a valid list.
			effect = this.decrVar(this.getCmpEnd()) + " , "
					+ this.isWinningSpecCompetition(targetNode)
					+ this.incrVar(this.getSuc());

			// Built directly instead of through getTxLines, so this cmpEnd transition is emitted
			// as a single line exactly as written.
			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);

			// When the context has aborted, a nested net that finished normally is not counted as
			// success. Its token goes to cmpAbtStart so the nested work is compensated.
			guard = this.chkContextAbt(context) + " & " + this.getCmpEnd()
					+ " > 0 ";

			effect = this.decrVar(this.getCmpEnd()) + " , ";
			// Same emptiness test as above; resetContext is called again to obtain the text
			// itself.
			if (resetStmt.length() > 0) {
				effect += this.resetContext(context) + ", ";
			}
			effect += this.incrVar(this.getCmpAbtStart());
			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);

			allLines.addAll(lines);

			// A backward handler's success still means this task aborted: the handler's suc token
			// becomes this task's abt, with no context check.
			if ((errHandler != null) && (errHandler instanceof BackwardHandler)) {
				guard = errHandler.getSuc() + " > 0 ";
				effect = this.decrVar(errHandler.getSuc()) + ", ";
				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}
				effect += this.incrVar(this.getAbt());
				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);
			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				// A forward handler recovers the task, so its success counts as this task's
				// success while the context is ok.
				guard = this.chkContextOk(context) + " & "
						+ errHandler.getSuc() + " > 0 ";

				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.isWinningSpecCompetition(targetNode)
						+ this.incrVar(this.getSuc());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

				// The same handler success under an aborted context becomes an abort and resets
				// the context instead.
				guard = this.chkContextAbt(context) + " & "
						+ errHandler.getSuc() + " > 0";

				effect = this.decrVar(errHandler.getSuc()) + " , ";
				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}
				effect += this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

				// If the forward handler itself aborts, the abort propagates to this task whatever
				// the context state is.
				guard = errHandler.getAbt() + " > 0 ";
				effect = this.decrVar(errHandler.getAbt()) + " , ";
				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}
				effect += this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

			}

		} else {
			// no real context

			guard = sourceNode.getSuc(this) + " > 0 ";

			// Without a context there are no context guards or resets; the source token goes
			// straight to cmpStart.
			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getCmpStart());

			lines = this.getTxLines(stateVariable, stateVariable, guard, effect);

			allLines.addAll(lines);

			guard = this.getCmpEnd() + " > 0 ";

			// Unlike the real-context version, no isWinningSpecCompetition text is inserted
			// between the decrement and the increment.
			effect = this.decrVar(this.getCmpEnd()) + " , "
					+ this.incrVar(this.getSuc());

			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + "; }";

			allLines.add(line);

			// cmpAbtEnd signals that the nested net finished compensating, which this task reports
			// as abt.
			guard = this.getCmpAbtEnd() + " > 0 ";

			effect = this.decrVar(this.getCmpAbtEnd()) + " , "
					+ this.incrVar(this.getAbt());

			if (isFirstCmpableTask && (progComp == null)) {
				// the first compensable task of the workflow also resets the
				// whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			// Also built by hand. When the reset is appended, firing it reports abt and resets the
			// composition in one step.
			line = stateVariable + " -> " + stateVariable + "{ guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);

			// A failure inside the nested net surfaces as this task's fail.
			guard = this.getCmpFail() + " > 0 ";

			effect = this.decrVar(this.getCmpFail()) + " , "
					+ this.incrVar(this.getFail());

			if (isFirstCmpableTask && (errHandler == null)) {
				// without an error handler the fail of the first compensable
				// task resets the whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			line = stateVariable + " -> " + stateVariable + "{ guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);

			// at this point we must check if there is an associated error
			// handler...
			if ((errHandler != null)
					&& (errHandler instanceof BackwardHandler)) {
				// Without a context, the backward handler's success turns into abt with no reset.
				guard = errHandler.getSuc() + " > 0 ";
				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.incrVar(this.getAbt());
				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);
			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				// Forward handler: its success becomes suc, and its abort, below, becomes abt,
				// with no context test in either.
				guard = errHandler.getSuc() + " > 0 ";

				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.incrVar(this.getSuc());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

				guard = errHandler.getAbt() + " > 0";

				effect = this.decrVar(errHandler.getAbt()) + " , "
						+ this.incrVar(this.getAbt());
				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);
			}
		}

		// The remaining transitions react when the following compensable target asks this task to
		// undo itself, which is read through targetNode.getRAbt(this). Their form depends on the
		// handler kind and on whether a programmable compensation is attached.
		if (this.isTargetCompensable(targetNode)
				&& ((errHandler != null) && (errHandler instanceof ForwardHandler))) {

			// This isTargetCompensable test repeats the outer one, so inside this block only
			// progComp decides. A programmable compensation's success is reported as this task's
			// abt.
			if (this.isTargetCompensable(targetNode) && (progComp != null)) {
				/**
				 * Compensable target with both a programmable compensation
				 * and a ForwardHandler
				 */

				guard = progComp.getSuc() + " > 0 ";

				effect = this.decrVar(progComp.getSuc()) + " , "
						+ this.incrVar(this.getAbt());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

			} else {

				// The compensation request is accepted only while the forward handler's mem
				// counter is 0. It then starts compensating the nested net through cmpAbtStart.
				guard = errHandler.getMem() + " == 0 & "
						+ targetNode.getRAbt(this) + " > 0";

				effect = this.decrVar(targetNode.getRAbt(this)) + " , "
						+ this.incrVar(this.getCmpAbtStart());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

				// Completion of that nested compensation is reported as abt.
				guard = this.getCmpAbtEnd() + " > 0";

				effect = this.decrVar(this.getCmpAbtEnd()) + " , "
						+ this.incrVar(this.getAbt());

				line = stateVariable + " -> " + stateVariable + " {guard "
						+ guard + "; effect " + effect + ";}";

				allLines.add(line);
			}
		} else if (this.isTargetCompensable(targetNode) && (progComp != null)) {

			// With a programmable compensation, its success takes the place of nested compensation
			// and counts as abt.
			guard = progComp.getSuc() + " > 0 ";

			effect = this.decrVar(progComp.getSuc()) + " , "
					+ this.incrVar(this.getAbt());

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);
			allLines.addAll(lines);

		} else if (this.isTargetCompensable(targetNode)) {

			// Plain compensable target: the request starts nested compensation, and cmpAbtEnd
			// returning from the net yields abt.
			guard = targetNode.getRAbt(this) + " > 0 ";

			effect = this.decrVar(targetNode.getRAbt(this)) + " , "
					+ this.incrVar(this.getCmpAbtStart());

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);
			allLines.addAll(lines);

			guard = this.getCmpAbtEnd() + " > 0 ";

			effect = this.decrVar(this.getCmpAbtEnd()) + " , "
					+ this.incrVar(this.getAbt());

			if (isFirstCmpableTask) {
				// the first compensable task of the workflow also resets the
				// whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + "; }";

			allLines.add(line);

			// Compensation itself can fail: cmpFail from the nested net becomes this task's fail.
			guard = this.getCmpFail() + " > 0 ";

			effect = this.decrVar(this.getCmpFail()) + " , "
					+ this.incrVar(this.getFail());
			// The cmpFail parameter, distinct from this task's own getCmpFail counter, is also
			// raised when it is given and no error handler exists, so the failure is signalled
			// outward too.
			if ((cmpFail != null) && (errHandler == null)) {
				effect += ", " + this.incrVar(cmpFail);
			}
			// Without an error handler nothing can absorb the failure, so the whole composition is
			// reset as well.
			if (errHandler == null) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}
			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);
		}

		// Puts a comma and a newline between entries but not after the last one. For example,
		// lines a, b and c give a, newline, b, newline, c, and the semicolon added next closes the
		// list.
		for (int i = 0; i < allLines.size(); i++) {
			body += allLines.get(i);
			if ((i + 1) < allLines.size()) {
				body += ",\n";
			}
		}

		body += ";\n";

		body += this.getFooterDVE();

		// The state declaration goes after the header and before the trans block, so the process
		// reads: header, state, transitions, footer.
		dveCode += this.getDVEStateVariableStmt();
		dveCode += body;

		// this code will start the translation of the nested workflow graph

		dveCode += this.getContainer().getTheTranslator().translateSubnet(
				this.getCompositeNet(), wfProperty, context,
				this.getCmpStart(), this.getCmpEnd(), this.getCmpAbtStart(),
				this.getCmpAbtEnd(), this.getCmpFail());

		// The nested net's translation follows this process. It uses this task's five cmp counters
		// as its entry and exit points, not the cmpStart-style parameters this method received.
		return dveCode;
	}

	/**
	 * Emits the DVE process for a task without a nested net. The same source guard appears on a
	 * success, an abort and a fail transition, so the model checker explores every outcome of
	 * running the task. Context, handler and compensable-target transitions follow the composite
	 * pattern but move tokens straight to suc, abt or fail.
	 */
	private String translateAtomicCompensableTask(final List<Shape> context,
			final WorkflowProperty wfProperty, final String cmpStart, final String cmpEnd,
			final String cmpAbtStart, final String cmpAbtEnd,
			final String cmpFail, final int cloneCounter,
			final boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException {

		String dveCode = "";

		String body = "";

		final String stateVariable = "tr";
		dveCode += this.getHeaderDVE();

		this.addDVEStateVariable(stateVariable);

		this.setInitialState(stateVariable);

		body += "trans\n";

		final ErrorHandler errHandler = this.getAssociatedErrorHandler();
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getAbt(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getFail(), "int", "0");

		// As in the composite case, only the first source and target are used, and an empty list
		// throws.
		final Shape sourceNode = this.getSourceNodes().get(0);
		final Shape targetNode = this.getTargetNodes().get(0);

		final List<String> allLines = new ArrayList<String>();

		List<String> lines = new ArrayList<String>();

		String line = "";
		String guard = "";
		String effect = "";

		if (this.isContextReal(context)) {
			// real context

			final String resetStmt = this.resetContext(context);

			guard = this.chkContextOk(context) + " & "
					+ sourceNode.getSuc(this) + " > 0 ";

			// Success path: the source token moves to suc, with the isWinningSpecCompetition text
			// in between.
			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.isWinningSpecCompetition(targetNode)
					+ this.incrVar(this.getSuc());

			lines = this.getTxLines(stateVariable, stateVariable, guard, effect);

			allLines.addAll(lines);

			// Same guard as the success transition, so success and abort are alternative outcomes
			// for the same token.
			guard = this.chkContextOk(context) + " & "
					+ sourceNode.getSuc(this) + " > 0 ";

			// The abort consumes the source token like the success does, but also resets the
			// context when there is something to reset.
			effect = this.decrVar(sourceNode.getSuc(this)) + " , ";

			if (resetStmt.length() > 0) {
				effect += this.resetContext(context) + ", ";
			}

			effect += this.incrVar(this.getAbt());

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);
			allLines.addAll(lines);

			// Third alternative for the same token: fail.
			guard = this.chkContextOk(context) + " & "
					+ sourceNode.getSuc(this) + " > 0";

			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getFail());

			if ((cmpFail != null) && (errHandler == null)) {
				effect += ", " + this.incrVar(cmpFail);
			}

			// With no error handler to catch the failure, the whole composition is reset as well.
			if (errHandler == null) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);

			// Under an aborted context, the source token leaves as an abort and the context is
			// reset.
			guard = this.chkContextAbt(context) + " & "
					+ sourceNode.getSuc(this) + " > 0 ";

			effect = this.decrVar(sourceNode.getSuc(this)) + " , ";

			if (resetStmt.length() > 0) {
				effect += this.resetContext(context) + ", ";
			}

			effect += this.incrVar(this.getAbt());

			if (isFirstCmpableTask) {
				// the first compensable task of the workflow also resets the
				// whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);

			allLines.addAll(lines);

			// Handler transitions match the composite version. A backward handler's success
			// becomes abt. A forward handler's success becomes suc under an ok context, or abt
			// under an aborted one. A forward handler's abort becomes abt.
			if ((errHandler != null) && (errHandler instanceof BackwardHandler)) {
				guard = errHandler.getSuc() + " > 0 ";
				effect = this.decrVar(errHandler.getSuc()) + " , ";
				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}
				effect += this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);
			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				guard = this.chkContextOk(context) + " & "
						+ errHandler.getSuc() + " > 0 ";

				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.isWinningSpecCompetition(targetNode)
						+ this.incrVar(this.getSuc());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

				guard = this.chkContextAbt(context) + " & "
						+ errHandler.getSuc() + " > 0";

				effect = this.decrVar(errHandler.getSuc()) + " , ";

				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}

				effect += this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

				guard = errHandler.getAbt() + " > 0 ";
				effect = this.decrVar(errHandler.getAbt()) + " , ";
				if (resetStmt.length() > 0) {
					effect += this.resetContext(context) + ", ";
				}
				effect += this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

			}

		} else {

			// no real context

			guard = sourceNode.getSuc(this) + " > 0 ";

			// No context: success, abort and fail all take the source token under the same plain
			// guard.
			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getSuc());

			lines = this.getTxLines(stateVariable, stateVariable, guard, effect);

			allLines.addAll(lines);

			guard = sourceNode.getSuc(this) + " > 0 ";

			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getAbt());

			if (isFirstCmpableTask) {
				// the first compensable task of the workflow also resets the
				// whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);

			allLines.addAll(lines);

			guard = sourceNode.getSuc(this) + " > 0 ";

			effect = this.decrVar(sourceNode.getSuc(this)) + " , "
					+ this.incrVar(this.getFail());

			// The outward cmpFail increment and the composition reset apply only when no error
			// handler exists.
			if ((cmpFail != null) && (errHandler == null)) {
				effect += ", " + this.incrVar(cmpFail);
			}

			if (errHandler == null) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);

			// Handler transitions without context checks or resets, as in the composite version.
			if ((errHandler != null)
					&& (errHandler instanceof BackwardHandler)) {
				guard = errHandler.getSuc() + " > 0 ";
				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.incrVar(this.getAbt());
				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);
			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				guard = errHandler.getSuc() + " > 0 ";

				effect = this.decrVar(errHandler.getSuc()) + " , "
						+ this.incrVar(this.getSuc());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);

				allLines.addAll(lines);

				guard = errHandler.getAbt() + " > 0";

				effect = this.decrVar(errHandler.getAbt()) + " , "
						+ this.incrVar(this.getAbt());

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

			}

		}

		// Compensation requests from a compensable target. With no nested net, the task reports
		// abt directly, or fail, for the same request.
		if (this.isTargetCompensable(targetNode)
				&& ((errHandler != null) && (errHandler instanceof ForwardHandler))) {

			if (this.isTargetCompensable(targetNode) && (progComp != null)) {
				/**
				 * Compensable target with both a programmable compensation
				 * and a ForwardHandler
				 */
				guard = progComp.getSuc() + " > 0 ";

				effect = this.decrVar(progComp.getSuc()) + " , "
						+ this.incrVar(this.getAbt());

				lines = this.getTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

			} else {

				// The request is taken only while the forward handler's mem counter is 0.
				guard = errHandler.getMem() + " == 0 & "
						+ targetNode.getRAbt(this) + " > 0";

				effect = this.decrVar(targetNode.getRAbt(this)) + " , "
						+ this.incrVar(this.getAbt());

				if (isFirstCmpableTask) {
					// the first compensable task of the workflow also resets
					// the whole composition
					effect += ", "
							+ DVETranslator.getWorkflowResetComposition();
				}

				lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
						effect);
				allLines.addAll(lines);

				// Same guard again, so a compensation request can end in fail instead of abt.
				guard = errHandler.getMem() + " == 0 & "
						+ targetNode.getRAbt(this) + " > 0 ";

				effect = this.decrVar(targetNode.getRAbt(this)) + " , "
						+ this.incrVar(this.getFail());

				if ((cmpFail != null) && (errHandler == null)) {
					effect += ", " + this.incrVar(cmpFail);
				}

				line = stateVariable + " -> " + stateVariable + " { guard "
						+ guard + "; " + "effect " + effect + ";}";

				allLines.add(line);
			}
		} else if (this.isTargetCompensable(targetNode) && (progComp != null)) {

			// A programmable compensation's success is this task's abt.
			guard = progComp.getSuc() + " > 0 ";

			effect = this.decrVar(progComp.getSuc()) + " , "
					+ this.incrVar(this.getAbt());

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);
			allLines.addAll(lines);

		} else if (this.isTargetCompensable(targetNode)) {

			// Two transitions on the same target request. Either compensation succeeds (abt, also
			// resetting the composition for the first compensable task), or it fails (fail, with
			// the outward signal and a reset when no handler exists).
			guard = targetNode.getRAbt(this) + " > 0 ";

			effect = this.decrVar(targetNode.getRAbt(this)) + " , "
					+ this.incrVar(this.getAbt());

			if (isFirstCmpableTask) {
				// the first compensable task of the workflow also resets the
				// whole composition
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			lines = this.getAbtTxLines(stateVariable, stateVariable, guard,
					effect);

			allLines.addAll(lines);

			guard = targetNode.getRAbt(this) + " > 0 ";

			effect = this.decrVar(targetNode.getRAbt(this)) + " , "
					+ this.incrVar(this.getFail());

			if ((cmpFail != null) && (errHandler == null)) {
				effect += ", " + this.incrVar(cmpFail);
			}
			if (errHandler == null) {
				effect += ", " + DVETranslator.getWorkflowResetComposition();
			}

			line = stateVariable + " -> " + stateVariable + " { guard " + guard
					+ "; " + "effect " + effect + ";}";

			allLines.add(line);
		}

		// Same comma join as the composite version.
		for (int i = 0; i < allLines.size(); i++) {
			body += allLines.get(i);
			if ((i + 1) < allLines.size()) {
				body += ",\n";
			}
		}

		body += ";\n";

		body += this.getFooterDVE();

		dveCode += this.getDVEStateVariableStmt();
		dveCode += body;

		// Only this task's process is returned; there is no nested net to translate.
		return dveCode;

	}

	/**
	 * Entry point of the DVE translation for this task and, recursively, for every shape reachable
	 * after it.
	 */
	@Override
	public String translateToDVE(final List<Shape> context,
			final WorkflowProperty wfProperty, final String cmpStart, final String cmpEnd,
			final String cmpAbtStart, final String cmpAbtEnd,
			final String cmpFail, final int cloneCounter,
			final boolean isFirstCmpableTask) throws ca.elbetra.logic.gui.exception.InternalError, ParseException,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParserConfigurationException, SAXException {

		// The flag is set before any recursion. When a cycle or a second path in the graph reaches
		// this task again, it contributes an empty string instead of a duplicate process.
		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);

		String dveCode = "";

		final ErrorHandler errHandler = this.getAssociatedErrorHandler();
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		// The handler and the compensation need the workflow property before their own
		// translateToDVE calls below.
		if (errHandler != null) {
			errHandler.setwProperty(wfProperty);
		}

		if (progComp != null) {
			progComp.setwProperty(wfProperty);
		}

		// Composite only when the flag is set and the nested net name is non-empty; a flagged task
		// with a null or empty name is translated as atomic.
		if (this.isCompositeFlag()
				&& (this.getCompositeNet() != null)
				&& (this.getCompositeNet().length() > 0)) {

			dveCode += this.translateCompositeTask(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, isFirstCmpableTask);
		} else {
			dveCode += this.translateAtomicCompensableTask(context, wfProperty,
					cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter,
					isFirstCmpableTask);
		}

		// Output order is fixed: this task, its error handler, its programmable compensation, then
		// its targets.
		if (errHandler != null) {
			dveCode += errHandler.translateToDVE(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, isFirstCmpableTask);
		}

		if (progComp != null) {
			dveCode += progComp.translateToDVE(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, isFirstCmpableTask);
		}

		final List<Shape> targetNodes = this.getTargetNodes();

		// Targets are translated with isFirstCmpableTask false, so along this walk only the task
		// the caller started with can receive true. Join tasks are not translated from this loop.
		for (final Shape target : targetNodes) {

			if (target instanceof CompensableJoinTask) {
				// join tasks are skipped here
				continue;
			}

			dveCode += target.translateToDVE(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
		}

		return dveCode;
	}

	/**
	 * Decides whether the shape after this task can ask for compensation. An OutputCondition
	 * counts when the workflow is true compensable. A compensable task counts only when the first
	 * connection returned by getSourceConnections(false) has a corresponding edge.
	 */
	private boolean isTargetCompensable(final Shape target) {

		if (target instanceof OutputCondition
				&& this.wProperty.isTrueCompensableFlag()) {

			// the target is an output condition and the workflow is true
			// compensable
			return true;

		} else if (Utility.isCompensableTask(target)) {

			// the target is a compensable task
			final Connection conn = this.getSourceConnections(
					false).get(0);
			// A null edge means the link is not treated as compensable, so no compensation
			// transitions are built for it. An empty connection list makes get(0) throw first.
			if (conn.getCorrespondingEdge() == null) {

				// but this is not true compensable
				return false;

			}

			return true;
		}

		return false;
	}


	/**
	 * Builds the Java service for a composite task using the same token logic as
	 * translateCompositeTask, but as guarded method bodies instead of DVE transitions. It writes
	 * the service with createJavaServiceFile and returns the app-context tag followed by the
	 * nested net's translation.
	 */
	private String translateCompositeTaskJ(
			final List<Shape> context, final WorkflowProperty wfProperty,
			final String cmpStart, final String cmpEnd, final String cmpAbtStart,
			final String cmpAbtEnd, final String cmpFail,
			final int cloneCounter)
			throws ca.elbetra.logic.gui.exception.InternalError, ParseException, FileNotFoundException,
			IOException, CoreException, ClassNotFoundException,
			ParserConfigurationException, SAXException {
		String appContextTag = "";
		// The header flags differ from the atomic version's in the last two positions, and this
		// variant also emits the cmpAction and cmpAbort methods.
		String javaCode = this.getHeaderJava(true, true, false, false, true, true);
		// Each branch below registers its guard with mao under a tag (_ACTION, _ABORT, _FAIL,
		// _CMP_ACTION, _CMP_ABORT) and adds a guarded block to the builder with the matching name.
		// Keep each tag paired with its builder as done below.
		final MethodAvailableOperation mao = new MethodAvailableOperation();
		final MethodAction maction = new MethodAction();
		final MethodAbort mabort = new MethodAbort();
		final MethodFail mfail = new MethodFail();
		final MethodCmpAbort mcmpAbort = new MethodCmpAbort();
		final MethodCmpAction mcmpAction = new MethodCmpAction();

		final ErrorHandler errHandler = this.getAssociatedErrorHandler(); 
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		// The DVE global counters are registered on the Java path too, so both translations
		// declare the same variable set.
		this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getAbt(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getFail(), "int", "0");

		this.addIntoGlobalDVEVariables(this.getCmpStart(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpEnd(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpAbtStart(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpAbtEnd(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getCmpFail(), "int", "0");

		final Shape sourceNode = this.getSourceNodes().get(0);
		final Shape targetNode = this.getTargetNodes().get(0);

		String guard = "";

		if (this.isContextReal(context)) {
			guard = this.chkContextOkJ(context) + " & "
					+ this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_CMP_ACTION");

			// Every block follows the same order: condition, decrement of the input counter,
			// increment of the output counter, then a return. Each block mirrors one DVE
			// transition.
			mcmpAction.createCondition(guard);
			mcmpAction.addDecrStmt(sourceNode.getSuc(this));
			mcmpAction.addIncrStmt(this.getCmpStart());
			mcmpAction.addReturnStmt();

			guard = this.chkContextOkJ(context) + " & "
					+ this.mapStmt(this.getCmpEnd(), " > 0 ");

			mao.createCondition(guard, "_ACTION");

			maction.createCondition(guard);
			maction.addDecrStmt(this.getCmpEnd());
			// isWinningSpecCompetitionJ writes into maction directly, between the decrement and
			// the increment, as its DVE counterpart does in the effect string.
			this.isWinningSpecCompetitionJ(targetNode, maction);
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();

			guard = this.chkContextAbtJ(context) + " & "
					+ this.mapStmt(this.getCmpEnd(), " > 0 ");

			mao.createCondition(guard, "_CMP_ABORT");

			mcmpAbort.createCondition(guard);
			mcmpAbort.addDecrStmt(this.getCmpEnd());
			// Unlike the DVE path, the Java reset is added every time rather than only when it is
			// non-empty.
			mcmpAbort.addAnotherStmt(this.resetContextJ(context));
			mcmpAbort.addIncrStmt(this.getCmpAbtStart());
			mcmpAbort.addReturnStmt();

			if ((errHandler != null) && (errHandler instanceof BackwardHandler)) {

				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				guard = this.chkContextOkJ(context) + " & "
						+ this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ACTION");

				maction.createCondition(guard);
				maction.addDecrStmt(errHandler.getSuc());
				this.isWinningSpecCompetitionJ(targetNode, maction);
				maction.addIncrStmt(this.getSuc());
				maction.addReturnStmt();

				guard = this.chkContextAbtJ(context) + " & "
						+ this.mapStmt(errHandler.getSuc(), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

				guard = this.mapStmt(errHandler.getAbt(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getAbt());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			}

		} else {
			guard = this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_CMP_ACTION");

			mcmpAction.createCondition(guard);
			mcmpAction.addDecrStmt(sourceNode.getSuc(this));
			mcmpAction.addIncrStmt(this.getCmpStart());
			mcmpAction.addReturnStmt();

			// No context: the nested net's end becomes success, and its compensation end becomes
			// abort, without context checks.
			guard = this.mapStmt(this.getCmpEnd(), " > 0 ");

			mao.createCondition(guard, "_ACTION");

			maction.createCondition(guard);
			maction.addDecrStmt(this.getCmpEnd());
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();

			guard = this.mapStmt(this.getCmpAbtEnd(), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(this.getCmpAbtEnd());
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			if ((errHandler != null) && (errHandler instanceof BackwardHandler)) {

				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {
				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ACTION");

				maction.createCondition(guard);
				maction.addDecrStmt(errHandler.getSuc());
				maction.addIncrStmt(this.getSuc());
				maction.addReturnStmt();

				guard = this.mapStmt(errHandler.getAbt(), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getAbt());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			}

		}

		// Compensable-target handling mirrors the DVE version, with a _CMP_ABORT block starting
		// nested compensation.
		if (this.isTargetCompensable(targetNode)
				&& ((errHandler != null) && (errHandler instanceof ForwardHandler))) {

			if (this.isTargetCompensable(targetNode) && (progComp != null)) {
				/**
				 * Compensable target with both a programmable compensation
				 * and a ForwardHandler
				 */

				guard = this.mapStmt(progComp.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(progComp.getSuc());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else {

				// The same mem == 0 condition as the DVE version gates the compensation request.
				guard = this.mapStmt(errHandler.getMem(), " == 0 ") + " & "
						+ this.mapStmt(targetNode.getRAbt(this), " > 0");

				mao.createCondition(guard, "_CMP_ABORT");

				mcmpAbort.createCondition(guard);
				mcmpAbort.addDecrStmt(targetNode.getRAbt(this));
				mcmpAbort.addIncrStmt(this.getCmpAbtStart());
				mcmpAbort.addReturnStmt();

				guard = this.mapStmt(this.getCmpAbtEnd(), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(this.getCmpAbtEnd());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			}
		} else if (this.isTargetCompensable(targetNode) && (progComp != null)) {

			guard = this.mapStmt(progComp.getSuc(), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(progComp.getSuc());
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

		} else if (this.isTargetCompensable(targetNode)) {

			guard = this.mapStmt(targetNode.getRAbt(this), " > 0 ");

			mao.createCondition(guard, "_CMP_ABORT");

			mcmpAbort.createCondition(guard);
			mcmpAbort.addDecrStmt(targetNode.getRAbt(this));
			mcmpAbort.addIncrStmt(this.getCmpAbtStart());
			mcmpAbort.addReturnStmt();

			guard = this.mapStmt(this.getCmpAbtEnd(), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(this.getCmpAbtEnd());
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			// In the composite Java path, cmpFail returning from the nested net is handled only in
			// this plain compensable-target branch.
			guard = this.mapStmt(this.getCmpFail(), " > 0 ");

			mao.createCondition(guard, "_FAIL");

			mfail.createCondition(guard);
			mfail.addDecrStmt(this.getCmpFail());
			mfail.addIncrStmt(this.getFail());
			if ((cmpFail != null) && (errHandler == null)) {
				mfail.addIncrStmt(cmpFail);
			}
			mfail.addReturnStmt();
		}

		// Methods are emitted in this fixed order between the header and the footer, including
		// builders that received no condition.
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += mfail.toString();
		javaCode += mcmpAction.toString();
		javaCode += mcmpAbort.toString();
		javaCode += this.getFooterJava();

		// createJavaServiceFile is called before translateSubnet, so this task's service is
		// produced before any nested one.
		createJavaServiceFile(javaCode);

		appContextTag = this.getAppContextTag();
		// The returned tag holds this task's entry followed by the nested net's, which uses this
		// task's cmp counters as its boundary.
		appContextTag += this.getContainer().getTheTranslator().translateSubnet(
				this.getCompositeNet(), wfProperty, context,
				this.getCmpStart(), this.getCmpEnd(), this.getCmpAbtStart(),
				this.getCmpAbtEnd(), this.getCmpFail());

		return appContextTag;
	}

	/**
	 * Java counterpart of translateAtomicCompensableTask. Success, abort and fail share one source
	 * guard, so the service offers all three outcomes; handler and compensable-target cases add
	 * further guarded blocks.
	 */
	private String translateAtomicCompensableTaskJ(final List<Shape> context,
			final WorkflowProperty wfProperty, final String cmpStart, final String cmpEnd,
			final String cmpAbtStart, final String cmpAbtEnd,
			final String cmpFail, final int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException {

		// Header flags with the last two false; only the action, abort and fail methods are built
		// here.
		String javaCode = this.getHeaderJava(true, true, false, false, false, false);

		final MethodAvailableOperation mao = new MethodAvailableOperation();
		final MethodAction maction = new MethodAction();
		final MethodAbort mabort = new MethodAbort();
		final MethodFail mfail = new MethodFail();

		final ErrorHandler errHandler = this.getAssociatedErrorHandler(); 
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		this.addIntoGlobalDVEVariables(this.getSuc(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getAbt(), "int", "0");
		this.addIntoGlobalDVEVariables(this.getFail(), "int", "0");

		final Shape sourceNode = this.getSourceNodes().get(0);
		final Shape targetNode = this.getTargetNodes().get(0);

		String guard = "";

		if (this.isContextReal(context)) {
			guard = this.chkContextOkJ(context) + " & "
					+ this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			// The same source guard is registered under _ACTION, _ABORT and _FAIL, matching the
			// three alternative DVE transitions.
			mao.createCondition(guard, "_ACTION");

			maction.createCondition(guard);
			maction.addDecrStmt(sourceNode.getSuc(this));
			this.isWinningSpecCompetitionJ(targetNode, maction);
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();

			guard = this.chkContextOkJ(context) + " & "
					+ this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(sourceNode.getSuc(this));
			mabort.addAnotherStmt(this.resetContextJ(context));
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			guard = this.chkContextOkJ(context) + " & "
					+ this.mapStmt(sourceNode.getSuc(this), " > 0");

			mao.createCondition(guard, "_FAIL");

			mfail.createCondition(guard);
			mfail.addDecrStmt(sourceNode.getSuc(this));
			mfail.addIncrStmt(this.getFail());

			// The outward cmpFail increment is added only without an error handler, as in the DVE
			// version.
			if ((cmpFail != null) && (errHandler == null)) {
				mfail.addIncrStmt(cmpFail);
			}

			mfail.addReturnStmt();

			guard = this.chkContextAbtJ(context) + " & "
					+ this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(sourceNode.getSuc(this));
			mabort.addAnotherStmt(this.resetContextJ(context));
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			if ((errHandler != null) && (errHandler instanceof BackwardHandler)) {

				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {

				guard = this.chkContextOkJ(context) + " & "
						+ this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ACTION");

				maction.createCondition(guard);
				maction.addDecrStmt(errHandler.getSuc());
				this.isWinningSpecCompetitionJ(targetNode, maction);
				maction.addIncrStmt(this.getSuc());
				maction.addReturnStmt();

				guard = this.chkContextAbtJ(context) + " & "
						+ this.mapStmt(errHandler.getSuc(), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

				guard = this.mapStmt(errHandler.getAbt(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getAbt());
				mabort.addAnotherStmt(this.resetContextJ(context));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();
			}

		} else {

			// No context: three blocks on the same source guard, for success, abort and fail.
			guard = this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_ACTION");

			maction.createCondition(guard);
			maction.addDecrStmt(sourceNode.getSuc(this));
			maction.addIncrStmt(this.getSuc());
			maction.addReturnStmt();

			guard = this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(sourceNode.getSuc(this));
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			guard = this.mapStmt(sourceNode.getSuc(this), " > 0 ");

			mao.createCondition(guard, "_FAIL");

			mfail.createCondition(guard);
			mfail.addDecrStmt(sourceNode.getSuc(this));
			mfail.addIncrStmt(this.getFail());

			if ((cmpFail != null) && (errHandler == null)) {
				mfail.addIncrStmt(cmpFail);
			}

			mfail.addReturnStmt();

			if ((errHandler != null)
					&& (errHandler instanceof BackwardHandler)) {

				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getSuc());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else if ((errHandler != null)
					&& (errHandler instanceof ForwardHandler)) {
				guard = this.mapStmt(errHandler.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ACTION");

				maction.createCondition(guard);
				maction.addDecrStmt(errHandler.getSuc());
				maction.addIncrStmt(this.getSuc());
				maction.addReturnStmt();

				guard = this.mapStmt(errHandler.getAbt(), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(errHandler.getAbt());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			}

		}

		if (this.isTargetCompensable(targetNode)
				&& ((errHandler != null) && (errHandler instanceof ForwardHandler))) {

			if (this.isTargetCompensable(targetNode) && (progComp != null)) {
				/**
				 * Compensable target with both a programmable compensation
				 * and a ForwardHandler
				 */

				guard = this.mapStmt(progComp.getSuc(), " > 0 ");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(progComp.getSuc());
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

			} else {

				// Compensation request gated on the forward handler's mem counter being 0. It can
				// end as an abort or, in the next block, as a fail.
				guard = this.mapStmt(errHandler.getMem(), " == 0 ") + " & "
						+ this.mapStmt(targetNode.getRAbt(this), " > 0");

				mao.createCondition(guard, "_ABORT");

				mabort.createCondition(guard);
				mabort.addDecrStmt(targetNode.getRAbt(this));
				mabort.addIncrStmt(this.getAbt());
				mabort.addReturnStmt();

				guard = this.mapStmt(errHandler.getMem(), " == 0 ") + "& "
						+ this.mapStmt(targetNode.getRAbt(this), " > 0 ");

				mao.createCondition(guard, "_FAIL");

				mfail.createCondition(guard);
				mfail.addDecrStmt(targetNode.getRAbt(this));
				mfail.addIncrStmt(this.getFail());
				mfail.addReturnStmt();

			}
		} else if (this.isTargetCompensable(targetNode) && (progComp != null)) {

			// A programmable compensation's success is reported as this task's abort.
			guard = this.mapStmt(progComp.getSuc(), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(progComp.getSuc());
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

		} else if (this.isTargetCompensable(targetNode)) {

			// A target request yields abort or fail. Only the fail block raises the outward
			// cmpFail, and only when there is no handler.
			guard = this.mapStmt(targetNode.getRAbt(this), " > 0 ");

			mao.createCondition(guard, "_ABORT");

			mabort.createCondition(guard);
			mabort.addDecrStmt(targetNode.getRAbt(this));
			mabort.addIncrStmt(this.getAbt());
			mabort.addReturnStmt();

			guard = this.mapStmt(targetNode.getRAbt(this), " > 0 ");

			mao.createCondition(guard, "_FAIL");

			mfail.createCondition(guard);
			mfail.addDecrStmt(targetNode.getRAbt(this));
			mfail.addIncrStmt(this.getFail());
			if ((cmpFail != null) && (errHandler == null)) {
				mfail.addIncrStmt(cmpFail);
			}
			mfail.addReturnStmt();

		}

		// Only the four method builders used by atomic tasks are emitted.
		javaCode += mao.toString();
		javaCode += maction.toString();
		javaCode += mabort.toString();
		javaCode += mfail.toString();
		javaCode += this.getFooterJava();

		createJavaServiceFile(javaCode);

		// Returns only this task's app-context tag; the generated Java goes to the service file.
		return this.getAppContextTag();

	}

	/**
	 * Entry point of the Java translation. It mirrors translateToDVE but first loads the
	 * properties file, and it collects app-context tags instead of DVE text.
	 */
	@Override
	public String translateToJava(final List<Shape> context,
			final WorkflowProperty wfProperty, final String cmpStart, final String cmpEnd,
			final String cmpAbtStart, final String cmpAbtEnd,
			final String cmpFail, final int cloneCounter) throws ca.elbetra.logic.gui.exception.InternalError, ParseException,
			FileNotFoundException, IOException, CoreException,
			ClassNotFoundException, ParserConfigurationException, SAXException {

		// Same guard against duplicate output as translateToDVE. The flag is shared by both
		// translations, so a task already translated to DVE yields an empty string here unless the
		// flag has been cleared.
		if (this.isTranslated()) {
			return "";
		}
		this.setTranslated(true);

		String appContextTag = "";

		// Done before the handler and the compensation receive wfProperty and before any code is
		// generated.
		this.readPropertiesFile(wfProperty);

		final ErrorHandler errHandler = this.getAssociatedErrorHandler();
		final ProgrammableCompensation progComp = this
				.getAssociatedProgCompensation();

		if (errHandler != null) {
			errHandler.setwProperty(wfProperty);
		}

		if (progComp != null) {
			progComp.setwProperty(wfProperty);
		}

		// Same composite test as the DVE path: the flag plus a non-empty nested net name.
		if (this.isCompositeFlag()
				&& (this.getCompositeNet() != null)
				&& (this.getCompositeNet().length() > 0)) {

			appContextTag += this.translateCompositeTaskJ(context, wfProperty,
					cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		} else {
			appContextTag += this.translateAtomicCompensableTaskJ(context,
					wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		if (errHandler != null) {
			appContextTag += errHandler.translateToJava(context, wfProperty,
					cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		if (progComp != null) {
			appContextTag += progComp.translateToJava(context, wfProperty,
					cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		final List<Shape> targetNodes = this.getTargetNodes();

		// Targets are walked recursively with join tasks skipped, as in translateToDVE; their tags
		// are appended after this task's own.
		for (final Shape target : targetNodes) {
			if (target instanceof CompensableJoinTask) {
				// join tasks are skipped here
				continue;
			}

			appContextTag += target.translateToJava(context, wfProperty, cmpStart,
					cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		return appContextTag;

	}

	
}
