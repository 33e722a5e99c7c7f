/*
 * Turns a diagram into the XML of a ".cwf" file and back. Writing concatenates each non-label
 * shape's own XML description inside a workflow element. Reading parses every task element, then
 * makes two passes: the first builds each shape through the TYPE-to-class map, attaching handlers
 * and compensations to their source with their fixed edges; the second adds forward edges and
 * links each paired split and join. The first pass must finish before the second, because targets
 * and pairs may refer to tasks that appear later in the file.
 */
package ca.elbetra.logic.gui.util;

import ca.elbetra.logic.gui.model.Connection;
import ca.elbetra.logic.gui.model.ConnectionFactory;
import ca.elbetra.logic.gui.model.InputCondition;
import ca.elbetra.logic.gui.model.LabelElement;
import ca.elbetra.logic.gui.model.OutputCondition;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.ErrorHandler;
import ca.elbetra.logic.gui.model.base.JoinTask;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.base.SplitTask;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes a diagram to the XML of a ".cwf" file and reads it back. Each shape is one task element
 * written by its getXmlDescription: its id, name, type, labels, forward targets, subnet, and the
 * task it is paired with or attached to. Edges are rebuilt from the targets; an edge between two
 * compensable elements gets its compensable edge too. Positions are not stored: the diagram is
 * laid out again after reading.
 */
public class XMLTaskReaderWriter {

	/**
	 * Filled once when the class loads, keyed by each class's public static TYPE string; input and
	 * output conditions are not in it and are handled by name in addShape.
	 */
	private static final Map<String, Class<? extends Shape>> TASK_TYPES = new HashMap<String, Class<? extends Shape>>();
	static {
		Class<?>[] taskClasses = { UnCompensableTask.class, CompensableTask.class, AndSplitTask.class, AndJoinTask.class,
				XorSplitTask.class, XorJoinTask.class, OrSplitTask.class, OrJoinTask.class, LoopSplitTask.class,
				LoopJoinTask.class, ParallelSplitTask.class, ParallelJoinTask.class, AlternativeSplitTask.class,
				AlternativeJoinTask.class, SpeculativeSplitTask.class, SpeculativeJoinTask.class,
				InternalSplitTask.class, InternalJoinTask.class, ForwardHandler.class, BackwardHandler.class,
				ProgrammableCompensation.class };
		for (Class<?> taskClass : taskClasses) {
			try {
				// A class without a readable TYPE field, or one that is not a Shape, fails class
				// loading with IllegalStateException; two classes with the same TYPE leave the
				// later one in the map.
				TASK_TYPES.put((String) taskClass.getField("TYPE").get(null), taskClass.asSubclass(Shape.class));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static String getProcessDescriptionInXML(ShapesDiagram diagram) {
		// Label elements are not written, so a read-back diagram has none.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<workflow>";
		for (Shape shape : diagram.getChildren()) {
			if (!(shape instanceof LabelElement)) {
				xml += shape.getXmlDescription();
			}
		}
		return xml + "\n</workflow>\n";
	}

	public static ShapesDiagram getContentFromXml(IFile iFile) throws IOException, CoreException,
			ParserConfigurationException, SAXException, ClassNotFoundException {
		// The stream is closed in the finally block even when parsing throws.
		InputStream in = iFile.getContents(true);
		NodeList tasks;
		try {
			// Searching the whole document returns every task element at any depth, in document
			// order.
			tasks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("task");
		} finally {
			in.close();
		}
		ShapesDiagram diagram = new ShapesDiagram();
		Map<String, Shape> shapes = new HashMap<String, Shape>();
		for (int i = 0; i < tasks.getLength(); i++) {
			Element task = (Element) tasks.item(i);
			Element errorElement = getChild(task, "errorSource");
			// An annotation is always written after the task it is attached to.
			Shape errorSource = errorElement == null ? null : shapes.get(errorElement.getAttribute("id"));
			Shape shape = addShape(diagram, shapes, task, errorSource);
			// An error handler gets one edge from its source; a programmable compensation gets one
			// edge each way between it and its source.
			if (shape instanceof ErrorHandler) {
				new Connection(diagram, errorSource, shape, 2);
			} else if (shape instanceof ProgrammableCompensation) {
				new Connection(diagram, errorSource, shape, 3);
				new Connection(diagram, shape, errorSource, 4);
			}
		}
		// Every shape exists by now, so a target or paired id may name a task written later in the
		// file.
		for (int i = 0; i < tasks.getLength(); i++) {
			Element task = (Element) tasks.item(i);
			Shape source = shapes.get(task.getAttribute("id"));
			NodeList targets = task.getElementsByTagName("target");
			for (int j = 0; j < targets.getLength(); j++) {
				Shape target = shapes.get(((Element) targets.item(j)).getAttribute("id"));
				// Only an edge whose two ends are both compensable gets the paired compensable
				// edge; any other gets a single forward edge.
				if (Utility.isCompensableTask(source) && Utility.isCompensableTask(target)) {
					ConnectionFactory.createBiConnection(diagram, source, target);
				} else {
					ConnectionFactory.createUniConnection(diagram, source, target);
				}
			}
			Element pair = getChild(task, "correspondingTask");
			if (pair != null) {
				Shape other = shapes.get(pair.getAttribute("id"));
				// Both sides of the pair are linked so the split can find its join and the join
				// its split; the SplitTask case is tested first.
				if (source instanceof SplitTask) {
					((SplitTask) source).setCorrespondingJoinTask((JoinTask) other);
					((JoinTask) other).setCorrespondingSplitTask((SplitTask) source);
				} else if (source instanceof LoopSplitTask) {
					((LoopSplitTask) source).setCorrespondingJoinTask((LoopJoinTask) other);
					((LoopJoinTask) other).setCorrespondingSplitTask((LoopSplitTask) source);
				}
			}
		}
		// Called once, after every shape and edge is in place.
		diagram.resumeFromHibernate();
		return diagram;
	}

	private static Shape addShape(ShapesDiagram diagram, Map<String, Shape> shapes, Element task, Shape errorSource)
			throws ClassNotFoundException {
		String type = task.getAttribute("type");
		String name = task.getAttribute("name");
		Element label1 = getChild(task, "label1");
		// Without a label1 element the task's name attribute is used as its label.
		String labelString = label1 == null ? name : label1.getAttribute("name");
		Shape shape;
		if (InputCondition.TYPE.equals(type)) {
			shape = new InputCondition(diagram);
			// Conditions also become the diagram's input or output condition, so a later one of
			// the same kind replaces an earlier one.
			diagram.setInputCondition((InputCondition) shape);
		} else if (OutputCondition.TYPE.equals(type)) {
			shape = new OutputCondition(diagram);
			diagram.setOutputCondition((OutputCondition) shape);
		} else {
			Class<? extends Shape> taskClass = TASK_TYPES.get(type);
			if (taskClass == null) {
				// An unknown type stops the whole read.
				throw new ClassNotFoundException("Unknown task type " + type);
			}
			try {
				// Attached tasks take their source as a middle constructor argument; any
				// reflection failure is rethrown as ClassNotFoundException with the cause kept.
				if (errorSource == null) {
					shape = taskClass.getConstructor(ShapesDiagram.class, String.class).newInstance(diagram, labelString);
				} else {
					shape = taskClass.getConstructor(ShapesDiagram.class, Shape.class, String.class)
							.newInstance(diagram, errorSource, labelString);
				}
			} catch (Exception e) {
				throw new ClassNotFoundException("Cannot create task type " + type, e);
			}
		}
		// A non-numeric id throws NumberFormatException out of the read.
		shape.setId(Integer.parseInt(task.getAttribute("id")));
		shape.setName(name);
		Element label2 = getChild(task, "label2");
		// The second label line is applied only to shapes that have a task label.
		if (label2 != null && shape.getTaskLabel() != null) {
			shape.getTaskLabel().setLabelString2(label2.getAttribute("name"));
		}
		Element composite = getChild(task, "composite");
		if (composite != null) {
			shape.setCompositeFlag(true);
			shape.setCompositeNet(composite.getAttribute("ref"));
		}
		diagram.addChild(shape);
		// Keyed by the id text as written, which is what the target and pairing lookups use.
		shapes.put(task.getAttribute("id"), shape);
		return shape;
	}

	private static Element getChild(Element task, String tagName) {
		NodeList children = task.getElementsByTagName(tagName);
		// Returns the first matching descendant in document order, not only a direct child.
		return children.getLength() == 0 ? null : (Element) children.item(0);
	}
}
