/*
 * Lets a many-to-many association between a parent record and records of another entity be created
 * or removed, and hands reads and convenience operations to the other entity's handler. On ADD or
 * DELETE the ids are gathered from the body or the path, the parent must be readable under its
 * handler's scoping and GET roles, and on ADD the ids must pass checkAllowed. Each pair must then
 * pass the relationship's roles before associate writes the mapping rows in one transaction. ADD
 * answers by switching the request to GET, so the caller sees the association list; DELETE answers
 * with an empty response holding messages.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * /{a plural}/{id}/{b plural}: lists the b records associated with a record of a (through the
 * other entity's handler), associates b records (POST {"<b plural>": [{"id": ..}]}) and removes
 * associations (DELETE .../{b id}, or bulk ids).
 */
public class DefaultRelationshipHandler implements APIHandler {

	/**
	 * Supplies the mapping table and the column of each side; it is used by both the role checks
	 * and associate.
	 */
	protected ManyToManyRelationship relationship;

	public DefaultRelationshipHandler(ManyToManyRelationship relationship) {
		this.relationship = relationship;
	}

	/**
	 * apiRequest.entity is the other side and the navigation info holds the parent, so one request
	 * describes the pair. The operation field is changed on ADD, so callers must not rely on it
	 * afterwards.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Listing, and any convenience operation, is handed over unchanged, so none of the
		// association checks below apply to it.
		if (apiRequest.operation == EntityOperation.GET || apiRequest.convenienceOperationName != null) {
			return apiRequest.entity.getHandlerInstance().handleOperation(apiRequest);
		}
		NavigationInfo nav = apiRequest.navigationInfo;
		Entity parent = nav.getParentEntity();
		Entity other = apiRequest.entity;
		Long parentId = nav.getParentId();
		JSONObject input = apiRequest.inputData.getInputJSON();
		// The body key is the other entity's plural, for example "changes": [{"id": 5}]; it is
		// read for both operations but only used on ADD.
		JSONArray items = input.optJSONArray(other.getPlural());
		// A LinkedHashSet collapses repeated ids and keeps input order, so [5, 5, 7] becomes {5,
		// 7} and the count comparison in checkAllowed is not thrown off.
		Set<Long> ids = new LinkedHashSet<Long>();
		// Only ADD without an id in the path reads the body; an ADD with a path id leaves the set
		// empty and ends in 4001.
		if (apiRequest.operation == EntityOperation.ADD && apiRequest.entityId == null) {
			// The singular form {"<name>": {"id": 5}} is wrapped into a one-element array, but
			// only when the plural key is absent.
			if (items == null && input.optJSONObject(other.getName()) != null) {
				items = new JSONArray().put(input.getJSONObject(other.getName()));
			}
			for (int i = 0; items != null && i < items.length(); i++) {
				Object item = items.get(i);
				// An item may be an object with "id" or a bare value; both "12" and 12 give 12L. A
				// non-numeric value throws NumberFormatException, and an object lacking "id" makes
				// JSONObject.get throw.
				ids.add(Long.valueOf((item instanceof JSONObject ? ((JSONObject) item).get("id") : item).toString()));
			}
		} else if (apiRequest.operation == EntityOperation.DELETE) {
			// An id in the path wins over bulk ids; with neither, the set stays empty.
			ids.addAll(apiRequest.entityId != null ? Arrays.asList(apiRequest.entityId) : apiRequest.isBulkOperation() ? Arrays.asList(apiRequest.inputData.getEntityIDs()) : new ArrayList<Long>());
		}
		// An empty set is rejected before any read or write: 4001 for ADD, and 4007 for DELETE or
		// anything else, both naming the plural.
		if (ids.isEmpty()) {
			throw new SDPAPIException(apiRequest.operation == EntityOperation.ADD ? 4001 : 4007, other.getPlural());
		}
		// Only parents handled by DefaultEntityHandler get this scoped read of the parent record;
		// other parents rely on the role check alone.
		if (parent.getHandlerInstance() instanceof DefaultEntityHandler) {
			((DefaultEntityHandler) parent.getHandlerInstance()).readScoped(apiRequest, parentId, false);
		}
		// Stored on the request so entity handlers' isAuthorized can see the original entity and
		// operation; ProjectHandler, for example, picks its permission from them.
		AuthInfo info = new AuthInfo();
		info.parentInfo = nav;
		info.originalEntity = other;
		info.originalEntityOperation = apiRequest.operation;
		apiRequest.authInfo = info;
		// Changing associations needs only read rights on the parent, so the parent's GET roles
		// are checked against a temporary bean carrying just its id.
		if (!parent.getHandlerInstance().isAuthorized(info, parent.getRoles(EntityOperation.GET), EntityBeanUtil.getTempObject(parent.getName(), parentId), apiRequest)) {
			throw new SDPAPIException(4002);
		}
		// Existence and allowed-value checks run only when adding; a DELETE of an id that was
		// never associated is simply a no-op in associate.
		if (apiRequest.operation == EntityOperation.ADD) {
			checkAllowed(apiRequest, other, ids, items);
		}
		// Every pair is checked before anything is written, so one refused id fails the whole
		// request with 4002 and leaves the table untouched.
		for (Long id : ids) {
			EntityBeanObject eob = new EntityBeanObject();
			eob.put(other.getName(), EntityBeanUtil.getTempObject(other.getName(), id)).put(parent.getName(), EntityBeanUtil.getTempObject(parent.getName(), parentId));
			if (!isAuthorized(info, relationship.getRoles(apiRequest.operation), eob, apiRequest)) {
				throw new SDPAPIException(4002);
			}
		}
		associate(apiRequest, parent, parentId, other, ids);
		// The operation is rewritten to GET so the other handler returns the association list,
		// which now includes the added records.
		if (apiRequest.operation == EntityOperation.ADD) {
			apiRequest.operation = EntityOperation.GET;
			return other.getHandlerInstance().handleOperation(apiRequest);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(null);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/** All the ids must be records of the other entity that modifyCriteriaForReferEntityAllowedValues lets through; 4001 otherwise. */
	private void checkAllowed(APIRequest apiRequest, Entity other, Set<Long> ids, JSONArray items) throws Exception {
		// The hook may add joins here; they are attached to the query before the criteria that
		// refer to them run.
		ArrayList<Join> joins = new ArrayList<Join>();
		Criteria criteria = new Criteria(Column.getColumn(other.getTableName(), other.getKeyColumn()), ids.toArray(), QueryConstants.IN);
		criteria = modifyCriteriaForReferEntityAllowedValues(criteria, other, null, items, joins, apiRequest);
		SelectQuery query = new SelectQueryImpl(Table.getTable(other.getTableName()));
		for (Join join : joins) {
			query.addJoin(join);
		}
		query.addSelectColumn(Column.getColumn(other.getTableName(), other.getKeyColumn()));
		query.setCriteria(criteria);
		// Ids that do not exist or that the hook filters out return no row. For example, ids {5,
		// 7, 9} with only 5 and 9 passing gives 2 < 3, which is 4001.
		if (DataAccessUtil.getInstance().get(query).size(other.getTableName()) < ids.size()) {
			throw new SDPAPIException(4001, other.getPlural());
		}
	}

	/**
	 * Adds or removes mapping rows for the parent and the given ids. It empties ids of the pairs
	 * that already exist, so the caller's set is changed.
	 */
	private void associate(APIRequest apiRequest, Entity parent, Long parentId, Entity other, Set<Long> ids) throws Exception {
		String table = relationship.getTableName();
		Criteria ofParent = new Criteria(Column.getColumn(table, relationship.getColumn(parent)), parentId, QueryConstants.EQUAL);
		// Loads only the existing rows for this parent among the given ids, so the DataObject
		// holds exactly the rows to keep or delete.
		DataObject dobj = DataAccessUtil.getInstance().get(table, ofParent.and(new Criteria(Column.getColumn(table, relationship.getColumn(other)), ids.toArray(), QueryConstants.IN)));
		for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
			Row row = it.next();
			if (apiRequest.operation == EntityOperation.DELETE) {
				dobj.deleteRow(row);
			}
			// Existing pairs leave the set in both operations. On ADD this prevents duplicate
			// rows: with ids {5, 7} and a row for 5 already present, only 7 is inserted.
			ids.remove(row.getLong(relationship.getColumn(other)));
		}
		if (apiRequest.operation == EntityOperation.ADD) {
			for (Long id : ids) {
				Row row = new Row(table);
				row.set(relationship.getColumn(parent), parentId);
				row.set(relationship.getColumn(other), id);
				dobj.addRow(row);
			}
		}
		// Every queued delete or insert is written in one update inside the request's transaction.
		apiRequest.runInTxn(() -> DataAccessUtil.getInstance().update(dobj));
	}

	/**
	 * The default check is role membership only; eob and info are there for subclasses that test
	 * the pair itself.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return APIFrameworkUtil.hasAnyRole(definedRoles, apiRequest.userId);
	}

	/** Narrows the records that may be associated; the given joins are added to the check's query. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		// By default, every existing record of the other entity may be associated and no join is
		// added.
		return baseCrit;
	}
}
