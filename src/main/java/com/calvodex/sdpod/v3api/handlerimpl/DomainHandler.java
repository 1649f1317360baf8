package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Active Directory domains (DomainInfo), each of the account it was added in and shared with one
 * account (DomainAccountMapping).
 */
public class DomainHandler extends DefaultEntityHandler {

	public DomainHandler(Entity entity) {
		super(entity);
	}
}
