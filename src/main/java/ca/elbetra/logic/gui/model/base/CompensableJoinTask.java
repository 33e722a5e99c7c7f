package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.engine.servicemaker.AbstractMethod;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import java.util.ArrayList;
import java.util.List;

/**
 * A join task of the compensable flow. It keeps a local memory of which incoming branch passed
 * its token: the memory variable of each source node, all cleared before the one that passed is
 * set, so that an abort coming back is returned to that branch.
 */
public abstract class CompensableJoinTask extends JoinTask {

	private static final long serialVersionUID = 1;

	public CompensableJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * The memory variable of every source node, in source order.
	 */
	protected List<String> getLocalMemoryVariables(List<Shape> sourceNodes) {
		List<String> vars = new ArrayList<String>();
		for (Shape sourceNode : sourceNodes) {
			vars.add(sourceNode.getMem());
		}
		return vars;
	}

	/**
	 * The DVE effect clearing the local memory, e.g. "_M_W_A = 0 , _M_W_B = 0 ".
	 */
	protected String refreshLocalMemory(List<String> vars) {
		String stmt = "";
		for (int i = 0; i < vars.size(); i++) {
			stmt += resetVar(vars.get(i));
			if (i + 1 < vars.size()) {
				stmt += ", ";
			}
		}
		return stmt;
	}

	/**
	 * Adds the statements clearing the local memory to a generated method.
	 */
	protected void refreshLocalMemory(List<String> vars, AbstractMethod method) {
		for (String var : vars) {
			method.addResetStmt(var);
		}
	}
}
