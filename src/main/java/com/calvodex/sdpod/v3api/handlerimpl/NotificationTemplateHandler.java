package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Notification templates. A new template belongs to the request's account (NotifyRulesAccountMapping);
 * one added outside an account is the default template copied to new accounts.
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

	public NotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row mapping = new Row("NotifyRulesAccountMapping");
		mapping.set("NOTIFICATIONID", dobj.getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID"));
		Long accountId = MSPThreadLocal.getAccountId();
		mapping.set("ACCOUNTID", accountId == null || accountId == 0 ? null : accountId);
		dobj.addRow(mapping);
		return dobj;
	}
}
