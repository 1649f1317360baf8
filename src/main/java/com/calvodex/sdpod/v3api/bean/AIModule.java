package com.calvodex.sdpod.v3api.bean;

/** An AI feature's settings: "action" names it (e.g. categoryprediction). */
public class AIModule extends EntityBeanObject {

	public String getAction() {
		return optString("action", null);
	}
}
