/*
 * Base that most transformers here extend; it passes the entity to EntityTransformer and overrides
 * nothing.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

public class DefaultEntityTransformer extends EntityTransformer {

	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}
}
