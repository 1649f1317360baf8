package com.calvodex.sdpod.v3api;

/** The operation of a v3 API request: POST = ADD, PUT = UPDATE, DELETE, GET. */
public enum EntityOperation {
	ADD, UPDATE, DELETE, GET
}
