/*
 * Kinds of localized message that EntityMessages records; FAILED also marks the record failed.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {
	SUCCESS, FAILED
}
