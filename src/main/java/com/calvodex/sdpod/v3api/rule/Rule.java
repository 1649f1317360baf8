package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search_criteria of a list_info: one criterion {field, condition, value | values,
 * logical_operator} or an array of them, read left to right.
 */
public class Rule {

	/** One criterion: the field (left operand), the condition and the value (right operand). */
	public static class Expression {
		private String field;
		private String condition;
		private Object value;

		public Expression(String field, String condition, Object value) {
			this.field = field;
			this.condition = condition;
			this.value = value;
		}

		public String getLeftOperand() {
			return field;
		}

		public String getCondition() {
			return condition;
		}

		public Object getRightOperand() {
			return value;
		}
	}

	private List<Expression> expressions = new ArrayList<Expression>();
	private List<String> logicalOperators = new ArrayList<String>();

	/** The rule of a search_criteria value, or null when it holds none. */
	public static Rule parse(Object criteria) {
		JSONArray list = criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray();
		if (criteria instanceof JSONObject) {
			list.put(criteria);
		}
		Rule rule = new Rule();
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.optJSONObject(i);
			if (c == null || !c.has("field")) {
				continue;
			}
			String condition = c.optString("condition", "is").toLowerCase();
			Object value = c.has("values") ? c.get("values") : c.opt("value");
			rule.expressions.add("like".equals(condition) || "contains".equals(condition) ? new Like(c.getString("field"), condition, value) : new Expression(c.getString("field"), condition, value));
			rule.logicalOperators.add(c.optString("logical_operator", "and").toLowerCase());
		}
		return rule.expressions.isEmpty() ? null : rule;
	}

	public List getExpressions() {
		return expressions;
	}

	/** The operator joining each expression to those before it ("and" / "or"). */
	public List<String> getLogicalOperators() {
		return logicalOperators;
	}
}
