package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Multi-helpdesk settings: the helpdesks of table HelpDeskDetails, the current one from MDHThreadLocal
 * (helpdesk 1 when none is set). The edition's class is registered under "MDHSettings".
 */
public class MDHSettings {

	private static MDHSettings instance = null;

	public static synchronized MDHSettings getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("MDHSettings", null);
			instance = registered == null ? new MDHSettings() : (MDHSettings) registered;
		}
		return instance;
	}

	public boolean isMDHSetup() throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), 1L, QueryConstants.NOT_EQUAL)) != null;
	}

	/** Whether the current helpdesk is the IT helpdesk (helpdesk 1, made at install). */
	public boolean isITHelpdesk() {
		return currentHelpdesk() == 1L;
	}

	public boolean isOrganizationAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** The helpdesks (HelpDeskDetails rows). */
	public DataObject getHelpDeskDetailsDOCache() throws Exception {
		return DataAccessUtil.getInstance().get("HelpDeskDetails", null);
	}

	/** Ids of the helpdesks the current user can reach. */
	public List<Long> getAccessiblePortals() throws Exception {
		List<Long> portals = new ArrayList<Long>();
		for (Iterator<Row> it = getHelpDeskDetailsDOCache().getRows("HelpDeskDetails"); it.hasNext();) {
			portals.add((Long) it.next().get("ID"));
		}
		return portals;
	}

	/** Keeps a query that holds PortalAccounts to the accounts of the current helpdesk. */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		if (query.getTableList().contains(Table.getTable("PortalAccounts"))) {
			Criteria helpdesk = new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), currentHelpdesk(), QueryConstants.EQUAL);
			query.setCriteria(query.getCriteria() == null ? helpdesk : query.getCriteria().and(helpdesk));
		}
	}

	public String getPortalShortNameForHelpdesk() throws Exception {
		return getPortalShortNameForHelpdesk(currentHelpdesk());
	}

	public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
		Row row = DBUtilities.getInstance().getTheFirstRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
		return row == null ? null : (String) row.get("PORTALSHORTNAME");
	}

	/** The request's helpdesk (MDHThreadLocal), 1 when none is set. */
	public static Long currentHelpdesk() {
		return MDHThreadLocal.getHelpdesk() == null ? 1L : MDHThreadLocal.getHelpdesk();
	}
}
