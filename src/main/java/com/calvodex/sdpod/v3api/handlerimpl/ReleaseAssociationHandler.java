/*
 * Handles the records associated with a release, with every default relationship behaviour left
 * unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

/** The records associated with a release. */
public class ReleaseAssociationHandler extends DefaultRelationshipHandler {

	public ReleaseAssociationHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
}
