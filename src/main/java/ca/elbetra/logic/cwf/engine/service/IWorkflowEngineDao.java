package ca.elbetra.logic.cwf.engine.service;

import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.base.entity.WfInstance;

import java.util.Collection;
import java.util.List;

/**
 * Persistence access for workflow instances and their per-instance variables.
 */
public interface IWorkflowEngineDao {
	
	/**
	 * Get the variables of a particular workflow instance.
	 * @param instanceId the id of the instance
	 * @return the list of the instance's variables
	 */
	public List<InstanceInfo> getInstanceVariables(long instanceId);
	
	/**
	 * Saves the variables of an instance
	 * into the database.
	 * @param instanceId the id of the instance
	 * @param varList the variables to save
	 */
	
	public void saveOrUpdateInstanceVariables(long instanceId,
												Collection<InstanceInfo> varList);
	
	/**
	 * Saves a new Instance for the workflow. 
	 * @param ob the workflow instance to save
	 * @return the id of the saved instance
	 */
	
	public Long saveInstance(WfInstance ob);
	
	/**
	 * Writes changes to an instance that is already stored. New instances go through saveInstance.
	 */
	public void updateInstance(WfInstance ob);
	
	/**
	 * retrieves the instance by id 
	 * 
	 * @param id the id of the instance required 
	 * @return the instance
	 */
	public WfInstance getInstance(long id);
	
	/**
	 * Returns the instances whose status equals WfInstance.STATUS_ACTIVE.
	 */
	public List<WfInstance> getAllActiveInstances();
	
	

}
