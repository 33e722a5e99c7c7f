/*
 * Declares initialize, action and finalize hooks plus their abort counterparts for subclasses to
 * implement.
 */
package ca.elbetra.logic.cwf.mc.base.compensable;

public abstract class ForwardHandlerMCImpl {
	public abstract void initialize();

	public abstract void action();
	
	public abstract void finalize();

	public abstract void abortInitialize();
	
	public abstract void abort();
	
	public abstract void abortFinalize();
	
}
