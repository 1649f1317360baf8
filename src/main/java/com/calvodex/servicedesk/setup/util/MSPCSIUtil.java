package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Items of the category / subcategory / item classification (CSI) by account: an item mapped to
 * accounts (ItemAccountMapping) serves only those, an unmapped item serves every account.
 */
public class MSPCSIUtil {

	private static MSPCSIUtil instance = new MSPCSIUtil();

	public static MSPCSIUtil getInstance() {
		return instance;
	}

	/** Adds to the item criteria: unmapped items, or items of the user's accounts (only the given one when it is not 0). */
	public Criteria getUsersAssociatedItems(Criteria baseCrit, Long userId, Long accountId) throws Exception {
		ArrayList<Long> accounts = AccountUtil.getInstance().getUserAccounts(userId);
		if (accountId != null && accountId != 0) {
			accounts.retainAll(Collections.singleton(accountId));
		}
		Criteria crit = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), mappedItems(null), QueryConstants.NOT_IN);
		if (!accounts.isEmpty()) {
			crit = crit.or(new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), mappedItems(accounts), QueryConstants.IN));
		}
		return baseCrit == null ? crit : baseCrit.and(crit);
	}

	private DerivedColumn mappedItems(ArrayList<Long> accounts) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ItemAccountMapping"));
		query.addSelectColumn(Column.getColumn("ItemAccountMapping", "ITEMID"));
		if (accounts != null) {
			query.setCriteria(new Criteria(Column.getColumn("ItemAccountMapping", "ACCOUNTID"), accounts.toArray(), QueryConstants.IN));
		}
		return new DerivedColumn("ITEMID", query);
	}
}
