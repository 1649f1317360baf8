package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Technicians (HelpDeskCrew): users who work on requests, kept like any user.
 */
public class TechnicianEntityHandler extends UserHandler {

	public TechnicianEntityHandler(Entity entity) throws Exception {
		super(entity);
	}
}
