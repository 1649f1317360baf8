/*
 * Uses DefaultEntityTransformer unchanged for announcements; only a constructor is declared.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Transformer of announcements. */
public class AnnouncementTransformer extends DefaultEntityTransformer {

	public AnnouncementTransformer(Entity entity) {
		super(entity);
	}
}
