package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Notification rules (one per notify type), with their history. */
public class NotificationRulesHandler extends DefaultEntityHandler {

	public NotificationRulesHandler(Entity entity) {
		super(entity);
	}
}
