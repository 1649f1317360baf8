package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class WorkOrderTransformer extends DefaultEntityTransformer {

	public WorkOrderTransformer(Entity entity) {
		super(entity);
	}
}
