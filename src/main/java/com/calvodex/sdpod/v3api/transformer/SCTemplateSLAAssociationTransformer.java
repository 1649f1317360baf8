/*
 * Extends EntityTransformer directly rather than DefaultEntityTransformer, and adds no behaviour
 * of its own.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.*;

public class SCTemplateSLAAssociationTransformer extends EntityTransformer {

	public SCTemplateSLAAssociationTransformer(Entity entity) {
		super(entity);
	}
}
