package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import org.json.JSONObject;

/**
 * Sites (SiteDefinition, named in SDOrganization, mapped to their account in AccountSiteMapping).
 */
public class SiteEntityHandler extends DefaultEntityHandler {

	public SiteEntityHandler(Entity entity) {
		super(entity);
	}

	/** A new account's default site (the site bean that the account validator builds) is created after the account: kept on the request, no id yet. */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		JSONObject site = thisEntityJSON.optJSONObject(referringField.getName());
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ("default_site".equals(referringField.getName()) && site instanceof EntityBeanObject && !site.has("id") && apiRequest != null && apiRequest.operation == EntityOperation.ADD) {
			apiRequest.setTransientValue(AccountAPIUtil.NEW_DEFAULT_SITE, site);
			return null;
		}
		return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
	}

	/** The site's account is kept in Arc_AccountSiteMapping, so records of the deleted site still show it. */
	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Row mapping = DBUtilities.getInstance().getTheFirstRow("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), entityJSON.getId(), QueryConstants.EQUAL));
		super.handleDelete(entityDO, apiRequest, entityJSON);
		if (mapping != null) {
			DataObject archive = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Arc_AccountSiteMapping");
			row.set("SITEID", mapping.get("SITEID"));
			row.set("ACCOUNTID", mapping.get("ACCOUNTID"));
			archive.addRow(row);
			DataAccessUtil.getInstance().add(archive);
		}
	}
}
