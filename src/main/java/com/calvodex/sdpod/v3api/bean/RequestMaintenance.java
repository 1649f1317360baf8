package com.calvodex.sdpod.v3api.bean;

/** A scheduled (maintenance) request: the request it makes, with its schedule. */
public class RequestMaintenance extends WorkOrder {

	public void merge(EntityBeanObject other) {
		for (String key : other.keySet()) {
			put(key, other.get(key));
		}
	}
}
