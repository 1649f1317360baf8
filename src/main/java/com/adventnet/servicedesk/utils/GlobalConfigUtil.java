/*
 * Reads and writes GlobalConfig rows keyed by CATEGORY and PARAMETER, with the value in
 * PARAMVALUE. Reads go through DBUtilities and writes through DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Global settings of table GlobalConfig.
 */
public class GlobalConfigUtil {

	private static GlobalConfigUtil instance = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return instance;
	}

	/**
	 * The arguments come parameter first, although the row is keyed category first. A missing row
	 * yields null, and when several rows match, the first one's value is returned.
	 */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)), "PARAMVALUE");
	}

	/** Stores the value, adding the row when it is missing. */
	public void setGlobalConfigValue(String parameter, String category, String value) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit);
		// An existing first row is reused, so a second call overwrites the value rather than
		// adding a duplicate row.
		Row row = dobj.isEmpty() ? new Row("GlobalConfig") : dobj.getFirstRow("GlobalConfig");
		row.set("CATEGORY", category);
		row.set("PARAMETER", parameter);
		row.set("PARAMVALUE", value);
		// dobj has not changed since the check above, so this test makes the same add-or-update
		// choice as the row creation.
		if (dobj.isEmpty()) {
			dobj.addRow(row);
		} else {
			dobj.updateRow(row);
		}
		// A single update call persists either the added row or the changed row.
		DataAccessUtil.getInstance().update(dobj);
	}
}
