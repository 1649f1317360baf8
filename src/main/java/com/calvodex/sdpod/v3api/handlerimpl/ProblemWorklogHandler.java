package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The work logs of a problem. */
public class ProblemWorklogHandler extends DefaultEntityHandler {

	public ProblemWorklogHandler(Entity entity) {
		super(entity);
	}
}
