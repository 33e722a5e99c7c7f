/*
 * Declares initialize, action and finalize hooks with matching abort hooks. Through
 * IMCBranchCondition, subclasses must also supply branchCondition.
 */
package ca.elbetra.logic.cwf.mc.base.compensable;

import ca.elbetra.logic.cwf.mc.base.IMCBranchCondition;

public abstract class InternalChoiceSplitMCImpl implements IMCBranchCondition {
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();

	public abstract void abortInitialize();
	
	public abstract void abort();
	
	public abstract void abortFinalize();
	
}
