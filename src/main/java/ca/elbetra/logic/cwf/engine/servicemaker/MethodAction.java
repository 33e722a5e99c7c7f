/*
 * AbstractMethod subclass named action; the boolean constructor also copies its argument into the
 * inherited includeGetVarMapStmt field.
 */
package ca.elbetra.logic.cwf.engine.servicemaker;

public class MethodAction extends AbstractMethod{

	public MethodAction(){
		super();
		super.setMethodName("action");	
	}
	
	public MethodAction( boolean includeVarMapFlag ){
		super();
		super.setMethodName("action");
		includeGetVarMapStmt = includeVarMapFlag;
	}
}
