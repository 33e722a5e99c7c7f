package ca.elbetra.logic.cwf.engine.service;

import ca.elbetra.logic.cwf.engine.base.AbstractTask;
import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;
import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;

import java.util.List;
import java.util.Map;

/**
 * Engine facade. Tasks read and save instance variables through it, and it drives automatic
 * execution over all active instances.
 */
public interface IWorkflowEngineService {
	
	/**
	 * Called by each Task to get the values of all variables of 
	 * a particular instance.
	 * @param instanceId the id of the instance
	 * @return the variables of the instance, keyed by name
	 */
	public Map<String,InstanceInfo> getVarMap(long instanceId);
	
	/**
	 * It is called by each task after performing on Instance ,
	 * for saving the variables of a particular instance.
	 * @param instanceId the id of the instance
	 * @param varMap the variables to save
	 */
	public void updateTaskStatus(long instanceId, Map<String,InstanceInfo> varMap);
	
	/**
	 * Marks the new workflow instance as active
	 * and saves it into the database.
	 * @param instance
	 * @return the newly created instance
	 */
	public WfInstance createNewWorkflowInstance(WfInstance instance);
	
	/**
	 * Retrieves the instance from the database.
	 * @param id the id of workflow instance
	 * @return the instance
	 */
	public WfInstance getInstance(long id);
	
	/**
	 * returns a list of all the instances related to the workflows
	 * that are active 
	 * @return the list of active instances
	 */
	public List<WfInstance> getAllActiveInstances();
	
	/**
	 * Tries to automatically execute the tasks of all the instances
	 */
	public void autoexecuteTasks() throws IlligalOperationException;
	
	/**
	 * returns a list of the methods that can be called on an instance
	 * @param theInstance instance on which operations are performed
	 * @return the list of methods names that can be called.
	 */
	public List<InstanceInfo> getAvailableMethods(WfInstance theInstance);
	
	/**
	 * Lists the operations one task offers for the instance, as one InstanceInfo per operation
	 * marked Manual or Auto. taskId is the task's registered name.
	 */
	public List<InstanceInfo> getAvailableMethods(Long instanceId,String taskId);
	
	
	/**
	 * Marks the instance finished, so it drops out of the active instances that auto-execution
	 * processes.
	 */
	public void unloadInstance(long instanceId, Map<String,InstanceInfo> varMap); 
		
	/**
	 * It is called by each task when its engine service is set
	 * so that each task is able to register itself with
	 * workflow Engine.
	 * @param task
	 */
	public void registerTask(AbstractTask task);

}
