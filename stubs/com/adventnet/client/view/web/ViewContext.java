// Stand-in for the maker's web-client framework: one rendering of a named view for a request.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

	private final ViewModel model;
	private final HttpServletRequest request;

	public ViewContext(ViewModel model, HttpServletRequest request) {
		this.model = model;
		this.request = request;
	}

	public ViewModel getModel() {
		return model;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/** The id of this view within the page: its name. */
	public Object getUniqueId() {
		return model.getViewName();
	}
}
