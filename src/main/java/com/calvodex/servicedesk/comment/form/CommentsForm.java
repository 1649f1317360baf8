package com.calvodex.servicedesk.comment.form;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * A comment as notifications and pages read it: its attributes by name, through the getters that
 * getAttributeGettersMap names.
 */
public class CommentsForm extends ActionForm {

	private String comment;
	private String commentedBy;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentedBy() {
		return commentedBy;
	}

	public void setCommentedBy(String commentedBy) {
		this.commentedBy = commentedBy;
	}

	/** Attribute name to getter name. */
	public Map getAttributeGettersMap() throws Exception {
		Map attributes = new HashMap();
		attributes.put("Comment", "getComment");
		attributes.put("CommentedBy", "getCommentedBy");
		return attributes;
	}

	/** The attribute's value, or null for an attribute the form doesn't have. */
	public Object getAttribute(String name) throws Exception {
		Object getter = getAttributeGettersMap().get(name);
		return getter == null ? null : getClass().getMethod((String) getter).invoke(this);
	}

	/**
	 * Fills the form from the comment's values (attribute name to value) through the setters of
	 * its classes, the internal (private) ones included: set<Name>(Object), else set<Name>(String).
	 */
	public void populate(Map<String, Object> values) throws Exception {
		for (Map.Entry<String, Object> value : values.entrySet()) {
			for (Class<?> cls = getClass(); cls != ActionForm.class; cls = cls.getSuperclass()) {
				Method setter = setter(cls, "set" + value.getKey());
				if (setter != null) {
					setter.setAccessible(true);
					setter.invoke(this, setter.getParameterTypes()[0] == Object.class || value.getValue() == null ? value.getValue() : value.getValue().toString());
					break;
				}
			}
		}
	}

	private static Method setter(Class<?> cls, String name) {
		for (Class<?> type : new Class<?>[]{Object.class, String.class}) {
			try {
				return cls.getDeclaredMethod(name, type);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}
}
