package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Checks of account values against the other accounts.
 */
public class AccountValidationUtil {

	private static AccountValidationUtil instance = new AccountValidationUtil();

	public static AccountValidationUtil getInstance() {
		return instance;
	}

	/** Whether an account other than accountId (null on add) has the mail domain. */
	public boolean checkExistingDomainName(String domainName, Long accountId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AccountEmailDomains", "DOMAINNAME"), domainName, QueryConstants.EQUAL, true);
		if (accountId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AccountEmailDomains", "ACCOUNTID"), accountId, QueryConstants.NOT_EQUAL));
		}
		return !DataAccessUtil.getInstance().get("AccountEmailDomains", criteria).isEmpty();
	}
}
