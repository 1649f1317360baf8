/*
 * Narrows the users that may be chosen as members of a project template, using the template id
 * taken from the request path. Other reference fields, and requests without a template in the
 * path, keep the base criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Members of a project template (/project_templates/{id}/members): users of the MSP organisation,
 * or of the template's one customer account.
 */
public class ProjectTemplateMemberHandler extends DefaultEntityHandler {

	public ProjectTemplateMemberHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// The id comes from the path's entity map, for example /project_templates/8/members gives
		// 8.
		Long templateId = APIFrameworkUtil.getEntityIDMap(apiRequest).get("project_template");
		// Only the "user" reference is narrowed; the check also covers requests that carry no
		// template id.
		if (!"user".equals(referringField.getName()) || templateId == null) {
			return baseCrit;
		}
		// The template utility's allowed-members criteria are ANDed in through mergeCriteria, so
		// the base criteria still apply.
		return APIFrameworkUtil.mergeCriteria(baseCrit, MSPProjectTemplateUtil.getInstance().getAllowedProjectTemplateMembersCriteria(templateId));
	}
}
