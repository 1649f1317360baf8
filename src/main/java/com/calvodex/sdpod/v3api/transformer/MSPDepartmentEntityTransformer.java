/*
 * Extends the department transformer: after the parent class builds the entity JSON, the same
 * object is handed to AccountAPIUtil's getAccountAppendedTextForClient.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.Map;

public class MSPDepartmentEntityTransformer extends DepartmentEntityTransformer {

	public MSPDepartmentEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Runs after super so it sees the fields the parent has already set, and nothing from the
		// call is assigned here.
		AccountAPIUtil.getInstance().getAccountAppendedTextForClient(entityJSON);
	}
}
