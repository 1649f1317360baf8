/*
 * Adds a display text to department references held among an instance's custom fields when an MSP
 * license is active. After the parent puts a field's value, a department object under cm_fields
 * that has a site gets its text set to the account-appended site name, a » separator and the
 * department name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class MSPInstanceTransformer extends InstanceTransformer {

	public MSPInstanceTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void putInJSONObject(EntityBeanObject jsonObj, Field field, Object value,ListInfo listInfo)
			throws Exception {
		super.putInJSONObject(jsonObj, field, value, listInfo);
		if(ServiceDeskUtil.isMSPLicense()){
			Entity refEntity = field.getRefEntity();
			if(refEntity != null){
				String entityName = refEntity.getName();
				if("department".equals(entityName)){
					// cm_fields must be present for department-reference fields, because
					// getJSONObject throws a JSONException when the key is missing.
					JSONObject udfObj = jsonObj.getJSONObject("cm_fields");
					if(udfObj.has(field.getName()) && !udfObj.isNull(field.getName())){
						JSONObject departmentObj = udfObj.getJSONObject(field.getName());
						if(departmentObj.has("site") && !departmentObj.isNull("site")){
							String siteString = AccountUtil.getInstance().getAccAppendedName(departmentObj.getJSONObject("site").getString("name"), departmentObj.getJSONObject("site").get("id").toString());
							// For example, site name S with site id 5 and department name D gives
							// the name returned for S and 5, followed by " » D".
							departmentObj.put("text", siteString + " » " +departmentObj.getString("name"));
						}
					}
				}
			}
		}
	}
}
