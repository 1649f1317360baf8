package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An entity of the v3 API, defined in conf/entities.json ("entities": name -> definition; see
 * README): its plural, table and key column, fields, parent, classes and roles per operation.
 */
public class Entity {

	private static final String PKG = "com.calvodex.sdpod.v3api.";
	private static Map<String, Entity> byName;
	private static Map<String, Entity> byPlural;

	private String name;
	private JSONObject def;
	private Map<String, Field> fields = new LinkedHashMap<String, Field>();
	private Map<String, String> sideTables = new LinkedHashMap<String, String>();
	private APIHandler handler;
	private DefaultEntityValidator validator;
	private EntityTransformer transformer;
	private List<EntityListener> listeners;

	private Entity(String name, JSONObject def) {
		this.name = name;
		this.def = def;
		JSONObject sides = def.optJSONObject("side_tables");
		for (String table : sides == null ? Collections.<String>emptySet() : sides.keySet()) {
			sideTables.put(table, sides.getString(table));
		}
		fields.put("id", new Field(this, "id", new JSONObject().put("column", getKeyColumn()).put("type", "long")));
		JSONObject defs = def.getJSONObject("fields");
		for (String field : defs.keySet()) {
			fields.put(field, new Field(this, field, defs.getJSONObject(field)));
		}
	}

	/** Reads conf/entities.json once; the entities and the many-to-many relationships. */
	public static synchronized void load() {
		if (byName != null) {
			return;
		}
		try (InputStream in = Entity.class.getClassLoader().getResourceAsStream("conf/entities.json")) {
			JSONObject conf = new JSONObject(new JSONTokener(in));
			Map<String, Entity> names = new LinkedHashMap<String, Entity>();
			Map<String, Entity> plurals = new LinkedHashMap<String, Entity>();
			JSONObject entities = conf.getJSONObject("entities");
			for (String name : entities.keySet()) {
				Entity e = new Entity(name, entities.getJSONObject(name));
				names.put(name, e);
				plurals.putIfAbsent(e.getPlural(), e);
			}
			byPlural = plurals;
			byName = names;
			ManyToManyRelationship.load(conf.optJSONObject("relationships"));
		} catch (Exception e) {
			throw new IllegalStateException("conf/entities.json cannot be read", e);
		}
	}

	public static Entity getByName(String name) {
		load();
		return byName.get(name);
	}

	public static Entity getByPlural(String plural) {
		load();
		return byPlural.get(plural);
	}

	/** The child of the parent with the plural (a plural may be shared by children of different parents), else the entity of the plural. */
	public static Entity getByPlural(String plural, Entity parent) {
		load();
		for (Entity e : byName.values()) {
			if (e.getPlural().equals(plural) && e.getParentEntity() == parent) {
				return e;
			}
		}
		return getByPlural(plural);
	}

	public String getName() {
		return name;
	}

	public String getPlural() {
		return def.optString("plural", name + "s");
	}

	public String getTableName() {
		return def.getString("table");
	}

	public String getKeyColumn() {
		return def.getString("key");
	}

	/** The column of the table (the entity's own or a side table) that holds the entity's key. */
	public String getKeyColumn(String table) {
		return table.equalsIgnoreCase(getTableName()) ? getKeyColumn() : sideTables.get(table);
	}

	public String getEntityGroup() {
		return def.optString("group", null);
	}

	/** Side table -> its column holding this entity's key (one row per record). */
	public Map<String, String> getSideTables() {
		return sideTables;
	}

	public Collection<Field> getFields() {
		return fields.values();
	}

	public Map<String, Field> getFieldMap() {
		return Collections.unmodifiableMap(fields);
	}

	public Field getFieldByName(String fieldName) {
		return fields.get(fieldName);
	}

	public Entity getParentEntity() {
		return def.has("parent") ? getByName(def.getString("parent")) : null;
	}

	/** The field of this entity that holds its parent's id. */
	public Field getParentField() {
		return def.has("parent") ? fields.get(def.optString("parent_field", def.getString("parent"))) : null;
	}

	/** True when this entity extends the given one ("extends" in its definition), directly or not. */
	public boolean isDescendantOf(Entity entity) {
		for (Entity e = getByName(def.optString("extends")); e != null; e = getByName(e.def.optString("extends"))) {
			if (e == entity) {
				return true;
			}
		}
		return false;
	}

	public String getInactiveFieldName() {
		return def.optString("inactive_field", null);
	}

	public String getHistoryTable() {
		JSONArray history = def.optJSONArray("history");
		return history == null ? null : history.getString(0);
	}

	public String getHistoryDiffTable() {
		JSONArray history = def.optJSONArray("history");
		return history == null ? null : history.getString(1);
	}

	public boolean isHistoryNeeded() {
		return def.has("history");
	}

	public boolean isSubEntityHistoryNeeded() {
		return def.optBoolean("sub_entity_history");
	}

	/** The roles of which the user must hold one for the operation; null = none needed. */
	public JSONArray getRoles(EntityOperation operation) {
		JSONObject roles = def.optJSONObject("roles");
		return roles == null ? null : roles.optJSONArray(operation.name().toLowerCase());
	}

	public String getBeanClassName() {
		return def.optString("bean", PKG + "bean.EntityBeanObject");
	}

	public synchronized APIHandler getHandlerInstance() throws Exception {
		if (handler == null) {
			handler = (APIHandler) create(def.optString("handler", PKG + "handlerimpl.DefaultEntityHandler"), Entity.class, this);
		}
		return handler;
	}

	public synchronized DefaultEntityValidator getValidatorInstance() throws Exception {
		if (validator == null) {
			validator = (DefaultEntityValidator) create(def.optString("validator", PKG + "entity.validator.DefaultEntityValidator"), Entity.class, this);
		}
		return validator;
	}

	public synchronized EntityTransformer getTransformerInstance() throws Exception {
		if (transformer == null) {
			transformer = (EntityTransformer) create(def.optString("transformer", PKG + "transformer.DefaultEntityTransformer"), Entity.class, this);
		}
		return transformer;
	}

	public synchronized List<EntityListener> getListeners() throws Exception {
		if (listeners == null) {
			List<EntityListener> list = new ArrayList<EntityListener>();
			JSONArray names = def.optJSONArray("listeners");
			for (int i = 0; names != null && i < names.length(); i++) {
				list.add((EntityListener) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
			}
			listeners = list;
		}
		return listeners;
	}

	/** An instance made with the (argType) constructor; a constructor's failure is thrown as it is. */
	static Object create(String className, Class<?> argType, Object arg) throws Exception {
		try {
			Class<?> c = Class.forName(className);
			try {
				return c.getConstructor(argType).newInstance(arg);
			} catch (NoSuchMethodException e) {
				// a singleton class (e.g. an approval handler) without such a constructor
				return c.getMethod("getInstance").invoke(null);
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public String toString() {
		return name;
	}
}
