package com.calvodex.servicedesk.reports.apifw.config;

/**
 * One run of a report through the API: its SQL and the account and site it is limited to.
 */
public class APIReportConfig {

	private final String query;
	private String filterSiteID, filterAccountID;

	public APIReportConfig(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public String getFilterSiteID() {
		return filterSiteID;
	}

	public void setFilterSiteID(String filterSiteID) {
		this.filterSiteID = filterSiteID;
	}

	public String getFilterAccountID() {
		return filterAccountID;
	}

	public void setFilterAccountID(String filterAccountID) {
		this.filterAccountID = filterAccountID;
	}
}
