/*
 * Shapes account JSON for the current API request after the base transformation. It removes
 * license-specific fields, filters the remaining keys to the level the caller may see, and
 * corrects a stale attachment flag against the stored attachment rows. The result is then passed
 * to the account component handler. The visibility level comes from the request's origin and the
 * caller's account roles. The same allowed-key set filters both the top level and the nested
 * user-defined fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Logger;

public class AccountTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(AccountTransformer.class.getName());

	public AccountTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Without a current API request, nothing beyond the base transformation is applied,
		// filtering included.
		if(apiRequest ==null){
			return;
		}
		if(ServiceDeskUtil.isSCPLicense()){
			AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson,apiRequest);
		}
		removeFieldsFromResponse(apiRequest, entityJson); // Keeps only the account fields the user is allowed to see
		if(MDHSettings.getInstance().isMDHSetup() && "account".equalsIgnoreCase(apiRequest.entity.getName()))
		{
			// A true has_attachments is checked against AccountAttachments rows for this account
			// id and set to false when none exist; a missing, null or false flag is left as is.
			boolean hasAttachments = entityJson.has("has_attachments") && !entityJson.isNull("has_attachments") && entityJson.getBoolean("has_attachments");
			if(hasAttachments)
			{
				DataObject attDob = DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), entityJson.getId(), QueryConstants.EQUAL));
				if(attDob.isEmpty())
				{
					entityJson.put("has_attachments", false);
				}
			}

		}
		AccountAPIUtil.getInstance().handleResponseForAccountComponent(entityJson, apiRequest);
	}

	private String getFieldsToShow(APIRequest apiRequest) throws Exception {
		String fieldsToShow = "IdAndName";
		// Three levels result. An external request from a user lacking ViewAccounts gets
		// confFields when the user has ViewAccountInfo, and IdAndName otherwise. Internal,
		// system-user or ViewAccounts requests get confFields or all, depending on the
		// configured-fields setting.
		if( ! ( apiRequest.isInternalReq || ServiceDeskUtil.getInstance().isSystemUserInAPI() ) && ! ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId) ){// External request by a user without ViewAccounts
			if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId) ){
				fieldsToShow = "confFields";
			}
		} else{ // Internal request, system user, or user with ViewAccounts
			if( AccountAPIUtil.getInstance().showOnlyConfiguredFields(apiRequest) ){
				fieldsToShow = "confFields";
			} else{
				fieldsToShow = "all";
			}
		}
		return fieldsToShow;
	}

	private void removeFieldsFromResponse(APIRequest apiRequest, EntityBeanObject entityJson) throws Exception {
		// List requests skip this filtering; only non-list requests are trimmed.
		if(apiRequest != null && (( apiRequest.authInfo == null || !apiRequest.authInfo.isGetList ))) {
			String fieldsToShow = getFieldsToShow(apiRequest);
			if ("all".equals(fieldsToShow)) {
				return;
			}

			LinkedHashSet<String> confFields;

			if ("confFields".equals(fieldsToShow)) {
				confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
				// accountudf_fields is added to the allowed set so the top-level filter keeps the
				// nested object, whose own keys are then filtered against the same set.
				confFields.add("id");
				confFields.add("name");
				confFields.add("ciid");
				confFields.add("accountudf_fields");
			} else{
				confFields = new LinkedHashSet<String>();
				if("IdAndName".equals(fieldsToShow)){
					confFields.add("id");
					confFields.add("name");
				}
			}

			// Example: for IdAndName, the keys id, name, ciid and accountudf_fields reduce to id
			// and name.
			entityJson.keySet().removeIf(key -> !confFields.contains(key) );

			if(entityJson.has("accountudf_fields") && !entityJson.getJSONObject("accountudf_fields").isEmpty()){
				entityJson.getJSONObject("accountudf_fields").keySet().removeIf(key -> !confFields.contains(key));


			}

			if(entityJson.has("accountudf_fields") && entityJson.getJSONObject("accountudf_fields").isEmpty()){
				entityJson.remove("accountudf_fields");
			}
		}

	}


}
