/*
 * Adjusts the shared report-data behaviour for the multi-account desk. It hides report folders
 * whose features are switched off, limits technician lookup for account managers, applies account
 * and site filters to API report configs and titles, and finds a report column's module.
 * hideReportFoldersBasedOnModules feeds modifyCriteriaforReportFolders, which turns the hidden
 * names into a folder filter.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPReportDataUtil extends ReportDataUtil {

	private static Logger logger = Logger.getLogger(MSPReportDataUtil.class.getName());



	/**
	 * Built when getInstance first loads this nested class. The configured REPORT_DATA_UTIL class
	 * is used if the lookup returns one, otherwise a plain instance; if the lookup or cast throws,
	 * the error is logged and instance stays null.
	 */
	private static class ObjectHolder {
		public static MSPReportDataUtil instance = null;

		static {
			try {
				instance = (MSPReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
				if (instance == null) {
					instance = new MSPReportDataUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"Unable to instantiate class for MSPReportDataUtil:", e);
			}
		}
	}

	public static MSPReportDataUtil getInstance() {
		return ObjectHolder.instance;
	}

	protected MSPReportDataUtil() {
	}
	
	
	
	
	@Override
	public List hideReportFoldersBasedOnModules() throws Exception {
		// Appends to the parent's list, so that list must accept additions; for example, OLA and
		// task flags both off add ola.reports.folder and sdp.folder.task.
		List flist = super.hideReportFoldersBasedOnModules();
		
		if(!FeatureConfigurator.IS_OLA_REPORTS_ENABLED) {
			flist.add("ola.reports.folder");
		}
		if(!FeatureConfigurator.IS_TIMEELAPSED_REPORTS_ENABLED) {
			flist.add("sdp.folder.timeAnalysis");
		}
		if(!FeatureConfigurator.IS_SGT_BASED_REPORTS_ENABLED) {
			flist.add("sdp.report.folder.sgt");
		}
		if(!FeatureConfigurator.IS_TASK_WORKLOG_REPORT_ENHANCEMENT_ENABLED){
			flist.add("sdp.folder.task");
		}
		return flist;
	}
	/**
	 * Adds the three aliases to the caller's list in place, with no duplicate check.
	 */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases) {
		allowedAliases.add("wam");
		allowedAliases.add("ad");
		allowedAliases.add("port_acc");
	}

	public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
		// For account managers, userID and module are ignored and the result holds only the
		// current session user's ID.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			ArrayList users = new ArrayList();
			users.add(ServiceDeskUtil.getInstance().getUserId());
			return users;
		}
		return super.getAllAssociatedTechnicians(userID, module);
	}
	public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception{
		List flist=hideReportFoldersBasedOnModules();
		// With nothing hidden, the criteria is returned as given; otherwise a FOLDER_NAME NOT IN
		// filter over every hidden name is merged in.
		if(flist.size()>0)
		{
			return APIFrameworkUtil.mergeCriteria(sdpCrit, new Criteria(Column.getColumn("CustomReport_Folder","FOLDER_NAME"),flist.toArray(),QueryConstants.NOT_IN));
		}
		return sdpCrit;	
	}	
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID){
		// Null, the text null in any case, and 0 all mean no filter and leave the config
		// untouched; an ID such as 15 is copied in.
		if(filterSiteID != null && !"null".equalsIgnoreCase(filterSiteID) && !"0".equals(filterSiteID)){
			apiReportConfig.setFilterSiteID(filterSiteID);
		}
		if(filterAccountID != null && !"null".equalsIgnoreCase(filterAccountID) && !"0".equals(filterAccountID)){
			apiReportConfig.setFilterAccountID(filterAccountID);
		}
	}
	public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID,
			String filterAccountID) {
		try {
			String suffix = null;
			// A site filter wins over an account filter and gives the suffix account name , site
			// name.
			if(filterSiteID != null) {
				Long siteIDL = Long.parseLong(filterSiteID);
				suffix = MSPFactory.getAccountUtil().getAccountNameFromSite(siteIDL)+" , "+ServiceDeskUtil.getInstance().getSiteName(siteIDL);
			}
			else if(filterAccountID != null) {
				suffix =  MSPFactory.getAccountUtil().getAccountName(Long.parseLong(filterAccountID));
			}
			if(suffix!= null) {
				reportTitle = SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.msp.common.for",new Object[] {reportTitle,suffix});
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception when trying to set account/site name in Report Title");
			logger.log(Level.FINE, "Stack Trace : ", ex);
		}
		return reportTitle;
	}
	
	public Long getColumnModuleID(Long colID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"));
		
		sql.addSelectColumn(Column.getColumn("ReportSubModules","SUBMODULE_ID"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules","MODULE_ID"));
		
		sql.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.LEFT_JOIN));
		
		sql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), colID, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		// The left join keeps the column row even without a submodule; null is returned when the
		// column is unknown or has no ReportSubModules row.
		if(dataObject.containsTable("ReportSubModules"))
		{
			return ((Long)dataObject.getFirstRow("ReportSubModules").get("MODULE_ID"));
		}
		return null;
	}
}
