/*
 * Brings three services behind one singleton: the ApplicationResources message bundle, data calls
 * forwarded to DataAccessUtil, and a small transaction manager. getUserTransaction returns a new
 * ThreadTransaction on each call, but these objects share their state through TxConnection, which
 * binds one JDBC connection to the current thread. begin, then the data work, then commit or
 * rollback must all run on the same thread.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.TxConnection;

import java.sql.Connection;
import java.util.ResourceBundle;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Data calls, the message bundle and the thread's user transaction.
 */
public class ResourcesUtil {

	private static ResourcesUtil instance = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return instance;
	}

	public ResourceBundle getResourceBundle() {
		// Uses the JVM's default locale.
		return ResourceBundle.getBundle("ApplicationResources");
	}

	public ResourceBundle getResourceBundle(javax.servlet.http.HttpServletRequest request) {
		// Uses the request's locale, with the usual ResourceBundle fallback to less specific
		// bundles.
		return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject constructDataObject() {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public int update(UpdateQueryImpl query) throws Exception {
		return DataAccessUtil.getInstance().update(query);
	}

	public void delete(Criteria criteria) throws Exception {
		DataAccessUtil.getInstance().delete(criteria);
	}

	public TransactionManager getUserTransaction() {
		// The returned object holds no state of its own, so a commit through another instance on
		// the same thread ends the same transaction.
		return new ThreadTransaction();
	}

	/** One JDBC connection bound to the thread from begin to commit or rollback. */
	private static class ThreadTransaction implements TransactionManager {

		public void begin() throws SystemException {
			try {
				Connection con = RelationalAPI.getInstance().getConnection();
				// Auto-commit is turned off before binding, so work done on this connection waits
				// for commit or rollback.
				con.setAutoCommit(false);
				TxConnection.bind(con);
			} catch (Exception e) {
				// SystemException has no constructor that takes a cause, so the cause is attached
				// with initCause.
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
		}

		public void commit() throws SystemException {
			end(true);
		}

		public void rollback() throws SystemException {
			end(false);
		}

		private void end(boolean commit) throws SystemException {
			Connection con = TxConnection.current();
			if (con == null) {
				// Ending without an earlier begin on this thread throws IllegalStateException, not
				// SystemException.
				throw new IllegalStateException("No transaction");
			}
			// try-with-resources closes the connection after the commit or rollback, whether it
			// succeeds or fails.
			try (Connection c = con) {
				if (commit) {
					c.commit();
				} else {
					c.rollback();
				}
			} catch (Exception e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			} finally {
				// Unbinding in finally leaves the thread with no transaction, even when commit or
				// rollback fails.
				TxConnection.unbind();
			}
		}

		public void setRollbackOnly() {
		}

		public int getStatus() {
			// The status depends only on whether a connection is bound, so only these two values
			// are ever returned.
			return TxConnection.current() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
		}

		public void setTransactionTimeout(int seconds) {
		}

		public Transaction getTransaction() {
			return null;
		}

		public Transaction suspend() {
			return null;
		}

		public void resume(Transaction transaction) {
		}
	}
}
