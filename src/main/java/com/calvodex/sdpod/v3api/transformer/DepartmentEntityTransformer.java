/*
 * Department transformer that relies wholly on DefaultEntityTransformer's behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class DepartmentEntityTransformer extends DefaultEntityTransformer {

	public DepartmentEntityTransformer(Entity entity) {
		super(entity);
	}
}
