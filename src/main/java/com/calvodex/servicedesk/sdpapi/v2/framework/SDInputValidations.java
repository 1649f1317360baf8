package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import org.json.JSONObject;

/** Checks the input of a v2 API call. */
public class SDInputValidations {

	public void validate(SDPAPIForm apiForm) throws Exception {
		if (apiForm.getListInfoJson() != null) {
			checkListInfo(apiForm);
		}
	}

	/** The list_info becomes a new object of the paging and sorting keys only. */
	protected void checkListInfo(SDPAPIForm apiForm) throws Exception {
		apiForm.setListInfoJson(new JSONObject(apiForm.getListInfoJson(), "row_count", "start_index", "sort_field", "sort_order"));
	}
}
