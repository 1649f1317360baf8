/*
 * Builds the notification row from the posted bean and its parent request, and does the mailing
 * while doing so, so adding a notification both stores and sends it. The parent request is read
 * through the request entity's own handler, so its bean matches what the API would answer for it.
 * That bean feeds the $-variable replacement, the sender lookup and the in-app notification.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mail.*;
import com.adventnet.persistence.*;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.notification.request.*;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import java.util.logging.Logger;
import org.json.*;

/**
 * A notification about a request (/requests/{id}/notifications): its $-variables are replaced, it is mailed from its
 * sender to each of its To, CC and BCC, and the request's in-app notification is made (printed to the log).
 */
public class RequestNotificationHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(RequestNotificationHandler.class.getName());

	public RequestNotificationHandler(Entity entity) {
		super(entity);
	}

	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		NotificationBean bean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		DefaultEntityHandler woHandler = (DefaultEntityHandler) Entity.getByName("request").getHandlerInstance();
		WorkOrder wo = (WorkOrder) woHandler.convertToJSON(apiRequest, woHandler.getEntityDO(apiRequest.navigationInfo.getParentId()));
		JSONObject mail = new JSONObject();
		RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(bean.optString("description"), bean.getString("subject"), wo, mail, "request", bean, "send");
		Row row = dobj.getFirstRow(entity.getTableName());
		row.set("SUBJECT", mail.get("subject"));
		row.set("DESCRIPTION", mail.get("description"));
		row.set("SENTTIME", System.currentTimeMillis());
		EntityBeanObject account = wo.getEntityBeanObject("account");
		// The sender is resolved for the request's account; a request without an account passes
		// null.
		row.set("FROMADDRESS", RequestNotificationAPIUtil.getInstance().getSenderDetails(apiRequest, account == null ? null : account.getId()));
		// Each list is joined with commas into its own column, and each address is mailed on its
		// own. For To entries with email_id a and b, the column holds "a,b". A missing list leaves
		// an empty string.
		JSONArray[] lists = {bean.getEmailTO(), bean.getEmailCC(), bean.getEmailBCC()};
		for (int i = 0; i < 3; i++) {
			StringBuilder addresses = new StringBuilder();
			for (int j = 0; lists[i] != null && j < lists[i].length(); j++) {
				String address = lists[i].getJSONObject(j).getString("email_id");
				addresses.append(j > 0 ? "," : "").append(address);
				MailStandIn.send(address, mail.getString("subject"), mail.getString("description"));
			}
			row.set(new String[]{"TOADDRESS", "CCADDRESS", "BCCADDRESS"}[i], addresses.toString());
		}
		logger.info("In-app notification: " + NotificationOperationHandler.getInstance().getDesktopNotificationObj(wo, mail.getString("subject")));
		return dobj;
	}
}
