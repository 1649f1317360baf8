package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, from conf/entities.json: {"column": "COL" or "SideTable.COL", "type",
 * "ref" (referred entity), "multiple" with "table"/"column"/"ref_column" (a mapping table),
 * "mandatory", "unique", "dynamic", "display"}. A count field names the "table" and "column" of
 * the rows it counts.
 */
public class Field {

	private Entity entity;
	private String name;
	private String type;
	private String tableName;
	private String columnName;
	private String refName;
	private String refColumn;
	private String displayValue;
	private boolean mandatory;
	private boolean unique;
	private boolean multiple;
	private boolean dynamic;
	private Object defaultValue;

	Field(Entity entity, String name, JSONObject def) {
		this.entity = entity;
		this.name = name;
		refName = def.optString("ref", null);
		type = def.optString("type", refName != null ? "reference" : "string").toLowerCase();
		FieldType.valueOf(type.toUpperCase());
		multiple = def.optBoolean("multiple");
		String column = def.optString("column", null);
		tableName = def.optString("table", entity.getTableName());
		if (column != null && column.contains(".")) {
			tableName = column.substring(0, column.indexOf('.'));
			column = column.substring(column.indexOf('.') + 1);
		}
		columnName = column;
		refColumn = def.optString("ref_column", null);
		mandatory = def.optBoolean("mandatory");
		unique = def.optBoolean("unique");
		dynamic = def.optBoolean("dynamic");
		defaultValue = def.opt("default");
		displayValue = def.optString("display", name);
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	/** The type name in lower case, e.g. "string". */
	public String getType() {
		return type;
	}

	public FieldType getFieldType() {
		return FieldType.valueOf(type.toUpperCase());
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The mapping table's column that refers back to this field's entity (multiple fields), or null. */
	public String getRefColumn() {
		return refColumn;
	}

	public Entity getRefEntity() {
		return refName == null ? null : Entity.getByName(refName);
	}

	public boolean isMultiple() {
		return multiple;
	}

	/** A single value kept in a column of the entity's table or one of its side tables. */
	public boolean isStored() {
		return columnName != null && !multiple && getFieldType() != FieldType.COUNT;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isDynamicField() {
		return dynamic;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/** The value a new record takes when the caller gives none (entities.json "default"). */
	public Object getDefaultValue() {
		return defaultValue;
	}
}
