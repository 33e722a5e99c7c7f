package ca.elbetra.logic.gui.model.base;

import ca.elbetra.logic.cwf.engine.servicemaker.AbstractMethod;
import ca.elbetra.logic.gui.model.ShapesDiagram;

import java.util.ArrayList;
import java.util.List;

/**
 * A join task of the compensable flow. It keeps a local memory of which incoming branch passed
 * its token, one variable per source node, cleared each time the join passes a token on.
 */
public abstract class CompensableJoinTask extends JoinTask {

	private static final long serialVersionUID = 1;

	public CompensableJoinTask(ShapesDiagram container, String labelString) {
		super(container, labelString);
	}

	/**
	 * One local memory variable per source node, in source order: "_W_J_LM_0", "_W_J_LM_1", ...
	 */
	protected List<String> getLocalMemoryVariables(List<Shape> sourceNodes) {
		List<String> vars = new ArrayList<String>();
		for (int i = 0; i < sourceNodes.size(); i++) {
			vars.add("_" + getProcessName() + "_LM_" + i);
		}
		return vars;
	}

	/**
	 * The DVE effect clearing the local memory, e.g. "_W_J_LM_0 = 0 , _W_J_LM_1 = 0 ".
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
