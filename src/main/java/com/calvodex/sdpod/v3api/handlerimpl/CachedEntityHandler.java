/*
 * Keeps an in-memory map from id to short record for each entity, shared by entity name across
 * handler instances. getPartialData answers from the map, reads only the missing ids and stores
 * them, while handleOperation drops the entity's whole map after any operation other than GET.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;

/**
 * For small configuration entities: the short form of their records (allowed values, references
 * in replies) is kept in memory and dropped whenever one of the entity's records is written.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

	/**
	 * Keyed first by entity name, then by record id; both levels are concurrent maps, so parallel
	 * requests can read and fill them.
	 */
	private static final Map<String, Map<Long, EntityBeanObject>> CACHE = new ConcurrentHashMap<String, Map<Long, EntityBeanObject>>();

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		try {
			return super.handleOperation(apiRequest);
		} finally {
			if (apiRequest.operation != EntityOperation.GET) {
				CACHE.remove(entity.getName());
			}
		}
	}

	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
		Map<Long, EntityBeanObject> cache = CACHE.computeIfAbsent(entity.getName(), k -> new ConcurrentHashMap<Long, EntityBeanObject>());
		List<Object> missing = new ArrayList<Object>();
		for (Object id : valArr) {
			// toString then Long.valueOf normalises ids of any type, so 5 and "5" hit the same
			// entry.
			if (!cache.containsKey(Long.valueOf(id.toString()))) {
				missing.add(id);
			}
		}
		if (!missing.isEmpty()) {
			// Ids that the read does not return are not cached, so they are read again on the next
			// call and left out of the result.
			JSONArray read = super.getPartialData(missing.toArray(), fieldName);
			for (int i = 0; i < read.length(); i++) {
				EntityBeanObject bean = (EntityBeanObject) read.get(i);
				cache.put(bean.getId(), bean);
			}
		}
		JSONArray list = new JSONArray();
		for (Object id : valArr) {
			EntityBeanObject bean = cache.get(Long.valueOf(id.toString()));
			if (bean != null) {
				// The result follows the order of valArr, and each caller gets bean.clone() rather
				// than the cached object.
				list.put(bean.clone());
			}
		}
		return list;
	}
}
