package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Purchase orders: the mandatory and unique fields of the entity.
 */
public class PurchaseOrderValidator extends DefaultEntityValidator {

	public PurchaseOrderValidator(Entity entity) {
		super(entity);
	}
}
