package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.*;

/** The v2 request template call: the input details, typed by the field type map, are added as a v3 request_template. */
public class SDPAPIRequestTemplateExecutor {

	protected SDPAPIForm apiForm;

	public SDPAPIRequestTemplateExecutor(SDPAPIForm apiForm) throws Exception {
		this.apiForm = apiForm;
	}

	/** Attribute to type: Boolean, String, ReferEntity_* ([{id}] of the referred records) or another name. */
	public HashMap getFieldTypeMap() throws Exception {
		HashMap types = new HashMap();
		types.put("name", "String");
		types.put("is_service_template", "Boolean");
		return types;
	}

	/** An attribute without a type is refused. */
	public void execute(HttpServletRequest request) throws Exception {
		JSONObject details = apiForm.getDetails();
		for (String key : details.keySet()) {
			if (!getFieldTypeMap().containsKey(key)) {
				throw new SDPAPIException(new APIResourceBundle(request.getLocale()).getString("sdp.api.invalid.field") + " " + key, 4001);
			}
		}
		invokeServerLogic(new SDRequestWrapper(request) {
			public String getParameter(String name) {
				return details.has(name) ? details.get(name).toString() : null;
			}
		});
	}

	/** The typed parameters that are v3 request_template fields go to its add, as the current user. */
	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
		APIRequest add = new APIRequest();
		add.entity = Entity.getByName("request_template");
		add.operation = EntityOperation.ADD;
		add.userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject template = new JSONObject();
		HashMap<String, String> types = getFieldTypeMap();
		types.forEach((key, type) -> {
			String value = requestWrapper.getParameter(key);
			if (value != null && add.entity.getFieldByName(key) != null) {
				template.put(key, "Boolean".equals(type) ? Boolean.valueOf(value) : type.startsWith("ReferEntity") ? new JSONArray(value) : value);
			}
		});
		add.inputData = new InputData(new JSONObject().put("request_template", template), add.entity, null);
		if (APIServlet.execute(add).getHttpStatus() != HttpServletResponse.SC_OK) {
			throw new SDPAPIException(add.er.getResultJSON(add.operation).toString(), 4000);
		}
	}
}
