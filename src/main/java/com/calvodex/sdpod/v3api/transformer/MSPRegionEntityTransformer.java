/*
 * Lets the parent build the region JSON and then drops role_associations from it, so the JSON this
 * method returns has no such key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPRegionEntityTransformer extends RegionEntityTransformer {

	
	public MSPRegionEntityTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The removal comes after super so that a key written by the parent is also removed, and
		// removing a key that is not there has no effect.
		entityJSON.remove("role_associations");
	}

}
