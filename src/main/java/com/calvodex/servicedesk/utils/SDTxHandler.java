package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.transaction.TransactionManager;

/**
 * Runs a piece of work in one user transaction: committed when it ends, rolled back when it throws.
 */
public class SDTxHandler {

	public interface Transaction {
		void execute() throws Exception;
	}

	public static void runInTransaction(Transaction transaction) throws Exception {
		TransactionManager tx = ResourcesUtil.getInstance().getUserTransaction();
		tx.begin();
		try {
			transaction.execute();
		} catch (Exception e) {
			tx.rollback();
			throw e;
		}
		tx.commit();
	}
}
