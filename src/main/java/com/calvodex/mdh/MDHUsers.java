package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users as the helpdesk portals see them: a portal user is a requester of a customer portal (user
 * type PortalUser), as against the users of the MSP's own organisation.
 */
public class MDHUsers {

	private static MDHUsers instance = new MDHUsers();

	public static MDHUsers getInstance() {
		return instance;
	}

	public boolean isPortalUser(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		query.addJoin(new Join("SDUser", "SDUserType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SDUserType", "NAME"), "PortalUser", QueryConstants.EQUAL)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** A portal user who is not also a technician. */
	public boolean isPortalRequester(Long userId) throws Exception {
		return isPortalUser(userId) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
