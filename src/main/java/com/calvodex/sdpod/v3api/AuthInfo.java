package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** What a handler's isAuthorized is asked about: the request's own entity, operation and path. */
public class AuthInfo {
	public NavigationInfo parentInfo;
	public EntityOperation originalEntityOperation;
	public Entity originalEntity;
	public Field referringField;
	public EntityBeanObject oldBean;
	public boolean isGetList;
}
