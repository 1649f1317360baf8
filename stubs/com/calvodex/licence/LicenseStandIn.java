// Stand-in for the licence component: no licence is installed. The program never sets one; only a
// test's own call to setEdition, setLicenseType or setModules may, to reach the code behind the licence checks.
package com.calvodex.licence;

public class LicenseStandIn {

	public static final String MSP = "MSP", SCP = "SCP", TRIAL = "TRIAL";

	private static String edition = null;

	public static String getEdition() {
		return edition;
	}

	public static void setEdition(String testEdition) {
		edition = testEdition;
	}

	private static String licenseType = null;
	private static java.util.Set<String> modules = java.util.Set.of();

	/** The licence type (e.g. Enterprise, Professional); none without a licence. */
	public static String getLicenseType() {
		return licenseType;
	}

	public static void setLicenseType(String testType) {
		licenseType = testType;
	}

	/** Whether the licence holds the module; none without a licence. */
	public static boolean isModuleLicensed(String module) {
		return modules.contains(module);
	}

	public static void setModules(String... testModules) {
		modules = java.util.Set.of(testModules);
	}
}
