/*
 * Static helpers that read and write entity-bean references and section attributes. They map
 * absent, zero and blank values to null, and store JSON null when clearing a reference.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPAPIUtil extends SDPAPIUtil{
	
	private static final Logger LOGGER = Logger.getLogger(MSPAPIUtil.class.getName());
	
	public static Long getReferEntityID(EntityBeanObject bean, String attributeName){
		EntityBeanObject beanObject = bean.getEntityBeanObject(attributeName);
		if(beanObject == null) {
			return null;
		}
		Long id =  beanObject.optLong("id");
		// An id of 0 counts as no reference, so a referenced object holding id 0 gives null, the
		// same as a missing object.
		if(id != null && Long.valueOf(0L).equals(id)) {
			id=null;
		}
		return id;
	}
	
	public static void setReferEntityID(EntityBeanObject bean, String attributeName, String entity, Long id){
		if(id == null) {
			// A null id clears the reference by storing JSON null under the plain attribute name.
			bean.put(attributeName, JSONObject.NULL);
		}
		else {
			try {
				// The key here is the Field looked up from the bean's entity or relation, not the
				// attribute name. The value is a temporary object built from entity and id.
				bean.put(Entity.getByName(bean.getEntityOrRelationName()).getFieldByName(attributeName), EntityBeanUtil.getTempObject(entity, id));
			}
			catch(Exception ex) {
				// Any failure is only logged, so the caller gets no error and the new reference is
				// not stored.
				LOGGER.log(Level.SEVERE, ex.getMessage());
			}
		}
	}
	
	public static Object getSectionValue(EntityBeanObject bean, String sectionName, String attrName){
		
		JSONObject sectionObj = bean.getEntityBeanObject(sectionName);
		if(sectionObj == null) {
			return null;
		}
		
		// Missing keys, JSON null and values whose string form is blank all give null. Otherwise
		// the raw value is returned, not its string form.
		if(!sectionObj.has(attrName) || sectionObj.get(attrName).equals(JSONObject.NULL) || "".equals(sectionObj.optString(attrName).trim())){
			return null;
		}
		else{
			return sectionObj.opt(attrName);
		}
	}
}
