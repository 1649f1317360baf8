package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two entities associated through a mapping table, from "relationships" of conf/entities.json:
 * {"entities": [a, b], "table": T, "columns": [T's column of a's key, T's column of b's key],
 * "handler", "roles"}. Reached as /{a plural}/{id}/{b plural} and the other way round.
 */
public class ManyToManyRelationship {

	private static List<ManyToManyRelationship> all = new ArrayList<ManyToManyRelationship>();
	private String name;
	private JSONObject def;
	private APIHandler handler;

	private ManyToManyRelationship(String name, JSONObject def) {
		this.name = name;
		this.def = def;
	}

	static void load(JSONObject relationships) {
		List<ManyToManyRelationship> list = new ArrayList<ManyToManyRelationship>();
		for (String name : relationships == null ? new JSONObject().keySet() : relationships.keySet()) {
			list.add(new ManyToManyRelationship(name, relationships.getJSONObject(name)));
		}
		all = list;
	}

	/** The relationship between the two entities, or null. */
	public static ManyToManyRelationship between(Entity a, Entity b) {
		for (ManyToManyRelationship r : all) {
			if (r.index(a) >= 0 && r.index(b) >= 0 && a != b) {
				return r;
			}
		}
		return null;
	}

	private int index(Entity e) {
		JSONArray entities = def.getJSONArray("entities");
		return e == null ? -1 : e.getName().equals(entities.getString(0)) ? 0 : e.getName().equals(entities.getString(1)) ? 1 : -1;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return def.getString("table");
	}

	/** The mapping table's column that holds the given entity's key. */
	public String getColumn(Entity entity) {
		return def.getJSONArray("columns").getString(index(entity));
	}

	public JSONArray getRoles(EntityOperation operation) {
		JSONObject roles = def.optJSONObject("roles");
		return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
	}

	public synchronized APIHandler getHandlerInstance() throws Exception {
		if (handler == null) {
			handler = (APIHandler) Entity.create(def.optString("handler", "com.calvodex.sdpod.v3api.handlerimpl.DefaultRelationshipHandler"), ManyToManyRelationship.class, this);
		}
		return handler;
	}
}
