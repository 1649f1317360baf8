/*
 * After an account or subaccount is added, creates a super group named after it (accounts only)
 * and creates notifications when no SCP license is active.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

public class AccountListener implements EntityListener {
	private static Logger logger = Logger.getLogger(AccountListener.class.getName());

	public void afterDBEvent(EntityEvent event) throws Exception {
		// Only add events do anything here; updates and deletes pass through.
		if (event.request.operation == EntityOperation.ADD) {
			EntityBeanObject eob = event.new_beanobj;
			Long account_id = eob.getId();
			if (!"subaccount".equalsIgnoreCase(event.getEntity().getName()))
				AccountUtil.getInstance().createSuperGroupForAccount(account_id, eob.get("name").toString());
			if (!ServiceDeskUtil.isSCPLicense())
				AccountUtil.getInstance().createNotificationsForAccount(account_id);
		}
	}
}
