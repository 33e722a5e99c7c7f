/*
 * Models an atomic workflow task without compensation and translates it into a DVE process and
 * into a generated Java service. Without a composite net, one step moves a token from the first
 * source node's counter for this task to this task's success counter. With a composite net, one
 * step hands the token to the subnet through cmpStart and a second moves a token returned on
 * cmpEnd to the success counter; the subnet itself is translated through the container's
 * translator. Both translators set the translated flag first, register the counters they use as
 * global int variables starting at 0, and then recurse into every target node, appending the
 * targets' output.
 */
package ca.elbetra.logic.gui.model.uncompensable;

import ca.elbetra.logic.cwf.engine.servicemaker.MethodAction;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodAvailableOperation;
import ca.elbetra.logic.cwf.engine.servicemaker.MethodCmpAction;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.model.base.AtomicTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.xml.sax.SAXException;

public class UnCompensableTask extends AtomicTask
{
	public static final String TYPE = "UncompensableTask"; //$NON-NLS-1$

	@Override
	public String getType()
	{
		return TYPE;
	}

	public UnCompensableTask(ShapesDiagram container, String labelString)
	{
		super(container, labelString);
	}

	/**
	 * Both images are created once, when the class is initialised, and are shared by every
	 * instance.
	 */
	private static final Image UNCOMPENSABLE_TASK_IMAGE = createImage("icons/atomictask.png"); //$NON-NLS-1$

	private static final Image UNCOMPENSABLE_TASK_ICON = createImage("icons/iconatomictask.png"); //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

	@Override
	public Image getIcon()
	{
		return UNCOMPENSABLE_TASK_ICON;
	}

	public static Image getImage()
	{
		return UNCOMPENSABLE_TASK_IMAGE;
	}

	@Override
	public String toString()
	{
		return getTaskLabel().getLabelString();
	}

	@Override
	public String translateToDVE(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter, boolean isFirstCmpableTask) throws InternalError,
					ParseException, FileNotFoundException, IOException, CoreException, ClassNotFoundException,
					ParserConfigurationException, SAXException
	{
		if (isTranslated())
		{
			return "";
		}
		setTranslated(true);

		String dveCode = "";
		String body = "";
		String cmpBody = "";

		dveCode += getHeaderDVE();

		/****** add state variable for this task ***********/
		addDVEStateVariable("tr");
		setInitialState("tr");
		/**** end state variable ***************************/

		body += "trans\n"; //$NON-NLS-1$

		/* add successful token variable */
		addIntoGlobalDVEVariables(getSuc(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$

		// Only the first source node feeds this task, and get(0) throws if there is none.
		Shape sourceNode = getSourceNodes().get(0);

		List<String> lines = new ArrayList<String>();
		List<String> allLines = new ArrayList<String>();
		String guard = "";
		String effect = "";
		String line = "";

		// The composite path needs the flag set and a non-empty net name; a null or empty name
		// falls back to the direct path below.
		if (isCompositeFlag() && getCompositeNet() != null && getCompositeNet().length() > 0)
		{
			addIntoGlobalDVEVariables(getCmpStart(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			addIntoGlobalDVEVariables(getCmpEnd(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$

			// First composite transition: consume the incoming token and start the subnet by
			// raising cmpStart.
			guard = sourceNode.getSuc(this) + " > 0"; //$NON-NLS-1$
			effect = decrVar(sourceNode.getSuc(this)) + " , " + incrVar(getCmpStart()); //$NON-NLS-1$

			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);

			/* token coming back from the composite net */
			guard = getCmpEnd() + " > 0"; //$NON-NLS-1$
			effect = decrVar(getCmpEnd()) + " , " + incrVar(getSuc()); //$NON-NLS-1$

			// This line is built directly in "tr -> tr { guard ...; effect ...;}" form rather than
			// through getTxLines; one incoming token therefore takes two firings to reach the
			// success counter, first into cmpStart and later, once the subnet raises cmpEnd, into
			// suc.
			line = "tr -> tr { guard " + guard + "; effect " + effect + ";}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			allLines.add(line);

			/* translate the composite net */
			cmpBody = getContainer().getTheTranslator().translateSubnet(getCompositeNet(), wfProperty, new ArrayList<Shape>(), getCmpStart(), getCmpEnd(), null, null, null);
		}
		else
		{
			guard = sourceNode.getSuc(this) + " > 0"; //$NON-NLS-1$
			effect = decrVar(sourceNode.getSuc(this)) + " , " + incrVar(getSuc()); //$NON-NLS-1$

			lines = getTxLines("tr", "tr", guard, effect);
			allLines.addAll(lines);
		}

		// Lines are joined with ",\n" and closed with a single ";", so at most one transition set
		// ends the block.
		for (int i = 0; i < allLines.size(); i++)
		{
			body += allLines.get(i);
			if (i + 1 < allLines.size())
			{
				body += ",\n"; //$NON-NLS-1$
			}
		}
		body += ";\n"; //$NON-NLS-1$
		body += getFooterDVE();

		dveCode += getDVEStateVariableStmt();
		dveCode += body;
		// The subnet's DVE code is placed after this task's own process.
		dveCode += cmpBody;

		/* translate target tasks */
		List<Shape> targetNodes = getTargetNodes();
		for (Shape target : targetNodes)
		{
			// A compensable target starts with an empty context and isFirstCmpableTask set to
			// true, while any other target inherits the caller's context.
			if (Utility.isCompensableTask(target))
			{
				dveCode += target.translateToDVE(new ArrayList<Shape>(), wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, true);
			}
			else
			{
				dveCode += target.translateToDVE(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter, false);
			}
		}

		return dveCode;
	}

	@Override
	public String translateToJava(List<Shape> context, WorkflowProperty wfProperty, String cmpStart, String cmpEnd,
			String cmpAbtStart, String cmpAbtEnd, String cmpFail, int cloneCounter
			) throws InternalError, ParseException, FileNotFoundException,
					IOException, CoreException, ClassNotFoundException, ParserConfigurationException,
					SAXException
	{
		if (isTranslated())
		{
			return "";
		}
		setTranslated(true);

		readPropertiesFile(wfProperty);

		// Computed once, this decides the header, which operations are built and whether cmpAction
		// is appended below.
		boolean composite = isCompositeFlag() && getCompositeNet() != null && getCompositeNet().length() > 0;
		String javaCode = getHeaderJava(false, false, false, false, composite, false);

		MethodAvailableOperation availableOperation = new MethodAvailableOperation();
		MethodAction action = new MethodAction();
		// cmpAction is always built but only written out in the composite case.
		MethodCmpAction cmpAction = new MethodCmpAction();

		String guard = "";
		String subnetTag = "";

		/* add successful token variable */
		addIntoGlobalDVEVariables(getSuc(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$

		Shape sourceNode = getSourceNodes().get(0);

		if (composite)
		{
			addIntoGlobalDVEVariables(getCmpStart(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			addIntoGlobalDVEVariables(getCmpEnd(), "int", "0"); //$NON-NLS-1$ //$NON-NLS-2$

			// Two operations are emitted, as by the composite compensable task. _CMP_ACTION, in
			// cmpAction, hands the token to the subnet, and _ACTION, in action, moves a returning
			// cmpEnd token to the success counter. Unlike the DVE path, the subnet receives the
			// caller's context.
			guard = mapStmt(sourceNode.getSuc(this), " > 0"); //$NON-NLS-1$
			availableOperation.createCondition(guard, "_CMP_ACTION");
			cmpAction.createCondition(guard);
			cmpAction.addDecrStmt(sourceNode.getSuc(this));
			cmpAction.addIncrStmt(getCmpStart());
			cmpAction.addReturnStmt();

			guard = mapStmt(getCmpEnd(), " > 0"); //$NON-NLS-1$
			availableOperation.createCondition(guard, "_ACTION");
			action.createCondition(guard);
			action.addDecrStmt(getCmpEnd());
			action.addIncrStmt(getSuc());
			action.addReturnStmt();

			/* translate the composite net */
			subnetTag = getContainer().getTheTranslator().translateSubnet(getCompositeNet(), wfProperty, context, getCmpStart(), getCmpEnd(), null, null, null);

		}
		else
		{
			// Direct case: the single _ACTION operation moves the incoming token straight to the
			// success counter.
			guard = mapStmt(sourceNode.getSuc(this), " > 0"); //$NON-NLS-1$
			availableOperation.createCondition(guard, "_ACTION");
			action.createCondition(guard);
			action.addDecrStmt(sourceNode.getSuc(this));
			action.addIncrStmt(getSuc());
			action.addReturnStmt();
		}

		// Output order is the available-operation list, then the action, then the composite
		// hand-off action when present.
		javaCode += availableOperation.toString();
		javaCode += action.toString();
		if (composite)
		{
			javaCode += cmpAction.toString();
		}
		javaCode += getFooterJava();
		createJavaServiceFile(javaCode);

		/********* update the context file ********/
		String appContextTag = getAppContextTag() + subnetTag;

		/* translate target tasks */
		List<Shape> targetNodes = getTargetNodes();
		for (Shape target : targetNodes)
		{
			// Every target receives the same context, whether compensable or not.
			appContextTag += target.translateToJava(context, wfProperty, cmpStart, cmpEnd, cmpAbtStart, cmpAbtEnd, cmpFail, cloneCounter);
		}

		return appContextTag;
	}
}
