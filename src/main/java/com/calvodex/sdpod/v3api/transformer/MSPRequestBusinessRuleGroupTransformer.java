/*
 * Request business rule group transformer whose only override hands straight to the parent, so its
 * output matches RequestBusinessRuleGroupTransformer's.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPRequestBusinessRuleGroupTransformer extends RequestBusinessRuleGroupTransformer {

	public MSPRequestBusinessRuleGroupTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Adds nothing beyond the super call, and removing this override would not change behaviour.
	 */
	@Override public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

}
