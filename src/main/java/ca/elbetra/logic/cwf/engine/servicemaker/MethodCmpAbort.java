package ca.elbetra.logic.cwf.engine.servicemaker;

/**
 * Abort method for compensable task implementation class</br>
 */
public class MethodCmpAbort extends AbstractMethod
{
	/**
	 * This subclass only fixes the generated method name to cmpAbort; everything else is
	 * inherited.
	 */
	public MethodCmpAbort()
	{
		setMethodName("cmpAbort");
	}
}
