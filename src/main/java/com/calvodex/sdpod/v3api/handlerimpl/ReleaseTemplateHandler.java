package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

/** Release templates and the accounts they serve (associated_accounts). */
public class ReleaseTemplateHandler extends DefaultEntityHandler {

	public ReleaseTemplateHandler(Entity entity) throws Exception {
		super(entity);
	}

	/** The search, limited to the templates of the thread's account (AccountThreadLocal) when one is set. */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria crit = super.getSearchCriteria(input, sq);
		Long accountId = AccountThreadLocal.getAccountId();
		return accountId == null || accountId == 0 ? crit : APIFrameworkUtil.mergeCriteria(crit, getCriteriaForField(entity.getFieldByName("associated_accounts"), accountId, QueryConstants.EQUAL));
	}
}
