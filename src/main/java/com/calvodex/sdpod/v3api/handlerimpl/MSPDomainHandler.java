package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPDomainHandler extends DomainHandler {
	protected static final Logger LOGGER = Logger.getLogger(MSPDomainHandler.class.getName());

	public MSPDomainHandler(Entity entity) {
		super(entity);
	}

	// when the request is switch org, Techs should have access only if the tech is
	// associated with the org
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Only a request the base already authorized is narrowed further.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized) {
			Long accountID = AccountThreadLocal.getAccountId();
			// A null or 0 account id means no account is selected, so the base decision stands.
			// Otherwise the result is whether the user is permitted for that account.
			if (accountID != null && !Long.valueOf(0l).equals(accountID)) {
				return AccountUtil.getInstance().isUserPermittedForAccount(accountID, null);
			}
		}
		return isAuthorized;
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria toRet = super.getSearchCriteria(input, sq);
		String accountFieldName="account";
		String sharedAccountFieldName="sharedaccount";
		
		// Logic for making default domains invisible for accounts other than ZERO_ZORG.
				if (EntityFields.getFieldMap(entity).containsKey(accountFieldName) && EntityFields.getFieldMap(entity).containsKey(sharedAccountFieldName)) {
					// If Techs are in an account, then they should see default domains and domains shared and created for their account.
					Long accountID = AccountThreadLocal.getAccountId();
					// Inside an account, only the shared-account column is matched against the
					// current account id.
					if (accountID != null && !Long.valueOf(0l).equals(accountID)) {
						Column scol=getColumn(sharedAccountFieldName,sq);
						Criteria accountCri = new Criteria(scol,accountID,QueryConstants.EQUAL);
						toRet = APIFrameworkUtil.mergeCriteria(toRet,accountCri,false);
					} else if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { // if techs are at ZERO_ZORG(not in any account), then they should not see domains associated with any account.
						// Outside any account, users without SDAdmin see only domains whose shared
						// or owning account is one of their own. SDAdmin gets no extra filter.
						Column acol=getColumn(accountFieldName,sq);
						Column scol=getColumn(sharedAccountFieldName,sq);
						
						Criteria accountCri = new Criteria(scol,getTechsAccount(),QueryConstants.IN);
						accountCri=accountCri.or(new Criteria(acol,getTechsAccount(),QueryConstants.IN));
						toRet= APIFrameworkUtil.mergeCriteria(toRet,accountCri);
					}
				}
		return toRet;
	}
	
	/**
	 * Returns the current user's account ids as an array for a criterion value. The user comes
	 * from ServiceDeskUtil, not from the request.
	 */
	public Object[] getTechsAccount() throws Exception {
		Long userId= ServiceDeskUtil.getInstance().getUserId();
		return AccountUtil.getInstance().getUserAccounts(userId).toArray();
	}
}
