/*
 * Extends the service-catalog template SLA association handler with two steps. On edit, it clears
 * the association's account mapping rows once the association is explicitly set as the default
 * SLA. When another entity refers to an association, the base class resolves the id first, and
 * then technicians other than the API system user must pass a template, site and requester check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MSPSCTemplateSLAAssociationHandler extends SCTemplateSLAAssociationHandler{

	public MSPSCTemplateSLAAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception {
		// The base edit runs first, so the data object already holds the edited association before
		// its mapping rows are removed.
		super.updateDOForEdit(apiRequest, dobj);
		SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean)apiRequest.inputData.getCurrentBeanObject();
		Long assnId = currentBean.getId();
		Boolean isDefaultSla= currentBean.getIsDefaultSla();
		// Rows are dropped only when the caller itself sent is_default_sla as true and the data
		// object carries the mapping table.
		if(isDefaultSla&&currentBean.isUserGivenField("is_default_sla")&&dobj.containsTable("SC_TemplateSLAAssociationAcc_Mapping"))
		{
			Criteria crit = new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID"), assnId, QueryConstants.EQUAL);
			dobj.deleteRows("SC_TemplateSLAAssociationAcc_Mapping", crit);
		}
	}
	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		Long associationId = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && associationId != null) {
			boolean isSystemUser = HdServiceDeskUtil.getInstance().isSystemUserInAPI();
			if (!isSystemUser) {
				EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
				Long templateId = MSPAPIUtil.getReferEntityID(currentBean, "template");
				Long siteId = MSPAPIUtil.getReferEntityID(currentBean, "site");
				Long requesterId = MSPAPIUtil.getReferEntityID(currentBean, "requester");
				// The template, site and requester ids come from the current bean's references. A
				// failed check rejects the value with error 4001, naming the referring field.
				boolean validateAssociation = MSPServiceTemplateUtil.getInstance().validateRequestSLAAssociation(associationId, templateId, requesterId, siteId);
				if (!validateAssociation) {
					throw new SDPAPIException(4001, referringField.getName());
				}
			}

		}
		return associationId;
	}
}
