// Stand-in for the licence component: no licence is installed. The program never sets one; only a
// test's own call to setEdition may, to reach the code behind the licence checks.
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
}
