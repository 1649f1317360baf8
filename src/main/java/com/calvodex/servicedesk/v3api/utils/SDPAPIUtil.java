package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * v3 API calls made by the product itself, as a user.
 */
public class SDPAPIUtil {

	private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

	/** The user of the thread's API request, else the signed-in user. */
	public static Long getLoggedInUser() {
		return APIContext.getLoggedInUserId();
	}

	/**
	 * Runs one operation on an entity's record (entityId null: the entity itself) under the
	 * navigation given, as userId, and returns the request with its reply in er. input is the
	 * record's JSON (wrapped under the entity's name). A failure is in the reply's response_status
	 * unless throwOnFailure. With a parentRequest the call is its sub-request; keepContext leaves
	 * the call as the thread's API request, else the one before it comes back.
	 */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navInfo, ListInfo listInfo,
			Map<String, Object> transientValues, boolean isInternalReq, boolean fromWebClient, boolean throwOnFailure, Long userId, boolean beginNewTxn, APIRequest parentRequest,
			boolean keepContext) throws Exception {
		APIRequest apiRequest = parentRequest == null ? new APIRequest() : new APIRequest.SubApiRequest(parentRequest);
		apiRequest.entity = Entity.getByName(entityName);
		apiRequest.entityId = entityId;
		apiRequest.operation = operation;
		apiRequest.navigationInfo = navInfo;
		apiRequest.userId = userId;
		apiRequest.isInternalReq = isInternalReq;
		apiRequest.requestPolicy.fromClient = fromWebClient;
		apiRequest.setTransientValue("fromWebClient", fromWebClient);
		apiRequest.beginNewTxn = beginNewTxn;
		if (navInfo != null) {
			apiRequest.firstTokenInPath = firstToken(navInfo);
		}
		apiRequest.inputData = new InputData(input == null ? new JSONObject() : new JSONObject().put(entityName, input), apiRequest.entity, entityId);
		apiRequest.inputData.listInfoObj = listInfo;
		if (transientValues != null) {
			for (Map.Entry<String, Object> e : transientValues.entrySet()) {
				apiRequest.setTransientValue(e.getKey(), e.getValue());
			}
		}
		APIRequest previous = APIContext.getAPIRequest();
		APIContext.setAPIRequest(apiRequest);
		try {
			if (apiRequest.entity == null) {
				throw new SDPAPIException(4007);
			}
			apiRequest.result = apiRequest.entity.getHandlerInstance().handleOperation(apiRequest);
			apiRequest.er = apiRequest.result.er;
		} catch (Exception e) {
			apiRequest.endTxn(false);
			if (throwOnFailure) {
				throw e;
			}
			logger.log(Level.INFO, "API call on " + entityName + " failed", e);
			EntityMessages em = new EntityMessages();
			em.addFailure(e);
			apiRequest.er = new EntityOrRelationshipResponse(null);
			apiRequest.er.addMessages(em);
		} finally {
			if (!keepContext) {
				APIContext.setAPIRequest(previous);
			}
		}
		return apiRequest;
	}

	/** Lists the entity's records under the API path (e.g. /project_templates/5/members) with the list_info, as userId; a failure is thrown. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, boolean isInternalReq, boolean fromWebClient) throws Exception {
		return invokeAPICall(entityName, null, EntityOperation.GET, null, APIFrameworkUtil.getNavigationInfo(path), new ListInfo(listInfo), null, isInternalReq, fromWebClient, true, userId,
				true, null, false);
	}

	/** Deletes the entity's records of the ids under the API path one by one, as userId; returns the last call. */
	public static APIRequest invokeBulkDelete(String entityName, Long[] ids, String path, Long userId, boolean isInternalReq, boolean fromWebClient, boolean throwOnFailure,
			Map<String, Object> transientValues, boolean beginNewTxn) throws Exception {
		APIRequest apiRequest = null;
		for (Long id : ids) {
			apiRequest = invokeAPICall(entityName, id, EntityOperation.DELETE, null, APIFrameworkUtil.getNavigationInfo(path), null, transientValues, isInternalReq, fromWebClient,
					throwOnFailure, userId, beginNewTxn, null, false);
		}
		return apiRequest;
	}

	/** The plural of the outermost entity of the navigation. */
	private static String firstToken(NavigationInfo navInfo) {
		while (navInfo.getGrandParentInfo() != null) {
			navInfo = navInfo.getGrandParentInfo();
		}
		return navInfo.getParentEntity().getPlural();
	}
}
