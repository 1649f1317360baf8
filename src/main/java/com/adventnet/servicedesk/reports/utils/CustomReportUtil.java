/*
 * Narrows a custom-report criteria to the reports whose module the current licence allows. It
 * reads every ReportModules row that names a LICENSEMODULE, asks ServiceDeskUtil whether that
 * licence module is enabled, and collects the MODULE_IDs of those that are not.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Custom reports (CustomReport) and the report modules (ReportModules) they are built on.
 */
public class CustomReportUtil {

	private static CustomReportUtil instance = new CustomReportUtil();

	public static CustomReportUtil getInstance() {
		return instance;
	}

	/** Adds to the criteria that the report has no module or one the licence holds. */
	public Criteria getRestrictedModulesCriteria(Criteria crit) throws Exception {
		List<Object> restricted = new ArrayList<Object>();
		// Modules with a null LICENSEMODULE are not read, so they are never restricted.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ReportModules", new Criteria(Column.getColumn("ReportModules", "LICENSEMODULE"), null, QueryConstants.NOT_EQUAL)).getRows("ReportModules"); it.hasNext();) {
			Row module = it.next();
			if (!ServiceDeskUtil.getInstance().isModuleEnabled((String) module.get("LICENSEMODULE"))) {
				restricted.add(module.get("MODULE_ID"));
			}
		}
		// When nothing is restricted, the caller's criteria comes back unchanged, null included,
		// and no empty NOT_IN list is built.
		if (restricted.isEmpty()) {
			return crit;
		}
		// The OR keeps reports that have no module, which a NOT IN alone would drop in SQL. For
		// example, restricted modules [3, 7] give MODULE_ID NOT IN (3, 7) OR MODULE_ID = null.
		Criteria allowed = new Criteria(Column.getColumn("CustomReport", "MODULE_ID"), restricted.toArray(), QueryConstants.NOT_IN)
				.or(new Criteria(Column.getColumn("CustomReport", "MODULE_ID"), null, QueryConstants.EQUAL));
		return crit == null ? allowed : crit.and(allowed);
	}
}
