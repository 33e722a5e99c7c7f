/*
 * Declares initialize, action and finalize hooks. Through IMCBranchCondition, subclasses must also
 * supply branchCondition.
 */
package ca.elbetra.logic.cwf.mc.base.uncompensable;

import ca.elbetra.logic.cwf.mc.base.IMCBranchCondition;

public abstract class ORSplitMCImpl implements IMCBranchCondition{
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();
}
