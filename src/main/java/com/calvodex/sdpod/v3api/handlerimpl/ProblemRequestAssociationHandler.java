package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The requests associated with a problem. */
public class ProblemRequestAssociationHandler extends DefaultRelationshipHandler {

	public ProblemRequestAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
