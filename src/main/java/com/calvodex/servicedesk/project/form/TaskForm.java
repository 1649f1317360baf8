package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

/**
 * A task as its notifications read it; Disp_AccountId is the name of its account.
 */
public class TaskForm extends ActionForm {

	private Long taskid;
	private String title;
	private String dispAccountId;

	public Long getTaskid() {
		return taskid;
	}

	public void setTaskid(Long taskid) {
		this.taskid = taskid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisp_AccountId() {
		return dispAccountId;
	}

	public void setDisp_AccountId(String dispAccountId) {
		this.dispAccountId = dispAccountId;
	}
}
