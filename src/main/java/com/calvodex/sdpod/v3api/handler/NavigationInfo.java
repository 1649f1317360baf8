package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a request sits in the path: the parent entity and id it is reached from, the parent's
 * field named by the path (or the reference field whose allowed values are asked for), and the
 * navigation of the parent itself (null at the top).
 */
public class NavigationInfo {

	private Entity parentEntity;
	private Long parentId;
	private Field refField;
	private NavigationInfo grandParentInfo;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.grandParentInfo = grandParentInfo;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	public Field getRefField() {
		return refField;
	}

	public NavigationInfo getGrandParentInfo() {
		return grandParentInfo;
	}
}
