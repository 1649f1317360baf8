/*
 * Adds the accounts convenience operation to project templates. It requires the entity's GET roles
 * and returns, under "accounts", the account JSON for the template id in the path. When no id is
 * given, 0 is used, which the existing comment describes as the case of a new template.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

/**
 * Project templates, with GET /project_templates/_accounts/{id}: the accounts offered for the
 * template and those it serves (id 0: a new template).
 */
public class ProjectTemplateHandler extends DefaultEntityHandler {

	public ProjectTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (!"accounts".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		// AuthInfo is set on the request before the check, so isAuthorized sees a GET on this
		// entity.
		AuthInfo info = new AuthInfo();
		info.originalEntity = apiRequest.entity;
		info.originalEntityOperation = EntityOperation.GET;
		apiRequest.authInfo = info;
		// A missing parameter becomes 0; a non-numeric one throws NumberFormatException before the
		// role check runs.
		Long templateId = Long.valueOf(apiRequest.convenienceOperationParam == null ? "0" : apiRequest.convenienceOperationParam);
		if (!isAuthorized(info, entity.getRoles(EntityOperation.GET), null, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accounts");
		// The account data is built entirely by the template utility, called with the PROJECT
		// kind.
		er.setData(MSPProjectTemplateUtil.getInstance().getTemplateAccountJSON(templateId, MSPProjectTemplateUtil.PROJECT));
		return new APIResult(er);
	}
}
