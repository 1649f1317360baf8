/*
 * The three kinds of record write an EntityEvent can report.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
	ADD, UPDATE, DELETE
}
