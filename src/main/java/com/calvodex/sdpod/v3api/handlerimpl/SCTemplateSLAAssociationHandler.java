/*
 * Narrows the allowed values offered for this association when a request form refers to it. For
 * any other referrer, the default criteria are used as they are.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import org.json.JSONObject;

public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler {

	public SCTemplateSLAAssociationHandler(Entity entity) {
		super(entity);
	}

	/** For a request of a template, the template's associations as the service template util narrows them. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		crit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		JSONObject template = thisEntityJSON == null ? null : thisEntityJSON.optJSONObject("template");
		// Entity instances are compared by identity. The narrowing needs the request's JSON to
		// carry a template with an id; otherwise the base criteria are returned unchanged.
		if (referringEntity == Entity.getByName("request") && template != null && template.has("id")) {
			crit = ServiceTemplateUtil.getInstance().modifySLAAllowedValueCriteriaForServiceRequestTemplate(crit, apiRequest.userId, template.getLong("id"));
		}
		return crit;
	}
}
