/*
 * Work log transformer that relies wholly on DefaultEntityTransformer's behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class WorklogTransformer extends DefaultEntityTransformer {

	public WorklogTransformer(Entity entity) {
		super(entity);
	}
}
