/*
 * Checks a purchase order's account and requested_by user before the parent purchase order
 * validation. validateAndPreProcess gets the account id from AccountAPIUtil.
 * validateAccountAndRequestedBy then resolves requested_by to a user id, either directly or by
 * name/email within that account, and writes the id back. It rejects a user whose accounts do not
 * include this account.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Set;

import org.json.JSONObject;

public class MSPPurchaseOrderValidator extends PurchaseOrderValidator {

	public MSPPurchaseOrderValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The id returned here is the one the requester must belong to.
		Long accountId = AccountAPIUtil.getInstance().validateAccountInBean(oldBean, newBean, apiRequest);
		validateAccountAndRequestedBy(accountId, newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	protected void validateAccountAndRequestedBy(Long accountId, EntityBeanObject newBean) throws Exception {

		Long requesterID = null;
		// Runs only when the client sent requested_by; an explicit JSON null passes as well.
		if (newBean.isUserGivenField("requested_by")) {

			JSONObject requesterJSON = newBean.optJSONObject("requested_by");

			if (requesterJSON != null && !JSONObject.NULL.equals(requesterJSON)) {

				if (requesterJSON.has("id")) {
					requesterID = requesterJSON.getLong("id");
				} else if (requesterJSON.has("name") || requesterJSON.has(MSPProjectValidator.EMAIL_ID)) {

					String requesterName = requesterJSON.has("name") ? requesterJSON.optString("name")
							: null;
					String requesterMail = requesterJSON.has(MSPProjectValidator.EMAIL_ID)
							? requesterJSON.optString(MSPProjectValidator.EMAIL_ID)
							: null;
					// The lookup is scoped to the account, and the id is written back so later
					// steps read an id instead of a name.
					requesterID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, requesterName, null, accountId,
							requesterMail);

					requesterJSON.put("id", requesterID);
					newBean.put("requested_by", requesterJSON);
				}

				if (requesterID == null) {
					throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "requested_by",
							4001, "requested_by");
				}

				// An id given directly skips the lookup, so it is only checked against the account
				// here. For example, a user in accounts {5, 7} on account 9 throws 4001.
				@SuppressWarnings("unchecked")
				Set<Long> userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(requesterID);
				if (!userAccs.contains(accountId)) {
					throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "requested_by",
							4001, "requested_by");
				}
			}
		}
	}
	
	/**
	 * Returns true and leaves the bean untouched, unlike the project validator's method of the
	 * same name, which removes the account key.
	 */
	public boolean removeAccountFromBean() throws Exception
	{
		return true;
	}
}
