/*
 * Announcements are written by the inherited handler, with one change to the row built for an add.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Announcements; a new one is created by the requesting user. */
public class AnnouncementHandler extends DefaultEntityHandler {

	public AnnouncementHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// The creator is always the requesting user, replacing whatever the conversion put there.
		dobj.getFirstRow("Announcement").set("CREATEDBY", apiRequest.userId);
		return dobj;
	}
}
