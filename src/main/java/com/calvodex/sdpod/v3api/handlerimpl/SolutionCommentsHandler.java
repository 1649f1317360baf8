package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Comments of a solution (/solutions/{id}/comments). */
public class SolutionCommentsHandler extends DefaultEntityHandler {

	public SolutionCommentsHandler(Entity entity) {
		super(entity);
	}
}
