/*
 * Declares the initialize, action and finalize hooks that each subclass must implement.
 */
package ca.elbetra.logic.cwf.mc.base.uncompensable;

public abstract class XorJoinMCImpl {
	public abstract void initialize();

	public abstract void action();

	public abstract void finalize();
}
