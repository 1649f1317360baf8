/*
 * Service categories use the default entity handling without any overrides.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.*;

public class ServiceCategoryHandler extends DefaultEntityHandler {

	public ServiceCategoryHandler(Entity entity) {
		super(entity);
	}
}
