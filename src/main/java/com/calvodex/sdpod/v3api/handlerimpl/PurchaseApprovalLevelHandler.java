/*
 * Purchase approval levels are limited to purchase orders the user may see. Every select query
 * gets a subquery built from the parent purchase order handler's own query and scoping. Non-GET
 * operations on an existing level first read it under that scoping, then apply the role check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;

/**
 * Purchase approval levels, kept to the purchase orders the user may see, also at the top level
 * (/purchase_approval_levels[/{id}]).
 */
public class PurchaseApprovalLevelHandler extends DefaultEntityHandler {

	public PurchaseApprovalLevelHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// The parent entity's handler is cast to DefaultEntityHandler, so the purchase order
		// handler must be one.
		Entity order = entity.getParentEntity();
		DefaultEntityHandler handler = (DefaultEntityHandler) order.getHandlerInstance();
		// The subquery selects only purchase order keys, after the order handler's own scoping
		// rules are applied to it.
		SelectQuery orders = handler.getSelectQueryWithoutSelectColumns();
		orders.addSelectColumn(Column.getColumn(order.getTableName(), order.getKeyColumn()));
		handler.applyScopingRulesForSelectQuery(orders, apiRequest);
		// Levels are kept only where PURCHASEORDERID is IN that subquery, so top-level lists
		// follow the same rule as nested ones.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),
				new Criteria(Column.getColumn(entity.getTableName(), "PURCHASEORDERID"), new DerivedColumn(order.getKeyColumn(), orders), QueryConstants.IN)));
	}

	/** A level is updated or deleted only when its purchase order is one the user may see. */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// GET and checks without a record id skip the scoped read; only writes to an existing
		// level reach it.
		if (eob != null && eob.getId() != null && apiRequest.operation != EntityOperation.GET) {
			readScoped(apiRequest, eob.getId(), false);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
}
