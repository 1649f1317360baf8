package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.licence.LicenseStandIn;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The current user of the thread, its roles, the licence edition and the util-class registry.
 */
public class ServiceDeskUtil {

	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static ServiceDeskUtil instance = new ServiceDeskUtil();
	private static final ThreadLocal<Long> CURRENT_USER = new ThreadLocal<Long>();
	private static Properties utilClasses = null;

	public static ServiceDeskUtil getInstance() {
		return instance;
	}

	public static void setCurrentUser(Long userId) {
		CURRENT_USER.set(userId);
	}

	public static void clearCurrentUser() {
		CURRENT_USER.remove();
	}

	public Long getUserId() {
		return CURRENT_USER.get();
	}

	public static boolean isMSPLicense() {
		return LicenseStandIn.MSP.equals(LicenseStandIn.getEdition());
	}

	public static boolean isSCPLicense() {
		return LicenseStandIn.SCP.equals(LicenseStandIn.getEdition());
	}

	public boolean isTrialLicense() {
		return LicenseStandIn.TRIAL.equals(LicenseStandIn.getEdition());
	}

	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, 0)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Feature flags of the build. */
	public static boolean IS_TIMESHEET_ENABLED = true, IS_MAPS_ENABLED = true;

	public boolean isModuleEnabled(String module) {
		return LicenseStandIn.isModuleLicensed(module);
	}

	public boolean isAssetBuild() {
		return isModuleEnabled("Assets");
	}

	public String getLicenseType() {
		return LicenseStandIn.getLicenseType();
	}

	public boolean isZohoAssistEnabled() throws Exception {
		return isFeatureOn("ZohoAssist");
	}

	public boolean isPageScriptEnabled() throws Exception {
		return isFeatureOn("PageScript");
	}

	public boolean isGlobalFAFREnabled() throws Exception {
		return isFeatureOn("GlobalFAFR");
	}

	/** Settings turned on at run time: GlobalConfig category Features, PARAMVALUE "true". */
	private boolean isFeatureOn(String feature) throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(feature, "Features"));
	}

	/** The admin settings a site admin may configure for their sites. */
	public java.util.List<String> getSiteAdminPermittedSettings() {
		return java.util.Arrays.asList("mspdepartment", "mspophours", "mspholidays", "msprule", "mspsla");
	}

	/** Sites the user (null = current user) may see: all for SDAdmin, else the sites of the user's accounts. */
	public java.util.Vector<Long> getSites(Long userId, String purpose) throws Exception {
		userId = userId == null ? getUserId() : userId;
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		if (!isUserContainsRole("SDAdmin", userId)) {
			query.addJoin(new Join("AccountSiteMapping", "RequesterAccountMapping", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0));
		}
		java.util.Vector<Long> sites = new java.util.Vector<Long>();
		for (java.util.Iterator<com.adventnet.persistence.Row> it = DataAccessUtil.getInstance().get(query).getRows("AccountSiteMapping"); it.hasNext();) {
			sites.add((Long) it.next().get("SITEID"));
		}
		return sites;
	}

	/** Site id to name of the sites the user may see (see getSites). */
	public java.util.Map<Long, String> getUserSites(Long userId) throws Exception {
		java.util.Map<Long, String> sites = new java.util.LinkedHashMap<Long, String>();
		for (Long siteId : getSites(userId, null)) {
			sites.put(siteId, getSiteName(siteId));
		}
		return sites;
	}

	public String getSiteName(Long siteId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0), "NAME");
	}

	/** The directory holding conf/ (system property server.home, else where conf/ is loaded from). */
	public String getServerHomeDir() throws Exception {
		String home = System.getProperty("server.home");
		return home != null ? home : new java.io.File(ServiceDeskUtil.class.getClassLoader().getResource("conf").toURI()).getParent();
	}

	public java.util.Vector<Long> getSites(Long userId) throws Exception {
		return getSites(userId, null);
	}

	/** The sites the technician is associated with (those of their accounts). */
	public java.util.Vector getAssociatedSites(Long userId) throws Exception {
		return getSites(userId, null);
	}

	/** Whether the current user sees only the data of their sites (ViewAssociatedSiteData, not SDAdmin). */
	public boolean isRestrictedAccess() throws Exception {
		return !isUserContainsRole("SDAdmin") && isUserContainsRole("ViewAssociatedSiteData");
	}

	public Column addMaxAggregateFunction(Column column) {
		return column.maximum();
	}

	/** The name of the list view whose column configuration has the id. */
	public String getColumnConfigListName(Long configName) {
		return com.adventnet.client.view.web.ViewModel.getViewNameForConfig(configName);
	}

	/** A setting of the current user (UserPreference), or null. */
	public String getUserPreference(javax.servlet.http.HttpServletRequest request, String key) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("UserPreference", new Criteria(Column.getColumn("UserPreference", "USERID"), getUserId(), 0)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, 0, true)), "PREFVALUE");
	}

	public void setUserPreference(javax.servlet.http.HttpServletRequest request, String key, String value) throws Exception {
		DataObject prefs = DataAccessUtil.getInstance().get("UserPreference", new Criteria(Column.getColumn("UserPreference", "USERID"), getUserId(), 0)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, 0, true)));
		com.adventnet.persistence.Row pref = prefs.getRow("UserPreference");
		if (pref == null) {
			pref = new com.adventnet.persistence.Row("UserPreference");
			pref.set("USERID", getUserId());
			pref.set("PREFKEY", key);
			pref.set("PREFVALUE", value);
			prefs.addRow(pref);
			DataAccessUtil.getInstance().add(prefs);
		} else {
			pref.set("PREFVALUE", value);
			prefs.updateRow(pref);
			DataAccessUtil.getInstance().update(prefs);
		}
	}

	/** The user of the v3 API request the thread serves, else the signed-in user. */
	public Long getUserIdFromAPIContext() {
		return com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId();
	}

	/** Whether the user of the v3 API request the thread serves (else the signed-in user) holds the role. */
	public boolean isUserContainsRoleInAPIContext(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserIdFromAPIContext());
	}

	/** A GlobalConfig setting read as a boolean ("true"). */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	public Long getUserDeptID(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "DEPTID");
	}

	/** The site of the requester's department, or null. */
	public Long getRequesterSite(Long userId) throws Exception {
		Long deptId = getUserDeptID(userId);
		return deptId == null ? null : (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0), "SITEID");
	}

	/** Whether the current API call (else the thread) runs as the system user. */
	public boolean isSystemUserInAPI() {
		return getSystemUser().equals(com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId());
	}

	/** The built-in System user (AaaUser 1) that scheduled and internal operations run as. */
	public Long getSystemUser() {
		return 1L;
	}

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	public String getUserType() throws Exception {
		return isTechnician() ? "Technician" : "Requester";
	}

	public boolean isTechnicianCheck(Long userId) throws Exception {
		return userId != null && DBUtilities.getInstance().getTheFirstRow("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, 0)) != null;
	}

	/** Whether the user of the thread's v3 API request (else the signed-in user) is a technician. */
	public boolean isTechnicianInAPIContext() throws Exception {
		return isTechnicianCheck(getUserIdFromAPIContext());
	}

	/** Creates the class registered under the key in conf/util-classes.properties (with arg as its one constructor argument when given). */
	public static synchronized Object getUtilClassInstance(String key, Object arg) {
		try {
			if (utilClasses == null) {
				Properties props = new Properties();
				try (InputStream in = ServiceDeskUtil.class.getClassLoader().getResourceAsStream("conf/util-classes.properties")) {
					props.load(in);
				}
				utilClasses = props;
			}
			String className = utilClasses.getProperty(key);
			if (className == null) {
				return null;
			}
			Class<?> cls = Class.forName(className.trim());
			// singletons with a private constructor are registered too
			java.lang.reflect.Constructor<?> ctor = arg == null ? cls.getDeclaredConstructor() : cls.getConstructor(arg.getClass());
			ctor.setAccessible(true);
			return arg == null ? ctor.newInstance() : ctor.newInstance(arg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot create the util class for " + key, e);
			return null;
		}
	}
}
