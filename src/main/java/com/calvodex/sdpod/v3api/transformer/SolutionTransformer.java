/*
 * All behaviour is inherited from DefaultEntityTransformer; only a constructor is declared.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Transformer of solutions. */
public class SolutionTransformer extends DefaultEntityTransformer {

	public SolutionTransformer(Entity entity) {
		super(entity);
	}
}
