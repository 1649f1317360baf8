package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Support groups (of a site); where one is referred to, its site comes with it.
 */
public class SupportGroupEntityHandler extends DefaultEntityHandler {

	public SupportGroupEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		return new String[]{"id", "name", "site"};
	}
}
