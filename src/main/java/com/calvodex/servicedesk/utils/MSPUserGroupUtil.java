/*
 * Adds account ownership to user groups through the UserGroupsAccMapping table, which ties a group
 * to an account and flags each account's super group. The base class's membership check is
 * narrowed so that a group bound to an account admits only users of that account. The lookup
 * helpers each read the mapping table directly and keep no state between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * User groups of accounts: each group belongs to one account (UserGroupsAccMapping) and holds only
 * users of that account; each account has one super group of all its users.
 */
public class MSPUserGroupUtil extends UserGroupUtil {

	private static MSPUserGroupUtil mspInstance = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance() {
		return mspInstance;
	}

	@Override
	protected boolean isMember(Long userId, Row group, Map<String, Set<String>> userValues) throws Exception {
		// A group with no mapping row has no account and falls back to the base check alone.
		Long accountId = getAccForUG(group.getLong("ID"));
		// The user's account values are text, so the account id is compared as a string; on a
		// mismatch the base check is not run.
		return (accountId == null || getFieldValues(userId, "account", userValues).contains(accountId.toString())) && super.isMember(userId, group, userValues);
	}

	public DataObject getUserGroupAccMapDO() throws Exception {
		return DataAccessUtil.getInstance().get("UserGroupsAccMapping", null);
	}

	public Long getAccForUG(Long userGroupId) throws Exception {
		Row row = getMapping(userGroupId);
		return row == null ? null : row.getLong("ACCOUNTID");
	}

	public boolean isSuperUserGroup(Long userGroupId) throws Exception {
		Row row = getMapping(userGroupId);
		// A missing or null ISSUPERGROUP counts as false.
		return row != null && Boolean.TRUE.equals(row.getBoolean("ISSUPERGROUP"));
	}

	/** The account's super group; an account without one is an error. */
	public Long getSuperGroup(Long accountId) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.EQUAL)));
		if (row == null) {
			throw new Exception("No super user group for the account " + accountId);
		}
		return row.getLong("USERGROUPID");
	}

	/** Group id to account id, for the groups of the accounts. */
	public Map<Long, Long> getUsergroupsForAccounts(Long[] accountIds) throws Exception {
		Map<Long, Long> groups = new LinkedHashMap<Long, Long>();
		// Every mapping row of the listed accounts is read; since a group maps to one account,
		// each group id appears once, and the map keeps the order of the rows.
		Iterator<Row> it = DataAccessUtil.getInstance().get("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN)).getRows("UserGroupsAccMapping");
		while (it.hasNext()) {
			Row row = it.next();
			groups.put(row.getLong("USERGROUPID"), row.getLong("ACCOUNTID"));
		}
		return groups;
	}

	/**
	 * First mapping row of the group, or null when the group is bound to no account; shared by
	 * getAccForUG and isSuperUserGroup.
	 */
	private Row getMapping(Long userGroupId) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), userGroupId, QueryConstants.EQUAL));
	}
}
