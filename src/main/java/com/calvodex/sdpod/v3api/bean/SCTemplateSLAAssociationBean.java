/*
 * A record with an is_default_sla flag, read as false when absent.
 */
package com.calvodex.sdpod.v3api.bean;

public class SCTemplateSLAAssociationBean extends EntityBeanObject {

	public Boolean getIsDefaultSla() {
		return optBoolean("is_default_sla");
	}
}
