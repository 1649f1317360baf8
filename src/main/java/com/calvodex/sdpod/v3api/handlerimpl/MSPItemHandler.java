/*
 * Narrows the items offered as allowed values to those tied to the current user and account. The
 * parent's base criteria are built first, then handed to MSPCSIUtil along with the user from the
 * API context and the account from AccountThreadLocal.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

public class MSPItemHandler extends ItemHandler {
	public MSPItemHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(final Criteria crit, final Entity referringEntity,
			final Field referringField, final Long referringEntityId, final Object thisEntityData,
			final Object currentValueInDB, final ArrayList<Join> joins, final APIRequest apiRequest)
			throws Exception {
		Criteria baseCrit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins,apiRequest);
		// No account check is made here; whatever the thread holds, null included, is passed on as
		// is.
		Long accountID = AccountThreadLocal.getAccountId();
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		baseCrit = MSPCSIUtil.getInstance().getUsersAssociatedItems(baseCrit,userId,accountID);
		return baseCrit;
	}
}
