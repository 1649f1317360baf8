package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** The endpoint-management (DC) parts the MSP edition leaves out. */
public class MSPDCCommonUtil {

	/** The criteria, and no DC menu (MenuAction.TYPE 'DC'): the MSP edition runs no DC menu actions. */
	public static Criteria excludeUnimplementedMenus(Criteria criteria) {
		Criteria notDC = new Criteria(Column.getColumn("MenuAction", "TYPE"), "DC", QueryConstants.NOT_EQUAL);
		return criteria == null ? notDC : criteria.and(notDC);
	}
}
