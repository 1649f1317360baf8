/*
 * Builds personalize criteria so that string-typed fields use an equality match, while every other
 * field type keeps the parent's criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

public class MSPGlobalPersonalizeHandler extends GlobalPersonalizeHandler {
	
	public MSPGlobalPersonalizeHandler(Entity entity) {
		super(entity);
	}

	// String fields are matched by equality, ignoring case.
	@Override
	protected Criteria getCriteria(Field field, Column col, Object val) {
		// The field type is compared to FieldType.STRING's name ignoring case. The trailing false
		// passed to Criteria turns off case sensitivity.
		if(FieldType.STRING.name().equalsIgnoreCase(field.getType())) {
			return new Criteria(col, val, QueryConstants.EQUAL, false);
		}
		return super.getCriteria(field, col, val);
	}

}
