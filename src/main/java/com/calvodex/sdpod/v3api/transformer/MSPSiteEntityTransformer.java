/*
 * MSP site transformer: on output it may add account details to a site's name, and on input it
 * turns a blank created_time into "0". transformEntityJSON passes the name through
 * handleAccNameAppend, which changes it only for client, non-internal requests made while the
 * thread's account id is 0.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Map;

import org.json.JSONObject;

public class MSPSiteEntityTransformer extends SiteEntityTransformer {

	public MSPSiteEntityTransformer(Entity entity){
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("name")){ //No I18N
			String siteName = entityJSON.optString("name"); //No I18N
			siteName = (String) handleAccNameAppend(entityJSON, siteName);
			entityJSON.put("name", siteName); //No I18N
		}
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		// A null, JSON null, empty or whitespace-only created_time is stored as the string "0" and
		// never reaches the parent's conversion, while every other field and value goes to super.
		if("created_time".equals(field.getName()) && (jsonValue == null || jsonValue == JSONObject.NULL || jsonValue.toString().trim().equals(""))){ //No I18N
			return "0"; //No I18N
		}
		return super.getValueToStore(field,jsonValue);
	}

	/**
	 * Returns value unchanged unless a request exists, came from a client, is not internal and
	 * AccountThreadLocal holds 0, and in that case it passes the name and the site id to
	 * getAccAppendedName. For example, account id 0 with site id "7" gets the appended name, and
	 * account id 3 keeps the plain name.
	 */
	private Object handleAccNameAppend(EntityBeanObject entityJSON, Object value) throws Exception{
		APIRequest request = APIContext.getAPIRequest();
		boolean appendAccountName = false;
		Long accountID = AccountThreadLocal.getAccountId();
		if (request != null && request.requestPolicy.fromClient && !request.isInternalReq) {
			if ((accountID != null) && Long.valueOf(0).equals(accountID)) {
				appendAccountName = true;
			}
			String siteId = entityJSON.optString("id"); //No I18N
			// A site id equal to the text "null" leaves the name as it is.
			if(appendAccountName && siteId!=null && !"null".equals(siteId)){ // No I18n
				value =  AccountUtil.getInstance().getAccAppendedName((String)value, siteId);
			}
		}
		return value;
	}
}
