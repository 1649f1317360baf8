package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.*;
import java.util.*;
import org.json.*;

public class MSPUserAdminUtil {

	private static MSPUserAdminUtil instance = new MSPUserAdminUtil();

	public static MSPUserAdminUtil getInstance() {
		return instance;
	}

	/** Removes the blocked addresses (BlockedEmailIds, any case) from each list of {"email_id"} of the map (null: none), in place. */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailIds) throws Exception {
		for (Object list : mailIds.values()) {
			for (int i = list == null ? -1 : ((JSONArray) list).length() - 1; i >= 0; i--) {
				String id = ((JSONArray) list).getJSONObject(i).optString("email_id");
				if (DBUtilities.getInstance().getTheFirstRow("BlockedEmailIds", new Criteria(Column.getColumn("BlockedEmailIds", "EMAILID"), id, 0)) != null) {
					((JSONArray) list).remove(i);
				}
			}
		}
		return mailIds;
	}
}
