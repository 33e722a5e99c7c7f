/*
 * Base class for engine tasks. Each task gives a name and, from an instance's variables keyed by
 * name, the operations it currently offers. The helpers change InstanceInfo values in that map in
 * place. action loads the instance's variables from the engine service and saves them straight
 * back. Setting the engine service also registers the task under getTaskName, so the name must be
 * ready before injection.
 */
package ca.elbetra.logic.cwf.engine.base;

import ca.elbetra.logic.cwf.engine.base.entity.InstanceInfo;
import ca.elbetra.logic.cwf.engine.exception.IlligalOperationException;
import ca.elbetra.logic.cwf.engine.service.IWorkflowEngineService;

import java.util.List;
import java.util.Map;

public abstract class AbstractTask implements ActionInterface {
	
	/**
	 * These operation names are what getAvailableOperations returns; the engine compares the first
	 * one against them to pick the method to call.
	 */
	public static final String _ACTION = "ACTION";
	public static final String _ABORT = "ABORT";
	public static final String _FAIL = "FAIL";
	public static final String _FINISHED = "FINISHED";
	public static final String _CMP_ABORT = "CMP_ABORT";
	public static final String _CMP_ACTION = "CMP_ACTION";
	
	protected IWorkflowEngineService  workflowEngineService;
	
	public abstract String getTaskName();
	
	/**
	 * Tasks are automatic by default; the engine skips manual tasks when auto-executing.
	 */
	public boolean isManual(){
		return false;
	}
	
	public abstract List<String> getAvailableOperations(long instanceId , Map<String,InstanceInfo> varMap);
	
	
	/**
	 * Precondition for these helpers: varMap holds varName with a non-null value, which is
	 * unboxed; e.g. 3 becomes 4 here and 2 in decrValue.
	 */
	public void incrValue(Map<String,InstanceInfo> varMap, String varName){
		
		InstanceInfo theInfo = varMap.get(varName);
		Integer currentValue = theInfo.getValue();
		Integer nextValue = currentValue + 1;
		theInfo.setValue(nextValue);
	}
	public void decrValue(Map<String,InstanceInfo> varMap, String varName){
		
		InstanceInfo theInfo = varMap.get(varName);
		Integer currentValue = theInfo.getValue();
		Integer nextValue = currentValue - 1;
		theInfo.setValue(nextValue);
	}
	
	public void resetValue(Map<String,InstanceInfo> varMap, String varName){
		
		InstanceInfo theInfo = varMap.get(varName);		
		theInfo.setValue(new Integer(0));
	}
	
	public void setValue(Map<String,InstanceInfo> varMap, String varName,Integer value){
		
		InstanceInfo theInfo = varMap.get(varName);		
		theInfo.setValue(value);
	}
	
	/**
	 * This form sets 1, and resetValue sets 0.
	 */
	public void setValue(Map<String,InstanceInfo> varMap, String varName){
		
		InstanceInfo theInfo = varMap.get(varName);		
		theInfo.setValue(new Integer(1));
	}
	
	public void action(long instanceId) throws IlligalOperationException{
		
		Map<String,InstanceInfo> varMap = workflowEngineService.getVarMap(instanceId);
		workflowEngineService.updateTaskStatus(instanceId, varMap);		
	}

	public IWorkflowEngineService getWorkflowEngineService() {
		return workflowEngineService;
	}

	public void setWorkflowEngineService(
			IWorkflowEngineService workflowEngineService) {
		this.workflowEngineService = workflowEngineService;
		workflowEngineService.registerTask(this);
	}
}
