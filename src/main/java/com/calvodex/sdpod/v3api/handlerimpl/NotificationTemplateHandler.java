/*
 * Adds the $-variables to the meta info. When a template is created, a NotifyRulesAccountMapping
 * row is attached that points at the new content id and at the thread's account, or at no account.
 * When a template is deleted, its mapping rows go after the default delete.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import org.json.JSONObject;

/**
 * Notification templates. A new template belongs to the request's account (NotifyRulesAccountMapping,
 * removed with it); one added outside an account is the default template copied to new accounts.
 * Their meta info offers the $-variables (dollar_variables, variable to field).
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

	public NotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// The variables come from the utility with no request context (null) and the current
		// resource bundle, and are added to the default meta JSON.
		return super.getMetaInfoFor(apiRequest).put("dollar_variables", RequestNotificationAPIUtil.getInstance().getDollarVariables(null, ResourcesUtil.getInstance().getResourceBundle()));
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		Row mapping = new Row("NotifyRulesAccountMapping");
		// This must run after super.convertToDO, because the NotificationContent row that supplies
		// the id only exists in the DataObject built there.
		mapping.set("NOTIFICATIONID", dobj.getFirstValue("NotificationContent", "NOTIFICATIONCONTENTID"));
		Long accountId = MSPThreadLocal.getAccountId();
		// An account id of null or 0 is stored as a null ACCOUNTID, which marks the template as
		// added outside any account.
		mapping.set("ACCOUNTID", accountId == null || accountId == 0 ? null : accountId);
		dobj.addRow(mapping);
		return dobj;
	}

	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// The mapping is removed by NOTIFICATIONID equal to the deleted template's id, as a
		// separate delete after the default one.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"), entityJSON.getId(), QueryConstants.EQUAL));
	}
}
