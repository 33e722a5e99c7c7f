/*
 * Builds the model elements for the editor's insert operations, choosing the concrete class from
 * an insert code and naming each element with a kind prefix followed by container.getNextId().
 * Split and join tasks read the same codes, so a block's split and join built from one code are of
 * matching kinds, e.g. 6 gives ParSplit and ParJoin. Loop tasks take no code, and error handlers
 * and programmable compensations also receive the shape they belong to.
 */
package ca.elbetra.logic.gui.model;

import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
import ca.elbetra.logic.gui.model.compensable.AlternativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.BackwardHandler;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.compensable.ForwardHandler;
import ca.elbetra.logic.gui.model.compensable.InternalJoinTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.compensable.ParallelJoinTask;
import ca.elbetra.logic.gui.model.compensable.ParallelSplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.compensable.SpeculativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.SpeculativeSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.AndJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.XorJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

/**
 * Creates the elements the editor's operations insert, each named after its kind and the next
 * free id of the diagram. Insert codes: 1 uncompensable task, 2 AND, 3 XOR and 4 OR block; 5
 * compensable task, 6 parallel, 7 alternative, 8 speculative and 9 internal choice block. Error
 * handler codes: 1 forward handler, 2 backward handler.
 */
public class TaskFactory {

	public static AtomicTask createAtomicTask(ShapesDiagram container, int insertCode) {
		// Only code 5 gives a compensable task; every other value, including the block codes,
		// gives an uncompensable one.
		if (insertCode == 5) {
			return new CompensableTask(container, "CmpTask" + container.getNextId());
		}
		return new UnCompensableTask(container, "Task" + container.getNextId());
	}

	public static SplitTask createSplitTask(ShapesDiagram container, int insertCode) {
		// The id is fetched before the switch, so with a next id of 7, code 3 yields XorSplit7.
		int id = container.getNextId();
		switch (insertCode) {
		case 2: return new AndSplitTask(container, "AndSplit" + id);
		case 3: return new XorSplitTask(container, "XorSplit" + id);
		case 4: return new OrSplitTask(container, "OrSplit" + id);
		case 6: return new ParallelSplitTask(container, "ParSplit" + id);
		case 7: return new AlternativeSplitTask(container, "AltSplit" + id);
		case 8: return new SpeculativeSplitTask(container, "SpecSplit" + id);
		case 9: return new InternalSplitTask(container, "IntSplit" + id);
		// Codes 1 and 5 and any value outside 2 to 9 have no split and fail here with the code in
		// the message.
		default: throw new IllegalArgumentException("No split task for insert code " + insertCode);
		}
	}

	public static JoinTask createJoinTask(ShapesDiagram container, int insertCode) {
		int id = container.getNextId();
		switch (insertCode) {
		case 2: return new AndJoinTask(container, "AndJoin" + id);
		case 3: return new XorJoinTask(container, "XorJoin" + id);
		case 4: return new OrJoinTask(container, "OrJoin" + id);
		case 6: return new ParallelJoinTask(container, "ParJoin" + id);
		case 7: return new AlternativeJoinTask(container, "AltJoin" + id);
		case 8: return new SpeculativeJoinTask(container, "SpecJoin" + id);
		case 9: return new InternalJoinTask(container, "IntJoin" + id);
		// Rejects the same codes as createSplitTask, so the two factories stay in step.
		default: throw new IllegalArgumentException("No join task for insert code " + insertCode);
		}
	}

	/**
	 * Each loop task is named from its own getNextId call.
	 */
	public static LoopSplitTask createLoopSplit(ShapesDiagram container) {
		return new LoopSplitTask(container, "LoopSplit" + container.getNextId());
	}

	public static LoopJoinTask createLoopJoin(ShapesDiagram container) {
		return new LoopJoinTask(container, "LoopJoin" + container.getNextId());
	}

	public static ErrorHandler createErrorHandler(ShapesDiagram container, Shape errorSource, int insertCode) {
		// Code 2 gives a backward handler; any other value, 1 included, gives a forward handler,
		// both tied to errorSource.
		if (insertCode == 2) {
			return new BackwardHandler(container, errorSource, "BckHandler" + container.getNextId());
		}
		return new ForwardHandler(container, errorSource, "FwdHandler" + container.getNextId());
	}

	public static ProgrammableCompensation createProgrammableCompensation(ShapesDiagram container, Shape errorSource, int insertCode) {
		// Named ProgComp followed by the next id and tied to errorSource.
		return new ProgrammableCompensation(container, errorSource, "ProgComp" + container.getNextId());
	}
}
