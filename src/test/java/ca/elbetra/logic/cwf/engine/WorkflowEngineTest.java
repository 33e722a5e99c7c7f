/*
 * Runs the workflow engine against a real Spring context and database, with three test tasks as
 * the engine's task beans. Every test builds a fresh instance whose four integer variables act as
 * token counts, drives the engine, and reads the variables back by name. AutoTask moves a token
 * from start to mid, ManualTask from mid to end, and TokenTask from token to end, so asserted
 * counts show which operations ran. Instances from earlier tests may stay active, so every
 * assertion reads only its own instance id.
 */
package ca.elbetra.logic.cwf.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.elbetra.logic.cwf.engine.base.AbstractTask;
import ca.elbetra.logic.cwf.engine.base.FailInterface;
import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The engine as a generated project wires it. src/test/conf (on the classpath, like a generated
 * project's conf/) holds the files JavaTranslator.createConfigFiles writes, with the two tasks below
 * as the task beans. Needs MariaDB at localhost:3306/dbcwf (engine/mariadb-setup.sh). Runs with
 * maven-surefire outside OSGi (pom.xml).
 */
class WorkflowEngineTest {

	static final String START = "start", MID = "mid", END = "end", FAILED = "failed", TOKEN = "token";

	static ClassPathXmlApplicationContext context;
	static IWorkflowEngineService engine;

	@BeforeAll
	static void load() {
		// Loading the context wires the engine and the task beans; clearing active instances first
		// keeps leftovers from breaking autoexecuteTasks in this run.
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		engine = (IWorkflowEngineService) context.getBean("workflowEngineService");
		unloadActive(); // left by an earlier run
	}

	@AfterAll
	static void close() {
		unloadActive();
		context.close();
	}

	static void unloadActive() {
		for (WfInstance active : engine.getAllActiveInstances()) {
			engine.unloadInstance(active.getId(), null);
		}
	}

	@Test
	void newInstanceIsActive() {
		// start=1, mid=0, failed=0; end always starts at 0.
		long id = instance(1, 0, 0);
		assertEquals(WfInstance.STATUS_ACTIVE, engine.getInstance(id).getStatus());
		assertTrue(activeIds().contains(id));
	}

	@Test
	void variablesAreStoredAndReadBackByName() {
		long id = instance(3, 2, 0);
		Map<String, InstanceInfo> vars = engine.getVarMap(id);
		// Exactly the four names written by instance() come back, with no extras.
		assertEquals(Set.of(START, MID, END, FAILED), vars.keySet());
		assertEquals(3, vars.get(START).getValue());
		vars.get(END).setValue(7);
		engine.updateTaskStatus(id, vars); // stored rows are updated, not added again
		assertEquals(7, value(id, END));
		assertEquals(4, engine.getVarMap(id).size());
	}

	@Test
	void autoexecuteRunsFirstOperationOfAutomaticTasksOnly() throws Exception {
		long id = instance(1, 0, 0);
		engine.autoexecuteTasks(); // AutoTask: ACTION (start -> mid), not its second operation FAIL
		// AutoTask's ACTION took start from 1 to 0 and mid from 0 to 1, giving [0, 1, 0, 0].
		assertEquals(List.of(0, 1, 0, 0), values(id));
		engine.autoexecuteTasks(); // ManualTask now offers ACTION (mid -> end) but is skipped
		assertEquals(List.of(0, 1, 0, 0), values(id));
	}

	@Test
	void availableMethodsAreTaggedManualOrAuto() {
		// start=1 makes AutoTask offer ACTION and FAIL; mid=1 makes ManualTask offer ACTION; the
		// list is sorted so the engine's order does not matter.
		long id = instance(1, 1, 0);
		List<String> methods = new ArrayList<String>();
		for (InstanceInfo m : engine.getAvailableMethods(engine.getInstance(id))) {
			methods.add(m.getTaskId() + " " + m.getAvailableMethod() + " " + m.getActor());
		}
		methods.sort(null);
		assertEquals(List.of("AutoTask ACTION Auto", "AutoTask FAIL Auto", "ManualTask ACTION Manual"), methods);
		assertEquals("Manual", engine.getAvailableMethods(id, "ManualTask").get(0).getActor());
	}

	@Test
	void unloadedInstanceLeavesActiveListAndIsNotRun() throws Exception {
		long id = instance(1, 0, 0);
		// Unloading marks the instance finished and drops it from the active list.
		engine.unloadInstance(id, engine.getVarMap(id));
		assertEquals(WfInstance.STATUS_FINISHED, engine.getInstance(id).getStatus());
		assertFalse(activeIds().contains(id));
		engine.autoexecuteTasks();
		// start is still 1, so AutoTask's ACTION was never run on the unloaded instance.
		assertEquals(List.of(1, 0, 0, 0), values(id));
	}

	@Test
	void refusedOperationStopsAutoexecution() {
		long id = instance(1, 0, 1); // AutoTask offers ACTION, whose rule refuses it once failed is set
		try {
			assertThrows(IlligalOperationException.class, engine::autoexecuteTasks);
			// The refused ACTION changed nothing.
			assertEquals(List.of(1, 0, 0, 1), values(id));
		} finally {
			// Unloading in finally matters: left active, this instance would make every later
			// autoexecuteTasks call throw.
			engine.unloadInstance(id, null);
		}
	}

	@Test
	void laterTaskOfAPassSeesTheVariablesAnEarlierTaskChanged() throws Exception {
		// start=0, so AutoTask offers nothing and only the token tasks act.
		long id = instance(0, 0, 0);
		try {
			Map<String, InstanceInfo> vars = engine.getVarMap(id);
			InstanceInfo token = new InstanceInfo();
			token.setInstanceId(id);
			token.setWorkflowName("testflow");
			token.setTaskId("TokenTask");
			token.setVarName(TOKEN);
			token.setValue(1);
			vars.put(TOKEN, token);
			engine.updateTaskStatus(id, vars);
			new TokenTask("TokenTask1").setWorkflowEngineService(engine);
			new TokenTask("TokenTask2").setWorkflowEngineService(engine);
			engine.autoexecuteTasks(); // the first of the two takes the token, the second is offered nothing
			// One token gives end=1, not 2, with no exception: the second TokenTask read token=0
			// and was offered nothing.
			assertEquals(0, value(id, TOKEN));
			assertEquals(1, value(id, END));
		} finally {
			engine.unloadInstance(id, null);
		}
	}

	@Test
	void variableWithoutValueIsReadBack() {
		long id = instance(0, 0, 0);
		try {
			Map<String, InstanceInfo> vars = engine.getVarMap(id);
			// A null value is stored and read back as null rather than as 0.
			vars.get(END).setValue(null);
			engine.updateTaskStatus(id, vars);
			assertNull(engine.getVarMap(id).get(END).getValue());
		} finally {
			engine.unloadInstance(id, null);
		}
	}

	/** A new instance whose variables are stored the way a generated Constants.createInstanceInfo gives them. */
	static long instance(int start, int mid, int failed) {
		WfInstance instance = new WfInstance();
		instance.setWorkflowName("testflow");
		instance.setCreatedBy("WorkflowEngineTest");
		long id = engine.createNewWorkflowInstance(instance).getId();
		Map<String, InstanceInfo> vars = new HashMap<String, InstanceInfo>();
		// end is always created at 0; only the other three come from the arguments.
		int[] initial = { start, mid, 0, failed };
		String[] names = { START, MID, END, FAILED };
		for (int i = 0; i < names.length; i++) {
			InstanceInfo info = new InstanceInfo();
			info.setInstanceId(id);
			info.setWorkflowName("testflow");
			// Every variable is recorded under AutoTask's task id.
			info.setTaskId("AutoTask");
			info.setVarName(names[i]);
			info.setValue(initial[i]);
			vars.put(names[i], info);
		}
		// One update stores all four variables together.
		engine.updateTaskStatus(id, vars);
		return id;
	}

	static int value(long id, String name) {
		// Unboxing to int throws NullPointerException if the stored value is null.
		return engine.getVarMap(id).get(name).getValue();
	}

	static List<Integer> values(long id) {
		return List.of(value(id, START), value(id, MID), value(id, END), value(id, FAILED));
	}

	static List<Long> activeIds() {
		List<Long> ids = new ArrayList<Long>();
		for (WfInstance active : engine.getAllActiveInstances()) {
			ids.add(active.getId());
		}
		return ids;
	}

	static boolean positive(Map<String, InstanceInfo> varMap, String name) {
		InstanceInfo info = varMap.get(name);
		// A missing variable or a null value counts as not positive.
		return info != null && info.getValue() != null && info.getValue() > 0;
	}

	/** Automatic, as generated tasks are: start -> mid. Offers ACTION, then FAIL. */
	public static class AutoTask extends AbstractTask implements FailInterface {
		public String getTaskName() {
			return "AutoTask";
		}

		public List<String> getAvailableOperations(long instanceId, Map<String, InstanceInfo> varMap) {
			List<String> ops = new ArrayList<String>();
			// Both operations are offered together; autoexecuteTasks runs only the first, ACTION.
			if (positive(varMap, START)) {
				ops.add(_ACTION);
				ops.add(_FAIL);
			}
			return ops;
		}

		public void action(long instanceId) throws IlligalOperationException {
			Map<String, InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);
			// ACTION is still offered once failed is set but refused here, which the refusing test
			// relies on.
			if (positive(varMap, START) && !positive(varMap, FAILED)) {
				decrValue(varMap, START);
				incrValue(varMap, MID);
				workflowEngineService.updateTaskStatus(instanceId, varMap);
				return;
			}
			throw new IlligalOperationException("Operation action is not allowed right now.");
		}

		public void fail(long instanceId) {
			Map<String, InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);
			// FAIL only changes failed and stores it; start and mid stay as they were.
			setValue(varMap, FAILED);
			workflowEngineService.updateTaskStatus(instanceId, varMap);
		}
	}

	/** Automatic: token -> end, refused once the token is taken. Registered by the test that gives an instance the token. */
	public static class TokenTask extends AbstractTask {
		final String name;

		TokenTask(String name) {
			this.name = name;
		}

		public String getTaskName() {
			return name;
		}

		public List<String> getAvailableOperations(long instanceId, Map<String, InstanceInfo> varMap) {
			// Offered only while token is positive, so after the first TokenTask takes it the
			// second sees an empty list.
			return positive(varMap, TOKEN) ? List.of(_ACTION) : List.of();
		}

		public void action(long instanceId) throws IlligalOperationException {
			Map<String, InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);
			if (!positive(varMap, TOKEN)) {
				throw new IlligalOperationException("Operation action is not allowed right now.");
			}
			// Both counts change in the same map and are stored in one update.
			decrValue(varMap, TOKEN);
			incrValue(varMap, END);
			workflowEngineService.updateTaskStatus(instanceId, varMap);
		}
	}

	/** Manual: mid -> end, never run by autoexecuteTasks. */
	public static class ManualTask extends AbstractTask {
		public String getTaskName() {
			return "ManualTask";
		}

		/**
		 * Returning true keeps autoexecuteTasks from running this task even while it offers
		 * ACTION.
		 */
		public boolean isManual() {
			return true;
		}

		public List<String> getAvailableOperations(long instanceId, Map<String, InstanceInfo> varMap) {
			List<String> ops = new ArrayList<String>();
			if (positive(varMap, MID)) {
				ops.add(_ACTION);
			}
			return ops;
		}

		public void action(long instanceId) {
			Map<String, InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);
			// Unlike the other tasks, ACTION here does not check that mid is positive before
			// taking from it.
			decrValue(varMap, MID);
			incrValue(varMap, END);
			workflowEngineService.updateTaskStatus(instanceId, varMap);
		}
	}
}
