import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs one instance of a generated workflow project on the engine (engine/run-example.sh sets the
 * classpath: the generated classes, its conf/, the engine and its jars).
 * Usage: java RunWorkflow rootPackage
 */
public class RunWorkflow {

	public static void main(String[] args) throws Exception {
		// the generated server context: the engine, the generated tasks, the RMI exporter
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		IWorkflowEngineService engine = (IWorkflowEngineService) context.getBean("workflowEngineService");

		WfInstance instance = new WfInstance();
		instance.setCreatedBy(System.getProperty("user.name"));
		instance.setNarrative("engine/RunWorkflow");
		long id = engine.createNewWorkflowInstance(instance).getId();
		@SuppressWarnings("unchecked")
		Map<String, InstanceInfo> initial = (Map<String, InstanceInfo>) Class.forName(args[0] + ".util.Constants")
				.getMethod("createInstanceInfo", long.class).invoke(null, id);
		engine.updateTaskStatus(id, initial);
		System.out.println("Instance " + id + " created, variables " + values(engine, id));

		// a second JVM lists the operations of the active instances through the RMI service
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments()); // this JVM's options
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "ListOperations"));
		new ProcessBuilder(command).inheritIO().start().waitFor();

		for (int pass = 1; pass <= 100; pass++) {
			Map<String, Integer> before = values(engine, id);
			printOperations(engine, id, "Pass " + pass + ", available:");
			try {
				engine.autoexecuteTasks();
			} catch (IlligalOperationException e) {
				System.out.println("Stopped: " + e);
				break;
			}
			if (values(engine, id).equals(before)) break;
		}
		System.out.println("Variables: " + values(engine, id));
		printOperations(engine, id, "Still available:");
		engine.unloadInstance(id, null);
		System.out.println("Instance " + id + " unloaded, status " + engine.getInstance(id).getStatus());
		context.close();
		System.exit(0); // the RMI registry's threads would keep the JVM alive
	}

	static Map<String, Integer> values(IWorkflowEngineService engine, long id) {
		Map<String, Integer> values = new TreeMap<String, Integer>();
		for (InstanceInfo var : engine.getVarMap(id).values()) {
			values.put(var.getVarName(), var.getValue());
		}
		return values;
	}

	static void printOperations(IWorkflowEngineService engine, long id, String title) {
		System.out.println(title);
		for (InstanceInfo op : engine.getAvailableMethods(engine.getInstance(id))) {
			System.out.println("  " + op.getTaskId() + " " + op.getAvailableMethod() + " (" + op.getActor() + ")");
		}
	}
}
