/*
 * Carries a project's id, title and description between the project page and ProjectAction, which
 * fills title and description from ProjectDetails and sets projectid after adding a project.
 */
package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

/**
 * The project page's form.
 */
public class ProjectForm extends ActionForm {

	private Long projectid;
	private String title;
	private String description;

	public Long getProjectid() {
		return projectid;
	}

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
