/*
 * Serves an API request for one entity by dispatching it to get, list, add, update, delete, bulk
 * or a convenience operation, and builds every query, criteria, bean and history row from the
 * entity's field definitions. Reads start from getSelectQueryForEntityGet or
 * getSelectQueryWithoutSelectColumns, are narrowed by parent, search and scope criteria, then pass
 * through convertToJSON and transform. Writes authorise, validate, resolve references through the
 * referred entity's handler, build or edit a DataObject and run it inside write, which wraps the
 * listeners and the work in the request's transaction. The APIRequest carries shared state:
 * authInfo, entityId, navigationInfo and the input data's current bean and id are set by early
 * steps and read by later ones.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves an entity generically from its definition: get, list (search, sort, paging), add,
 * update, delete, bulk update/delete by ids, the convenience operations _metainfo,
 * _allowed_values[/{field}], _history and _execute_menu/{menu id} (modules with an action executor), roles per operation and scoping. Each step is a hook
 * that an entity's handler may override.
 */
public class DefaultEntityHandler implements APIHandler {

	/**
	 * The definition that every query, field loop and role lookup reads; set once by the
	 * constructor.
	 */
	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// A convenience operation name (the _metainfo, _allowed_values, _history and _execute_menu
		// segments) takes precedence over the HTTP-level operation.
		String operation = apiRequest.convenienceOperationName;
		if (operation != null) {
			if ("metainfo".equals(operation)) {
				// Metainfo is authorised as a GET with no bean, so only the roles decide.
				authorize(apiRequest, EntityOperation.GET, null);
				return reply("metainfo", getMetaInfoFor(apiRequest));
			} else if ("allowed_values".equals(operation)) {
				return allowedValues(apiRequest);
			} else if ("history".equals(operation) && entity.isHistoryNeeded()) {
				return history(apiRequest);
			} else if ("execute_menu".equals(operation) && apiRequest.entityId != null && ActionExecutor.getExecutor(entity.getName()) != null) {
				// The record is read without scope or parent criteria, and existence is checked
				// before authorisation, so an unknown id gives 4007 rather than 4002.
				if (!getEntityDO(apiRequest.entityId).containsTable(entity.getTableName())) {
					throw new SDPAPIException(4007);
				}
				// Authorised as an UPDATE against a temporary bean built from the entity name and
				// id, not against the stored record.
				authorize(apiRequest, EntityOperation.UPDATE, EntityBeanUtil.getTempObject(entity.getName(), apiRequest.entityId));
				// The convenience operation parameter is the menu id handed to the executor.
				return reply("result", ActionExecutor.getExecutor(entity.getName()).invokeMenu(apiRequest.entityId, apiRequest.convenienceOperationParam));
			}
			// Any convenience name not matched above, including history or execute_menu when their
			// conditions fail, gives 4007.
			throw new SDPAPIException(4007);
		}
		if (apiRequest.operation == EntityOperation.GET) {
			// A GET without an id lists; with an id it reads one record.
			return apiRequest.entityId == null ? list(apiRequest) : get(apiRequest);
		} else if (apiRequest.operation == EntityOperation.ADD && apiRequest.entityId == null) {
			return add(apiRequest);
		} else if (apiRequest.operation != EntityOperation.ADD && apiRequest.entityId == null && apiRequest.isBulkOperation()) {
			return bulk(apiRequest);
		} else if (apiRequest.operation != EntityOperation.ADD && apiRequest.entityId != null) {
			// With an id, UPDATE updates and every other non-ADD operation deletes.
			return apiRequest.operation == EntityOperation.UPDATE ? update(apiRequest) : delete(apiRequest);
		}
		// Reached, for example, by an ADD that carries an id or a non-bulk update without one.
		throw new SDPAPIException(4007);
	}

	// ---------------------------------------------------------------- operations

	private APIResult get(APIRequest apiRequest) throws Exception {
		// The record is read under the path's parent and the scope first, so an out-of-scope or
		// unrelated record fails with 4007 before roles are asked.
		EntityBeanObject bean = convertToJSON(apiRequest, readScoped(apiRequest, apiRequest.entityId, true));
		// Authorisation comes after the read so isAuthorized can judge the full stored record.
		authorize(apiRequest, EntityOperation.GET, bean);
		// Shaping and fields_required filtering happen only after authorisation, on the bean that
		// was judged.
		transform(apiRequest, bean);
		return reply(entity.getName(), bean);
	}

	/** The record as its GET reads it (under the path's parent when asked), with the scope; 4007 when not there. */
	DataObject readScoped(APIRequest apiRequest, Long id, boolean underParent) throws Exception {
		SelectQuery query = getSelectQueryForEntityGet(id);
		// authorize passes false when checking a parent record, since the parent is read directly
		// by its id and has no parent of its own on this path.
		if (underParent) {
			addRelationshipCriteria(apiRequest, query);
		}
		// Both scoping hooks narrow the query; in this class they add nothing.
		applyScopingRulesForSelectQuery(query, apiRequest);
		applyEntityScope(query);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		// An empty data object means no row passed the id, parent and scope criteria together.
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		return dobj;
	}

	private APIResult list(APIRequest apiRequest) throws Exception {
		// A fresh AuthInfo marked isGetList tells isAuthorized that a list is being authorised,
		// not one record; authorize then reuses this object.
		apiRequest.authInfo = new AuthInfo();
		apiRequest.authInfo.isGetList = true;
		authorize(apiRequest, EntityOperation.GET, null);
		// Created empty when the input has none, so paging and search below always have an object
		// to read.
		ListInfo listInfo = listInfo(apiRequest);
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		// Only the key is selected here; converToJSONArray reads each record again in full.
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		addRelationshipCriteria(apiRequest, query);
		// The search criteria are merged with the parent criteria already on the query, so both
		// must hold.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getSearchCriteria(listInfo, query)));
		applyScopingRulesForSelectQuery(query, apiRequest);
		applyEntityScope(query);
		// page sets the range to one row more than asked; listReply uses that extra row only to
		// set has_more_rows.
		int rows = page(query, listInfo);
		return listReply(apiRequest, converToJSONArray(apiRequest, query, listInfo), listInfo, rows, true);
	}

	private APIResult add(APIRequest apiRequest) throws Exception {
		// On add there is no old bean, so unset fields get their placeholder defaults.
		final EntityBeanObject bean = inputBean(apiRequest, null);
		NavigationInfo nav = apiRequest.navigationInfo;
		Field parentField = entity.getParentField();
		// When the path comes from this entity's parent entity, the parent field is set from the
		// path after the input was read, so the path's parent replaces any parent given in the
		// body.
		if (nav != null && parentField != null && nav.getParentEntity() == entity.getParentEntity()) {
			bean.put(parentField, EntityBeanUtil.getTempObject(nav.getParentEntity().getName(), nav.getParentId()));
		}
		// The same bean object is later changed by validation and checkReferences, so convertToDO,
		// which reads the current bean, sees the final values.
		apiRequest.inputData.setCurrentBeanObject(bean);
		authorize(apiRequest, EntityOperation.ADD, bean);
		entity.getValidatorInstance().validateAndPreProcess(null, bean);
		// References are resolved to {id} objects here, before convertToDO turns them into stored
		// ids.
		checkReferences(apiRequest, null, bean);
		final DataObject dobj = convertToDO(apiRequest);
		// The id is taken from the built main row before anything is written, so the bean, the
		// request and the input data all know it inside write.
		final Long id = (Long) dobj.getFirstValue(entity.getTableName(), entity.getKeyColumn());
		bean.setId(id);
		apiRequest.entityId = id;
		apiRequest.inputData.setCurrentEntityID(id);
		// The add, the HTML handling and the history row share the transaction of write; a failure
		// in any one rolls back the add with it.
		write(apiRequest, EventType.ADD, null, bean, () -> {
			DataAccessUtil.getInstance().add(dobj);
			handleHTMLContent(bean, dobj, apiRequest, EntityBeanUtil.getDiff(null, bean));
			recordHistory(apiRequest, "add", id, dobj, null, null, bean);
		});
		// The reply re-reads the record by id with no scope or parent criteria, so it shows what
		// was stored.
		return reply(entity.getName(), fetch(apiRequest, id));
	}

	private APIResult update(APIRequest apiRequest) throws Exception {
		final Long id = apiRequest.entityId;
		// Checks existence and, on a parent path, that the record is under that parent; 4007
		// otherwise.
		final DataObject dobj = existingDO(apiRequest, id);
		// Must run before inputBean and updateDOForEdit: it sets authInfo.oldBean, which
		// updateDOForEdit diffs against.
		final EntityBeanObject oldBean = oldBean(apiRequest, dobj);
		// The input is laid over a copy of the old bean, so fields not given keep their stored
		// values and no defaults are added.
		final EntityBeanObject bean = inputBean(apiRequest, oldBean);
		apiRequest.inputData.setCurrentBeanObject(bean);
		authorize(apiRequest, EntityOperation.UPDATE, bean);
		if (oldBean.has("account") && entity.getValidatorInstance().removeAccountFromBean()) {
			// the account given is dropped: the record keeps the one it was added with
			bean.put("account", oldBean.get("account"));
		}
		// The validator gets both beans, so it can compare old and new values.
		entity.getValidatorInstance().validateAndPreProcess(oldBean, bean);
		checkReferences(apiRequest, oldBean, bean);
		// A second, separate read: dobj is changed in place by updateDOForEdit, and history needs
		// the values as they were stored.
		final DataObject before = getEntityDO(id);
		updateDOForEdit(apiRequest, dobj);
		// The diff is taken before the write, from the beans after validation and reference
		// resolution, for handleHTMLContent.
		final Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, bean);
		write(apiRequest, EventType.UPDATE, oldBean, bean, () -> {
			// Only the rows that updateDOForEdit changed, added or deleted in dobj are written.
			DataAccessUtil.getInstance().update(dobj);
			handleHTMLContent(bean, dobj, apiRequest, diff);
			recordHistory(apiRequest, "update", id, dobj, before, oldBean, bean);
		});
		return reply(entity.getName(), fetch(apiRequest, id));
	}

	private APIResult delete(APIRequest apiRequest) throws Exception {
		final Long id = apiRequest.entityId;
		final DataObject dobj = existingDO(apiRequest, id);
		// Also replaces authInfo with a fresh one holding the stored bean, which authorize then
		// fills.
		final EntityBeanObject oldBean = oldBean(apiRequest, dobj);
		// Delete is judged against the stored record, since no input bean exists.
		authorize(apiRequest, EntityOperation.DELETE, oldBean);
		try {
			// The new bean is null for a delete, so listeners see only the old one.
			write(apiRequest, EventType.DELETE, oldBean, null, () -> {
				handleDelete(dobj, apiRequest, oldBean);
				recordHistory(apiRequest, "delete", id, null, dobj, oldBean, null);
			});
		} catch (DataAccessException e) {
			// a record that others still refer to (a foreign key of the schema) stays
			if (e.getCause() instanceof SQLIntegrityConstraintViolationException) {
				// The message names the record by its name value, else by its id; for example,
				// record 42 without a name gives "42".
				throw new SDPAPIException("sdp.api.v3.error.inuse", oldBean.optString("name", String.valueOf(id)), 4000, null);
			}
			// Any other data access failure is rethrown unchanged.
			throw e;
		}
		// A delete replies with neither a name nor data, only the empty message set.
		return reply(null, null);
	}

	/** Update or delete of each of input_data's ids; one status each. */
	private APIResult bulk(APIRequest apiRequest) throws Exception {
		// The response is named by the plural; each id adds one message, in input order.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPlural());
		List<JSONObject> data = new ArrayList<JSONObject>();
		for (Long id : apiRequest.inputData.getEntityIDs()) {
			// entityId is set per id because update, delete and their helpers read it from the
			// request; it is cleared after the loop.
			apiRequest.entityId = id;
			EntityMessages em = new EntityMessages();
			try {
				// Each id runs the full update or delete path, with its own authorisation,
				// validation and write; a failure is recorded on that id's message and the loop
				// goes on.
				Object record = (apiRequest.operation == EntityOperation.UPDATE ? update(apiRequest) : delete(apiRequest)).er.getData();
				// Only updates return a record; a delete's reply has null data, so a bulk delete
				// returns no data.
				if (record instanceof JSONObject) {
					data.add((JSONObject) record);
				}
			} catch (Exception e) {
				em.addFailure(e);
			}
			er.addMessages(em);
		}
		apiRequest.entityId = null;
		// Data is left unset when no record was returned, for example when every id failed.
		if (!data.isEmpty()) {
			er.setData(data.toArray(new JSONObject[0]));
		}
		return new APIResult(er);
	}

	/**
	 * /{plural}/{id}/_allowed_values/{field}: the records the reference field may point to, from
	 * the referred entity's handler; without a field, this entity's records in their short form.
	 */
	private APIResult allowedValues(APIRequest apiRequest) throws Exception {
		// The field name arrives as the convenience parameter; it is held aside while authorize
		// runs and restored afterwards.
		String fieldName = apiRequest.convenienceOperationParam;
		// authorised as a GET of the entity: the field name is no record id
		apiRequest.convenienceOperationParam = null;
		authorize(apiRequest, EntityOperation.GET, null);
		apiRequest.convenienceOperationParam = fieldName;
		// Called for its side effect: it makes sure a ListInfo exists for getAllowedValues to
		// read.
		listInfo(apiRequest);
		if (fieldName == null) {
			// Without a field, this entity answers for itself with no referring entity, record or
			// field.
			return getAllowedValues(null, null, null, apiRequest);
		}
		Field field = entity.getFieldByName(fieldName);
		// Only a reference field whose referred entity uses this handler family can answer; an
		// unknown field or a plain field gives 4007.
		if (field == null || field.getRefEntity() == null || !(field.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler)) {
			throw new SDPAPIException(4007);
		}
		// The navigation now runs from this record through the field, so the referred handler's
		// hooks and authorisation see the referring record.
		apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, field, apiRequest.navigationInfo);
		// The referred entity's handler builds the list, with this entity, field and record id as
		// the referring side.
		return ((DefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getAllowedValues(entity, field, apiRequest.entityId, apiRequest);
	}

	private APIResult getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, APIRequest apiRequest) throws Exception {
		ListInfo listInfo = apiRequest.inputData.getListInfo();
		JSONObject params = apiRequest.inputData.getInputJSON();
		// The referring entity's object in the input, for example {"<referring>": {...}}, lets
		// hooks narrow the values by what is being entered.
		JSONObject thisEntityJSON = referringEntity == null ? null : params.optJSONObject(referringEntity.getName());
		// The referring record's current values stay allowed even when their records are inactive;
		// null when there is no referring record.
		ArrayList<Long> current = currentValues(referringEntity, referringField, referringEntityId);
		SelectQuery query = allowedValuesQuery(referringEntity, referringField, referringEntityId, params, thisEntityJSON, current, apiRequest);
		// The list_info's search narrows the allowed values further, merged with the base
		// criteria.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getSearchCriteria(listInfo, query)));
		int rows = page(query, listInfo);
		List<Object> ids = new ArrayList<Object>();
		// Only the keys are read here; getPartialData then fetches the short-form records in this
		// order.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(entity.getTableName()); it.hasNext();) {
			ids.add(it.next().getLong(entity.getKeyColumn()));
		}
		// No ids means no second query; the referring field's name is passed on to getPartialData.
		JSONArray records = ids.isEmpty() ? new JSONArray() : getPartialData(ids.toArray(), referringField == null ? null : referringField.getName());
		// Short-form records are not beans from convertToJSON, so transform is off here.
		return listReply(apiRequest, records, listInfo, rows, false);
	}

	/** /{plural}[/{id}]/_history: the recorded operations, each with its field changes. */
	private APIResult history(APIRequest apiRequest) throws Exception {
		// History is authorised as a GET of the entity with no bean.
		authorize(apiRequest, EntityOperation.GET, null);
		String table = entity.getHistoryTable();
		String diffTable = entity.getHistoryDiffTable();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		// A left join keeps the history rows of records that no longer exist; those come without a
		// name.
		query.addJoin(new Join(table, entity.getTableName(), new String[]{"ENTITYID"}, new String[]{entity.getKeyColumn()}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		// Without an id, the history of every record of the entity is listed.
		Criteria criteria = apiRequest.entityId == null ? null : new Criteria(Column.getColumn(table, "ENTITYID"), apiRequest.entityId, QueryConstants.EQUAL);
		query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForHistoryRecords()));
		// Entries are ascending by HISTORYID.
		query.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYID"), true));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Object> historyIds = new ArrayList<Object>();
		for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
			historyIds.add(it.next().get("HISTORYID"));
		}
		// All diff rows are fetched in one IN query and then filtered per history row in memory;
		// with no history rows an empty data object is used so no query runs on an empty IN list.
		DataObject diffs = historyIds.isEmpty() ? DataAccessUtil.getInstance().constructDataObject()
				: DataAccessUtil.getInstance().get(diffTable, new Criteria(Column.getColumn(diffTable, "HISTORYID"), historyIds.toArray(), QueryConstants.IN));
		Field nameField = entity.getFieldByName("name");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
			Row row = it.next();
			Row record = dobj.getRow(entity.getTableName(), row);
			JSONObject ref = new JSONObject().put("id", String.valueOf(row.get("ENTITYID")));
			// The name is added only when the name field is a stored column of the main table,
			// since only that table's row is joined.
			if (record != null && nameField != null && nameField.isStored() && nameField.getTableName().equalsIgnoreCase(entity.getTableName())) {
				ref.put("name", record.get(nameField.getColumnName()));
			}
			// The operator's user row is read once per history row; no operator means no "by"
			// entry.
			Row user = row.get("OPERATOR") == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("OPERATOR"), QueryConstants.EQUAL));
			JSONArray changes = new JSONArray();
			for (Iterator<Row> d = diffs.getRows(diffTable, new Criteria(Column.getColumn(diffTable, "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL)); d.hasNext();) {
				Row change = d.next();
				changes.put(new JSONObject().put("field", change.get("COLUMNNAME")).put("prev_value", change.get("PREV_VALUE")).put("current_value", change.get("CURRENT_VALUE")));
			}
			JSONObject json = new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put("operation", row.get("OPERATION"))
					.put("description", row.get("DESCRIPTION")).put("time", row.get("OPERATIONTIME") == null ? JSONObject.NULL : FieldTypes.dateTime(row.getLong("OPERATIONTIME"))).put(entity.getName(), ref).put("diff", changes);
			if (user != null) {
				json.put("by", new JSONObject().put("id", String.valueOf(user.get("USER_ID"))).put("name", user.get("FIRST_NAME")));
			}
			// Each entry passes through transformHistoryJson with its raw history row, so
			// subclasses can add to it.
			list.add(transformHistoryJson(json, row));
		}
		return reply("history", list.toArray(new JSONObject[0]));
	}

	// ---------------------------------------------------------------- request helpers

	/**
	 * Asks isAuthorized with the entity's roles for the operation; under a parent, also the
	 * parent's handler with the parent's GET roles (the parent must be one its GET shows). 4002 when refused.
	 */
	private void authorize(APIRequest apiRequest, EntityOperation operation, EntityBeanObject eob) throws Exception {
		// An AuthInfo already on the request (set by list or oldBean) is reused and filled in, so
		// isGetList or oldBean survive into isAuthorized.
		AuthInfo info = apiRequest.authInfo == null ? new AuthInfo() : apiRequest.authInfo;
		apiRequest.authInfo = info;
		NavigationInfo nav = apiRequest.navigationInfo;
		info.originalEntity = apiRequest.entity;
		info.originalEntityOperation = operation;
		info.parentInfo = nav;
		// The referring field is the field the path came through, or null when there is no path.
		info.referringField = nav == null ? null : nav.getRefField();
		if (!isAuthorized(info, entity.getRoles(operation), eob, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		// A parent of another entity with an id is checked too; a path from the same entity, or
		// without a parent id, skips this.
		if (nav != null && nav.getParentEntity() != entity && nav.getParentId() != null) {
			Entity parent = nav.getParentEntity();
			APIHandler parentHandler = parent.getHandlerInstance();
			// readScoped throws 4007 when the parent record is missing or outside the parent's
			// scope, before the parent's roles are asked.
			if (parentHandler instanceof DefaultEntityHandler) {
				((DefaultEntityHandler) parentHandler).readScoped(apiRequest, nav.getParentId(), false);
			}
			// The parent is judged by its GET roles against a temporary bean of its name and id,
			// not its stored record.
			EntityBeanObject parentBean = EntityBeanUtil.getTempObject(parent.getName(), nav.getParentId());
			if (!parentHandler.isAuthorized(info, parent.getRoles(EntityOperation.GET), parentBean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
		}
	}

	private static ListInfo listInfo(APIRequest apiRequest) {
		// The first call stores an empty ListInfo on the input data; later calls return that same
		// object.
		if (apiRequest.inputData.listInfoObj == null) {
			apiRequest.inputData.listInfoObj = new ListInfo(null);
		}
		return apiRequest.inputData.listInfoObj;
	}

	/** Sorts by the list_info's sort_field (else the key) and sets the range, one row more than asked to learn has_more_rows. */
	private int page(SelectQuery query, ListInfo listInfo) throws Exception {
		// A sort field that is unknown or not stored makes getColumn return null, which gives
		// 4001.
		String sortField = listInfo.getSortField();
		Column sortColumn = sortField == null ? Column.getColumn(entity.getTableName(), entity.getKeyColumn()) : getColumn(sortField, query);
		if (sortColumn == null) {
			throw new SDPAPIException(4001, "sort_field");
		}
		// Ascending unless sort_order is "desc" in any case.
		query.addSortColumn(new SortColumn(sortColumn, !"desc".equalsIgnoreCase(listInfo.getSortOrder())));
		int rows = listInfo.getRowCount() == null ? 10 : listInfo.getRowCount();
		// For example, with no row_count and no start_index, rows 1 to 11 are asked for; 10 are
		// returned, and has_more_rows is true when the 11th came back.
		query.setRange(new Range(listInfo.getStartIndex() == null ? 1 : listInfo.getStartIndex(), rows + 1));
		return rows;
	}

	private APIResult listReply(APIRequest apiRequest, JSONArray records, ListInfo listInfo, int rows, boolean transform) throws Exception {
		// data holds at most rows records; the extra row from page is only counted.
		JSONObject[] data = new JSONObject[Math.min(rows, records.length())];
		for (int i = 0; i < data.length; i++) {
			data[i] = records.getJSONObject(i);
			if (transform) {
				// Only list passes true; its records come from convertToJSON and are beans.
				transform(apiRequest, (EntityBeanObject) data[i]);
			}
		}
		JSONObject info = new JSONObject().put("has_more_rows", records.length() > rows).put("row_count", data.length)
				.put("start_index", listInfo.getStartIndex() == null ? 1 : listInfo.getStartIndex());
		// The sort is echoed only when the request named one.
		if (listInfo.getSortField() != null) {
			info.put("sort_field", listInfo.getSortField()).put("sort_order", listInfo.getSortOrder());
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPlural());
		er.setData(data);
		er.setListInfo(info);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	protected static APIResult reply(String name, Object data) {
		// Wraps one value under the given name with an empty message set; delete passes null for
		// both.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		er.setData(data);
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/** The transformer's shaping, then only the list_info's fields_required (and id) when it names them. */
	private void transform(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		// With no input data there is no list info, so the transformer gets null and no field
		// filtering happens.
		ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
		entity.getTransformerInstance().transformEntityJSON(bean, listInfo, new HashMap<String, Object>(), apiRequest.navigationInfo);
		Collection<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		if (required != null) {
			// For example, fields_required ["name"] keeps id and name and drops every other key,
			// including those the transformer added.
			bean.keySet().removeIf(key -> !"id".equals(key) && !required.contains(key));
		}
	}

	private EntityBeanObject fetch(APIRequest apiRequest, Long id) throws Exception {
		// Reads the record by id with no parent or scope criteria.
		EntityBeanObject bean = convertToJSON(apiRequest, getEntityDO(id));
		transform(apiRequest, bean);
		return bean;
	}

	/** The stored record of an update or delete as the old bean (also authInfo.oldBean). */
	private EntityBeanObject oldBean(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject oldBean = convertToJSON(apiRequest, dobj);
		// A fresh AuthInfo replaces any earlier one, so in bulk each id starts clean; authorize
		// then fills it in.
		apiRequest.authInfo = new AuthInfo();
		apiRequest.authInfo.oldBean = oldBean;
		// Hooks that read the input data's current id see the record being changed.
		apiRequest.inputData.setCurrentEntityID(apiRequest.entityId);
		return oldBean;
	}

	/** The record's data object; 4007 when it does not exist or is not under the path's parent. */
	private DataObject existingDO(APIRequest apiRequest, Long id) throws Exception {
		// Existence is checked on the full read, without the scope hooks.
		DataObject dobj = getEntityDO(id);
		if (!dobj.containsTable(entity.getTableName())) {
			throw new SDPAPIException(4007);
		}
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, QueryConstants.EQUAL));
		// The second query runs only when the path has a parent; a record that exists but is not
		// under that parent gives 4007.
		if (addRelationshipCriteria(apiRequest, query) && DataAccessUtil.getInstance().get(query).isEmpty()) {
			throw new SDPAPIException(4007);
		}
		return dobj;
	}

	private boolean addRelationshipCriteria(APIRequest apiRequest, SelectQuery query) throws Exception {
		// Returns whether a parent criteria was added, so existingDO knows whether a parent check
		// applies.
		NavigationInfo nav = apiRequest.navigationInfo;
		// No path, a path from the same entity, or a missing parent id adds nothing.
		if (nav == null || nav.getParentEntity() == entity || nav.getParentId() == null) {
			return false;
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getCriteriaForRelationship(query, nav.getParentEntity(), nav.getParentId(), nav.getRefField())));
		return true;
	}

	/** The bean of the input's {"<entity>": {...}} (over a copy of the old bean on update); unknown fields give 4000. */
	private EntityBeanObject inputBean(APIRequest apiRequest, EntityBeanObject oldBean) throws SDPAPIException {
		JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
		// The body must hold an object under the entity's name; its absence gives 4001 with that
		// name.
		if (input == null) {
			throw new SDPAPIException(4001, entity.getName());
		}
		EntityBeanObject bean = oldBean == null ? EntityBeanObject.getNewBeanObject(entity) : EntityBeanObject.getNewBeanObject(entity, oldBean);
		for (String key : input.keySet()) {
			Field field = entity.getFieldByName(key);
			// An id in the body is ignored; the record's id comes from the path or from the new
			// row.
			if ("id".equals(key)) {
				continue;
			} else if (field == null || field.getFieldType() == FieldType.COUNT) {
				throw new SDPAPIException(4000, key);
			}
			bean.put(key, input.get(key));
			// Marks the field as given by the user, as opposed to a default or a copied old value.
			bean.setUserGivenField(key);
		}
		// Defaults are filled only on add; on update the empty list makes the loop do nothing.
		for (Field field : oldBean == null ? entity.getFields() : new ArrayList<Field>()) {
			// A field already in the bean, even as JSON null, keeps its value.
			Object value = bean.has(field.getName()) ? null : PlaceHolderUtilExt.getInstance().getDefaultValue(field);
			if (value != null) {
				bean.put(field.getName(), value);
			}
		}
		return bean;
	}

	/** Each reference given or changed must be one of the referred entity's allowed values; it is resolved to {id}. */
	private void checkReferences(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception {
		// Only references that differ from the old bean are checked; on add, with no old bean,
		// every given one is, and unchanged references stay as stored.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, bean);
		for (Field field : entity.getFields()) {
			String name = field.getName();
			// A null value is kept as it is, and a referred entity served by another handler type
			// is not checked.
			if (field.getRefEntity() == null || !diff.containsKey(name) || bean.isNull(name) || !(field.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler)) {
				continue;
			}
			DefaultEntityHandler refHandler = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
			String refName = field.getRefEntity().getName();
			if (field.isMultiple()) {
				JSONArray values = bean.optJSONArray(name);
				if (values == null) {
					// A multiple field must be an array; a single object or id gives 4001.
					throw new SDPAPIException(4001, name);
				}
				JSONArray resolved = new JSONArray();
				// The ids stored before the update, which stay allowed without a query.
				List<Long> current = oldBean == null ? new ArrayList<Long>() : idsOf(oldBean.opt(name));
				// A copy of the bean, used to ask about one value at a time, since
				// checkAllowedValueAndGetID reads the value under the field's name.
				EntityBeanObject one = EntityBeanObject.getNewBeanObject(entity, bean);
				for (int i = 0; i < values.length(); i++) {
					// Current values stay allowed (as for a single reference), and so do records the program put (e.g. a validator's beans).
					Object value = values.get(i), given = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
					// For example, with current [3, 7] and given [{"id": 7}, 9], the 7 is kept
					// without a query and the 9 is checked and resolved; a bean put by the program
					// is kept as it is.
					Long id = value instanceof EntityBeanObject || given != null && current.stream().anyMatch(c -> String.valueOf(c).equals(given.toString())) ? idOf(value) : null;
					if (id == null) {
						one.put(name, value);
						id = refHandler.checkAllowedValueAndGetID(entity, field, apiRequest.entityId, one, null);
					}
					// Each entry becomes a temporary object of the referred entity, so the array
					// holds only resolved ids.
					resolved.put(EntityBeanUtil.getTempObject(refName, id));
				}
				bean.put(name, resolved);
			} else {
				Long current = oldBean == null ? null : idOf(oldBean.opt(name));
				// The current id is passed so that it is accepted even when it would no longer be
				// allowed.
				Long id = refHandler.checkAllowedValueAndGetID(entity, field, apiRequest.entityId, bean, current);
				// A null from the check stores JSON null, clearing the reference.
				bean.put(name, id == null ? JSONObject.NULL : EntityBeanUtil.getTempObject(refName, id));
			}
		}
	}

	private static Long idOf(Object value) {
		// Takes a bare id or an object's id. For example, {"id": "12"} gives 12; null or JSON null
		// gives null, and a non-numeric string throws NumberFormatException.
		Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
	}

	private static List<Long> idsOf(Object value) {
		List<Long> ids = new ArrayList<Long>();
		// A value that is not an array gives an empty list; null entries are kept as null.
		JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
		for (int i = 0; i < values.length(); i++) {
			ids.add(idOf(values.get(i)));
		}
		return ids;
	}

	/** The current value(s) of the referring record's reference field, or null. */
	private static ArrayList<Long> currentValues(Entity referringEntity, Field field, Long referringEntityId) throws Exception {
		// null only when there is no referring record; a record with no value gives an empty list.
		if (referringEntity == null || referringEntityId == null) {
			return null;
		}
		DataObject dobj = ((DefaultEntityHandler) referringEntity.getHandlerInstance()).getEntityDO(referringEntityId);
		ArrayList<Long> ids = new ArrayList<Long>();
		// For a single field the loop stops after the first non-null id; a multiple field collects
		// every mapping row.
		for (Iterator<Row> it = dobj.getRows(field.getTableName()); it.hasNext() && (field.isMultiple() || ids.isEmpty());) {
			Long id = it.next().getLong(field.getColumnName());
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	private void write(APIRequest apiRequest, EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest.Work work) throws Exception {
		// One event, with both beans, is shared by the before and after calls.
		EntityEvent event = new EntityEvent(apiRequest, entity, type, newBean, oldBean);
		List<EntityListener> listeners = entity.getListeners();
		// The beforeDBEvent listeners and the work run in the same transaction, so a listener that
		// throws stops the write.
		apiRequest.runInTxn(() -> {
			for (EntityListener listener : listeners) {
				listener.beforeDBEvent(event);
			}
			work.run();
		});
		// afterDBEvent runs only after the transaction returned without an exception.
		for (EntityListener listener : listeners) {
			listener.afterDBEvent(event);
		}
	}

	private String referringColumn(Field field) throws Exception {
		// The mapping-table column that holds this record's key: the field's own ref column, else
		// the key column's name.
		String column = getReferringColumnName(field);
		return column == null ? entity.getKeyColumn() : column;
	}

	private Row sideRow(DataObject dobj, String table, Long id) {
		// Returns the side table's row in the data object; when there is none, a new one is
		// created with its join column set to the record id, so a field of a record that lacks a
		// side row can still be written.
		Row row = dobj.getFirstRow(table);
		if (row == null) {
			row = new Row(table);
			row.set(entity.getSideTables().get(table), id);
			dobj.addRow(row);
		}
		return row;
	}

	private void addMapping(DataObject dobj, Field field, Long id, Long refId) throws Exception {
		// One mapping row pairs this record's key with one referred id.
		Row row = new Row(field.getTableName());
		row.set(referringColumn(field), id);
		row.set(field.getColumnName(), refId);
		dobj.addRow(row);
	}

	private void recordHistory(APIRequest apiRequest, String operation, Long id, DataObject newDO, DataObject oldDO, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Returns the field changes that were recorded, or null when the entity keeps no history.
		List<FieldDiff> diffs = addHistoryForOperation(id, operation, null, newDO, oldDO, apiRequest.navigationInfo, oldBean, newBean);
		NavigationInfo nav = apiRequest.navigationInfo;
		if (nav != null && nav.getParentEntity() != entity && nav.getParentId() != null) {
			// The child's id is passed first and the parent's id comes from the navigation; the
			// data object is the new one, or the old one on delete, and the bean is the old one,
			// or the new one on add.
			propagateHistoryToParent(id, operation, entity.getName(), newDO == null ? oldDO : newDO, nav, diffs, oldBean == null ? newBean : oldBean,
					APIFrameworkUtil.getEntityIDMap(apiRequest), null);
		}
	}

	/** Writes one history row of this entity (with its field changes) for the record. */
	private void insertHistory(Long recordId, String operation, String description, List<FieldDiff> diffs) throws Exception {
		// The history row and its diff rows go in one data object and one add.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row history = new Row(entity.getHistoryTable());
		history.set("ENTITYID", recordId);
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		history.set("OPERATOR", APIContext.getLoggedInUserId());
		// The time is stored as epoch milliseconds and read back by history through
		// FieldTypes.dateTime.
		history.set("OPERATIONTIME", System.currentTimeMillis());
		dobj.addRow(history);
		// A column already written for this history row is skipped, so the first diff of a column
		// wins.
		Set<String> columns = new HashSet<String>();
		for (FieldDiff diff : diffs == null ? Collections.<FieldDiff>emptyList() : diffs) {
			Field field = entity.getFieldByName(diff.getFieldName());
			// A diff for a name that is not a field uses the name itself as the column.
			String column = field == null ? diff.getFieldName() : getColumnNameForHistoryDiff(field);
			if (columns.add(column)) {
				Row row = new Row(entity.getHistoryDiffTable());
				// Each diff row points to its history row through HISTORYID.
				row.set("HISTORYID", history.get("HISTORYID"));
				row.set("COLUMNNAME", column);
				// Values are stored as their toString text, or null.
				row.set("PREV_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
				row.set("CURRENT_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
				dobj.addRow(row);
			}
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	private static Object storedValue(DataObject dobj, Field field) {
		// A null data object or a missing table row gives null; only the first row of the field's
		// table is read.
		Row row = dobj == null ? null : dobj.getFirstRow(field.getTableName());
		return row == null ? null : row.get(field.getColumnName());
	}

	// ---------------------------------------------------------------- hooks: authorisation and scope

	/** The user must hold one of the roles defined for the operation (none defined: anyone). */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The default check looks only at the roles and the request's user.
		return APIFrameworkUtil.hasAnyRole(definedRoles, apiRequest.userId);
	}

	/** Narrows the get and list queries of a request to what its user may see. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/** Narrows every query of the entity's records (get, list, allowed values). */
	public void applyEntityScope(SelectQuery query) {
	}

	/** How the records under a parent are found: the many-to-many mapping, else the entity's parent field. */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity e, Long rec_id, Field foreign_key) throws SDPAPIException {
		// A many-to-many mapping between the two entities takes precedence over the parent field.
		ManyToManyRelationship relationship = ManyToManyRelationship.between(e, entity);
		Column key = Column.getColumn(entity.getTableName(), entity.getKeyColumn());
		if (relationship != null) {
			SelectQuery mapping = new SelectQueryImpl(Table.getTable(relationship.getTableName()));
			mapping.addSelectColumn(Column.getColumn(relationship.getTableName(), relationship.getColumn(entity)));
			mapping.setCriteria(new Criteria(Column.getColumn(relationship.getTableName(), relationship.getColumn(e)), rec_id, QueryConstants.EQUAL));
			// The key must be among the mapping table's ids of this entity for the parent id; for
			// example, parent 5 gives key IN (select this entity's column from the mapping where
			// the parent's column = 5).
			return new Criteria(key, new DerivedColumn(relationship.getColumn(entity), mapping), QueryConstants.IN);
		}
		Field parentField = entity.getParentField();
		// Without a mapping, the path's entity must be this entity's parent entity; anything else
		// gives 4007.
		if (parentField == null || e != entity.getParentEntity()) {
			throw new SDPAPIException(4007);
		}
		return new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), rec_id, QueryConstants.EQUAL);
	}

	// ---------------------------------------------------------------- hooks: queries and search

	/** The entity's table with its side tables (left joins), no columns selected. */
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Subclasses may add joins or criteria here; list, existingDO, search sub-queries, allowed
		// values and partial data all start from it.
		return baseQuery();
	}

	private SelectQuery baseQuery() {
		String table = entity.getTableName();
		// Left joins keep records that have no side-table row; each side table is joined from the
		// key to its own join column.
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		for (Map.Entry<String, String> side : entity.getSideTables().entrySet()) {
			query.addJoin(new Join(table, side.getKey(), new String[]{entity.getKeyColumn()}, new String[]{side.getValue()}, Join.LEFT_JOIN));
		}
		return query;
	}

	/** One record with its side-table and mapping-table rows. */
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Used for every full read of a record: get, update, delete, fetch, existence checks and
		// lists.
		String table = entity.getTableName();
		SelectQuery query = baseQuery();
		query.addSelectColumn(Column.getColumn(table, "*"));
		for (String side : entity.getSideTables().keySet()) {
			query.addSelectColumn(Column.getColumn(side, "*"));
		}
		for (Field field : entity.getFields()) {
			// A mapping table is joined only once, even when several multiple fields share it.
			if (field.isMultiple() && !query.getTableList().contains(Table.getTable(field.getTableName()))) {
				query.addJoin(new Join(table, field.getTableName(), new String[]{entity.getKeyColumn()}, new String[]{referringColumn(field)}, Join.LEFT_JOIN));
				query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
			}
		}
		// The id criteria replaces whatever the base query carried.
		query.setCriteria(new Criteria(Column.getColumn(table, entity.getKeyColumn()), id, QueryConstants.EQUAL));
		return query;
	}

	public DataObject getEntityDO(Long id) throws Exception {
		// The record's id is the only criteria; no scope or parent criteria apply.
		return DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
	}

	/** The column of a stored field in the query (its side table joined if needed), or null. */
	protected Column getColumn(String fieldName, SelectQuery sq) {
		// Search and sort can use only fields that are stored.
		Field field = entity.getFieldByName(fieldName);
		if (field == null || !field.isStored()) {
			return null;
		}
		String table = field.getTableName();
		// A side table not yet in the query is joined here, so sorting or searching by its field
		// works.
		if (!table.equalsIgnoreCase(entity.getTableName()) && !sq.getTableList().contains(Table.getTable(table))) {
			sq.addJoin(new Join(entity.getTableName(), table, new String[]{entity.getKeyColumn()}, new String[]{entity.getSideTables().get(table)}, Join.LEFT_JOIN));
		}
		return Column.getColumn(table, field.getColumnName());
	}

	/** The list_info's search_criteria as a criteria, expressions joined by their logical operators. */
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// No list info or no search rule gives null, which merges into no narrowing.
		Rule rule = input == null ? null : input.getSearchRule();
		Criteria result = null;
		for (int i = 0; rule != null && i < rule.getExpressions().size(); i++) {
			Criteria criteria = getCriteriaForExpression((Rule.Expression) rule.getExpressions().get(i), sq);
			// Expressions are combined left to right, and operators are read at each expression's
			// own index. For example, expressions a, b, c with operators [x, "or", "and"] give (a
			// or b) and c; the first operator is never read, and anything but "or" means "and".
			result = result == null ? criteria : "or".equals(rule.getLogicalOperators().get(i)) ? result.or(criteria) : result.and(criteria);
		}
		return result;
	}

	/** "field" or "reference.field" (matched in the referred entity through a sub-query). */
	private Criteria getCriteriaForExpression(Rule.Expression expression, SelectQuery sq) throws Exception {
		// The left operand is a field name, or a reference field and a sub-field joined by a dot.
		String name = expression.getLeftOperand();
		int dot = name.indexOf('.');
		Field field = entity.getFieldByName(dot < 0 ? name : name.substring(0, dot));
		// An unknown field, a count field, or a dotted name on a field that is not a reference
		// gives 4001.
		if (field == null || field.getFieldType() == FieldType.COUNT || dot >= 0 && field.getRefEntity() == null) {
			throw new SDPAPIException(4001, name);
		}
		int comparator = APIFrameworkUtil.getComparator(expression.getCondition(), expression.getRightOperand());
		// "reference.id" is matched on the field's own column; any other sub-field goes through
		// the referred handler, so its joins and nested references apply.
		if (dot >= 0 && !"id".equals(name.substring(dot + 1))) {
			Entity ref = field.getRefEntity();
			DefaultEntityHandler refHandler = (DefaultEntityHandler) ref.getHandlerInstance();
			SelectQuery inner = refHandler.getSelectQueryWithoutSelectColumns();
			inner.addSelectColumn(Column.getColumn(ref.getTableName(), ref.getKeyColumn()));
			// The sub-field's expression is built by the referred handler on its own query, with
			// the same condition and operand.
			inner.setCriteria(refHandler.getCriteriaForExpression(new Rule.Expression(name.substring(dot + 1), expression.getCondition(), expression.getRightOperand()), inner));
			// For example, "site.name is X" gives field IN (select site key from site's query
			// where name = X).
			return getCriteriaForField(field, new DerivedColumn(ref.getKeyColumn(), inner), QueryConstants.IN);
		}
		Object value = expression.getRightOperand();
		if (value instanceof JSONArray) {
			List<Object> values = new ArrayList<Object>();
			for (Object v : (JSONArray) value) {
				// A multiple field's values are converted as an id field's values, each element of
				// an array in turn.
				values.add(FieldTypes.valueOf(field.isMultiple() ? field.getEntity().getFieldByName("id") : field, v));
			}
			value = values.toArray();
		} else if (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL || comparator >= QueryConstants.GREATER_EQUAL && comparator <= QueryConstants.LESS_THAN) {
			value = FieldTypes.valueOf(field.isMultiple() ? field.getEntity().getFieldByName("id") : field, value);
		} else {
			value = String.valueOf(value);
		}
		// Called only to join the field's side table into sq; the returned column is not needed
		// here.
		getColumn(field.getName(), sq);
		return getCriteriaForField(field, value, comparator);
	}

	/** The criteria of one searched field; a field kept in a mapping table is matched through a sub-query. */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if (field.getColumnName() == null) {
			// A field with no column, such as a computed one, cannot be searched and gives 4001.
			throw new SDPAPIException(4001, field.getName());
		}
		if (field.isMultiple()) {
			String back = referringColumn(field);
			SelectQuery mapping = new SelectQueryImpl(Table.getTable(field.getTableName()));
			mapping.addSelectColumn(Column.getColumn(field.getTableName(), back));
			mapping.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator));
			// The record's key must be among the mapping rows whose referred column meets the
			// condition.
			return new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), new DerivedColumn(back, mapping), QueryConstants.IN);
		}
		Column column = Column.getColumn(field.getTableName(), field.getColumnName());
		// Only the equal case goes through the getCriteria hook, so a subclass can change how an
		// "is" search matches.
		return comparator == QueryConstants.EQUAL ? getCriteria(field, column, val) : new Criteria(column, val, comparator);
	}

	/** The criteria of an "is" search: equal, case-sensitive. */
	protected Criteria getCriteria(Field field, Column col, Object val) {
		return new Criteria(col, val, QueryConstants.EQUAL, true);
	}

	/** The mapping-table column of a multiple field that holds this entity's key; null = the key column's name. */
	public String getReferringColumnName(Field refField) throws Exception {
		// For example, a field with no ref column makes referringColumn use the key column's name.
		return refField.getRefColumn();
	}

	// ---------------------------------------------------------------- hooks: allowed values

	/** The fields of this entity's records in short form (allowed values, references in replies). */
	protected String[] getFieldsForAllowedValues() {
		// Used by getPartialData for allowed values and for references inside replies.
		return new String[]{"id", "name"};
	}

	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		// Only the key is selected; the records are read again in short form by getPartialData.
		query.addSelectColumn(Column.getColumn(entity.getTableName(), entity.getKeyColumn()));
		return query;
	}

	/** Called on the referred entity's handler; the given joins are added to the query. */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// The joins list is for overrides to fill; this version adds none and passes the data on
		// only when its types match, other types becoming null.
		return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData instanceof JSONObject ? (JSONObject) thisEntityData : null,
				currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
	}

	/** Leaves out inactive records, except the referring record's current values; never null (every record when nothing narrows it). */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// With no stored inactive field, the given criteria is kept, or a criteria that every
		// record with a key meets, so the result can always be combined with and or or.
		Field inactive = APIFrameworkUtil.getInactiveField(entity);
		if (inactive == null || !inactive.isStored()) {
			return crit != null ? crit : new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), null, QueryConstants.NOT_EQUAL);
		}
		Column column = Column.getColumn(inactive.getTableName(), inactive.getColumnName());
		// A record counts as active when the inactive flag is false or unset.
		Criteria active = new Criteria(column, Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(column, null, QueryConstants.EQUAL));
		if (currentValueInDB != null && !currentValueInDB.isEmpty()) {
			// For example, current [4] keeps record 4 allowed even when it is inactive.
			active = active.or(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), currentValueInDB.toArray(), QueryConstants.IN));
		}
		return APIFrameworkUtil.mergeCriteria(crit, active);
	}

	/** Called on the referring entity's handler to narrow what its reference field may point to. */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Returns the criteria unchanged in this class; overrides add their own narrowing.
		return baseCrit;
	}

	/**
	 * Called on the referred entity's handler when a reference field is given: the value ({id},
	 * {name} or an id) must be an allowed value; returns its id (null for no value), else 4001.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		// A missing value or JSON null means the reference is cleared, and null is returned
		// without any query.
		Object value = thisEntityJSON.opt(referringField.getName());
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		// A bare value is taken as an id; for example, 12 is treated as {"id": 12}.
		JSONObject given = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("id", value);
		Field nameField = entity.getFieldByName("name");
		Criteria criteria;
		try {
			// An id is used when given, even if a name is given too.
			if (given.has("id")) {
				Long id = idOf(given);
				// The record's current value is accepted without a query.
				if (id != null && id.equals(currentValueInDB)) {
					return id;
				}
				criteria = new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, QueryConstants.EQUAL);
			} else if (given.has("name") && nameField != null && nameField.isStored()) {
				// A name is matched as exact text, and only when this entity stores a name field.
				criteria = new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), given.get("name").toString(), QueryConstants.EQUAL);
			} else {
				// Neither a usable id nor a name gives 4001.
				throw new SDPAPIException(4001, referringField.getName());
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		ArrayList<Long> current = new ArrayList<Long>();
		if (currentValueInDB != null) {
			current.add(currentValueInDB);
		}
		// The referring entity's input serves both as params and as this entity's JSON, and the
		// request comes from APIContext since none is passed in.
		SelectQuery query = allowedValuesQuery(referringEntity, referringField, referringEntityId, thisEntityJSON, thisEntityJSON, current, APIContext.getAPIRequest());
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), criteria));
		// When several records share a name, the first row read is used.
		Row row = DataAccessUtil.getInstance().get(query).getFirstRow(entity.getTableName());
		if (row == null) {
			throw new SDPAPIException(4001, referringField.getName());
		}
		return row.getLong(entity.getKeyColumn());
	}

	/** The query of the allowed values: the base criteria (their joins added), narrowed by the referring handler, and the entity scope. */
	private SelectQuery allowedValuesQuery(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, JSONObject thisEntityJSON,
			ArrayList<Long> current, APIRequest apiRequest) throws Exception {
		// The query's own criteria from the hook is the starting point of the base criteria.
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		ArrayList<Join> joins = new ArrayList<Join>();
		Criteria criteria = getBaseCriteriaForAllowedValues(query.getCriteria(), referringEntity, referringField, referringEntityId, thisEntityJSON, current, joins, apiRequest);
		APIHandler referringHandler = referringEntity == null ? null : referringEntity.getHandlerInstance();
		if (referringHandler instanceof DefaultEntityHandler) {
			// handed as a compound whose left part is the base criteria
			criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), null, QueryConstants.NOT_EQUAL));
			criteria = ((DefaultEntityHandler) referringHandler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityJSON, current, apiRequest);
		}
		// The path's parent narrows only a list of this entity's own allowed values, where there
		// is no referring entity.
		NavigationInfo nav = apiRequest == null || referringEntity != null ? null : apiRequest.navigationInfo;
		ManyToManyRelationship relationship = nav == null ? null : ManyToManyRelationship.between(nav.getParentEntity(), entity);
		// A relationship handler of the mapping can narrow the criteria and add joins to the list.
		if (relationship != null && relationship.getHandlerInstance() instanceof DefaultRelationshipHandler) {
			criteria = ((DefaultRelationshipHandler) relationship.getHandlerInstance()).modifyCriteriaForReferEntityAllowedValues(criteria, entity, null, thisEntityJSON, joins, apiRequest);
		}
		for (Join join : joins) {
			// A join whose table and alias the query already has is skipped.
			if (!query.getTableList().contains(Table.getTable(join.getReferencedTableName(), join.getReferencedTableAlias()))) {
				query.addJoin(join);
			}
		}
		query.setCriteria(criteria);
		// The entity scope is applied last, on top of all other narrowing.
		applyEntityScope(query);
		return query;
	}

	/**
	 * The records of the ids in short form (getFieldsForAllowedValues), in the ids' order; a
	 * reference among those fields comes as {id, name}.
	 */
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		SelectQuery query = getSelectQueryWithoutSelectColumns();
		// All columns of the main and side tables are read in one query for all ids.
		query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (String side : entity.getSideTables().keySet()) {
			query.addSelectColumn(Column.getColumn(side, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), valArr, QueryConstants.IN));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		String[] fields = getFieldsForAllowedValues();
		Map<Long, EntityBeanObject> beans = new LinkedHashMap<Long, EntityBeanObject>();
		for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
			Row row = it.next();
			EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
			bean.setId(row.getLong(entity.getKeyColumn()));
			for (String name : fields) {
				Field field = entity.getFieldByName(name);
				// Fields that are neither stored nor multiple, and id itself, are skipped; the id
				// comes from setId.
				if (field == null || !field.isStored() && !field.isMultiple() || "id".equals(name)) {
					continue;
				} else if (field.isMultiple()) {
					// A multiple field re-reads the record to get its mapping rows.
					bean.put(name, mapped(getEntityDO(bean.getId()), field, bean.getId()));
					continue;
				}
				// A side-table value comes from the side row joined to this main row.
				Row source = field.getTableName().equalsIgnoreCase(entity.getTableName()) ? row : dobj.getRow(field.getTableName(), row);
				Object stored = source == null ? null : source.get(field.getColumnName());
				Object value = FieldTypes.toJSON(field, stored);
				Field refNameField = field.getRefEntity() == null ? null : field.getRefEntity().getFieldByName("name");
				// A reference whose referred entity stores a name gets that name looked up by id,
				// so the short form shows {id, name}.
				if (stored != null && refNameField != null && refNameField.isStored()) {
					Entity refEntity = field.getRefEntity();
					Row ref = DBUtilities.getInstance().getTheFirstRow(refNameField.getTableName(), new Criteria(Column.getColumn(refNameField.getTableName(), refEntity.getKeyColumn(refNameField.getTableName())), stored, QueryConstants.EQUAL));
					((JSONObject) value).put("name", ref == null ? JSONObject.NULL : ref.get(refNameField.getColumnName()));
				}
				bean.put(name, value == null ? JSONObject.NULL : value);
			}
			beans.put(bean.getId(), bean);
		}
		JSONArray list = new JSONArray();
		// Rebuilt in the order of the ids given; an id with no record is dropped, and a repeated
		// id appears once, since remove takes the bean out.
		for (Object id : valArr) {
			EntityBeanObject bean = beans.remove(Long.valueOf(id.toString()));
			if (bean != null) {
				list.put(bean);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- hooks: conversion

	/** The record of the data object as a bean, each field through the transformer's putInJSONObject. */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		// Each value passes through the transformer's putInJSONObject, which decides how it enters
		// the bean.
		EntityTransformer transformer = entity.getTransformerInstance();
		ListInfo listInfo = apiRequest == null || apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
		// The id comes from the first main-table row of the data object.
		Long id = dobj.getFirstRow(entity.getTableName()).getLong(entity.getKeyColumn());
		bean.setId(id);
		for (Field field : entity.getFields()) {
			Object value;
			if ("id".equals(field.getName())) {
				continue;
			} else if (field.isMultiple()) {
				value = mapped(dobj, field, id);
			} else if (field.getFieldType() == FieldType.COUNT) {
				// A count field is the number of rows in its table whose column equals this id;
				// for example, 3 such rows give 3.
				value = (long) DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), id, QueryConstants.EQUAL))
						.size(field.getTableName());
			} else if (field.isStored()) {
				Object stored = storedValue(dobj, field);
				// A stored reference is expanded to short form through the referred handler; an
				// empty result falls back to the plain converted value.
				JSONArray ref = stored == null || field.getRefEntity() == null ? null : partial(field, new Object[]{stored});
				value = ref == null || ref.isEmpty() ? FieldTypes.toJSON(field, stored) : ref.get(0);
			} else {
				continue;
			}
			transformer.putInJSONObject(bean, field, value, listInfo);
		}
		return bean;
	}

	/** A multiple field of the record from its mapping rows in the data object, in short form. */
	private JSONArray mapped(DataObject dobj, Field field, Long id) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// Only the mapping rows of this record are read, through the referring column.
		for (Iterator<Row> it = dobj.getRows(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), referringColumn(field)), id, QueryConstants.EQUAL)); it.hasNext();) {
			ids.add(it.next().get(field.getColumnName()));
		}
		return partial(field, ids.toArray());
	}

	private static JSONArray partial(Field field, Object[] ids) throws Exception {
		Entity ref = field.getRefEntity();
		APIHandler handler = ref == null ? null : ref.getHandlerInstance();
		// A referred entity with this handler family gives short-form records; an empty id list
		// gives an empty array without a query.
		if (ids.length > 0 && handler instanceof DefaultEntityHandler) {
			return ((DefaultEntityHandler) handler).getPartialData(ids, field.getName());
		}
		JSONArray list = new JSONArray();
		for (Object id : ids) {
			// Otherwise each id becomes a temporary object of the referred entity.
			list.put(EntityBeanUtil.getTempObject(ref == null ? null : ref.getName(), Long.valueOf(id.toString())));
		}
		return list;
	}

	/** Each record of the list query, read and converted. */
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		// One full read per row of the list query, which has up to rows + 1 rows by page's range.
		JSONArray records = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows(entity.getTableName()); it.hasNext();) {
			records.put(convertToJSON(apiRequest, getEntityDO(it.next().getLong(entity.getKeyColumn()))));
		}
		return records;
	}

	/** The new record's rows (key from the sequence), each value through the transformer's getValueToStore. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		EntityTransformer transformer = entity.getTransformerInstance();
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row main = new Row(entity.getTableName());
		// The id of the new main row keys the side and mapping rows built below.
		Long id = main.getLong(entity.getKeyColumn());
		dobj.addRow(main);
		for (Field field : entity.getFields()) {
			String name = field.getName();
			// Fields absent from the bean are not set on any row.
			if ("id".equals(name) || !bean.has(name)) {
				continue;
			} else if (field.isMultiple()) {
				for (Long refId : idsOf(bean.opt(name))) {
					addMapping(dobj, field, id, refId);
				}
			} else if (field.isStored()) {
				// A side-table field creates its side row on first use.
				Row row = field.getTableName().equalsIgnoreCase(entity.getTableName()) ? main : sideRow(dobj, field.getTableName(), id);
				row.set(field.getColumnName(), transformer.getValueToStore(field, bean.opt(name)));
			}
		}
		return dobj;
	}

	/** Sets the fields that differ from the old bean on the record's rows; mapping rows are added and deleted to match. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		EntityTransformer transformer = entity.getTransformerInstance();
		Long id = apiRequest.entityId;
		// The diff is against authInfo.oldBean set by oldBean(); only fields that differ are
		// written.
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean, bean);
		for (Field field : entity.getFields()) {
			String name = field.getName();
			if ("id".equals(name) || !diff.containsKey(name)) {
				continue;
			} else if (field.isMultiple()) {
				Set<Long> wanted = new LinkedHashSet<Long>(idsOf(bean.opt(name)));
				for (Iterator<Row> it = dobj.getRows(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), referringColumn(field)), id, QueryConstants.EQUAL)); it.hasNext();) {
					Row row = it.next();
					// For example, with stored [1, 2] and wanted [2, 3], the row of 1 is deleted,
					// the 2 stays, and 3 is added below.
					if (!wanted.remove(row.getLong(field.getColumnName()))) {
						dobj.deleteRow(row);
					}
				}
				for (Long refId : wanted) {
					addMapping(dobj, field, id, refId);
				}
			} else if (field.isStored()) {
				Row row = field.getTableName().equalsIgnoreCase(entity.getTableName()) ? dobj.getFirstRow(entity.getTableName()) : sideRow(dobj, field.getTableName(), id);
				row.set(field.getColumnName(), transformer.getValueToStore(field, bean.opt(name)));
				// The row is marked as updated so the data object's update writes it.
				dobj.updateRow(row);
			}
		}
	}

	/** Handles HTML content of a record written (add: all fields in the diff); nothing by default. */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
	}

	/** Deletes the record with its mapping-table and side-table rows. */
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long id = entityJSON.getId();
		for (Field field : entity.getFields()) {
			// Mapping rows go first, then side rows, then the main row, so rows that refer to the
			// key are removed before it.
			if (field.isMultiple()) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(field.getTableName(), referringColumn(field)), id, QueryConstants.EQUAL));
			}
		}
		for (Map.Entry<String, String> side : entity.getSideTables().entrySet()) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(side.getKey(), side.getValue()), id, QueryConstants.EQUAL));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), id, QueryConstants.EQUAL));
	}

	// ---------------------------------------------------------------- hooks: meta info

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields()) {
			if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
				// Every field the hook admits is described by type, mandatory and unique.
				JSONObject meta = new JSONObject().put("type", field.getType()).put("mandatory", field.isMandatory()).put("unique", field.isUnique());
				if (field.getRefEntity() != null) {
					// Reference fields add the referred entity and whether they hold many values.
					meta.put("ref", field.getRefEntity().getName()).put("multiple", field.isMultiple());
				}
				fields.put(field.getName(), meta);
			}
		}
		return new JSONObject().put("name", entity.getName()).put("plural", entity.getPlural()).put("fields", fields);
	}

	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// Every field is shown by default.
		return true;
	}

	// ---------------------------------------------------------------- hooks: history

	/**
	 * Records the operation in the entity's history tables ("history" of its definition) and
	 * returns the field changes (update: those of the rows, then of the HTML fields).
	 */
	protected List<FieldDiff> addHistoryForOperation(Object recId, String operation, String description, DataObject userInputDO, DataObject dboForEntity,
			NavigationInfo navigationInfo, EntityBeanObject oldbeanobj, EntityBeanObject newbeanobj) throws Exception {
		// An entity without history records nothing, and null is returned.
		if (!entity.isHistoryNeeded()) {
			return null;
		}
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		if ("update".equals(operation)) {
			// On update the stored rows before the change are compared with the edited data
			// object, then HTML fields are compared in the beans.
			diffs = getDiff(dboForEntity, userInputDO);
			getDiffForHtmlField(oldbeanobj, dboForEntity, newbeanobj, userInputDO, diffs);
			// An update that changed no recorded value writes no history row.
			if (diffs.isEmpty()) {
				return diffs;
			}
		}
		// An add or a delete writes its row with no field changes.
		insertHistory((Long) recId, operation, description, diffs);
		return diffs;
	}

	/** Under a parent that keeps sub-entity history: the add or delete (or, for a PreDefaultEntityHandler parent, the update) goes to the parent's history. */
	protected void propagateHistoryToParent(Object parentEntityId, String operation, String parentRelationName, DataObject parentRuleDO, NavigationInfo navigationInfo,
			List<FieldDiff> historyDiffValues, EntityBeanObject oldbeanobj, Map<String, Long> entityMap, JSONObject additionalInfoObj) throws Exception {
		Entity parent = navigationInfo.getParentEntity();
		// The parent must keep both its own history and its children's.
		if (!parent.isHistoryNeeded() || !parent.isSubEntityHistoryNeeded()) {
			return;
		}
		APIHandler handler = parent.getHandlerInstance();
		// The description names the child, for example "notes: 42" for record 42 of a child named
		// notes.
		String description = parentRelationName + ": " + parentEntityId;
		// An add or delete goes to any parent of this handler family; an update only to a
		// PreDefaultEntityHandler parent, with its diffs.
		if (!"update".equals(operation) && handler instanceof DefaultEntityHandler) {
			((DefaultEntityHandler) handler).addHistoryForChildOperation(navigationInfo.getParentId(), entity, entity.getName() + "_" + operation, description, oldbeanobj, parentRuleDO, entityMap);
		} else if ("update".equals(operation) && handler instanceof PreDefaultEntityHandler) {
			((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(navigationInfo.getParentId(), entity, entity.getName() + "_" + operation, description, historyDiffValues, parentRuleDO,
					entityMap, additionalInfoObj);
		}
	}

	/** A history row of this entity's record for an operation on one of its children. */
	public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String description, EntityBeanObject childBean, DataObject childDO,
			Map<String, Long> entityMap) throws Exception {
		// Only the history row is written for a child's add or delete, with no field changes.
		insertChildHistory(parentId, operation, description, null);
	}

	void insertChildHistory(Long parentId, String operation, String description, List<FieldDiff> diffs) throws Exception {
		// Also reached from other handlers of the package, so the parent's own history setting is
		// checked here.
		if (entity.isHistoryNeeded()) {
			insertHistory(parentId, operation, description, diffs);
		}
	}

	/** The stored values that differ between two data objects of a record (old may be null). */
	protected List<FieldDiff> getDiff(DataObject oldDO, DataObject newDO) throws Exception {
		// Only stored fields other than id are compared.
		List<FieldDiff> diffs = new ArrayList<FieldDiff>();
		for (Field field : entity.getFields()) {
			if (field.isStored() && !"id".equals(field.getName())) {
				Object oldValue = storedValue(oldDO, field);
				Object newValue = storedValue(newDO, field);
				// Values are compared as text, so for example Long 5 and Integer 5 count as equal,
				// and so do a stored null and the text "null".
				if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
					diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
				}
			}
		}
		return diffs;
	}

	/** Adds the changes of the HTML fields, compared in the beans, that the row diff lacks. */
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDO, EntityBeanObject newBean, DataObject newDO, List<FieldDiff> diffs) throws Exception {
		Map<String, FieldDiff> beanDiff = EntityBeanUtil.getDiff(oldBean, newBean);
		for (Field field : entity.getFields()) {
			String name = field.getName();
			// An HTML field is added only when the beans differ on it and the row diff does not
			// already name it.
			if (field.getFieldType() == FieldType.HTML && beanDiff.containsKey(name) && diffs.stream().noneMatch(d -> d.getFieldName().equals(name))) {
				diffs.add(beanDiff.get(name));
			}
		}
	}

	public String getColumnNameForHistoryDiff(Field field) {
		// The field name itself is used by default.
		return field.getName();
	}

	/** Narrows the history records listed (the entity's table is joined); null = all. */
	protected Criteria getCriteriaForHistoryRecords() {
		// null keeps every history row of the entity or record.
		return null;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// Returns the history entry unchanged by default; overrides also get the raw history row.
		return historyJson;
	}
}
