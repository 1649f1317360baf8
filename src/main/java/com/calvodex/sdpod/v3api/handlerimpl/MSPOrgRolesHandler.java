/*
 * Keeps the two MSP organization roles named below out of history records by adding a NOT IN
 * criterion on ORGROLENAME.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.entity.Entity;

public class MSPOrgRolesHandler extends OrgRolesHandler {

	public MSPOrgRolesHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getCriteriaForHistoryRecords() {
		Criteria crit = super.getCriteriaForHistoryRecords();
		Criteria mspCriteria  = new Criteria(Column.getColumn("OrgRoles","ORGROLENAME"),new String[]{"$POINT_OF_CONTACT$","$ACCOUNT_MANAGERS$"},QueryConstants.NOT_IN);
		// When the parent supplies no criteria, the exclusion stands alone instead of being ANDed
		// with null.
		if(crit != null) {
			crit = crit.and(mspCriteria);
		} else {
			crit = mspCriteria;
		}
		return crit;
	}

}
