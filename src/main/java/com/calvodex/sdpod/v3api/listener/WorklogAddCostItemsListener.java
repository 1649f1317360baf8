/*
 * Before a cost item under a worklog is saved, adjusts the stored charge totals by the change in
 * that item's cost. It loads the charge row and its joined worklog-charge row that match the
 * parent id, and works out a signed cost delta from the event type. It adds that delta to the
 * other and total charge columns and to the additional and total cost columns, then writes both
 * rows back in one update.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class WorklogAddCostItemsListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(WorklogAddCostItemsListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		NavigationInfo navigationInfo = event.getNavigationInfo();
		Long worklogId = navigationInfo.getParentId();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
		sq.addJoin(new Join("ChargesTable", "WorkLogCharges",  new String[]{"CHARGEID"}, new String[]{"REQUESTCHARGEID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		sq.addSelectColumn(Column.getColumn("WorkLogCharges", "*"));
		Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		Row chargesRow = dob.getRow("ChargesTable");
		Row wlChargesRow = dob.getRow("WorkLogCharges");
		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		// The delta depends on the event: add gives new price times quantity, update gives new
		// minus old, and delete gives the old cost negated. For example, price 12.5 with quantity
		// changed from 4 to 2 gives 25 - 50 = -25.
		Double cost=null;
		if (event.getType().equals(EventType.ADD)) {
			cost=getTotalCost(newBean);
		} else if (event.getType().equals(EventType.UPDATE)) {
			cost=getTotalCost(newBean);
			cost = cost-getTotalCost(oldBean);
		} else if (event.getType().equals(EventType.DELETE)) {
			cost= getTotalCost(oldBean);
			cost = cost*-1;
		}
		// The same delta goes into all four columns, so each running total changes by exactly the
		// item's cost difference.
		chargesRow.set("OTHER_CHARGE", (Double)chargesRow.get("OTHER_CHARGE")+cost);
		chargesRow.set("TOTAL_CHARGE", (Double)chargesRow.get("TOTAL_CHARGE")+cost);
		wlChargesRow.set("ADDITIONALCOST", (Double)wlChargesRow.get("ADDITIONALCOST") + cost);
		wlChargesRow.set("TOTALCOST", (Double)wlChargesRow.get("TOTALCOST") + cost);
		dob.updateRow(chargesRow);
		dob.updateRow(wlChargesRow);
		ResourcesUtil.getInstance().update(dob);

	}

	private Double getTotalCost(EntityBeanObject eob) throws Exception {
		return eob.getDouble("price") * eob.getLong("quantity");
	}

}
