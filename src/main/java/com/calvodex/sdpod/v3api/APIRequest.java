package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

/** One v3 API request, as the path, method and input_data give it, and its state while it runs. */
public class APIRequest {

	private static Logger logger = Logger.getLogger(APIRequest.class.getName());

	/** Database work done in the request's transaction. */
	public interface Work {
		void run() throws Exception;
	}

	/** Where the request comes from; fromClient = the web client (header X-Requested-With). */
	public static class RequestPolicy {
		public boolean fromClient;
	}

	/** A request made on behalf of another one (e.g. the attachments of a request being added). */
	public static class SubApiRequest extends APIRequest {
		private APIRequest parentRequest;

		public SubApiRequest(APIRequest parentRequest) {
			this.parentRequest = parentRequest;
			this.userId = parentRequest.userId;
			this.isInternalReq = true;
		}

		public APIRequest getParentRequest() {
			return parentRequest;
		}

		public boolean isSubRequest() {
			return true;
		}
	}

	public Long userId;
	public Long entityId;
	public Entity entity;
	public ManyToManyRelationship relationship;
	public EntityOperation operation;
	public NavigationInfo navigationInfo;
	public AuthInfo authInfo;
	public InputData inputData;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public boolean isInternalReq;
	/** Whether an after-event listener begins its own transaction; false once a validator began the request's early. */
	public boolean beginNewTxn = true;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public EntityOrRelationshipResponse er;
	public APIResult result;
	private Map<String, Object> transientValues = new HashMap<String, Object>();
	private TransactionManager txn;

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public boolean isBulkOperation() {
		return inputData != null && inputData.getEntityIDs() != null;
	}

	public boolean isFromWebClient() {
		return requestPolicy.fromClient;
	}

	public boolean isSubRequest() {
		return false;
	}

	public String getEntityOrRelationshipName() {
		return relationship != null ? relationship.getName() : entity.getName();
	}

	/** Begins the request's transaction unless one is already running (the thread's, e.g. an outer request's, is joined). */
	public void beginTxn() throws Exception {
		TransactionManager ut = ResourcesUtil.getInstance().getUserTransaction();
		if (txn == null && ut.getStatus() == Status.STATUS_NO_TRANSACTION) {
			ut.begin();
			txn = ut;
		}
	}

	/** Runs the work in the request's transaction (begun unless one is running) and commits it; rolls it back when the work fails. */
	public void runInTxn(Work work) throws Exception {
		beginTxn();
		try {
			work.run();
			endTxn(true);
		} catch (Exception e) {
			try {
				endTxn(false);
			} catch (Exception rollback) {
				logger.log(Level.SEVERE, "Rollback failed", rollback);
			}
			throw e;
		}
	}

	/** Commits (or rolls back) the request's transaction, if one is running. */
	public void endTxn(boolean commit) throws Exception {
		if (txn != null) {
			TransactionManager ut = txn;
			txn = null;
			if (commit) {
				ut.commit();
			} else {
				ut.rollback();
			}
		}
	}
}
