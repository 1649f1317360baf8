/*
 * Cached handler for worklog cost item settings whose allowed-values lookups return only id, name
 * and cost.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class WorklogAddCostItemsConfHandler extends CachedEntityHandler {
    public WorklogAddCostItemsConfHandler(Entity entity) {
        super(entity);
    }

    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name", "cost"};
    }

}
