package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Organisation roles (OrgRoles), with the history of their changes.
 */
public class OrgRolesHandler extends DefaultEntityHandler {

	public OrgRolesHandler(Entity entity) {
		super(entity);
	}
}
