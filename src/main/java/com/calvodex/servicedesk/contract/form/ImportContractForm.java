package com.calvodex.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * The contract import's settings: the date format of the imported file's date columns.
 */
public class ImportContractForm extends ActionForm {

	private String dateFormat = "yyyy-MM-dd";

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
