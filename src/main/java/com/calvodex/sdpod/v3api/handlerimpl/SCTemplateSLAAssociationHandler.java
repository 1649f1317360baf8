package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.*;

public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler {

	public SCTemplateSLAAssociationHandler(Entity entity) {
		super(entity);
	}
}
