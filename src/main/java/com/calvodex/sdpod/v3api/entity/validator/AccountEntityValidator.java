/*
 * Validates and reshapes account input before the parent validator runs. On add under an MSP
 * license, the default site JSON is checked and replaced with an object built by AccountAPIUtil.
 * On add or update, the account UDF holder is renamed. Updates are refused for inactive accounts
 * unless copy_to_portal is set, bulk updates may not touch identity fields, and a changed name,
 * domain list or login URL is rechecked. Adds require a name, default the logos and check domains
 * and the login URL. The parent's validateAndPreProcess runs last, so it sees the reshaped bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountValidationUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEntityValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(AccountEntityValidator.class.getName());

	public AccountEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		if (apiRequest.operation == EntityOperation.ADD && ServiceDeskUtil.isMSPLicense() ) {
			validateDefaultSiteJSONFromBean(newBean, apiRequest);
		}
		
        if (ServiceDeskUtil.isMSPLicense() && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)) {
            AccountAPIUtil.getInstance().renameUDFHolderName(newBean, "accountudf_fields", "ci_accountci_fields");
        }
		
		if (apiRequest.operation == EntityOperation.UPDATE) {
			boolean isCopyToPortal=false;
			// copy_to_portal is a transient flag on the request; any value other than a
			// case-insensitive "true" keeps the inactive check in force.
			if(apiRequest.getTransientValue("copy_to_portal")!=null){
			    isCopyToPortal=Boolean.parseBoolean(apiRequest.getTransientValue("copy_to_portal").toString());
			}
			if (!isCopyToPortal && oldBean.has("inactive") && oldBean.getBoolean("inactive")) {
				throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
			}
			
			// Bulk updates are screened first, so a forbidden field fails before the per-field
			// checks.
			if (apiRequest.isBulkOperation()) {
				handleBulkOperation(oldBean, newBean);
			}
			
			validateEntityForUpdate(oldBean, newBean, apiRequest);
		}

		if (apiRequest.operation == EntityOperation.ADD) {
			validateEntityForAdd(newBean, apiRequest);
		}

		// Called last, after the bean has been renamed and filled with defaults above.
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	
	
	private void handleBulkOperation(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		if (diff.containsKey("name") || diff.containsKey("supportmailaddress") || diff.containsKey("loginurl")
				|| diff.containsKey("domain_name") || diff.containsKey("loginweburl")) {
			throw new SDPAPIException("sdp.msp.account.api.bulkupdate.unsupported.fields", 4001,
					"name | supportmailaddress | loginurl | domain_name | loginweburl");
		}
	}

	/**
	 * Only fields that differ between the old and new beans are checked.
	 */
	protected void validateEntityForUpdate(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
			throws Exception {

		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
		Long accId = apiRequest.inputData.getCurrentEntityID();
		
		// Under an SCP license, updating an account that is an MSP organization is refused, and
		// the error is reported against the id field.
		if(ServiceDeskUtil.isSCPLicense()){
			if(AccountUtil.getInstance().isMSPOrganization(accId)){
				throw new SDPAPIException("sdp.api.invalid.fields", 4001, "id");
			}
		}
		
		// The active state cannot be changed through this update path at all.
		if (diff.containsKey("inactive")) {
			throw new SDPAPIException("sdp.api.invalid.fields", 4001, "inactive");
		}

		if (diff.containsKey("name")) {
			FieldDiff nameField = diff.get("name");
			validateAccountName(nameField.getNewValue().toString(), accId.toString());
		}

		if (diff.containsKey("domain_name")) {
			FieldDiff domainField = diff.get("domain_name");
			JSONArray domains = (JSONArray) domainField.getNewValue();	
			validateEmailDomains(domains,accId);
		}

		if (diff.containsKey("loginurl")) {
			FieldDiff loginUriField = diff.get("loginurl");
			validateLoginURL(loginUriField.getNewValue().toString());
		}
		// default_site may change on update only under an SCP license; otherwise any change to it
		// is refused.
		if(!ServiceDeskUtil.isSCPLicense() && diff.containsKey("default_site")){
			throw new SDPAPIException("sdp.api.invalid.fields", 4001, "default_site");
		
		}

	}

	/**
	 * Logos that are absent or JSON null default to "Default"; present ones must be "Default" or
	 * "Custom".
	 */
	protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {

		if (!newBean.has("name")) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror", 4012, "name");
		}
		validateAccountName(newBean.get("name").toString(),"0");

		if (newBean.has("log_logo") && !newBean.isNull("log_logo")) {
			validateHeaderAndLoginLogo(newBean.getString("log_logo"), "log_logo");
		}else{
			newBean.put("log_logo", "Default"); 
		}
		if (newBean.has("head_logo") && !newBean.isNull("head_logo")) {
			validateHeaderAndLoginLogo(newBean.getString("head_logo"), "head_logo");
		}else{
			newBean.put("head_logo", "Default"); 
		}

		if (newBean.has("domain_name") && !newBean.isNull("domain_name")) {
			// No account id exists on add, so null is passed to the existing-domain check.
			validateEmailDomains(newBean.getJSONArray("domain_name"),null);
		}

		if (newBean.has("loginurl") && !newBean.isNull("loginurl")) {
			validateLoginURL(newBean.getString("loginurl"));
		}

	}

	/**
	 * Under an SCP license, default_site is dropped. Otherwise a supplied site needs a non-blank
	 * name, and an absent one becomes a site named "Common Site". Either way, the JSON is replaced
	 * by the object AccountAPIUtil builds from it.
	 */
	private void validateDefaultSiteJSONFromBean(EntityBeanObject newBean, APIRequest apiRequest) throws Exception{
		if(ServiceDeskUtil.isSCPLicense()){
			newBean.remove("default_site");
			return;
		}
		JSONObject siteObj = new JSONObject();
		if (newBean.has("default_site")) {
			siteObj = newBean.getJSONObject("default_site");
			if(!siteObj.has("name")){
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { "default_site"}, 4001,
						"default_site");
			}
			String siteName = siteObj.getString("name");
			
			if(siteName == null || "".equals(siteName.trim())){
				throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { "default_site"}, 4001,
						"default_site");
			}
		}else{
			siteObj.put("name", "Common Site");
		}
		newBean.remove("default_site");
		newBean.put("default_site", AccountAPIUtil.getInstance().getSiteEobForDefaultSite(siteObj));
		
	}
	
	/**
	 * Only blank or whitespace-only names are rejected here, with code 4012.
	 */
	private void validateAccountName(String accName,String accId) throws Exception {
		if ("".equals(accName.trim())) {
			throw new SDPAPIException("sdp.msp.admin.account.namejserror", 4012,"name");
		}
	}

	/**
	 * The match is exact and case-sensitive, so "default" is rejected.
	 */
	private void validateHeaderAndLoginLogo(String logo, String field) throws Exception {
		if (!"Default".equals(logo) && !"Custom".equals(logo)) {
			throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[] { field }, 4001, field);
		}
	}

	/**
	 * Null or empty arrays pass. Each name is compared by its string form. A repeat within the
	 * input fails with 4001 before the store lookup, and a name already in use elsewhere fails
	 * with 4008. For example, with ["a.com", "a.com"] and a.com not yet stored, the second entry
	 * hits the in-input check.
	 */
	private void validateEmailDomains(JSONArray domains,Long accId) throws Exception {
		if (domains!=null && domains.length()>0) {
			HashSet<String> uniqueDomains = new HashSet<>();
			for (Object domain : domains) {
				String domainName = domain.toString();
				if(uniqueDomains.contains(domainName)) {
					throw new SDPAPIException("sdp.msp.account.duplicate.input.domain", 4001, "domain_name");
				}
				if(AccountValidationUtil.getInstance().checkExistingDomainName(domainName,accId)) {
					throw new SDPAPIException("sdp.msp.account.duplicate.domain", new Object[]{domainName}, 4008, "domain_name");
				}
				uniqueDomains.add(domainName);
			}
		}
	}

	/**
	 * The value only has to be absent from the reserved list; no other format check is made here.
	 */
	private void validateLoginURL(String newValue) throws Exception {

		if (AccountUtil.isValueInJSONArray(AccountUtil.MSP_RESERVED_KEY, newValue)) {
			throw new SDPAPIException("sdp.admin.loginurl.SDPMSPReserved", 4001,"loginurl");
		}
	}

}
