package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

/**
 * Checks a record before it is written. validateAndPreProcess runs, in order: the mandatory
 * fields (4012 when missing on add, 4001 when given empty), validate (false gives 4000), the
 * unique fields (doIndividualUniqueCheck, 4008), then preProcess. diff is null on add.
 */
public class DefaultEntityValidator {

	protected Entity entity;

	public DefaultEntityValidator(Entity entity) {
		this.entity = entity;
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = oldBean == null ? EntityOperation.ADD : EntityOperation.UPDATE;
		Map<String, FieldDiff> diff = oldBean == null ? null : EntityBeanUtil.getDiff(oldBean, newBean);
		for (Field field : entity.getFields()) {
			String name = field.getName();
			if (field.isMandatory() && oldBean == null && !newBean.has(name)) {
				throw new SDPAPIException(4012, name);
			}
			if (field.isMandatory() && (oldBean == null || newBean.isUserGivenField(name)) && (newBean.isNull(name) || newBean.get(name).toString().trim().isEmpty()
					|| field.getFieldType() == FieldType.DATETIME && FieldTypes.valueOf(field, newBean.get(name)) == null)) {
				throw new SDPAPIException(4001, name);
			}
		}
		if (!validate(diff, newBean, apiRequest)) {
			throw new SDPAPIException(4000);
		}
		for (Field field : entity.getFields()) {
			if (field.isUnique() && (diff == null ? newBean.has(field.getName()) : diff.containsKey(field.getName()))) {
				doIndividualUniqueCheck(field, operation, diff, newBean);
			}
		}
		preProcess(diff, newBean);
	}

	/** Entity rules on the record; false when it breaks one. */
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		return true;
	}

	/** Whether the account given in an update is dropped from the bean before it is written; false here. */
	public boolean removeAccountFromBean() throws Exception {
		return false;
	}

	/** Normalises the record before it is written. */
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
	}

	/** No other record may hold the field's value (ignoring case); 4008 on the field otherwise. */
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
		Object value = FieldTypes.valueOf(field, currentBean.opt(field.getName()));
		if (value == null || !field.isStored()) {
			return true;
		}
		String table = field.getTableName();
		String idColumn = entity.getKeyColumn(table);
		Criteria criteria = new Criteria(Column.getColumn(table, field.getColumnName()), value, QueryConstants.EQUAL);
		if (oper == EntityOperation.UPDATE && currentBean.getId() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, idColumn), currentBean.getId(), QueryConstants.NOT_EQUAL));
		}
		if (!DataAccessUtil.getInstance().get(table, criteria).isEmpty()) {
			throw new SDPAPIException(4008, field.getName());
		}
		return true;
	}
}
