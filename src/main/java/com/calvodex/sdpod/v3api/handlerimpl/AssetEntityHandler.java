/*
 * Narrows the default reference handling for assets in two places. The allowed-values query for
 * assets gets a left join to ResourceType, and a site offered for an asset's reference is limited
 * to the user's sites. Everything else follows DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Assets (Resources). Asset choices are read with the asset's type, so that rules may filter on it;
 * an asset's site is one of the sites the user may see.
 */
public class AssetEntityHandler extends DefaultEntityHandler {

	public AssetEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery query = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		// A left join keeps assets that have no type, which an inner join would drop.
		query.addJoin(new Join("Resources", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
		return query;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		if ("site".equals(referEnt.getName())) {
			// Sites are limited by key to the ids ServiceDeskUtil.getSites returns for the user,
			// merged with the base criterion.
			Criteria userSites = new Criteria(Column.getColumn(referEnt.getTableName(), referEnt.getKeyColumn()), ServiceDeskUtil.getInstance().getSites(apiRequest.userId).toArray(), QueryConstants.IN);
			return APIFrameworkUtil.mergeCriteria(baseCrit, userSites);
		}
		// Other referenced entities keep the inherited criterion.
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
}
