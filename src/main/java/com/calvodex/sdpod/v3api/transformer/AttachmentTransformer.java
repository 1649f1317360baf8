/*
 * Attachment transformer that adds nothing to DefaultEntityTransformer's behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AttachmentTransformer extends DefaultEntityTransformer {

	public AttachmentTransformer(Entity entity) {
		super(entity);
	}
}
