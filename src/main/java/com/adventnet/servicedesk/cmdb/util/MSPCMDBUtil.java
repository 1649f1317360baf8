package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Accounts of the configuration items of the CMDB.
 */
public class MSPCMDBUtil extends CMDBUtil {

	private static MSPCMDBUtil instance = new MSPCMDBUtil();

	public static MSPCMDBUtil getInstance() {
		return instance;
	}

	/** The account of a CI, or null. */
	public Long getCIAccountId(Long ciId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "ACCOUNTID");
	}
}
