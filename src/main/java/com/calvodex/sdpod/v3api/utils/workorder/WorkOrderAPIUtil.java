/*
 * Builds the v3 request bean for one work order. The request entity's handler loads its data
 * object. Each stored field other than id is then copied from the first row of that field's table,
 * converted by FieldTypes.toJSON.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Requests (work orders) as v3 beans.
 */
public class WorkOrderAPIUtil {

	private static WorkOrderAPIUtil instance = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return instance;
	}

	/** The request's stored fields as its bean, or null when there is no such request. */
	public WorkOrder getWorkOrderBean(Long woId) throws Exception {
		Entity request = Entity.getByName("request");
		DataObject dobj = ((DefaultEntityHandler) request.getHandlerInstance()).getEntityDO(woId);
		// If the data object lacks the entity's main table, the id matched no request.
		if (!dobj.containsTable(request.getTableName())) {
			return null;
		}
		WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(request);
		bean.setId(woId);
		for (Field field : request.getFields()) {
			// A field is left unset on the bean, not put as null, when it is not stored or when
			// its table has no row in the data object.
			Row row = field.isStored() && !"id".equals(field.getName()) ? dobj.getFirstRow(field.getTableName()) : null;
			if (row != null) {
				bean.put(field, FieldTypes.toJSON(field, row.get(field.getColumnName())));
			}
		}
		return bean;
	}
}
