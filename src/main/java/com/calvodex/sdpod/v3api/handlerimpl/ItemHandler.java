package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Items of the category / subcategory / item classification.
 */
public class ItemHandler extends DefaultEntityHandler {

	public ItemHandler(Entity entity) {
		super(entity);
	}
}
