/*
 * Tells whether the branch at a given index holds for an instance.
 */
package ca.elbetra.logic.cwf.engine.base;

public interface IBranchCondition {

	public boolean getBranchCondition(long instanceId, int branchIndex);
}
