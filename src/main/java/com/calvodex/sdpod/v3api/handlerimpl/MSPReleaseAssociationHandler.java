/*
 * Restricts the values offered when associating items with a release by adding release-specific
 * criteria to those built by the parent class. The record whose id anchors those criteria is taken
 * from the request's navigation path, preferring the grandparent over the direct parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.release.utils.MSPReleaseUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MSPReleaseAssociationHandler extends ReleaseAssociationHandler {

    Logger logger = Logger.getLogger(MSPReleaseAssociationHandler.class.getName());

    public MSPReleaseAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);

		logger.info("@24, modifyCriteriaForReferEntityAllowedValues called");
		// For nested paths the grandparent is the anchoring record. With no grandparent it falls
		// back to the direct parent, and with no navigation info at all both are null.
		NavigationInfo navigationInfo = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getGrandParentInfo() : null;
		if (navigationInfo == null) {
			navigationInfo = apiRequest.navigationInfo;
		}
		// With no navigation info the parent's criteria are returned unchanged.
		if (navigationInfo != null) {
			Long entityID = navigationInfo.getParentId();
			Entity baseEnt = navigationInfo.getParentEntity();
			logger.info("@27, entityID = " + entityID + ", baseEnt.getName() = " + baseEnt.getName());
			// The parent's criteria are passed in, and the utility's result is returned as-is.
			return MSPReleaseUtil.getInstance().appendReleaseAssociationCriteria(baseCrit, baseEnt, referEnt, entityID);
		}
		return baseCrit;
	}
}
