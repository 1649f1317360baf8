package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/** A handler whose entity's history also records its children's updates, with their field changes. */
public class PreDefaultEntityHandler extends DefaultEntityHandler {

	public PreDefaultEntityHandler(Entity entity) {
		super(entity);
	}

	public void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operation, String description, List<FieldDiff> diffs, DataObject childDO,
			Map<String, Long> entityMap, JSONObject additionalInfo) throws Exception {
		if (diffs != null && !diffs.isEmpty()) {
			insertChildHistory(parentId, operation, description, diffs);
		}
	}
}
