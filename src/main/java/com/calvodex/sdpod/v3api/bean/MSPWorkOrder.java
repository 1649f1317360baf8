/*
 * Work order bean that exposes account, contract, site, requester and billing fields as typed
 * getters and setters over the attribute store inherited from WorkOrder.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class MSPWorkOrder extends WorkOrder {

	private static Logger logger = Logger.getLogger(MSPWorkOrder.class.getName());
	/**
	 * Static, so one value is shared by every instance and thread.
	 */
	public static boolean ismodified = false;

	public Long getAccountID()
	{
		return getReferEntityID("account");
	}
	public void setAccountID(Long accountID)
	{
		// The attribute name and the referenced entity name are the same here, as they are for the
		// contract setter below.
		setReferEntityID("account", "account", accountID);
	}
	public Long getAccountcontractID()
	{
		return getReferEntityID("accountcontract");
	}
	public void setAccountcontractID(Long contractID)
	{
		setReferEntityID("accountcontract", "accountcontract", contractID);
	}
	public String getAccountName()
	{
		return (String) getSectionValue("account", "name");
	}
	public String getSiteName()
	{
		return (String) getSectionValue("site", "name");
	}
	public String getRequesterName()
	{
		return (String) getSectionValue("requester", "name");
	}
	public boolean getIsBillableRequest()
	{
		return getBooleanValue("is_billable");
	}
	public void setIsBillableRequest(Boolean isBillableRequest) 
	{
		setValue("is_billable", isBillableRequest);
	}
	public boolean getIsRequestContractApplicable()
	{
		return getBooleanValue("is_request_contract_applicable");
	}
	public void setIsRequestContractApplicable(Boolean isRequestContractApplicable) 
	{
		setValue("is_request_contract_applicable", isRequestContractApplicable);
	}
	/**
	 * Reads the change_account flag; this class has no setter for it.
	 */
	public boolean isChangeAccountAction() {
		return getBooleanValue("change_account");
	}
	/**
	 * Despite the method name, the value is stored under is_contract_consumed.
	 */
	public void setStrikeRequest(Boolean isStrikeOff){
		setValue("is_contract_consumed", isStrikeOff);
	}
}
