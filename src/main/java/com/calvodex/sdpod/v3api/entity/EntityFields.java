/*
 * Static access to an entity's unmodifiable field map, keyed by name, with id first.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

public class EntityFields {

	public static Map<String, Field> getFieldMap(Entity entity) {
		return entity.getFieldMap();
	}
}
