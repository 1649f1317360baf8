/*
 * Handles the association of changes with a problem, using all default relationship behaviour
 * unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The changes associated with a problem. */
public class ProblemChangeAssociationHandler extends DefaultRelationshipHandler {

	public ProblemChangeAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
