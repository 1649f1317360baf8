package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Settings of technicians kept by user administration.
 */
public class HdUserAdminUtil {

	private static HdUserAdminUtil instance = new HdUserAdminUtil();

	public static HdUserAdminUtil getInstance() {
		return instance;
	}

	/** The project role a technician has on projects they are not a member of, or null. */
	public Long getUserDefaultProjectRole(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("UserDefaultProjectRole", new Criteria(Column.getColumn("UserDefaultProjectRole", "USERID"), userId, QueryConstants.EQUAL), "ROLEID");
	}
}
