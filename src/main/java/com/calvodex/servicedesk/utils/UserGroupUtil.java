/*
 * Works out which user groups a user belongs to by reading every UserGroups row and checking its
 * stored criteria against the user's own values. getUserGroupsForUser makes one value cache per
 * call and passes it through isMember to getFieldValues, so each field is looked up at most once
 * however many groups use it. getInstance builds one shared instance, preferring a class
 * registered under "UserGroupUtil" so that an edition can override isMember or getFieldValues.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User groups. The members of a group are the users that match its criteria (UserGroups.CRITERIA), a
 * JSON array of {field, condition ("is" / "is not"), values or value, logical_operator}; each criterion
 * is joined to the ones before it by its logical operator. A group without criteria holds every user.
 */
public class UserGroupUtil {

	private static UserGroupUtil instance = null;

	/**
	 * Synchronized so that two threads cannot both see null and build two instances; the first
	 * instance built is kept for the life of the class.
	 */
	public static synchronized UserGroupUtil getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("UserGroupUtil", null);
			instance = registered == null ? new UserGroupUtil() : (UserGroupUtil) registered;
		}
		return instance;
	}

	public ArrayList<Long> getUserGroupsForLoggedInUser() throws Exception {
		return getUserGroupsForUser(ServiceDeskUtil.getInstance().getUserId());
	}

	public ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception {
		ArrayList<Long> groups = new ArrayList<Long>();
		// Cache of field name to the user's values, shared by every group in this call and then
		// dropped.
		Map<String, Set<String>> userValues = new HashMap<String, Set<String>>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("UserGroups", null).getRows("UserGroups"); it.hasNext();) {
			Row group = it.next();
			if (isMember(userId, group, userValues)) {
				groups.add(group.getLong("ID"));
			}
		}
		return groups;
	}

	protected boolean isMember(Long userId, Row group, Map<String, Set<String>> userValues) throws Exception {
		String text = (String) group.get("CRITERIA");
		// Null or blank CRITERIA becomes an empty array, so the loop never runs and the group
		// matches.
		JSONArray criteria = text == null || text.trim().isEmpty() ? new JSONArray() : new JSONArray(text);
		Boolean result = null;
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject criterion = criteria.getJSONObject(i);
			// A criterion with a single "value" is wrapped in a one-item array, so both forms go
			// through the same loop.
			JSONArray values = criterion.has("values") ? criterion.getJSONArray("values") : new JSONArray().put(criterion.opt("value"));
			boolean any = false;
			for (int j = 0; j < values.length(); j++) {
				// Compared as text: a stored value 7 and an account id 7 both become "7".
				any |= getFieldValues(userId, criterion.getString("field"), userValues).contains(String.valueOf(values.opt(j)));
			}
			// "is not" is true only when none of the listed values is among the user's values.
			boolean match = "is not".equalsIgnoreCase(criterion.optString("condition")) ? !any : any;
			// Criteria are folded strictly from left to right with no precedence, so A or B and C
			// gives (A || B) && C. The first criterion's operator is ignored, and any operator
			// other than "or" counts as and.
			result = result == null ? match : "or".equalsIgnoreCase(criterion.optString("logical_operator")) ? result || match : result && match;
		}
		// A null result means there were no criteria, which counts as a member.
		return result == null || result;
	}

	/** The user's values of a criteria field (account, department, department.site), as text. */
	protected Set<String> getFieldValues(Long userId, String field, Map<String, Set<String>> userValues) throws Exception {
		Set<String> values = userValues.get(field);
		if (values != null) {
			return values;
		}
		values = new LinkedHashSet<String>();
		// An account field can give several values, one for each RequesterAccountMapping row of
		// the user.
		if ("account".equals(field)) {
			for (Iterator<Row> it = DataAccessUtil.getInstance().get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL)).getRows("RequesterAccountMapping"); it.hasNext();) {
				values.add(String.valueOf(it.next().get("ACCOUNTID")));
			}
		} else if ("department".equals(field) || "department.site".equals(field)) {
			// Gives at most one value; a null department or site leaves the set empty.
			Long value = "department".equals(field) ? ServiceDeskUtil.getInstance().getUserDeptID(userId) : ServiceDeskUtil.getInstance().getRequesterSite(userId);
			if (value != null) {
				values.add(value.toString());
			}
		}
		// Empty sets are cached as well. An unknown field always yields an empty set, so "is"
		// never matches it and "is not" always does.
		userValues.put(field, values);
		return values;
	}
}
