package ca.elbetra.logic.cwf.engine.servicemaker;

/**
 * Action method for compensable task implementation class</br>
 */
public class MethodCmpAction extends AbstractMethod
{
	/**
	 * This subclass only fixes the generated method name to cmpAction; everything else is
	 * inherited.
	 */
	public MethodCmpAction()
	{
		setMethodName("cmpAction");
	}
}
