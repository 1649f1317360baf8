/*
 * Transforms requests through the default transformer, then adds their links when no list info is
 * given.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import java.util.Map;

public class WorkOrderTransformer extends DefaultEntityTransformer {

	public WorkOrderTransformer(Entity entity) {
		super(entity);
	}

	/** A request read on its own carries its links. */
	public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The default transform runs first, so the links are added to a bean that is already
		// transformed.
		super.transformEntityJSON(bean, listInfo, additionalInfo, navInfo);
		if (listInfo == null) {
			// The links come from the util registered under LINKS_API_UTIL, which receives the
			// bean as a WorkOrder.
			bean.put("links", ((LinksAPIUtil) ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL", null)).getRequestLinks((WorkOrder) bean));
		}
	}
}
