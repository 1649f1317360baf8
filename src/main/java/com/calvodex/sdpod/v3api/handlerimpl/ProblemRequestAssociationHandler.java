package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The requests associated with a problem, checked from either side as a request's associations are. */
public class ProblemRequestAssociationHandler extends RequestAssociationHandler {

	public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
