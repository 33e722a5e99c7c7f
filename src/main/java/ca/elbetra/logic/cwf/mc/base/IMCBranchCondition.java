/*
 * Declares a per-branch condition check; METHOD_NAME holds its method name as text.
 */
package ca.elbetra.logic.cwf.mc.base;

public interface IMCBranchCondition {
	public final static String METHOD_NAME = "branchCondition";
	
	public boolean branchCondition(int branchNumber);
}
