/*
 * Runs after user and technician saves, optionally inside its own transaction. afterDBEvent adds
 * an SD auth role in each helpdesk for contacts whose login was just enabled, on MDH setups with
 * an SCP license, and then defers to MSPUserAPIUtil. A status code on a DataTransferObject chooses
 * rollback or commit. Adds of unapproved users mail technicians for approval, and sendMailForLogin
 * mails login details built by getUserDetailsMap.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class MSPUserEntityListener extends UserEntityListener {
	private static Logger logger = Logger.getLogger(MSPUserEntityListener.class.getName());

	public void afterDBEvent(EntityEvent event) throws Exception {
		DataObject userDO = null;
		APIRequest apiRequest = event.request;
		Boolean canBeginTxn = apiRequest.beginNewTxn;
		TransactionManager txnMgr = null;
		String entityName = event.getEntity().getName();
		DataTransferObject dto = new DataTransferObject();
		// A transaction is started here only when the request asks for a new one; otherwise no
		// begin, commit or rollback happens in this method.
		if (canBeginTxn) {
			txnMgr = ResourcesUtil.getInstance().getUserTransaction();
		}
		try {
			if (canBeginTxn)
				txnMgr.begin();
			if (apiRequest.getTransientValue("userDO") != null) {
				userDO = (DataObject) APIContext.getAPIRequest().getTransientValue("userDO");
			}
			// The role step needs an update of a user or technician, an SCP license, MDH setup and
			// a userDO stored on the request as a transient value.
			if (("user".equals(entityName) || "technician".equals(entityName)) && ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup() && apiRequest.operation == EntityOperation.UPDATE && userDO != null) {
				addSDGuestRoleForContact(userDO, apiRequest);
			}
			MSPUserAPIUtil.getInstance().handleAfterDBOperations(event);
			dto.statusCode = 200;
		} catch (Exception exception) {
			exception.printStackTrace();
			// Status 11001 marks the failure so the finally block rolls back; the exception is
			// still rethrown.
			dto.statusCode = 11001;
			SDResourceBundle resources = new SDResourceBundle(MDHThreadLocal.getUserId());
			dto.message = resources.getString("mdh.instance.requesters.error");
			throw exception;
		} finally {

			try {
				// Any status other than 200 rolls back. Both calls are skipped when no transaction
				// was begun here, and their errors are rethrown.
				if (dto.statusCode != 200 && canBeginTxn)
					txnMgr.rollback();
				else {
					if (canBeginTxn)
						txnMgr.commit();

					dto.message = "success";
				}

			} catch (Exception exception) {
				exception.printStackTrace();
				throw exception;
			}

		}
	}

	private void addSDGuestRoleForContact(DataObject userDO, APIRequest apiRequest) throws Exception {
		Long accID = null;
		UserBean bean = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		UserBean oldBean = (UserBean) apiRequest.authInfo.oldBean;
		Long userID = bean.getId();
		// Only a change of login from disabled to enabled starts the role step.
		if (bean.isLoginEnabled() && !oldBean.isLoginEnabled()) {
			Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
			Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
			accID = UserAPIUtil.getInstance().getAccountID(userDO);
			DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			try {

				// Each helpdesk is made current in turn with user validation skipped. A role is
				// added only when the account id is known, the role is not already there for that
				// helpdesk and the user is a portal user.
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long helpDeskID = (Long) row.get("ID");
					MDHThreadLocal.setHelpdeskId(helpDeskID);
					MDHThreadLocal.setUserSkipValidation(true);
					if (accID != null && !UserAPIUtil.getInstance().isSDAuthRoleAlreadyExist(accID, helpDeskID) && MDHUsers.getInstance().isPortalUser(userID)) {
						DataObject roleDO = UserAPIUtil.getInstance().addSDAuthRoleForRequester(accID, helpDeskID);
						DataAccessUtil.getInstance().add(roleDO);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				// Restores the caller's helpdesk id and skip-validation flag even when adding a
				// role fails.
				MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				MDHThreadLocal.setUserSkipValidation(skipUserValidation);
			}
		}
	}

	@Override
	protected void handleAfterDBEventForAdd(APIRequest apiRequest, String entityName, DataObject addDO, UserBean inputJSON) throws Exception {
		super.handleAfterDBEventForAdd(apiRequest, entityName, addDO, inputJSON);
		// The approval mail goes only for new users in UNAPPROVED status, and only when the
		// Approval_Tech_Notification notification is enabled.
		if ("user".equals(entityName) && "UNAPPROVED".equals(inputJSON.optString("org_user_status")) && NotificationUtil.getInstance().isNotificationEnabled("Approval_Tech_Notification")) {
			JSONObject emailInfoObj = new JSONObject();
			emailInfoObj.put("requester_name", inputJSON.optString("name"));
			emailInfoObj.put("requester_email", inputJSON.optString("email_id"));
			emailInfoObj.put("notification_type", "Approval_Tech_Notification");
			NotificationStringParser.getInstance().mailTechsToApproveRequester(emailInfoObj);
		}
	}

	public void sendMailForLogin(EntityBeanObject inputJSON, Long userID) throws Exception {
		try {
			// On an ESM directory the isCommonNotification flag is set for the mail and removed in
			// the finally block. Any failure is rethrown as a plain Exception holding only its
			// message.
			if (MDHThreadLocal.isESMDirectory())
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
			HashMap userMap = getUserDetailsMap(userID, inputJSON);
			NotificationStringParser.getInstance().mailRequesterOnLoginInfo(inputJSON, userMap);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			if (MDHThreadLocal.isESMDirectory())
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
		}
	}

	private HashMap getUserDetailsMap(Long userId, EntityBeanObject inputJSON) {
		// Collects the user id and the email, login name, password and full name from the input
		// bean, under the keys handed to the login mail parser.
		HashMap userDetails = new HashMap();
		userDetails.put("userID", userId);
		userDetails.put("email", inputJSON.optString("email_id"));
		userDetails.put("userName", inputJSON.optString("login_name"));
		userDetails.put("userPwd", inputJSON.optString("password"));
		userDetails.put("fullName", inputJSON.optString("name"));
		return userDetails;
	}
}
