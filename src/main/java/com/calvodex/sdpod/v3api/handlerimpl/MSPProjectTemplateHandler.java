/*
 * Extends project template handling with account scoping. Create and edit first run the parent's
 * conversion and then drop account mappings from the resulting data object when the template is
 * marked for all accounts. JSON output reports that flag back, list searches are narrowed to
 * templates in the user's scope, and GET requests are checked against per-template view rights.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectTemplateHandler extends ProjectTemplateHandler {
	/**
	 * Input and output key for the all-accounts flag; on output its value is derived from the data
	 * object rather than read from storage.
	 */
	private static final String IS_ALL_ACCOUNTS = "checkall";
	private static final String ASSOCIATED_ACCOUNTS = "associated_accounts";

	public MSPProjectTemplateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		handleProjectTempAccMapping(apiRequest, dobj);
		return dobj;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest,dobj);
		handleProjectTempAccMapping(apiRequest, dobj);
	}
	
	private void handleProjectTempAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has("project_template")) {
			JSONObject projectTempData = inputData.getJSONObject("project_template");
			Boolean isAllAccounts = projectTempData.optBoolean(IS_ALL_ACCOUNTS);
				
			// optBoolean yields false when the key is absent, so mappings are removed only when
			// the flag is explicitly true. A null criteria deletes every ProjectTempAccountMapping
			// row held in the data object.
			if (isAllAccounts && dobj.containsTable("ProjectTempAccountMapping")) {
				dobj.deleteRows("ProjectTempAccountMapping", (Criteria) null);
			}
		}
	}
	
	@Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        // The flag is inferred, not read: a data object that carries the mapping table reports
        // false, and one without it reports true.
        if (dobj.containsTable("ProjectTempAccountMapping")) {           
            bean.put(IS_ALL_ACCOUNTS, false);
        } else {
            bean.put(IS_ALL_ACCOUNTS, true);
        }
        
        return bean;
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception{
		Criteria ret = super.getSearchCriteria(input,sq);
		// The scope criteria are merged with whatever search criteria the parent built, so scoping
		// applies on top of the user's own filters.
		Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getProjectTemplateScopeCriteria();
		ret = APIFrameworkUtil.mergeCriteria(ret,scopingCrit);
		return ret;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		EntityOperation oper = info.originalEntityOperation;
		// Only GET is checked here; other operations go straight to the parent check.
		if(EntityOperation.GET.equals(oper)){
			Long projectTemplateId = (eob != null)? eob.getId() : null;
			// the template id may also come as the convenience operation parameter
			if (projectTemplateId == null && info.originalEntity.getName().equals("project_template")) {
				String projTempStr = apiRequest.convenienceOperationParam;
				// A non-numeric parameter makes Long.valueOf throw NumberFormatException. When no
				// id is found at all, the per-template check is skipped.
				projectTemplateId = (projTempStr == null) ? null : Long.valueOf(projTempStr);
			}
			if(projectTemplateId != null){
				if(!MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewProjTemplate(projectTemplateId)){
					return false;
				}
			}
		}
	return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	
}
