/*
 * Connects workflow instances with the tasks that act on them. Tasks register by name into an
 * in-memory map. Each operation loads an instance's variables from the DAO into a name-keyed map
 * that tasks inspect and change. autoexecuteTasks walks every active instance and each non-manual
 * task and invokes the method that matches the first operation offered. getAvailableMethods turns
 * every offered operation into an InstanceInfo row. The DAO must be injected before any call that
 * reads or writes data.
 */
package ca.elbetra.logic.cwf.engine.service.impl;

import ca.elbetra.logic.cwf.engine.base.AbortInterface;
import ca.elbetra.logic.cwf.engine.base.AbstractTask;
import ca.elbetra.logic.cwf.engine.base.CmpAbortInterface;
import ca.elbetra.logic.cwf.engine.base.CmpActionInterface;
import ca.elbetra.logic.cwf.engine.base.FailInterface;
import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineDao;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowEngineServiceImpl implements IWorkflowEngineService {
	
	private IWorkflowEngineDao workflowEngineDao; 
	
	/**
	 * Keyed by task name; registering a second task with the same name replaces the first.
	 */
	private Map<String,AbstractTask>  tasks ;
	
	public Map<String,InstanceInfo> getVarMap(long instanceId){
		
		List<InstanceInfo> instanceVarList = workflowEngineDao.getInstanceVariables(instanceId);
		// If two variables share a name, the later one in the DAO's list wins.
		Map<String,InstanceInfo> varMap = new HashMap<String,InstanceInfo>();
		for(int i=0;i< instanceVarList.size();i++){
			
			String  varName = instanceVarList.get(i).getVarName();
			varMap.put(varName,instanceVarList.get(i));
		}
		return varMap;
	}
	
	/**
	 * Every value in the map is written back, changed or not.
	 */
	public void updateTaskStatus(long instanceId,Map<String,InstanceInfo> varMap) {
		Collection<InstanceInfo> values = varMap.values();
		workflowEngineDao.saveOrUpdateInstanceVariables(instanceId,values);
	}

	public WfInstance createNewWorkflowInstance(
				WfInstance newInstance) {
		
		// Status is set before saving so the instance is matched by getAllActiveInstances; the
		// same object is returned after the save.
		newInstance.setStatus(WfInstance.STATUS_ACTIVE);
		
		System.out.println("New workflow Information:");
		System.out.println("Created by : "+newInstance.getCreatedBy());
		System.out.println("narrative : "+newInstance.getNarrative());
		workflowEngineDao.saveInstance(newInstance);
		
		return newInstance;
	}
	public void setWorkflowEngineDao(IWorkflowEngineDao workflowEngineDao) {
	
		this.workflowEngineDao = workflowEngineDao;
	}

	public void registerTask(AbstractTask task) {
		tasks.put(task.getTaskName(),task);
	}

	public WfInstance getInstance(long id) {
		
		return workflowEngineDao.getInstance(id);
	}

	public List<WfInstance> getAllActiveInstances() {
		
		return workflowEngineDao.getAllActiveInstances();
	}

	/**
	 * The map is created here so tasks can register before or after the DAO is injected.
	 */
	public WorkflowEngineServiceImpl() {
		tasks = new HashMap<String,AbstractTask>();
	}
	
	public void autoexecuteTasks() throws IlligalOperationException {
		
		System.out.println("Inside autoExecute Task():");
		List<WfInstance> instances = workflowEngineDao.getAllActiveInstances();
		// With no active instances there is nothing to run, and the task loop is never entered.
		if(instances == null || instances.size() == 0){
			return;
		}
		Collection<String> taskNames = tasks.keySet();
		System.out.println("Total task to process : "+ taskNames.size());
		for(WfInstance instance : instances){
			long instanceId = instance.getId();
			// Loaded once per instance and not reloaded between tasks, while action() loads its
			// own variables. In the engine's transaction both come from one Hibernate session, so
			// they are the same objects and a later task sees what an earlier one changed.
			Map<String,InstanceInfo> varMap = getVarMap(instanceId);
			// HashMap key order is unspecified, so the order in which tasks run on one instance is
			// too.
			for(String taskName : taskNames){
				AbstractTask task = tasks.get(taskName);
				if(task.isManual())
					continue;
				List<String> operations = task.getAvailableOperations(instanceId, varMap);
				if(operations == null || operations.size() == 0){				
					continue;
				}else{
					// Only the first offered operation runs per task in one pass; e.g. a task
					// offering [ABORT, ACTION] gets abort and not action. Non-ACTION operations
					// need the task to implement the matching interface, or the cast throws
					// ClassCastException. Unrecognised operations are ignored.
					String operation = operations.get(0);
					if(operation.equals(AbstractTask._ACTION)){
						System.out.println("Invoking action() of task : "+task.getTaskName());							
						task.action(instanceId);
					}else 
					if(operation.equals(AbstractTask._ABORT)){
						System.out.println("Invoking abort() of task : "+task.getTaskName());							
						((AbortInterface)task).abort(instanceId);
					}else 
					if(operation.equals(AbstractTask._FAIL)){
						System.out.println("Invoking fail() of task : "+task.getTaskName());							
						((FailInterface)task).fail(instanceId);
					}else 
					if (operation.equals(AbstractTask._CMP_ACTION)){
						System.out.println("Invoking cmpAction() of task : "+task.getTaskName());							
						((CmpActionInterface)task).cmpAction(instanceId);
					}else 
					if (operation.equals(AbstractTask._CMP_ABORT)){
						System.out.println("Invoking cmpAbort() of task : "+task.getTaskName());							
						((CmpAbortInterface)task).cmpAbort(instanceId);
					}			
				}
			}
		}		
	}

	public List<InstanceInfo> getAvailableMethods(WfInstance theInstance) {
		
		// Unlike autoexecuteTasks, manual tasks are included and every offered operation becomes a
		// row; e.g. a manual task offering ACTION and FAIL gives two rows with actor Manual.
		long instanceId = theInstance.getId();
		Map<String,InstanceInfo> varMap = getVarMap(instanceId);
		Collection<String> taskNames = tasks.keySet();
		List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
		for(String taskName : taskNames){
		
			AbstractTask task = tasks.get(taskName);
			List<String> operations = task.getAvailableOperations(instanceId, varMap);
			if(operations == null || operations.size() == 0){				
				continue;				
			}
			else{		
				for(String operation:operations){
					// These InstanceInfo objects are new result rows only and are not saved here.
					InstanceInfo theInfo = new InstanceInfo();
					theInfo.setAvailableMethod(operation);
					theInfo.setInstanceId(instanceId);
					theInfo.setTaskId(taskName);
					if(task.isManual())
						theInfo.setActor("Manual");
					else
						theInfo.setActor("Auto");
					instances.add(theInfo);
				}				
			}
		}		
		return instances;
	}

	public List<InstanceInfo> getAvailableMethods(Long instanceId, String taskId){
		
		Map<String,InstanceInfo> varMap = getVarMap(instanceId);
		List<InstanceInfo> instances = new ArrayList<InstanceInfo>();
		// Precondition: taskId names a registered task.
		AbstractTask task = tasks.get(taskId);
		List<String> operations = task.getAvailableOperations(instanceId, varMap);
		if(operations == null || operations.size() == 0){
			return instances;						
		}
		else{		
			for(String operation:operations){
				InstanceInfo theInfo = new InstanceInfo();
				theInfo.setAvailableMethod(operation);
				theInfo.setInstanceId(instanceId);
				theInfo.setTaskId(taskId);
				if(task.isManual())
					theInfo.setActor("Manual");
				else
					theInfo.setActor("Auto");
				instances.add(theInfo);
			}
			return instances;		
		}
	}

	/**
	 * Only the instance's status changes, to finished; the varMap argument is not read.
	 */
	public void unloadInstance(long instanceId, Map<String, InstanceInfo> varMap) {
		
		WfInstance theInstance = workflowEngineDao.getInstance(instanceId);
		theInstance.setStatus(WfInstance.STATUS_FINISHED);
		workflowEngineDao.updateInstance(theInstance);
	}
}
