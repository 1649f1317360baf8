package com.calvodex.servicedesk.change.db;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Queries of the change module: its roles (ChangeRoles).
 */
public class CMQueryUtil {

	private static CMQueryUtil instance = new CMQueryUtil();

	public static CMQueryUtil getInstance() {
		return instance;
	}

	/** Role id to the role's display name. */
	public Map getRoleIdVsDisplayName() throws Exception {
		Map<Long, String> roles = new HashMap<Long, String>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("ChangeRoles", null).getRows("ChangeRoles"); it.hasNext();) {
			Row row = it.next();
			roles.put(row.getLong("ROLEID"), (String) row.get("NAME"));
		}
		return roles;
	}
}
