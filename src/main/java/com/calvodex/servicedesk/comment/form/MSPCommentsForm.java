/*
 * Extends the comments form with an account id and exposes the account's name as the AccountName
 * attribute in the getter map used for rendering. A missing account id yields "-" instead of a
 * lookup.
 */
package com.calvodex.servicedesk.comment.form;

import com.adventnet.mspdesk.util.AccountUtil;

import java.util.Map;

public class MSPCommentsForm extends CommentsForm{

	Long accountId=null;

	/** Used internal */
	private void setAccountId(Object accountId) {
		// A null argument leaves the current id as it was; a non-numeric value makes parseLong
		// throw.
		if (accountId != null)
			this.accountId = Long.parseLong(accountId.toString());
	}

	public Long getAccountId () {
		return accountId;
	}

	public String getAccountName() throws Exception 
	{
		Long accId = getAccountId();
		
		if(accId == null)
		{
			return "-";
		}
		
		return AccountUtil.getInstance().getAccountName(new Long(getAccountId().longValue()));
	}

	public Map getAttributeGettersMap() throws Exception
	{
		Map attributesMap = super.getAttributeGettersMap();		
		attributesMap.put("AccountName", "getAccountName");
		return attributesMap;
	}

	
}
