package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPAttachmentTransformer extends AttachmentTransformer {

	public MSPAttachmentTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(navInfo != null){
			String entityName = navInfo.getParentEntity().getName();
			APIRequest apiRequest = APIContext.getAPIRequest();
			// When the parent module has no visibility status, there is no API request or the user
			// cannot view restricted attachments, visibility_status is hidden; a download returns
			// early instead, keeping the field and skipping the next check.
			if(!MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(entityName) || apiRequest == null || !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest)){
				if(apiRequest != null && "download".equalsIgnoreCase(apiRequest.convenienceOperationName)){
					return;
				}
				entityJSON.remove("visibility_status");
			}
			// Internal update requests drop visibility_status even for users allowed to see it.
			if(MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(entityName) && apiRequest != null && apiRequest.operation == EntityOperation.UPDATE && apiRequest.isInternalReq){
				entityJSON.remove("visibility_status");
			}
		}
		
	}

}
