/*
 * Reports which fields differ between two entity beans and builds new beans. getDiff walks the
 * union of both beans' keys and passes each pair of values to same, which decides equality by kind
 * of value. getTempObject builds a bean that carries only an id, for use as a reference. toBean
 * copies a caller's JSON into a bean of the given entity.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntityBeanUtil {

	/** The keys whose values differ between the beans (references compare by id); old may be null. */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
		// The new bean's keys come first, and keys only in the old bean are appended; a key
		// present in both is checked once, and one missing from the new bean shows as a diff to
		// null.
		Set<String> keys = new LinkedHashSet<String>(newBean.keySet());
		if (oldBean != null) {
			keys.addAll(oldBean.keySet());
		}
		for (String key : keys) {
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			Object newValue = newBean.opt(key);
			if (!same(oldValue, newValue)) {
				diff.put(key, new FieldDiff(key, oldValue, newValue));
			}
		}
		return diff;
	}

	private static boolean same(Object a, Object b) {
		// JSONObject.NULL counts as null, so a key that is NULL in one bean and absent in the
		// other gives no diff.
		a = JSONObject.NULL.equals(a) ? null : a;
		b = JSONObject.NULL.equals(b) ? null : b;
		if (a == null || b == null) {
			return a == b;
		}
		// References with ids match on the id's text alone, so {"id":5,"name":"a"} and {"id":"5"}
		// are the same.
		if (a instanceof JSONObject && b instanceof JSONObject && ((JSONObject) a).has("id") && ((JSONObject) b).has("id")) {
			return ((JSONObject) a).get("id").toString().equals(((JSONObject) b).get("id").toString());
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a, y = (JSONArray) b;
			boolean equal = x.length() == y.length();
			for (int i = 0; equal && i < x.length(); i++) {
				// Arrays must match element by element in order, so a reordered list is a diff.
				equal = same(x.get(i), y.get(i));
			}
			return equal;
		}
		// Scalars compare as text, so 5 and "5" are equal.
		return a instanceof JSONObject && b instanceof JSONObject ? ((JSONObject) a).similar(b) : a.toString().equals(b.toString());
	}

	/** A bean of the entity holding only the id. */
	public static EntityBeanObject getTempObject(String entityName, Long id) {
		Entity entity = Entity.getByName(entityName);
		// An unknown entity name still yields a plain bean with the id set.
		EntityBeanObject bean = entity == null ? new EntityBeanObject() : EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		return bean;
	}

	/** A bean of the entity from a caller's JSON; every key counts as user-given. */
	public static EntityBeanObject toBean(Entity entity, JSONObject json) {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		for (String key : json.keySet()) {
			bean.put(key, json.get(key));
			bean.setUserGivenField(key);
		}
		return bean;
	}
}
