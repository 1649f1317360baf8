/*
 * Limits every query of this task entity to rows whose ASSOCIATED_ENTITY is 'general', merging the
 * condition into whatever criteria the query already has.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Tasks of no request, project or milestone (ASSOCIATED_ENTITY 'general').
 */
public class GeneralTaskHandler extends DefaultEntityHandler {

	public GeneralTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		// The restriction is merged rather than set, so filters already on the query survive.
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn(entity.getTableName(), "ASSOCIATED_ENTITY"), "general", QueryConstants.EQUAL)));
	}
}
