package com.calvodex.sdpod.v3api.bean;

/**
 * A work log (charge) record.
 */
public class WorklogBean extends EntityBeanObject {

	/** The id of the referred record under attributeName; null when absent, null or 0. */
	public Long getReferEntityID(String attributeName) {
		EntityBeanObject ref = getEntityBeanObject(attributeName);
		long id = ref == null ? 0 : ref.optLong("id");
		return id == 0 ? null : id;
	}
}
