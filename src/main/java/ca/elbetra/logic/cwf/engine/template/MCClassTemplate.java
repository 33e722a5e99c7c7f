/*
 * Builds the starting Java source for a workflow task class from a diagram shape, by picking a
 * text template that matches the shape's model type and filling in the class name and package.
 * Each template declares a class with no members that extends a base class from the compensable or
 * uncompensable base package. getInitialContent does the type dispatch and getTemplateContent does
 * the text substitution. The class holds only constant strings, so it has no shared mutable state
 * and no required call order.
 */
package ca.elbetra.logic.cwf.engine.template;

import ca.elbetra.logic.gui.exception.InternalError;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.compensable.AlternativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.AlternativeSplitTask;
import ca.elbetra.logic.gui.model.compensable.BackwardHandler;
import ca.elbetra.logic.gui.model.compensable.CompensableTask;
import ca.elbetra.logic.gui.model.compensable.ForwardHandler;
import ca.elbetra.logic.gui.model.compensable.InternalJoinTask;
import ca.elbetra.logic.gui.model.compensable.InternalSplitTask;
import ca.elbetra.logic.gui.model.compensable.ParallelJoinTask;
import ca.elbetra.logic.gui.model.compensable.ParallelSplitTask;
import ca.elbetra.logic.gui.model.compensable.ProgrammableCompensation;
import ca.elbetra.logic.gui.model.compensable.SpeculativeJoinTask;
import ca.elbetra.logic.gui.model.compensable.SpeculativeSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.AndJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.AndSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.OrJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.OrSplitTask;
import ca.elbetra.logic.gui.model.uncompensable.UnCompensableTask;
import ca.elbetra.logic.gui.model.uncompensable.XorJoinTask;
import ca.elbetra.logic.gui.model.uncompensable.XorSplitTask;

/**
 * Every constant here is a full compilation unit, and the two placeholders below are its only
 * variable parts, so adding a task type means adding one constant and one matching branch in
 * getInitialContent.
 */
public class MCClassTemplate
{
	/**
	 * Placeholder that stands for the package name, substituted literally (not as a regex)
	 * wherever it appears in a template; each template uses it once, on its package line.
	 */
	public static final String PACKAGE = "$PACKAGE$";

	/**
	 * Placeholder that stands for the generated class name; each template uses it once, in its
	 * class declaration.
	 */
	public static final String CLASS_NAME = "$CLASS_NAME$";

	//@formatter:off
	
	public static final String ALTERNATIVE_JOIN_STR = 
	          "package $PACKAGE$; \n" +
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.compensable.AlternativeJoinMCImpl; \n" +
	          "\n" + 
	          "public class $CLASS_NAME$ extends AlternativeJoinMCImpl \n" + 
	          "{ \n" +
	          "\n" +
	          "} \n" ;
	
	/**
	 * Templates for compensable shapes import their base class from the compensable base package,
	 * while the ones from AND_JOIN_STR onward import from the uncompensable package.
	 */
	public static final String ALTERNATIVE_SPLIT_STR =
	          "package $PACKAGE$; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.compensable.AlternativeSplitMCImpl; \n" +
	          "\n" + 
	          "public class $CLASS_NAME$ extends AlternativeSplitMCImpl \n" + 
	          "{ \n" + 
	          "\n" + 
	          "} \n";
	
	public static final String BACKWARD_HANDLER_STR =
	          "package $PACKAGE$; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.compensable.BackwardHandlerMCImpl; \n" + 
	          "\n" +
	          "public class $CLASS_NAME$ extends BackwardHandlerMCImpl \n" + 
	          "{ \n" + 
	          "\n" + 
	          "} \n";
	
	public static final String PROGRAMMABLE_COMPENSATION_STR =
	          "package $PACKAGE$; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" + 
	          "import ca.elbetra.logic.cwf.mc.base.compensable.ProgrammableCompensationMCImpl; \n" + 
	          "\n" +
	          "public class $CLASS_NAME$ extends ProgrammableCompensationMCImpl \n" +
	          "{ \n" + 
	          "\n" + 
	          "} \n";
	
	public static final String COMPENSABLE_TASK_STR =
	          "package $PACKAGE$; \n" +
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	          "import ca.elbetra.logic.cwf.mc.base.compensable.CompensableTaskMCImpl; \n" + 
	          "\n" +
	          "public class $CLASS_NAME$ extends CompensableTaskMCImpl \n" + 
	          "{ \n" + 
	          "\n" + 
	          "} \n";
	
	public static final String FORWARD_HANDLER_STR =
	          "package $PACKAGE$; \n" +
	          "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	          "import ca.elbetra.logic.cwf.mc.base.compensable.ForwardHandlerMCImpl; \n" +
	          "\n" +
	          "public class $CLASS_NAME$ extends ForwardHandlerMCImpl \n" +
	          "{ \n" +
	          "\n" +
	          "} \n";
	
	/**
	 * Base class names do not always mirror the model names: InternalJoinTask maps to
	 * InternalChoiceJoinMCImpl here, and the speculative shapes map to SpeculativeChoice base
	 * classes.
	 */
	public static final String INTERNAL_CHOICE_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.InternalChoiceJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends InternalChoiceJoinMCImpl \n" +
	           "{ \n" +
	           "\n" +
	           "} \n";
	
	public static final String INTERNAL_CHOICE_SPLIT_STR = 
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.InternalChoiceSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends InternalChoiceSplitMCImpl \n" + 
	           "{ \n" +
	           "\n" +
	           "} \n";
	
	public static final String PARALLEL_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.ParallelJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends ParallelJoinMCImpl \n" + 
	           "{ \n" +
	           "\n" +
	           "} \n";
	
	public static final String PARALLEL_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.ParallelSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends ParallelSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String SPECULATIVE_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.SpeculativeChoiceJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends SpeculativeChoiceJoinMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String SPECULATIVE_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.compensable.SpeculativeChoiceSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends SpeculativeChoiceSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";
	
	public static final String AND_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.AndJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends AndJoinMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String AND_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.AndSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends AndSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";
	
	/**
	 * Base classes for the OR templates use the capitalised prefix ORJoinMCImpl and ORSplitMCImpl,
	 * unlike the other uncompensable base classes.
	 */
	public static final String OR_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.ORJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends ORJoinMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String OR_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.ORSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends ORSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String UNCOMPENSABLE_TASK_STR = 
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.UncompensableTaskMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends UncompensableTaskMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";
	
	public static final String XOR_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.XorJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends XorJoinMCImpl \n" + 
	           "{ \n" + 
	           "\n" +
	           "} \n";
	
	public static final String XOR_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.XorSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends XorSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";
	
	/**
	 * The split loop template is declared before the join one, but getInitialContent tests
	 * LoopJoinTask first; the two checks are on different types, so this order does not change
	 * which template is chosen.
	 */
	public static final String LOOP_SPLIT_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.LoopSplitMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends LoopSplitMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";
	
	public static final String LOOP_JOIN_STR =
	           "package $PACKAGE$; \n" + 
	           "import ca.elbetra.logic.cwf.mc.base.Util; \n" +
	           "import ca.elbetra.logic.cwf.mc.base.uncompensable.LoopJoinMCImpl; \n" + 
	           "\n" +
	           "public class $CLASS_NAME$ extends LoopJoinMCImpl \n" + 
	           "{ \n" + 
	           "\n" + 
	           "} \n";

	//@formatter:on

	private static String getTemplateContent(String initStr, String className, String packageName)
	{
		// String.replace swaps every literal occurrence; a null className throws
		// NullPointerException here.
		String finalStr = initStr.replace(CLASS_NAME, className);
		// The package goes in second, so if a class name itself contained the package placeholder
		// text, that text would also be replaced in this step.
		finalStr = finalStr.replace(PACKAGE, packageName);
		// Example: with className "Pay" and packageName "demo.flow", AND_JOIN_STR yields a source
		// starting "package demo.flow; " whose class line reads "public class Pay extends
		// AndJoinMCImpl ".
		return finalStr;
	}

	/**
	 * Returns the source text for the given shape, or throws InternalError when its runtime type
	 * matches none of the checks below. The packageName is written unchanged into the package
	 * statement.
	 */
	public static String getInitialContent(Shape task, String packageName) throws InternalError
	{
		// The shape's name becomes the class identifier with no change, so it must be a valid Java
		// identifier for the generated source to compile; a null task throws NullPointerException
		// here before any type check.
		String className = task.getName();
		// The checks run in order and the first match returns, so if one of these model types
		// extends another, the earlier check decides which template is used and a later check for
		// the subtype would never be reached.
		if (task instanceof AlternativeJoinTask)
		{
			return getTemplateContent(ALTERNATIVE_JOIN_STR, className, packageName);
		}
		if (task instanceof AlternativeSplitTask)
		{
			return getTemplateContent(ALTERNATIVE_SPLIT_STR, className, packageName);
		}
		if (task instanceof BackwardHandler)
		{
			return getTemplateContent(BACKWARD_HANDLER_STR, className, packageName);
		}
		// ProgrammableCompensation is checked ahead of CompensableTask; if it were a subtype of
		// CompensableTask, moving it after that check would make it get the plain compensable
		// template.
		if (task instanceof ProgrammableCompensation)
		{
			return getTemplateContent(PROGRAMMABLE_COMPENSATION_STR, className, packageName);
		}
		// Returns the template whose class extends CompensableTaskMCImpl for a compensable task
		// shape.
		if (task instanceof CompensableTask)
		{
			return getTemplateContent(COMPENSABLE_TASK_STR, className, packageName);
		}
		if (task instanceof ForwardHandler)
		{
			return getTemplateContent(FORWARD_HANDLER_STR, className, packageName);
		}
		if (task instanceof InternalJoinTask)
		{
			return getTemplateContent(INTERNAL_CHOICE_JOIN_STR, className, packageName);
		}
		if (task instanceof InternalSplitTask)
		{
			return getTemplateContent(INTERNAL_CHOICE_SPLIT_STR, className, packageName);
		}
		if (task instanceof ParallelJoinTask)
		{
			return getTemplateContent(PARALLEL_JOIN_STR, className, packageName);
		}
		if (task instanceof ParallelSplitTask)
		{
			return getTemplateContent(PARALLEL_SPLIT_STR, className, packageName);
		}
		if (task instanceof SpeculativeJoinTask)
		{
			return getTemplateContent(SPECULATIVE_JOIN_STR, className, packageName);
		}
		if (task instanceof SpeculativeSplitTask)
		{
			return getTemplateContent(SPECULATIVE_SPLIT_STR, className, packageName);
		}
		// From here on the checks cover the uncompensable model types, whose templates use the
		// uncompensable base package.
		if (task instanceof AndJoinTask)
		{
			return getTemplateContent(AND_JOIN_STR, className, packageName);
		}
		if (task instanceof AndSplitTask)
		{
			return getTemplateContent(AND_SPLIT_STR, className, packageName);
		}
		if (task instanceof OrJoinTask)
		{
			return getTemplateContent(OR_JOIN_STR, className, packageName);
		}
		if (task instanceof OrSplitTask)
		{
			return getTemplateContent(OR_SPLIT_STR, className, packageName);
		}
		// UnCompensableTask is tested after the AND and OR checks and before the XOR and loop
		// checks; if any of those shapes were subtypes of it, placing this check earlier would
		// change their result.
		if (task instanceof UnCompensableTask)
		{
			return getTemplateContent(UNCOMPENSABLE_TASK_STR, className, packageName);
		}
		if (task instanceof XorJoinTask)
		{
			return getTemplateContent(XOR_JOIN_STR, className, packageName);
		}
		if (task instanceof XorSplitTask)
		{
			return getTemplateContent(XOR_SPLIT_STR, className, packageName);
		}
		// The loop shapes are the last types tested, so any shape reaching this point that is
		// neither a loop join nor a loop split falls through to the exception.
		if (task instanceof LoopJoinTask)
		{
			return getTemplateContent(LOOP_JOIN_STR, className, packageName);
		}
		if (task instanceof LoopSplitTask)
		{
			return getTemplateContent(LOOP_SPLIT_STR, className, packageName);
		}
		// Uses the project's own InternalError from the gui exception package, not
		// java.lang.InternalError, and names the unmatched runtime class so a new shape type
		// without a template shows up with its full class name.
		throw new InternalError("Unknown task type " + task.getClass().getName());
	}
}
