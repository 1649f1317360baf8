/*
 * Extends the work order constants with MSP account values: numeric codes for failed account,
 * requester-site and account-change checks, and the string keys for account, billing, contract,
 * change-account, country and transient-object fields.
 */
package com.calvodex.servicedesk.workorder.util;

public interface MSPWorkOrderConstants extends WorkOrderConstants
{
    public static final String  ACCOUNT = "account";
    /**
     * The six integer codes take the consecutive values 20001 through 20006.
     */
    public static final int     ACCOUNTSITE_VALIDATION_FAILED = 20001;
    public static final int     ACCOUNTCATEGORY_VALIDATION_FAILED = 20002;
    public static final int     ACCOUNTTEMPLATE_VALIDATION_FAILED = 20003;
    public static final int     REQUESTERSITE_VALIDATION_FAILED = 20004;
    public static final int     ACCOUNT_CHANGE_RESTRICTED = 20005;
    public static final int     ACCOUNTSERVICECATEGORY_VALIDATION_FAILED = 20006;
    /**
     * The string values from here on are lowercase keys, separate from the display names the
     * constant names suggest.
     */
    public static final String IS_BILLABLE_REQUEST = "is_billable";
    public static final String BILLING_STATUS = "billing_status";
    public static final String IS_REQUEST_CONTRACT_APPLICABLE = "is_request_contract_applicable";
    public static final String ACCOUNTCONTRACT = "accountcontract";
    public static final String SERVICEPLAN = "serviceplan";
    public static final String ACCOUNTCONTRACT_NAME = "contractname";
    public static final String ACCOUNTCONTRACT_NO = "contractnumber";
    public static final String CHANGE_ACCOUNT = "change_account";
    public static final String COUNTRY = "country";

    public static final String	    MSPWORKORDER_TRANSIENT_OBJECT = "mspworkorder_transient_object";
}
