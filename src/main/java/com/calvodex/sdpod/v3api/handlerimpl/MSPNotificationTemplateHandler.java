/*
 * Adds account awareness to notification templates under an MSP license. Template searches for a
 * request notification whose type is in the account-based list join NotifyRulesAccountMapping.
 * They keep only templates mapped to the work order's account, or else to the thread's account.
 * After a template's HTML content is saved, a request, notes or approval template of an
 * image-supported type with no account mapping copies its subject and content onto every other
 * template of the same type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class's purpose is to provide Notification template content,subject based on an account for account defined set of notifications.
 *
 */
public class MSPNotificationTemplateHandler extends NotificationTemplateHandler {

	public MSPNotificationTemplateHandler(Entity entity) {
		super(entity);
	}
	private static Logger logger = Logger.getLogger(MSPNotificationTemplateHandler.class.getName());

	/**
	 * Module, notifyType and woID are transient values set earlier on the current APIRequest. The
	 * search is narrowed only when all the conditions below hold; otherwise the parent criteria
	 * are returned unchanged.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		Criteria cri = super.getSearchCriteria(input, query);
		ServiceDeskUtil.getInstance();
		if (ServiceDeskUtil.isMSPLicense()) {
			APIRequest req = APIContext.getAPIRequest();
			String module = (String) req.getTransientValue("module");
			String notifyType = (String)req.getTransientValue("notifyType");
			Long woID= (Long)req.getTransientValue("woID");
			Long accountId = null;
			// A work order ID takes precedence and its account is looked up. MSPThreadLocal's
			// account is used only when no woID is given.
			if (woID != null) {
				accountId = MSPDeskUtil.getInstance().getWOAccountId(woID);
			} else {
				accountId = MSPThreadLocal.getAccountId();
			}
			JSONObject inputData = input.getListInfo();
			// NOTIFYLIST is copied into a list so that contains can test the notify type string
			// against it.
			ArrayList<Object> accBasedNotificationsTypes = new ArrayList<>(Arrays.asList(MSPDefaultConfigAction.NOTIFYLIST.toArray()));

			if (inputData != null && notifyType != null && "request".equals(module)) {
				if (accBasedNotificationsTypes.contains(notifyType)) {
					logger.log(Level.INFO, " Account ID {0} For getting account based notification Template", accountId);
					// This is an inner join from NOTIFICATIONCONTENTID to the mapping's
					// NOTIFICATIONID, so templates without a mapping row drop out of the result.
					query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONID" }, Join.INNER_JOIN));
					Criteria accCrit = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL, false);
					cri = cri.and(accCrit);
				}
			}
		}
		return cri;
	}
	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception{
		// Any exception, from the base handling onward, is printed and rethrown, so the save fails.
		try {
			super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);
			// The row is read after the parent call, so it holds the subject and content that the
			// parent has handled.
			Row notificationTemplateRow = dobj.getFirstRow("NotificationContent");
			String notifyType = notificationTemplateRow.getString("NOTIFICATIONTYPE");
			Long notifyId =  notificationTemplateRow.getLong("NOTIFICATIONCONTENTID");
			String moduleVal= notificationTemplateRow.getString("MODULE");
			
			// The module is matched ignoring case, and the type must be among the image-supported
			// types from the notification rules. Templates of any other kind skip the copy step.
			if(moduleVal !=null && (("request".equalsIgnoreCase(moduleVal)  || "notes".equalsIgnoreCase(moduleVal) || "approval".equalsIgnoreCase(moduleVal)) && notifyType!=null && RequestNotificationAPIUtil.getInstance().getImageSupportedNotifyTypeFromRules().contains(notifyType))) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("NotifyRulesAccountMapping"));
				query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
				Criteria criteria = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"),notifyId,QueryConstants.EQUAL);
				query.setCriteria(criteria);
				DataObject dataObject = DataAccessUtil.getInstance().get(query);
				Row notificationAccountRow = dataObject.getFirstRow("NotifyRulesAccountMapping");
				// A missing mapping row and an account ID of 0 are treated alike as "no account".
				Long accountId = notificationAccountRow == null ? null : notificationAccountRow.getLong("ACCOUNTID");
					// A template without an account (or its mapping row) is copied to the other templates of the same type
					if(accountId == null || accountId == 0l) {
						UpdateQueryImpl notifyQuery = new UpdateQueryImpl("NotificationContent");
						// The update hits every NotificationContent row of this type except the
						// saved one, account-mapped ones included. For example, saving template 7
						// copies its SUBJECT and CONTENT to every other template of that type.
						criteria = new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),notifyType,QueryConstants.EQUAL);
						criteria=criteria.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONCONTENTID"),notifyId,QueryConstants.NOT_EQUAL));
						notifyQuery.setCriteria(criteria);
						
						notifyQuery.setUpdateColumn("SUBJECT",notificationTemplateRow.getString("SUBJECT"));
						notifyQuery.setUpdateColumn("CONTENT",notificationTemplateRow.getString("CONTENT"));
						ResourcesUtil.getInstance().update(notifyQuery);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
