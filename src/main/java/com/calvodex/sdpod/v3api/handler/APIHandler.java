/*
 * Two calls make the contract: handleOperation serves a request and returns its result, and
 * isAuthorized decides whether the user may perform it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;

/** Serves the requests of one entity or many-to-many relationship. */
public interface APIHandler {

	APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

	/**
	 * The handlers here pass entity.getRoles for the operation as definedRoles, and may pass a
	 * null eob when no record is at hand.
	 */
	boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception;
}
