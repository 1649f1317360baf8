/*
 * API entity handler for change_approval, built on DefaultEntityHandler. The protected hook for a
 * referenced entity's allowed values forwards to a public overload with an empty join list. That
 * overload returns the base criteria unchanged, so reference fields get no extra narrowing here.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import org.json.JSONObject;

/** The approvals of a change (entity change_approval). */
public class ChangeApprovalHandler extends DefaultEntityHandler {

	/**
	 * Binds the handler to the entity registered as change_approval. The entity is looked up each
	 * time a handler is constructed.
	 */
	protected ChangeApprovalHandler() throws Exception {
		super(Entity.getByName("change_approval"));
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// A fresh, empty join list is created on each call, so no joins carry over between calls.
		// A subclass overriding the public overload changes both paths.
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, new ArrayList<Join>(), apiRequest);
	}

	/** Narrows what a reference field of an approval (approver, obo_approver) may point to; nothing here. */
	public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
			ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// No criteria are added here, so the allowed values stay as the base criteria defines
		// them.
		return baseCrit;
	}
}
