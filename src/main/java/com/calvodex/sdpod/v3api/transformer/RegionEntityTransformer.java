/*
 * Region transformer that relies wholly on DefaultEntityTransformer's behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RegionEntityTransformer extends DefaultEntityTransformer {

	public RegionEntityTransformer(Entity entity) {
		super(entity);
	}
}
