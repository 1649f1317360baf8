/*
 * On a work log update that flips is_billable, sets BILLINGSTATUS to 1 on the WorkLogCharges rows
 * whose REQUESTCHARGEID equals the work log's id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorklogBean;

/**
 * Listener of work logs: a work log whose billability changes is unbilled again.
 */
public class WorklogListener implements EntityListener {

	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType().equals(EventType.UPDATE) && getIsWorklogBillabilityChanged((WorklogBean) event.old_ro_beanobj, (WorklogBean) event.new_beanobj)) {
			UpdateQueryImpl uq = new UpdateQueryImpl("WorkLogCharges");
			uq.setUpdateColumn("BILLINGSTATUS", 1L);
			uq.setCriteria(new Criteria(Column.getColumn("WorkLogCharges", "REQUESTCHARGEID"), event.new_beanobj.getId(), QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(uq);
		}
	}

	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
		// optBoolean reads a missing is_billable as false, so absent on one side and false on the
		// other is not a change, while old true and new false is.
		return oldBean.optBoolean("is_billable") != newBean.optBoolean("is_billable");
	}
}
