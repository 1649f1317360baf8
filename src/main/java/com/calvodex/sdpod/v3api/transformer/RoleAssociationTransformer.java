package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Role associations: which user holds an organisation role for a support group.
 */
public class RoleAssociationTransformer extends DefaultEntityTransformer {

	public RoleAssociationTransformer(Entity entity) {
		super(entity);
	}
}
