package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * User groups (UserGroups): the users matching a group's criteria. The account mapping keeps a
 * copy of the group's name.
 */
public class UserGroupHandler extends DefaultEntityHandler {

	public UserGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		Row mapping = dObj.getFirstRow("UserGroupsAccMapping");
		if (mapping != null) {
			mapping.set("USERGROUPNAME", dObj.getFirstValue("UserGroups", "NAME"));
			dObj.updateRow(mapping);
		}
	}
}
