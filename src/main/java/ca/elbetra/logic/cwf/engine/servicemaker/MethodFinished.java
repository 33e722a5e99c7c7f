package ca.elbetra.logic.cwf.engine.servicemaker;

/**
 * Finished method implementation class</br>
 */
public class MethodFinished extends AbstractMethod
{
	/**
	 * This subclass only fixes the generated method name to finished; everything else is
	 * inherited.
	 */
	public MethodFinished()
	{
		setMethodName("finished");
	}

}
