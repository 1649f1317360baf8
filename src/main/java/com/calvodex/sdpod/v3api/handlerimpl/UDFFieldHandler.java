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
 * The additional field definitions of a module, through the module's UDF agent: it authorises the
 * request and is told when it is done. A field added while "global_add" is set serves every
 * helpdesk (ISGLOBAL).
 */
public class UDFFieldHandler extends DefaultEntityHandler {

	private DefaultUDFAgent agent;

	public UDFFieldHandler(Entity entity) {
		super(entity);
		agent = (DefaultUDFAgent) ServiceDeskUtil.getUtilClassInstance("UDFAgent." + entity.getName(), entity.getName());
		agent = agent == null ? new DefaultUDFAgent(entity.getName()) : agent;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		try {
			return super.handleOperation(apiRequest);
		} finally {
			agent.fieldsPostDBOperations(new EntityEvent(apiRequest, entity, null, null, null));
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		agent.fieldsAuthorization(info, eob, apiRequest);
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		dobj.getFirstRow(entity.getTableName()).set("ISGLOBAL", "true".equals(MDHThreadLocal.getAdditionalInfo("global_add")));
		return dobj;
	}
}
