/*
 * Handles additional cost items under a worklog, whose history is kept on the grandparent entity
 * rather than on the worklog. addHistoryForOperation builds the field diff.
 * propagateHistoryToParent hands that diff, or a child add or delete entry, to the grandparent's
 * handler. getColumnNameForHistoryDiff names the changed columns. Only technicians get past
 * authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogAddCostItemsHandler extends DefaultEntityHandler {
	public WorklogAddCostItemsHandler(Entity entity) {
		super(entity);
	}

	protected void propagateHistoryToParent(Object parentEntityId, String operation, String parentRelationName, DataObject parentRuleDO, NavigationInfo navigationInfo, List<FieldDiff> historyDiffValues, EntityBeanObject oldbeanobj, Map<String, Long> entityMap, JSONObject additionalInfoObj) throws Exception {
		// History goes up only when the grandparent entity exists and keeps both its own and
		// sub-entity history. The entity map is copied before this entity's id is added, so the
		// caller's map is not changed.
		if (navigationInfo != null && navigationInfo.getGrandParentInfo().getParentEntity() != null && navigationInfo.getGrandParentInfo().getParentEntity().isHistoryNeeded() && navigationInfo.getGrandParentInfo().getParentEntity().isSubEntityHistoryNeeded()) {
			if (!entityMap.containsKey(this.entity.getName())) {
				Map<String, Long> tmp = new LinkedHashMap<>();
				tmp.putAll(entityMap);
				entityMap = tmp;
				entityMap.put(this.entity.getName(), (Long) parentEntityId);
			}
			APIHandler navHandle = navigationInfo.getGrandParentInfo().getParentEntity().getHandlerInstance();
			// A worklog id of 12 and a cost item id of 34 give "WorklogId: 12
			// WorklogAdditionalCostItemId:34". The history action is the entity name, an
			// underscore, then the operation.
			String description = "WorklogId: " + navigationInfo.getParentId().toString() + " WorklogAdditionalCostItemId:" + parentEntityId.toString();
			// Add and delete record a child operation entry, and every other operation records the
			// diff as a child update. Each call is skipped when the grandparent handler is not the
			// type that call needs.
			if (operation.equals("add") || operation.equals("delete")) {

				if (navHandle instanceof DefaultEntityHandler) {
					((DefaultEntityHandler) navHandle).addHistoryForChildOperation(navigationInfo.getGrandParentInfo().getParentId(), this.entity, this.entity.getName() + "_" + operation, description, oldbeanobj, parentRuleDO, entityMap);
				}
			} else if (navHandle instanceof PreDefaultEntityHandler) {
				((PreDefaultEntityHandler) navHandle).addHistoryForChildUpdate(navigationInfo.getGrandParentInfo().getParentId(), this.entity, this.entity.getName() + "_" + operation, description, historyDiffValues, parentRuleDO, entityMap, null);
			}

		}
	}

	protected List<FieldDiff> addHistoryForOperation(Object recId, String operation, String Description, DataObject userInputDO, DataObject dboForEntity, NavigationInfo navigationInfo, EntityBeanObject oldbeanobj, EntityBeanObject newbeanobj) throws Exception {
		Long currentUserID = APIContext.getLoggedInUserId();
		String historyTabel = this.entity.getHistoryTable();
		String historyDiffTable = this.entity.getHistoryDiffTable();
		List<FieldDiff> historyDiffValues = null;
		// Deletes yield null. Otherwise a diff is built only when navigation info exists and the
		// grandparent entity keeps history, and null is returned in every other case.
		if (operation.equals("delete")) {
			return null;
		}
		if (navigationInfo != null && navigationInfo.getGrandParentInfo().getParentEntity().isHistoryNeeded()) {
			historyDiffValues = getDiff(dboForEntity, userInputDO);
			getDiffForHtmlField(oldbeanobj, dboForEntity, newbeanobj, userInputDO, historyDiffValues);
		}
		return historyDiffValues;
	}

	public String getColumnNameForHistoryDiff(Field field) {
		if (field.isDynamicField()) {
			return field.getDisplayValue();
		}
		String columnName = field.getColumnName();
		// Non-dynamic columns get a capital first letter and the rest in lower case, so UNIT_COST
		// becomes Unit_cost.
		return columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
	}

	public boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!ServiceDeskUtil.getInstance().isTechnician()) {
			return false;
		}
		return super.isAuthorized(authInfo, roles, eob, apiRequest);
	}
}
