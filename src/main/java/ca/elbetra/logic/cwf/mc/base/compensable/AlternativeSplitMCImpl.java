/*
 * Declares initialize, action and finalize hooks with matching abort hooks. Through
 * IMCBranchOrder, subclasses must also supply getBranchOrder.
 */
package ca.elbetra.logic.cwf.mc.base.compensable;

import ca.elbetra.logic.cwf.mc.base.IMCBranchOrder;

public abstract class AlternativeSplitMCImpl implements IMCBranchOrder {
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();

	public abstract void abortInitialize();
	
	public abstract void abort();
	
	public abstract void abortFinalize();
	
}
