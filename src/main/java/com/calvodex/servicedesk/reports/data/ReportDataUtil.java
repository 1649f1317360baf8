package com.calvodex.servicedesk.reports.data;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data of the reports module: folders hidden by the licence, the technicians of a user and the hooks
 * that put the account and site into a report run. The edition's class is registered under
 * "REPORT_DATA_UTIL".
 */
public class ReportDataUtil {

	private static ReportDataUtil instance = null;

	public static synchronized ReportDataUtil getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
			instance = registered == null ? new ReportDataUtil() : (ReportDataUtil) registered;
		}
		return instance;
	}

	protected ReportDataUtil() {
	}

	/** Names of the report folders to hide: those of modules the licence lacks. */
	public List hideReportFoldersBasedOnModules() throws Exception {
		List folders = new ArrayList();
		String[][] moduleFolders = {{"Assets", "sdp.folder.asset"}, {"Survey", "sdp.folder.survey"}};
		for (String[] mf : moduleFolders) {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled(mf[0])) {
				folders.add(mf[1]);
			}
		}
		return folders;
	}

	/** Technicians whose data the user's reports show: all for SDAdmin, else the user. */
	public ArrayList getAllAssociatedTechnicians(Long userId, String module) throws Exception {
		ArrayList technicians = new ArrayList();
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			technicians.add(userId);
			return technicians;
		}
		for (Iterator it = DataAccessUtil.getInstance().get("HelpDeskCrew", null).getRows("HelpDeskCrew"); it.hasNext();) {
			technicians.add(((Row) it.next()).get("TECHNICIANID"));
		}
		return technicians;
	}

	/** Adds the table aliases that a query's request metrics may join to, beside the base ones; none here. */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedAliases) {
	}

	/** The module of a report column; none known in the base edition. */
	public Long getColumnModuleID(Long colID) throws Exception {
		return null;
	}

	/** Sets the account and site filters of a run; none in the base edition. */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID) {
	}

	public String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID) {
		return reportTitle;
	}
}
