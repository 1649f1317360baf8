/*
 * Departments of sites: list and single-record queries also fetch the site's account mapping. An
 * account in the input is dropped on add and replaced by the stored value on edit, so it cannot be
 * changed through a department.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Departments (DepartmentDefinition) of sites. Their account is the site's (AccountSiteMapping),
 * read with the record and never written through the department.
 */
public class DepartmentEntityHandler extends DefaultEntityHandler {

	public DepartmentEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * A LEFT join keeps departments whose site has no account mapping; their account columns come
	 * back null.
	 */
	private static SelectQuery withAccount(SelectQuery query) {
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		return query;
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return withAccount(super.getSelectQueryWithoutSelectColumns());
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return withAccount(super.getSelectQueryForEntityGet(id));
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The account is removed before conversion, so no account row is written for a new
		// department.
		apiRequest.inputData.getCurrentBeanObject().remove("account");
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// This relies on authInfo.oldBean having been filled by the edit flow. Putting the old
		// account back makes the edit rewrite the same value instead of whatever the client sent.
		apiRequest.inputData.getCurrentBeanObject().put("account", apiRequest.authInfo.oldBean.opt("account"));
		super.updateDOForEdit(apiRequest, dobj);
	}
}
