/*
 * Handles the request_approval entity by extending the default entity handler. The
 * template_approvers convenience operation is checked for authorization and for an existing
 * WorkOrder, and then either returns the template's approvers (GET) or adds them and falls through
 * to an ordinary GET listing of the approvals. Allowed values for referenced entities are left
 * unfiltered.
 */
package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handlerimpl.*;
import com.calvodex.servicedesk.approval.util.*;
import com.calvodex.servicedesk.workorder.approval.util.*;
import java.util.*;
import org.json.*;

/** Approvals of a request (request_approval); _template_approvers adds the request template's approvers as the next level, then lists the approvals (GET: answers the template's approvers). */
public class RequestMLAHandler extends DefaultEntityHandler {

	public RequestMLAHandler() {
		super(Entity.getByName("request_approval"));
	}

	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		boolean get = apiRequest.operation == EntityOperation.GET;
		if ("template_approvers".equals(apiRequest.convenienceOperationName)) {
			Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo);
			// Authorization uses the entity's GET roles for reads and its ADD roles for every
			// other operation.
			if (!isAuthorized(new AuthInfo(), entity.getRoles(get ? EntityOperation.GET : EntityOperation.ADD), null, apiRequest)) {
				throw new SDPAPIException(4002);
			} else if (DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL), "WORKORDERID") == null) {
				throw new SDPAPIException(4007);
			} else if (get) {
				return reply("template_approvers", RequestMLAUtil.getInstance().getTemplateApprovers(requestId));
			}
			RequestMLAUtil.getInstance().addTemplateApprovals(requestId);
			// Clearing the convenience name and switching to GET makes the parent handler list the
			// approvals, including the ones just added.
			apiRequest.convenienceOperationName = null;
			apiRequest.operation = EntityOperation.GET;
		}
		return super.handleOperation(apiRequest);
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Delegates with an empty join list to the overload below.
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, new ArrayList<Join>(), apiRequest);
	}

	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
			ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Returns the base criteria unchanged, so referenced-entity allowed values are not
		// narrowed here.
		return baseCrit;
	}
}
