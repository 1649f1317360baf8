/*
 * Keeps billing figures in step with worklogs saved under a request. After the parent listener's
 * own after-save handling, it applies consumed units and worklog metadata through the billing
 * utility: it adds them for the saved worklog and removes them for the replaced or deleted one.
 * Billability change is decided by comparing the billable flag of the old and new worklog.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPWorklogListener extends WorklogListener {

	private static final Logger LOGGER = Logger.getLogger(MSPWorklogListener.class.getName());

	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		if ("request".equals(parentEntityName)) {
			Long requestId = navigationInfo.getParentId();
			MSPWorklogBean worklogNewBean = (MSPWorklogBean) event.new_beanobj;
			MSPWorklogBean worklogOldBean = (MSPWorklogBean) event.old_ro_beanobj;
			if (event.getType().equals(EventType.ADD)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
			} else if (event.getType().equals(EventType.UPDATE)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
			} else if (event.getType().equals(EventType.DELETE)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
			}
		}
	}

	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
		MSPWorklogBean mspOldBean = (MSPWorklogBean) oldBean;
		MSPWorklogBean mspNewBean = (MSPWorklogBean) newBean;
		// Example: billable true before and false after gives true; equal flags give false.
		if (!mspOldBean.isBillable().equals(mspNewBean.isBillable())) {
			return true;
		}
		return false;
	}
}
