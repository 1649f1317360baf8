package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import org.json.JSONArray;

/**
 * Values of the placeholders of v3 API fields (e.g. the signed-in user's account); an edition's
 * class, registered under PLACEHOLDER_UTIL, adds its own.
 */
public class PlaceHolderUtilExt {

	private static PlaceHolderUtilExt instance;

	public static synchronized PlaceHolderUtilExt getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("PLACEHOLDER_UTIL", null);
			instance = util == null ? new PlaceHolderUtilExt() : (PlaceHolderUtilExt) util;
		}
		return instance;
	}

	/** The field's default (entities.json); "$user" is the signed-in user's id, "$user_account" the user's account ([{"id"}], its first for a single reference), none without one. */
	public Object getDefaultValue(Field field) {
		Object value = field.getDefaultValue();
		if ("$user".equals(value)) {
			return ServiceDeskUtil.getInstance().getUserId();
		}
		if ("$user_account".equals(value)) {
			JSONArray accounts = (JSONArray) getUserAccount(field);
			return accounts == null || !accounts.getJSONObject(0).has("id") ? null : field.isMultiple() ? accounts : accounts.get(0);
		}
		return value;
	}

	public Object getUserAccount(Field field) {
		return null;
	}
}
