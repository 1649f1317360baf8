package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Global personalize filters: saved list filters shared by all users. */
public class GlobalPersonalizeHandler extends DefaultEntityHandler {

	public GlobalPersonalizeHandler(Entity entity) {
		super(entity);
	}
}
