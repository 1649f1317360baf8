package com.adventnet.mspdesk.util;

import com.adventnet.persistence.Row;

/**
 * A service plan (table ServicePlan): its type, its units and whether requests are blocked once they are used up.
 */
public class ServicePlanDetails {

	private Row row;

	public ServicePlanDetails(Row row) {
		this.row = row;
	}

	public String getPlanType() {
		return (String) row.get("PLANTYPE");
	}

	public boolean getBlockRequest() {
		return Boolean.TRUE.equals(row.get("BLOCKREQUEST"));
	}

	/** Hours the plan allows for each contract. */
	public double getFixedUnits() {
		Number units = (Number) row.get("FIXEDUNITS");
		return units == null ? 0 : units.doubleValue();
	}

	/** A plan option (ADDITIONALOPTIONS, a JSON object), such as allowTechAddCharges; an option not set is false. */
	public Object getAdditionalOption(String name) {
		String options = (String) row.get("ADDITIONALOPTIONS");
		Object value = options == null ? null : new org.json.JSONObject(options).opt(name);
		return value == null ? Boolean.FALSE : value;
	}
}
