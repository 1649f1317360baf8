package com.calvodex.sdpod.v3api;

/** The outcome of a handler's handleOperation. */
public class APIResult {
	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}
}
