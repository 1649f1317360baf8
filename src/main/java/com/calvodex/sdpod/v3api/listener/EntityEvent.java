package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** One write of a record: the request, the new bean (add, update) and the old one (update, delete). */
public class EntityEvent {

	public APIRequest request;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;
	private Entity entity;
	private EventType type;

	public EntityEvent(APIRequest request, Entity entity, EventType type, EntityBeanObject newBean, EntityBeanObject oldBean) {
		this.request = request;
		this.entity = entity;
		this.type = type;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
	}

	public Entity getEntity() {
		return entity;
	}

	public EventType getType() {
		return type;
	}

	public NavigationInfo getNavigationInfo() {
		return request.navigationInfo;
	}
}
