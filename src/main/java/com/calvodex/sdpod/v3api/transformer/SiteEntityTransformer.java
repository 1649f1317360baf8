/*
 * Site transformer that relies wholly on DefaultEntityTransformer's behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SiteEntityTransformer extends DefaultEntityTransformer {

	public SiteEntityTransformer(Entity entity) {
		super(entity);
	}
}
