package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Display helpers of the web client.
 */
public class CommonUtil {

	private static CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/** A duration in milliseconds as hours and minutes in the request's language; "" for null. */
	public String getHrs_MinsFromMillis(Long millis, HttpServletRequest req) {
		if (millis == null) {
			return "";
		}
		long minutes = millis / 60000;
		return new SDResourceBundle(req).getString("sdp.common.hrs_mins", minutes / 60, minutes % 60);
	}

	/** The user's first and last name; "" for an unknown user. */
	public String getDispUserName(Long userId) throws Exception {
		Row user = DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		if (user == null) {
			return "";
		}
		String last = (String) user.get("LAST_NAME");
		return ((user.get("FIRST_NAME") == null ? "" : user.get("FIRST_NAME")) + (last == null ? "" : " " + last)).trim();
	}
}
