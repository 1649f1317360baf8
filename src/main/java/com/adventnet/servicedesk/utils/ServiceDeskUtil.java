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

	public boolean isTechnician() throws Exception {
		return isTechnicianCheck(getUserId());
	}

	public boolean isTechnicianCheck(Long userId) throws Exception {
		return userId != null && DBUtilities.getInstance().getTheFirstRow("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, 0)) != null;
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
			return arg == null ? cls.getDeclaredConstructor().newInstance() : cls.getConstructor(arg.getClass()).newInstance(arg);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot create the util class for " + key, e);
			return null;
		}
	}
}
