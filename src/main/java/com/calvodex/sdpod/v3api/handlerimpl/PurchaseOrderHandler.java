/*
 * Purchase orders use the default entity handling with nothing overridden.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Purchase orders.
 */
public class PurchaseOrderHandler extends DefaultEntityHandler {

	public PurchaseOrderHandler(Entity entity) {
		super(entity);
	}
}
