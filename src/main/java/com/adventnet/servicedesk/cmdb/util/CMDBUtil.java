package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Configuration items (CI) of the CMDB and the assets they stand for.
 */
public class CMDBUtil {

	private static CMDBUtil instance = new CMDBUtil();

	public static CMDBUtil getInstance() {
		return instance;
	}

	/** The CI of an asset (Resources.CIID), or null. */
	public Long getCIIDForResourceId(Long resourceId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "CIID");
	}
}
