package ca.elbetra.logic.cwf.engine.servicemaker;

/**
 * Dummy method implementation class</br>
 */
public class MethodDummy extends AbstractMethod
{
	/**
	 * The dummy method uses the plain name "action", not the compensable "cmpAction".
	 */
	public MethodDummy()
	{
		setMethodName("action");
	}
}
