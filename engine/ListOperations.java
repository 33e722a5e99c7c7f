/*
 * Gets the engine service bean from the client context and prints each active workflow instance
 * with the operations the engine reports for it: task id, method and actor.
 */
import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Client of a running engine: lists the available operations of the active instances, through the
 * generated conf/clientApplicationContext.xml (RMI, localhost:1299).
 */
public class ListOperations {

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("clientApplicationContext.xml");
		IWorkflowEngineService engine = (IWorkflowEngineService) context.getBean("CWFEngineService");
		for (WfInstance instance : engine.getAllActiveInstances()) {
			System.out.println("[client] active instance " + instance.getId() + " (" + instance.getNarrative() + ")");
			// The engine returns each operation as an InstanceInfo with availableMethod and actor
			// filled in. The variable fields are not printed.
			for (InstanceInfo op : engine.getAvailableMethods(instance)) {
				System.out.println("[client]   " + op.getTaskId() + " " + op.getAvailableMethod() + " (" + op.getActor() + ")");
			}
		}
		context.close();
	}
}
