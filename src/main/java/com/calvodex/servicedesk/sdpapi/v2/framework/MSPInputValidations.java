/*
 * Keeps MSP account and tab filters through list-info validation. Callers use the lazily created
 * shared instance.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPInputValidations extends SDInputValidations {

	private static final Logger LOGGER = Logger.getLogger(MSPInputValidations.class.getName());
	private static MSPInputValidations mspInputValidation = null;

	public static synchronized MSPInputValidations getInstance() {
		if (mspInputValidation == null) {
			mspInputValidation = new MSPInputValidations();
		}
		return mspInputValidation;
	}

	/**
	 * Reads the incoming list info before the parent check and reads the form's list info again
	 * afterwards. AccountName, account_id and tab_name are then copied from the original into the
	 * checked list info, overwriting keys of the same name, and the result is stored back on the
	 * form. A key missing from the input is not added.
	 */
	@Override
	protected void checkListInfo(SDPAPIForm apiForm) throws Exception {
		JSONObject apiListInfo = apiForm.getListInfoJson();
		super.checkListInfo(apiForm);
		JSONObject finalListInfo = apiForm.getListInfoJson();
		if (apiListInfo != null && apiListInfo.has("AccountName")) {
			finalListInfo.put("AccountName", apiListInfo.get("AccountName"));
		}
		if (apiListInfo != null && apiListInfo.has("account_id")) {
			finalListInfo.put("account_id", apiListInfo.get("account_id"));
		}
		if (apiListInfo != null && apiListInfo.has("tab_name")) {
			finalListInfo.put("tab_name", apiListInfo.get("tab_name"));
		}
		LOGGER.log(Level.FINE, "Final List Info JSON is ---> {0}",new Object[]{finalListInfo});
		apiForm.setListInfoJson(finalListInfo);
	}
}
