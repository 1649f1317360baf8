package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

/**
 * One record of an entity as JSON. It remembers the keys the caller gave (isUserGivenField), as
 * opposed to those merged in from the stored record. An entity may name its own bean class.
 */
public class EntityBeanObject extends JSONObject {

	private String entityName;
	private Set<String> userGivenFields = new HashSet<String>();

	public static EntityBeanObject getNewBeanObject(Entity entity) {
		EntityBeanObject bean;
		try {
			bean = (EntityBeanObject) Class.forName(entity.getBeanClassName()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No bean class for " + entity, e);
		}
		bean.entityName = entity.getName();
		return bean;
	}

	/** A bean of the entity's class holding a copy of the source's data and user-given keys (an empty one for no source). */
	public static EntityBeanObject getNewBeanObject(Entity entity, EntityBeanObject source) {
		EntityBeanObject bean = getNewBeanObject(entity);
		if (source == null) {
			return bean;
		}
		JSONObject copy = new JSONObject(source.toString());
		for (String key : copy.keySet()) {
			bean.put(key, copy.get(key));
		}
		bean.userGivenFields.addAll(source.userGivenFields);
		return bean;
	}

	public Long getId() {
		Object id = opt("id");
		return id == null || NULL.equals(id) ? null : Long.valueOf(id.toString());
	}

	public void setId(Long id) {
		put("id", id == null ? NULL : id.toString());
	}

	/** The JSON object under the key as a bean (of the referred entity when the key is a reference field), or null. */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value instanceof EntityBeanObject || !(value instanceof JSONObject)) {
			return value instanceof EntityBeanObject ? (EntityBeanObject) value : null;
		}
		Entity own = entityName == null ? null : Entity.getByName(entityName);
		Field field = own == null ? null : own.getFieldByName(key);
		Entity ref = field == null || field.getRefEntity() == null ? Entity.getByName(key) : field.getRefEntity();
		EntityBeanObject bean = ref == null ? new EntityBeanObject() : getNewBeanObject(ref);
		JSONObject json = (JSONObject) value;
		for (String k : json.keySet()) {
			bean.put(k, json.get(k));
		}
		return bean;
	}

	public boolean isUserGivenField(String key) {
		return userGivenFields.contains(key);
	}

	public void setUserGivenField(String key) {
		userGivenFields.add(key);
	}

	public String getEntityOrRelationName() {
		return entityName;
	}

	public EntityBeanObject put(Field field, Object value) {
		put(field.getName(), value == null ? NULL : value);
		return this;
	}

	public Object clone() {
		return getNewBeanObject(Entity.getByName(entityName), this);
	}
}
