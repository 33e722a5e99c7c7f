/*
 * Declares a per-branch order lookup; METHOD_NAME holds its method name as text.
 */
package ca.elbetra.logic.cwf.mc.base;

public interface IMCBranchOrder {
	public final static String METHOD_NAME = "getBranchOrder";
	
	public int getBranchOrder(int branchNumber);
}
