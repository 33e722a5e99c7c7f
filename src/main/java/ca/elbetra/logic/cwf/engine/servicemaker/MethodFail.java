package ca.elbetra.logic.cwf.engine.servicemaker;

/**
 * Fail method implementation class</br>
 */
public class MethodFail extends AbstractMethod
{
	/**
	 * This subclass only fixes the generated method name to fail; everything else is inherited.
	 */
	public MethodFail()
	{
		setMethodName("fail");
	}
}
