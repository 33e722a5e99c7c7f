/*
 * A plain mutable bean with one getter and setter per field and no checks, so every field starts
 * null and may stay null. It is Serializable because instances are passed across the engine
 * service interface, as the client listing does.
 */
package ca.elbetra.logic.cwf.engine.base.entity;

import java.io.Serializable;

/**
 * One variable of a workflow instance (table InstanceInfo). The engine also uses it, unsaved, to
 * list an operation a task offers: availableMethod and actor are not stored.
 */
public class InstanceInfo implements Serializable {

	/**
	 * Both ends of a serialized exchange must agree on this value, or deserialization fails.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private Long instanceId;
	private String taskId;
	private String workflowName;
	private String varName;
	/**
	 * This is a boxed Integer, so a variable may have no value, and any caller that unboxes it
	 * would throw.
	 */
	private Integer value;
	private String availableMethod;
	private String actor;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public String getAvailableMethod() {
		return availableMethod;
	}

	public void setAvailableMethod(String availableMethod) {
		this.availableMethod = availableMethod;
	}

	public String getActor() {
		return actor;
	}

	public void setActor(String actor) {
		this.actor = actor;
	}
}
