/*
 * Builds the admin home page list for the MSP edition. It takes the parent's admin_settings array
 * and appends entries chosen by the caller's roles, license and enabled modules. It then drops
 * every entry whose id appears on a hidden-feature list built from module checks and
 * FeatureConfigurator flags. The four-argument constructConfig here returns only the id, and the
 * filter casts each entry to a String and compares it with those ids. The returned object is a new
 * one that holds only admin_settings. A separate method removes solution user-group mappings.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAdminSettingsUtil extends AdminSettingsUtil {
	private static MSPAdminSettingsUtil util = null;
	private static Logger logger = Logger.getLogger(MSPAdminSettingsUtil.class.getName());
	/**
	 * Creates one shared instance on the first call and returns it afterwards.
	 */
	public static MSPAdminSettingsUtil getInstance() {
		if (util == null) {
			util = new MSPAdminSettingsUtil();

		}
		return util;
	}

	@Override
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {

		// The parent result must hold a JSONArray under admin_settings, because both the block
		// below and removeFeaturesForMSP read it by that key.
		JSONObject adminSettingsJson = super.getAdminHomePageDetails(request);
		SDResourceBundle bnd = new SDResourceBundle(request);	

		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		boolean isSDAccountAdmin = request.isUserInRole("SDAccountAdmin");
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		boolean isOrganizationAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		// True when MDH is set up or the user can reach more than one portal; it gates the
		// integrations group below.
		boolean is_mdh_setup = (MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance()
		.getAccessiblePortals().size() > 1);
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isServiceLevelAgreementConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isPreventiveMaintenanceTaskConfig = request.isUserInRole("PreventiveMaintenanceTaskConfig");
		boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRequestLifeCycleConfig = request.isUserInRole("RLCConfig");
		boolean isAssetBuild = ServiceDeskUtil.getInstance().isAssetBuild();		
		boolean is_configure_space = request.isUserInRole("ConfigureSpace");

		// A trial license adds an extra "true" addOn to the remote-assistance entry.
		boolean trialLicense = ServiceDeskUtil.getInstance().isTrialLicense();
		//Admin Settings
		if (isSDAdmin || (isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()) || isHelpdeskConfig || is_configure_space) {			
			ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// Entries are appended to the parent's array in place, and the put below stores that
			// same array back under its key.
			JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");
			if (isSDAdmin) {
				// An SCP license leaves out the site, department, scheduled request, operating
				// hours, holiday, rule, SLA and requester entries.
				if(!ServiceDeskUtil.getInstance().isSCPLicense()){
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.site"), "/SetUpWizard.do?forwardTo=mspsite","mspsites"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.department"), "/SetUpWizard.do?forwardTo=mspdepartment","mspdepartment"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.srequest"), "/SetUpWizard.do?forwardTo=mspscheduleReq","mspscheduleReq"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.operatinghours"), "/SetUpWizard.do?forwardTo=mspophours","mspophours"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.holidays"), "/SetUpWizard.do?forwardTo=mspholidays","mspholidays"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.rule"), "/SetUpWizard.do?forwardTo=msprule","msprule"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.sla"), "/SetUpWizard.do?forwardTo=mspsla","mspsla"));  //No I18N
					configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.users.requester"), "/SetUpWizard.do?forwardTo=msprequester","msprequester"));  //No I18N
				}
				if(ServiceDeskUtil.IS_TIMESHEET_ENABLED)  //No I18N
				{
					configList.put(constructConfig(bnd.getString("sdp.admin.timesheet.settings"),"/SetUpWizard.do?forwardTo=TimesheetConfig", "timesheet"));
				}
				// At most one account-fields entry is added. Under an SCP license with the account
				// portal flag set, it is the account UDF page. Otherwise, if the CI flag is set,
				// it is the CI additional-fields page. In any other case neither is added.
				if(ServiceDeskUtil.getInstance().isSCPLicense() && FeatureConfigurator.IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED){					
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/SetUpWizard.do?forwardTo=accountUDF", "account"));
				}
				else if(FeatureConfigurator.IS_ACCOUNT_CI_ADDITIONAL_ENABLED) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.account.fields"), "/SetUpWizard.do?forwardTo=accountCIAddFields", "admin_acntCIfieldicon"));
				}
			
				// When BillingContract is enabled, bill rule, service plan and top-up plan are
				// always added, but the account contract entry is skipped under SCP.
				if (ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.billrule"), "/SetUpWizard.do?forwardTo=billRule","billRule"));
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.serviceplan"), "/SetUpWizard.do?forwardTo=servicePlan","serviceplan"));
						configList.put(constructConfig(bnd.getString("msp.admin.topup.plan"), "/SetUpWizard.do?forwardTo=topUpPlan","topUpPlan"));
					if(!(ServiceDeskUtil.getInstance().isSCPLicense())){
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.billing.contract"), "/SetUpWizard.do?forwardTo=accountContract","accountContract"));
					}					
				}	
				configList.put(constructConfig(bnd.getString("sdp.msp.jobsheet.admin.link"), "/SetUpWizard.do?forwardTo=jobSheet","jobSheet"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.worklog.additionalcostitems"), "/app#/admin/modules/worklogadditionalcostitems","worklogadditionalcostitems"));
				if(ServiceDeskUtil.IS_MAPS_ENABLED && ServiceDeskUtil.getInstance().isModuleEnabled("MapsModule")){
						configList.put(constructConfig(bnd.getString("sdp.header.maps.integration"), "/SetUpWizard.do?forwardTo=maps","maps"));	
				}
				// This is the same as !is_mdh_setup || isITHelpDesk. The integrations group shows
				// on non-MDH setups and on IT helpdesk MDH setups.
				if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk) )
				{
					configList.put(constructConfig("sdp.msp.admin.integrations.other", "/SetUpWizard.do?forwardTo=integrationsHomePage","integrationsHomePage")); //No I18N
					// Zoom is held back whenever MDH is set up, even on an IT helpdesk.
					if(!MDHSettings.getInstance().isMDHSetup() && FeatureConfigurator.IS_ZOOM_INTEGRATION_ENABLED){
						configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.zoom.integration"), "/SetUpWizard.do?forwardTo=Zoom","zoomsetup"));	//No I18N
					}	
					if(FeatureConfigurator.IS_ZOHO_ASSIST_VISIBLE_IN_UI && ServiceDeskUtil.getInstance().isZohoAssistEnabled()){
						if(trialLicense){						
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist","ZohoAssist","true"));	//No I18N
						}else{
							configList.put(constructConfig(bnd.getString("sdp.msp.admin.leftpanel.assetmgmt.remote"), "/SetUpWizard.do?forwardTo=ZohoAssist","ZohoAssist"));	
						}
					}
				}
				// The mobile device manager entry needs a license type that matches one of three
				// names, ignoring case.
				String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				if("Enterprise".equalsIgnoreCase(licenseType) || "MSPEnterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType)){
					configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"), "/app#/admin/mobiledevicemanagerplus", "mobiledevicemanagerplus"));
				}
			}
		
			// This and the two blocks below run for any caller who passed the outer gate, not only
			// SDAdmin.
			if(isSDAdmin || isHelpdeskConfig){
				configList.put(constructConfig(bnd.getString("msp.request.accounttab"), "/SetUpWizard.do?forwardTo=configureReqAccTab","configureReqAccTab"));
			}
			// Asset-scan entries need both the Assets module and the SDAccountAdmin role.
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAccountAdmin) {
				configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"), "/SetUpWizard.do?forwardTo=credentials","credentialslibrary"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"), "/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"), "/SetUpWizard.do?forwardTo=network","networkscan"));			
				configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"), "/SetUpWizard.do?forwardTo=ExportImport","distributedassetscan"));
			}

			if (isSDAccountAdmin) {
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"), "/SetUpWizard.do?forwardTo=activeDirectory","activedirectory"));
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"), "/SetUpWizard.do?forwardTo=LDAP","ldap"));
				configList.put(constructConfig(bnd.getString("sdp.admin.group.user"), "/app#/admin/modules/usergroups","usergroups"));
			}			
			adminSettingsJson.put("admin_settings", configList);		
		}

		// Every path ends in the MSP filter, including callers who failed the gate above.
		return removeFeaturesForMSP(adminSettingsJson);
	}

	public void switchUserGroupToTopicGroup() throws Exception{
		// Clears SolutionUGMapping with a null criteria. It then deletes the
		// AssociateToAllAccounts rows whose MODULEID equals the MSP module id for Solution.
		DataAccess.delete("SolutionUGMapping", (Criteria)null);
		DataAccess.delete("AssociateToAllAccounts", new Criteria(Column.getColumn("AssociateToAllAccounts", "MODULEID"), MSPDeskUtil.getInstance().getMSPModuleId("Solution"), QueryConstants.EQUAL));
		
		
	}
	/**
	 * Name, URL and addOn are dropped, so only the id goes into the list, and removeFeaturesForMSP
	 * matches that id against the hidden list.
	 */
	protected String constructConfig(String configName, String configUrl, String id,String addOn) throws Exception {					
		return id;
	}
	
	protected JSONObject removeFeaturesForMSP(JSONObject adminSettingsJson) throws Exception{
		// Only admin_settings is copied into the new object; no other key from the parent result
		// is returned.
		JSONObject mspadminSettingsJson =  new JSONObject();
		JSONArray msp_configlist = new JSONArray();

		JSONArray configList = (JSONArray) adminSettingsJson.get("admin_settings");

		List<String> hidden_features = new ArrayList<String>();
		hidden_features = getMSPHiddenFeatureList();
	
		// Order is kept and duplicates pass through. Example: ["chats", "mspsla", "jira"] with
		// Chat disabled and the Jira flag off gives ["mspsla"]. The cast requires each entry to be
		// a String.
		int size = configList.length();
		for(int i = 0; i < size ; i++) {
			String feature_var = (String) configList.get(i);
			if(!hidden_features.contains(feature_var)) {
				msp_configlist.put(feature_var);
			}
		}

		mspadminSettingsJson.put("admin_settings", msp_configlist);
		return mspadminSettingsJson;		
	}

	protected List<String> getMSPHiddenFeatureList() throws Exception {

		// A fresh list is built on every call, so module and flag changes show up the next time
		// the page loads.
		List<String> hidden_features = new ArrayList<String>();

		//Remove following permissions for MSP
		try {
			//remove Automation Bundle features
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
				hidden_features.add("taskcustomtriggers");
				hidden_features.add("tcf");
				hidden_features.add("requestcustommenu");
				hidden_features.add("customtriggers");
				hidden_features.add("rlc");
				hidden_features.add("custom-schedules");
				hidden_features.add("webhooks");
				hidden_features.add("rcf");
				hidden_features.add("csf");
				hidden_features.add("cbf");
				hidden_features.add("gff");
				hidden_features.add("request_timer");
				hidden_features.add("notecustomtriggers");
				hidden_features.add("notificationcustomtriggers");
				hidden_features.add("approvallevelcustomtriggers");
				hidden_features.add("approvalcustomtriggers");
				hidden_features.add("ntcf");
				hidden_features.add("ncf");
				hidden_features.add("alcf");
				hidden_features.add("acf");				
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Chat")){
				hidden_features.add("chats");
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ScheduleRequest")){
				hidden_features.add("preventivemaintenancetasks");
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign")){
				hidden_features.add("technicianautoassign");
			}
			
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Survey")){
				hidden_features.add("surveysettings");
				hidden_features.add("surveyglobalrules");
				hidden_features.add("surveyreports");
				hidden_features.add("usersurveyrelated");
				hidden_features.add("emailsettings");
			}
			
			if(!ServiceDeskUtil.getInstance().isPageScriptEnabled()){
				hidden_features.add("pagescripts");
			}
			if(!ServiceDeskUtil.getInstance().isGlobalFAFREnabled()){
				hidden_features.add("fafr-incident-templates");
			}
			
		} catch (Exception ex) {
			logger.log(Level.FINE,ex.getMessage());
		}

		// These ids depend only on FeatureConfigurator flags, not on module licensing.
		if(!FeatureConfigurator.IS_JIRA_VISIBLE_IN_UI) {
			hidden_features.add("jira");
		}
		if(!FeatureConfigurator.IS_MICROSOFTTEAMS_VISIBLE_IN_UI) {
			hidden_features.add("microsoftteams");
		}
		if(!FeatureConfigurator.IS_CHECKLIST_ENABLED) {
			hidden_features.add("checklists");
		}
		if(!FeatureConfigurator.IS_KEYMANAGERPLUS_VISIBLE_IN_UI) {
			hidden_features.add("keymanagerplus");
		}
		if(!FeatureConfigurator.IS_OUTLOOKOFFICE_VISIBLE_IN_UI) {
			hidden_features.add("outlookoffice");
		}
		if(!FeatureConfigurator.IS_MSCALENDAR_VISIBLE_IN_UI) {
			hidden_features.add("mscalendar");
		}
		if(!FeatureConfigurator.IS_ZIA_ENABLED) {
			hidden_features.add("ziaconfigurations");
			hidden_features.add("zia-bot");
		}
		if(!FeatureConfigurator.IS_ADSSP_INTEGRATION_ENABLED) {
			hidden_features.add("adselfserviceplus");
		}
		if(!FeatureConfigurator.IS_SITE24_VISIBLE_IN_UI) {
			hidden_features.add("site24x7");
		}
		if(!FeatureConfigurator.IS_OFFICE_365_ENABLED) {
			hidden_features.add("office365");
		}
		if(!FeatureConfigurator.IS_SOFTWARE_METERING_ENABLED) {
			hidden_features.add("softwaremetering");
		}
		if(!FeatureConfigurator.IS_MSP_G3_WEBHOOK_ENABLED) {
			hidden_features.add("problem_webhook");
			hidden_features.add("change_webhook");
			hidden_features.add("task_webhook");
			hidden_features.add("project_webhook");
		}
				
		// These three ids are hidden on every call, whatever the modules or flags.
		hidden_features.add("sccmsettings");
		hidden_features.add("solarwindssettings");
		hidden_features.add("windowsagentconfiguration");
		
		return hidden_features;
	}

}
