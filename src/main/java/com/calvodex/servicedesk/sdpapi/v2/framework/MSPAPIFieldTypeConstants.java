/*
 * Holds the field-type names for MSP-specific API attributes. The request-template executor maps
 * its account attributes to these same string values, so the strings in both places must stay
 * identical.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

public class MSPAPIFieldTypeConstants {
	public static final String AVAILABLE_ACCOUNTS = "ReferEntity_Available_Accs";
	public static final String ASSOCIATED_ACCOUNTS = "ReferEntity_Associated_Accs";
	public static final String WORK_LOG_TYPE = "ReferEntity_Work_Log_Type";
	public static final String SERVICE_PLAN = "ReferEntity_ServicePlan";
	public static final String BILLING_MODE = "ReferEntity_BillingMode";
	public static final String BILL_CYCLE = "ReferEntity_BillCycle";
	public static final String SERVICE_PLAN_TYPE = "ReferEntity_ServicePlanType";
	public static final String ACCOUNT = "ReferEntity_Account";
	public static final String ACCOUNT_USER_GROUPS = "account_user_grpups";

}
