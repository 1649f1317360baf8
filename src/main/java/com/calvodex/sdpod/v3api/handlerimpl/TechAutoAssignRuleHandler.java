/*
 * Extends the default meta info of technician auto-assign rules with the condition definitions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import org.json.JSONObject;

/** Technician auto-assign rules; their meta info carries the conditions a rule may use. */
public class TechAutoAssignRuleHandler extends DefaultEntityHandler {

	public TechAutoAssignRuleHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// The rule meta info from the registered TECHAUTOASSIGN_UTIL instance is added under
		// "conditions" in the object the default handling returns.
		return super.getMetaInfoFor(apiRequest).put("conditions", ((TechAutoAssignUtil) ServiceDeskUtil.getUtilClassInstance("TECHAUTOASSIGN_UTIL", null)).getRuleMetaInfo());
	}
}
