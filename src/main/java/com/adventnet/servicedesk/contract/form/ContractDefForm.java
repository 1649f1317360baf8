/*
 * A Struts form bean holding a contract's id, name, description and date range, with plain getters
 * and setters that do no checks.
 */
package com.adventnet.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * A maintenance contract as the contract form (and the contract import) gives it; dates in ms.
 */
public class ContractDefForm extends ActionForm {

	private String contractID;
	private String contractName;
	private String description;
	/**
	 * Both dates are boxed Longs, so an unset date is null rather than 0; unboxing it at a caller
	 * would throw.
	 */
	private Long fromDate;
	private Long toDate;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getFromDate() {
		return fromDate;
	}

	public void setFromDate(Long fromDate) {
		this.fromDate = fromDate;
	}

	public Long getToDate() {
		return toDate;
	}

	public void setToDate(Long toDate) {
		this.toDate = toDate;
	}
}
