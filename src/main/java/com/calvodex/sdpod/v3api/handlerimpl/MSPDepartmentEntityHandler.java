/*
 * Extends the department handler so that, for allowed-value lookups under certain parent entities,
 * the account field joins the returned field list. The parent entity comes from the navigation
 * info held in APIContext for the current request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class MSPDepartmentEntityHandler extends DepartmentEntityHandler {

	protected static final Logger LOGGER = Logger
			.getLogger(MSPDepartmentEntityHandler.class.getName());

	public MSPDepartmentEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] allowedValueFields = super.getFieldsForAllowedValues();
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);
		// The account field is added only when the entity has no inactive field; otherwise the
		// parent's list is returned unchanged.
		if(deletedField == null) {
			NavigationInfo navigationInfo = APIContext.getNavigationInfo();
			if(navigationInfo != null) {
				Entity parentEntity = navigationInfo.getParentEntity();
				// Names are compared ignoring case except for the cm_ prefix check, which is
				// case-sensitive. For example, a parent named Request adds account, while CM_x
				// does not.
				if(parentEntity != null && ("cost_center".equalsIgnoreCase(parentEntity.getName()) || "request".equalsIgnoreCase(parentEntity.getName()) 
						|| "asset".equalsIgnoreCase(parentEntity.getName()) || "user".equalsIgnoreCase(parentEntity.getName()) || parentEntity.getName().startsWith("cm_"))) {
					// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
					// before appending.
					ArrayList<String> allowedValueFieldsList = new ArrayList<>(Arrays.asList(allowedValueFields));
					allowedValueFieldsList.add("account");
					allowedValueFields = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
				}
			}
		}
		return allowedValueFields;
	}
}
