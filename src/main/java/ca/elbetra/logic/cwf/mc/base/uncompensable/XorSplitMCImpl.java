/*
 * Declares initialize, action and finalize hooks. Through its two interfaces, subclasses must also
 * supply branchCondition and getBranchOrder.
 */
package ca.elbetra.logic.cwf.mc.base.uncompensable;

import ca.elbetra.logic.cwf.mc.base.IMCBranchCondition;
import ca.elbetra.logic.cwf.mc.base.IMCBranchOrder;

public abstract class XorSplitMCImpl implements IMCBranchCondition, IMCBranchOrder{
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();
}
