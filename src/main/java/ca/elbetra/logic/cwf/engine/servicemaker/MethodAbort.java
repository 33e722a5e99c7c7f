/*
 * AbstractMethod subclass named abort; the boolean constructor also calls setFlagDeclared(true).
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

public class MethodAbort extends AbstractMethod{

	public MethodAbort(){
		super();
		super.setMethodName("abort");
	}
	
	public MethodAbort( boolean useFlag ){
		super();
		super.setMethodName("abort");
		super.setFlagDeclared(true);
	}
}
