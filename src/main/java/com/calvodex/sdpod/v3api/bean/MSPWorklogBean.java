/*
 * Worklog bean that reads and writes billing, time and contract fields held as JSON attributes.
 * Time getters accept either a nested object with a "value" key or a raw number. The four
 * split-time getters (operational, non-operational, weekend, holiday) convert their nested objects
 * to milliseconds through getTimeMilliSec, using the worklog time_spent field type. Setters store
 * values directly under fixed keys, except setReferEntityID, which resolves the key through entity
 * metadata and stores a temporary reference object.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorklogBean extends WorklogBean {
	private static Logger logger = Logger.getLogger(MSPWorklogBean.class.getName());

	/**
	 * Returns null when start_time is absent, when its nested value is JSON null, or when it is
	 * neither an object nor a Long; a Long is returned as is.
	 */
	public Long getStartTimeValue() {

		Long startTime = null;
		if (this.has("start_time")) {
			Object value = this.get("start_time");
			if (value instanceof JSONObject) {
				JSONObject startTimeJSON = (JSONObject) value;
				startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null : startTimeJSON.getLong("value");
			} else if (value instanceof Long) {
				startTime = (Long) value;
			}
		}
		return startTime;
	}

	/**
	 * Follows the same rules as getStartTimeValue, applied to end_time.
	 */
	public Long getEndTimeValue() {

		Long endTime = null;
		if (this.has("end_time")) {
			Object value = this.get("end_time");
			if (value instanceof JSONObject) {
				JSONObject endTimeJSON = (JSONObject) value;
				endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? null : endTimeJSON.getLong("value");
			} else if (value instanceof Long) {
				endTime = (Long) value;
			}

		}
		return endTime;
	}

	public Long getContractID() {
		return this.getReferEntityID("accountcontract");
	}

	public void setAccountcontractID(Long contractID) {
		this.setReferEntityID("accountcontract", "accountcontract", contractID);	
	}

	public Long getRequestID() {
		return this.getReferEntityID("request");
	}


	public JSONObject getWorklogUDF() {
		if (this.has("udf_fields")) {
			return this.getJSONObject("udf_fields");
		}
		return null;
	}

	/**
	 * Unlike the start and end getters, a JSON null value yields 0 rather than null, while an
	 * absent key still yields null. A value that is not an object makes getJSONObject throw.
	 */
	public Long getCreatedTimeValue() {

		Long createdTime = null;
		if (this.has("created_time")) {
			JSONObject createdTimeJSON = this.getJSONObject("created_time");
			createdTime = createdTimeJSON.get("value").equals(JSONObject.NULL) ? 0 : createdTimeJSON.getLong("value");
		}
		return createdTime;
	}
	
	/**
	 * A null id stores JSONObject.NULL under the plain attribute name. Otherwise the key comes
	 * from the field metadata of this bean's entity, and the value is a temporary object for the
	 * referenced entity. Any failure is logged at SEVERE and swallowed, leaving the attribute
	 * unchanged.
	 */
	public void  setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            put(attributeName, NULL);
        } else {
            try {
                put(Entity.getByName(getEntityOrRelationName()).getFieldByName(attributeName),
                        EntityBeanUtil.getTempObject(entity, id));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }

        }
    }
	
	/**
	 * Returns null when is_billable is absent, so callers can tell a missing value from false.
	 */
	public Boolean isBillable(){
		Boolean returnVal = null;
		if (this.has("is_billable")) {
			returnVal= this.getBoolean("is_billable");
		}
		return returnVal;
		
	}
	
	public void setIsBillalble(Boolean value){
		this.put("is_billable", value);
	}
	
	/**
	 * Unlike isBillable, there is no presence check here, so a missing owner_cost surfaces from
	 * getDouble itself.
	 */
	public Double getTechCharge(){
		return this.getDouble("owner_cost");
	}
	
	public Double getTotalCharge(){
		return this.getDouble("total_cost");
	}
	
	public void setOtherCharge(Double otherCharge){
		this.put("other_cost", otherCharge);
	}
	
	/**
	 * Reads the id of the nested billing_status object, or returns null when the key is absent.
	 */
	public Long getBillingStatus(){
		Long billingStatus=null;
		if(this.has("billing_status")){
			JSONObject statusJson=this.getJSONObject("billing_status");
			billingStatus=statusJson.getLong("id");
		}
		return billingStatus;
	}
	
	public Long getBillableTime(){
		Long billableTime=null;
		if(this.has("billable_time")){
			billableTime=this.getJSONObject("billable_time").getLong("value");
		}
		return billableTime;
	}
	
	public void setBillableTimeSpentJSON(Object timeSpentJSON) {
		this.put("billable_time", timeSpentJSON);
	}
	
	/**
	 * A null argument gives 0. Otherwise the field type converts the object, its string form is
	 * parsed as a Long, and negatives are clamped, so a converted -5 becomes 0. Throws if the
	 * conversion or the parsing fails.
	 */
	public Long getTimeMilliSec(JSONObject timeSpentJSON) throws Exception{
		Long timeSpentMilliSec=timeSpentJSON!=null?new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"),
				timeSpentJSON).toString()):0L;
		timeSpentMilliSec=timeSpentMilliSec<0?0:timeSpentMilliSec;
		return timeSpentMilliSec;
	}
	
	public Long getOperationalTimeInMilliSec() throws Exception{
		Long time=null;
		// A missing key or a JSON null returns null, not the 0 that getTimeMilliSec would give for
		// a null argument.
		if(this.has("operational_time_spent") && !this.isNull("operational_time_spent")){
			if(this.getJSONObject("operational_time_spent") !=null){
				JSONObject timeSpentJason=this.getJSONObject("operational_time_spent");
				time=getTimeMilliSec(timeSpentJason);
			}
		}
		return time;
	}
	
	public Long getNonOperationalTimeInMilliSec() throws Exception{
		Long time=null;
		if(this.has("non_operational_time_spent") && !this.isNull("non_operational_time_spent")){
			if(this.getJSONObject("non_operational_time_spent") !=null){
				JSONObject timeSpentJason=this.getJSONObject("non_operational_time_spent");
				time=getTimeMilliSec(timeSpentJason);
			}
		}
		return time;
	}
	
	public Long getWeekendTimeInMilliSec() throws Exception{
		Long time=null;
		if(this.has("weekend_time_spent") && !this.isNull("weekend_time_spent")){
			if(this.getJSONObject("weekend_time_spent") !=null){
				JSONObject timeSpentJason=this.getJSONObject("weekend_time_spent");
				time=getTimeMilliSec(timeSpentJason);
			}
		}
		return time;
	}
	
	public Long getHolidayTimeInMilliSec() throws Exception{
		Long time=null;
		if(this.has("holiday_time_spent") && !this.isNull("holiday_time_spent")){
			if(this.getJSONObject("holiday_time_spent") !=null){
				JSONObject timeSpentJason=this.getJSONObject("holiday_time_spent");
				time=getTimeMilliSec(timeSpentJason);
			}
		}
		return time;
	}
	
	public void setOperationalTimespent(Object timeSpentJSON){
		this.put("operational_time_spent", timeSpentJSON);
	}
	public void setNonOperationalTimespent(Object timeSpentJSON){
		this.put("non_operational_time_spent", timeSpentJSON);
	}
	public void setWeekendTimespent(Object timeSpentJSON){
		this.put("weekend_time_spent", timeSpentJSON);
	}
	public void setHolidayTimespent(Object timeSpentJSON){
		this.put("holiday_time_spent", timeSpentJSON);
	}
	
	/**
	 * Reads the enable flag with getBoolean, with no presence check here.
	 */
	public boolean isOperationalTimeEnabled(){
		return this.getBoolean("enable_operational_time_spent");
	}
	public boolean isNonOperationalTimeEnabled(){
		return this.getBoolean("enable_non_operational_time_spent");
	}
	public boolean isWeekendTimeEnabled(){
		return this.getBoolean("enable_weekend_time_spent");
	}
	public boolean isHolidayTimeEnabled(){
		return this.getBoolean("enable_holiday_time_spent");
	}
	
	public void setOperationalCost(Double cost){
		this.put("operational_cost", cost);
	}
	public void setNonOperationalCost(Double cost){
		this.put("non_operational_cost", cost);
	}
	public void setWeekendCost(Double cost){
		this.put("weekend_cost", cost);
	}
	public void setHolidayCost(Double cost){
		this.put("holiday_cost", cost);
	}
	public void setSPBRId(Long id){
		this.put("sp_billrule_id", id);
	}
	/**
	 * Stored as a primitive boolean, so this setter can never write JSON null.
	 */
	public void setInclueNonOprHours(boolean value){
		this.put("include_nonoperational_hours", value);
	}
}
