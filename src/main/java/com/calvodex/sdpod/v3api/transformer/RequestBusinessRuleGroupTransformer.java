/*
 * Transformer for request business rule groups that adds nothing to DefaultEntityTransformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RequestBusinessRuleGroupTransformer extends DefaultEntityTransformer {

	public RequestBusinessRuleGroupTransformer(Entity entity) {
		super(entity);
	}
}
