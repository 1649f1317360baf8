/*
 * Expression subclass that Rule.parse creates for like and contains conditions.
 */
package com.calvodex.sdpod.v3api.rule;

/** A "like" (contains) criterion. */
public class Like extends Rule.Expression {

	public Like(String field, String condition, Object value) {
		super(field, condition, value);
	}
}
