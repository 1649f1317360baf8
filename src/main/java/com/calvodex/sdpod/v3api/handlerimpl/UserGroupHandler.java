package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import org.json.JSONArray;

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

	/** Each record by this class's conversion: a subclass shapes a listed record in its list override, not twice. */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray records = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(entity.getTableName()); it.hasNext();) {
			records.put(super.convertToJSON(apiRequest, getEntityDO(it.next().getLong(entity.getKeyColumn()))));
		}
		return records;
	}
}
