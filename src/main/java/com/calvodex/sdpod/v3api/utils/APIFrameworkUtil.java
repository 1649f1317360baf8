/*
 * Static helpers of the API framework. parsePath splits a path into its entity, id, parent chain
 * and convenience operation. getEntityIDMap flattens that chain into entity names and ids.
 * getComparator maps search conditions to QueryConstants comparators. The remaining helpers merge
 * criteria, check roles and find an entity's inactive field.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

public class APIFrameworkUtil {

	/**
	 * The position of each condition is used as its comparator value, so this order must match the
	 * numbering in QueryConstants.
	 */
	private static final String[] CONDITIONS = {"is", "is not", "like", "not like", "greater or equal", "greater than", "lesser or equal",
			"lesser than", "in", "not in", "starts with", "ends with", "contains", "not contains"};

	/** The field that marks the entity's records inactive ("inactive_field"), or null. */
	public static Field getInactiveField(Entity entity) {
		String name = entity.getInactiveFieldName();
		return name == null ? null : entity.getFieldByName(name);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return mergeCriteria(first, second, true);
	}

	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		// When either side is null the other is returned, so two nulls give null.
		if (first == null || second == null) {
			return first == null ? second : first;
		}
		return isAnd ? first.and(second) : first.or(second);
	}

	/** Entity name -> id of each record along the request's path, outermost first. */
	public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
		List<NavigationInfo> path = new ArrayList<NavigationInfo>();
		for (NavigationInfo nav = apiRequest.navigationInfo; nav != null; nav = nav.getGrandParentInfo()) {
			// Walking from the innermost level outward and inserting each at the front leaves the
			// list outermost first.
			path.add(0, nav);
		}
		Map<String, Long> ids = new LinkedHashMap<String, Long>();
		for (NavigationInfo nav : path) {
			ids.put(nav.getParentEntity().getName(), nav.getParentId());
		}
		if (apiRequest.entity != null && apiRequest.entityId != null) {
			// The request's own entity comes last; a name already in the map keeps its position
			// but takes this id.
			ids.put(apiRequest.entity.getName(), apiRequest.entityId);
		}
		return ids;
	}

	/** The navigation of an API path such as /requests/5/worklogs. */
	public static NavigationInfo getNavigationInfo(String url) throws SDPAPIException {
		APIRequest request = new APIRequest();
		// Everything up to and including the first /api/v3 is dropped; a URL without it is parsed
		// whole.
		parsePath(url.replaceFirst("^.*?/api/v3", ""), request);
		return request.navigationInfo;
	}

	/**
	 * Sets the entity, id, navigation, relationship and convenience operation of the path:
	 * /{plural}[/{id}], /{parent plural}/{pid}/{child plural}[/{id}], ..._{operation}[/{param}].
	 * An unknown path gives 4007.
	 */
	public static void parsePath(String path, APIRequest request) throws SDPAPIException {
		// Leading and trailing slashes are trimmed and runs of slashes split as one, so
		// //requests//5/ gives the tokens requests and 5.
		String[] tokens = (path == null ? "" : path).replaceAll("^/+|/+$", "").split("/+");
		Entity entity = Entity.getByPlural(tokens[0]);
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		request.firstTokenInPath = tokens[0];
		Long id = null;
		NavigationInfo nav = null;
		boolean expectId = true;
		for (int i = 1; i < tokens.length; i++) {
			String token = tokens[i];
			if (token.startsWith("_")) {
				// Only one token may follow an underscore operation, namely its parameter;
				// /requests/5/_close/x/y is rejected.
				if (i + 2 < tokens.length) {
					throw new SDPAPIException(4007);
				}
				request.convenienceOperationName = token.substring(1);
				request.convenienceOperationParam = i + 1 < tokens.length ? tokens[i + 1] : null;
				break;
			}
			if (expectId) {
				try {
					// A token in a place where an id is expected must parse as a Long, otherwise
					// the path is unknown.
					id = Long.valueOf(token);
				} catch (NumberFormatException e) {
					throw new SDPAPIException(4007);
				}
				expectId = false;
				continue;
			}
			Entity child = Entity.getByPlural(token, entity);
			// A child that is not a direct child of the current entity is reachable only through a
			// many-to-many relationship; the request keeps the relationship of the last level.
			ManyToManyRelationship relationship = child == null || child.getParentEntity() == entity ? null : ManyToManyRelationship.between(entity, child);
			if (child == null || child.getParentEntity() != entity && relationship == null) {
				throw new SDPAPIException(4007);
			}
			request.relationship = relationship;
			// For /requests/5/worklogs/7, this level records parent 5 of the requests entity; the
			// worklogs entity then becomes current, with 7 as its id.
			nav = new NavigationInfo(entity, id, entity.getFieldByName(token), nav);
			entity = child;
			id = null;
			expectId = true;
		}
		request.entity = entity;
		request.entityId = id;
		request.navigationInfo = nav;
	}

	/** True when no roles are defined or the user holds one of them. */
	public static boolean hasAnyRole(JSONArray roles, Long userId) throws Exception {
		for (int i = 0; roles != null && i < roles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i), userId)) {
				return true;
			}
		}
		// Reached only when no role matched: true for a null or empty list, false otherwise.
		return roles == null || roles.isEmpty();
	}

	/** The QueryConstants comparator of a search condition; "is" / "is not" with several values become IN / NOT_IN. */
	public static int getComparator(String condition, Object value) throws SDPAPIException {
		for (int i = 0; i < CONDITIONS.length; i++) {
			if (CONDITIONS[i].equals(condition)) {
				// An array value on a condition indexed at most NOT_EQUAL is shifted by IN, and
				// like and not like move onto the contains numbering; an unknown condition such as
				// between gives 4001.
				return value instanceof JSONArray && i <= QueryConstants.NOT_EQUAL ? i + QueryConstants.IN : i == QueryConstants.LIKE || i == QueryConstants.NOT_LIKE ? i + QueryConstants.CONTAINS - QueryConstants.LIKE : i;
			}
		}
		throw new SDPAPIException(4001, "condition");
	}
}
