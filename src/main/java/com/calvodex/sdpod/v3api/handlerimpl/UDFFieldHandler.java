package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;

import org.json.JSONArray;

/**
 * The additional field definitions of a module, and the options of its fields (a child entity),
 * through the module's UDF agent: it authorises the request and is told when it is done. A field or
 * option added while "global_add" is set serves every helpdesk (ISGLOBAL).
 */
public class UDFFieldHandler extends DefaultEntityHandler {

	private DefaultUDFAgent agent;
	private boolean options;

	public UDFFieldHandler(Entity entity) {
		super(entity);
		options = entity.getParentEntity() != null;
		String fields = (options ? entity.getParentEntity() : entity).getName();
		agent = (DefaultUDFAgent) ServiceDeskUtil.getUtilClassInstance("UDFAgent." + fields, fields);
		agent = agent == null ? new DefaultUDFAgent(fields) : agent;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		try {
			return super.handleOperation(apiRequest);
		} finally {
			EntityEvent event = new EntityEvent(apiRequest, entity, null, null, null);
			if (options) {
				agent.optionsPostDBOperations(event);
			} else {
				agent.fieldsPostDBOperations(event);
			}
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (options) {
			agent.optionsAuthorization(info, eob, apiRequest);
		} else {
			agent.fieldsAuthorization(info, eob, apiRequest);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.getFirstRow(entity.getTableName()).set("ISGLOBAL", "true".equals(MDHThreadLocal.getAdditionalInfo("global_add")));
		return dobj;
	}
}
