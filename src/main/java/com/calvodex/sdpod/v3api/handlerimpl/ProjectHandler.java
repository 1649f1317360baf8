/*
 * Projects: the default scoping is replaced by the project permission restriction, and
 * record-level checks ask the project permissions before the role check. After a project is
 * converted for add, or updated for edit, it is bound to the thread's account through a
 * ProjectAccMapping row. Outside an account, no mapping is touched.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import org.json.JSONArray;

/**
 * Projects: listed and read as the project permissions allow, written by users permitted to, and
 * bound (ProjectAccMapping) to the account its validator set for the thread.
 */
public class ProjectHandler extends DefaultEntityHandler {

	public ProjectHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The query's rows are limited by the user's project permissions instead of the default
		// scoping.
		ProjectPermissionUtil.getInstance().applyProjectRestriction(query, apiRequest.userId, entity.getTableName());
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The original operation is used only when the check concerns this entity itself. When
		// projects are checked on behalf of another entity, such as a parent check in a
		// relationship, the operation counts as GET, so only view permission is needed.
		EntityOperation oper = info.originalEntity == entity ? info.originalEntityOperation : EntityOperation.GET;
		// ADD and checks without a record id skip the project permission and fall through to the
		// role check alone.
		if (eob != null && eob.getId() != null && oper != EntityOperation.ADD) {
			// UPDATE maps to EditProject, DELETE to DeleteProject, and anything else, GET
			// included, to ViewProject.
			String action = oper == EntityOperation.UPDATE ? "EditProject" : oper == EntityOperation.DELETE ? "DeleteProject" : "ViewProject";
			if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(apiRequest.userId, action, eob.getId(), null, null)) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// The new project's id is read from the DataObject built by super, so binding must come
		// after conversion.
		bindAccount(dobj, (Long) dobj.getFirstValue(entity.getTableName(), entity.getKeyColumn()));
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// On edit, the id comes from the request path.
		bindAccount(dobj, apiRequest.entityId);
	}

	/**
	 * Adds the mapping when none is in the DataObject, and rewrites it only when the account
	 * differs. For example, with thread account 12 and a stored row of 7, the row is updated to
	 * 12; with 12 already stored, nothing changes.
	 */
	private void bindAccount(DataObject dobj, Long projectId) {
		Long accountId = AccountThreadLocal.getAccountId();
		if (accountId == null || accountId == 0) {
			return;
		}
		Row row = dobj.getFirstRow("ProjectAccMapping");
		if (row == null) {
			row = new Row("ProjectAccMapping");
			row.set("PROJECTID", projectId);
			row.set("ACCOUNTID", accountId);
			dobj.addRow(row);
		} else if (!accountId.equals(row.getLong("ACCOUNTID"))) {
			row.set("ACCOUNTID", accountId);
			dobj.updateRow(row);
		}
	}
}
