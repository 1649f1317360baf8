package com.calvodex.servicedesk.utils;

/**
 * Feature flags of the build: a feature whose flag is off is hidden from the admin settings, reports
 * and menus.
 */
public class FeatureConfigurator {

	public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = true, IS_ACCOUNT_CI_ADDITIONAL_ENABLED = true, IS_ZOOM_INTEGRATION_ENABLED = true,
			IS_ZOHO_ASSIST_VISIBLE_IN_UI = true, IS_JIRA_VISIBLE_IN_UI = true, IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true, IS_CHECKLIST_ENABLED = true,
			IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true, IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true, IS_MSCALENDAR_VISIBLE_IN_UI = true, IS_ZIA_ENABLED = true,
			IS_ADSSP_INTEGRATION_ENABLED = true, IS_SITE24_VISIBLE_IN_UI = true, IS_OFFICE_365_ENABLED = true, IS_SOFTWARE_METERING_ENABLED = true,
			IS_MSP_G3_WEBHOOK_ENABLED = true, IS_OLA_REPORTS_ENABLED = true, IS_TIMEELAPSED_REPORTS_ENABLED = true, IS_SGT_BASED_REPORTS_ENABLED = true,
			IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED = true, IS_REQUESTERS_ADVISORY_ENABLED = true;
}
