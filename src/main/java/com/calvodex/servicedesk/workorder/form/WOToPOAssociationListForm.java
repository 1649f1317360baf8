package com.calvodex.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * The purchase order whose requests are listed.
 */
public class WOToPOAssociationListForm extends ActionForm {

	private Long poid;

	public Long getPoid() {
		return poid;
	}

	public void setPoid(Long poid) {
		this.poid = poid;
	}
}
