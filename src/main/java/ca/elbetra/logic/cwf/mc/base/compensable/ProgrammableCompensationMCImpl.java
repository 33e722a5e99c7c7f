/*
 * Declares only initialize, action and finalize hooks for subclasses, with no abort counterparts.
 */
package ca.elbetra.logic.cwf.mc.base.compensable;

public abstract class ProgrammableCompensationMCImpl {
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();
	
}
