/*
 * Adds account handling to release templates. Create and edit clear account mappings when
 * all_accounts is true, JSON output derives all_accounts from the mapping table, and GET is
 * checked against per-template view rights. Account filters are expressed as subqueries:
 * getDerivedColumnCriteria wraps a condition on TemplateDefinition left-joined to
 * TemplateAccMapping into a TEMPLATE_ID IN criterion. Field searches OR that criterion in, while
 * allowed-value lookups AND it in. List searches can run under an account taken from the list
 * input by temporarily swapping the thread-local account.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPReleaseTemplateHandler extends ReleaseTemplateHandler {

	public MSPReleaseTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		handleReleaseTempAccMapping(apiRequest, dobj);
		return dobj;
	}

	@Override
	public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest,dobj);
		handleReleaseTempAccMapping(apiRequest,dobj);
	}

	private void handleReleaseTempAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has("release_template")) {
			JSONObject releaseTempData = inputData.getJSONObject("release_template");
			// optBoolean defaults to false, so only an explicit true removes existing mappings.
			// Deleting with a null criteria clears every TemplateAccMapping row in the data
			// object.
			Boolean isAllAccounts = releaseTempData.optBoolean("all_accounts");

			if (isAllAccounts && dobj.containsTable("TemplateAccMapping")) {
				dobj.deleteRows("TemplateAccMapping", (Criteria) null);
			}
		}
	}

	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest,dobj);
		// all_accounts is derived on output: the mapping table's presence in the data object means
		// false, and its absence means true.
		if (dobj.containsTable("TemplateAccMapping")) {
			bean.put("all_accounts", false);
		} else {
			bean.put("all_accounts", true);
		}
		return bean;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria crit = super.getCriteriaForField(field, val, comparator);
		// For the associated_accounts field, templates whose left-joined ACCOUNTID is null,
		// meaning they have no mapping rows, are OR-ed into the match as all-account templates.
		if("associated_accounts".equals(field.getName())){
			Criteria nullaccountCriteria = new Criteria(Column.getColumn("TemplateAccMapping", "ACCOUNTID"),null,QueryConstants.EQUAL);
			crit = getDerivedColumnCriteria(crit, nullaccountCriteria, false);
		}
		return crit;
	}

	@Override
	public Criteria getBaseCriteriaForAllowedValues (Criteria crit,Entity referringEntity,Field referringField, Long referringEntityId,JSONObject thisEntityJSON,
                                                     ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		 boolean isViewAll = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
		 // Users holding SDAdmin in the API context, and the system user, see all templates.
		 // Everyone else is limited by the account scope criteria, which are AND-ed in.
		 if((!isViewAll) && (!ServiceDeskUtil.getInstance().isSystemUserInAPI())) {
			 Criteria scopingCrit = MSPProjectTemplateUtil.getInstance().getTemplateScopeCriteria("TemplateDefinition", "TEMPLATE_ID", "TemplateAccMapping", "ACCOUNTID");
			 baseCriteria = getDerivedColumnCriteria(baseCriteria, scopingCrit, true);
		 }
		return baseCriteria;
	}

	/**
	 * Builds TEMPLATE_ID IN (SELECT TEMPLATE_ID FROM TemplateDefinition LEFT JOIN
	 * TemplateAccMapping WHERE derivedColCriteria) and combines it with origCri by AND or OR. A
	 * null origCri yields the subquery criterion alone. The left join keeps templates without
	 * mapping rows in the subquery with null mapping columns, which the null ACCOUNTID test relies
	 * on.
	 */
	protected Criteria getDerivedColumnCriteria(Criteria origCri, Criteria derivedColCriteria, boolean isAnd) {
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
		Join accMappingJoin = new Join("TemplateDefinition", "TemplateAccMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN);
		subQuery.addJoin(accMappingJoin);
		subQuery.addSelectColumn(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"));
		subQuery.setCriteria(derivedColCriteria);
		DerivedColumn derivedCol = new DerivedColumn("TEMPLATE_ID", subQuery);
		Criteria derivedColCrit = new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"), derivedCol, QueryConstants.IN);
		Criteria returnCri;
		if (origCri == null) {
			returnCri = derivedColCrit;
		} else {
			if (isAnd) {
				returnCri = origCri.and(derivedColCrit);
			} else {
				returnCri = origCri.or(derivedColCrit);
			}
		}
        return returnCri;
    }

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// Example: list input account_id 5 while the thread-local holds 3 sets the thread-local to
		// 5 while the parent builds its criteria, then restores 3.
		boolean threadLocalAccountUpdated = false;
		Long threadLocalAccountID = AccountThreadLocal.getAccountId();
		// optLong returns 0 when account_id is absent, and 0 means no override.
		Long listInfoAccountId = input.getListInfo().optLong("account_id");
		// A null thread-local account never equals the list value, so any nonzero list account is
		// applied in that case.
		if (!listInfoAccountId.equals(0L) && !listInfoAccountId.equals(threadLocalAccountID)) {
			threadLocalAccountUpdated = true;
			AccountThreadLocal.setAccountId(listInfoAccountId);
		}

		Criteria ret = super.getSearchCriteria(input, sq);

		// The original value, possibly null, is put back only when it was actually changed above.
		if (threadLocalAccountUpdated) {
			AccountThreadLocal.setAccountId(threadLocalAccountID);
		}

		return ret;

	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		EntityOperation oper = info.originalEntityOperation;
		if(EntityOperation.GET.equals(oper)){
			// The id comes from the bean or, failing that, from the convenience operation
			// parameter. A non-numeric parameter makes Long.valueOf throw NumberFormatException.
			Long releaseTemplateId = (eob != null)? eob.getId() : null;
			// the template id may also come as the convenience operation parameter
			if (releaseTemplateId == null && info.originalEntity.getName().equals("release_template")) {
				String releaseTempStr = apiRequest.convenienceOperationParam;
				releaseTemplateId = (releaseTempStr == null) ? null : Long.valueOf(releaseTempStr);
			}
			if(releaseTemplateId != null) {
				// View rights are checked with the RELEASE template type. A denial returns false
				// before the parent's role check runs.
				if(!MSPProjectTemplateUtil.getInstance().isUserAuthorizedToViewTemplate(releaseTemplateId, "RELEASE")){
					return false;
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
