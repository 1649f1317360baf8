package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The request (work order) record: references, sections and flags of its JSON.
 */
public class WorkOrder extends EntityBeanObject {

	private static Logger logger = Logger.getLogger(WorkOrder.class.getName());

	/** The id of the referred record under attributeName; null when absent, null or 0. */
	public Long getReferEntityID(String attributeName) {
		EntityBeanObject ref = getEntityBeanObject(attributeName);
		long id = ref == null ? 0 : ref.optLong("id");
		return id == 0 ? null : id;
	}

	/** A null id stores JSON null; a failed lookup of the field is only logged. */
	public void setReferEntityID(String attributeName, String entity, Long id) {
		if (id == null) {
			put(attributeName, NULL);
			return;
		}
		try {
			put(Entity.getByName(getEntityOrRelationName()).getFieldByName(attributeName), EntityBeanUtil.getTempObject(entity, id));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage());
		}
	}

	/** The attribute of a section (e.g. site.name); null when missing, null or blank. */
	public Object getSectionValue(String sectionName, String attrName) {
		JSONObject section = getEntityBeanObject(sectionName);
		if (section == null || section.isNull(attrName) || "".equals(section.optString(attrName).trim())) {
			return null;
		}
		return section.opt(attrName);
	}

	/** False when the key is absent or null. */
	public boolean getBooleanValue(String key) {
		return optBoolean(key, false);
	}

	public void setValue(String key, Object value) {
		put(key, value == null ? NULL : value);
	}

	public Long getRequesterID() {
		return getReferEntityID("requester");
	}

	public Long getSiteID() {
		return getReferEntityID("site");
	}

	public boolean getIsTrashed() {
		return getBooleanValue("is_trashed");
	}
}
