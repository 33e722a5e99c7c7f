/*
 * A Serializable bean for one workflow instance: an id, an integer status, a free-text narrative,
 * the creating user and the workflow name. Each field has a getter and setter and nothing is
 * validated.
 */
package ca.elbetra.logic.cwf.engine.base.entity;

import java.io.Serializable;

/**
 * A workflow instance (table WfInstance). The engine runs the tasks of the active instances.
 */
public class WfInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the status codes held in the boxed status field. A newly constructed instance has
	 * a null status until one is set.
	 */
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_FINISHED = 2;

	private Long id;
	private Integer status;
	private String narrative;
	private String createdBy;
	private String workflowName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getNarrative() {
		return narrative;
	}

	public void setNarrative(String narrative) {
		this.narrative = narrative;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
}
