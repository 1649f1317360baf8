/*
 * Runs the base EntityTransformer output and then strips solution_count, so topic JSON returned by
 * this method has no such key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class MSPTopicTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(MSPTopicTransformer.class.getName());
	
	public MSPTopicTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// This is done after super so that a solution_count written by the parent is removed too,
		// and a missing key is ignored.
		entityJson.remove("solution_count");
	}

}
