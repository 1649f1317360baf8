package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mspdesk.support.JarManifestDetails;
import com.calvodex.test.WebAppTestBase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StartupAndDataLayerTest extends WebAppTestBase {

	@Test
	void startFillsTheDatabaseAndSignsInSeededUsers() throws Exception {
		assertEquals(200, call("GET", "/", null, null).status);
		assertEquals(401, call("GET", "/x.do", null, "administrator:wrong").status);
		assertEquals("MSP Organization", DataAccessUtil.getInstance().get("SDOrganization", null).getRow("SDOrganization").get("NAME"));
	}

	@Test
	void noConnectionRunsTheLockStatisticsScriptOncePerJvm(@org.junit.jupiter.api.io.TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("bin"));
		Path runs = home.resolve("runs.txt");
		Files.writeString(home.resolve("bin/mssqlLockStatistics.sh"), "echo run >> " + runs + "\necho locks\n");
		System.setProperty("server.home", home.toString());
		System.setProperty("sdp.db.url", "jdbc:h2:" + home.resolve("none") + ";IFEXISTS=TRUE");
		try {
			assertThrows(Exception.class, () -> RelationalAPI.getInstance().getConnection());
			assertThrows(Exception.class, () -> RelationalAPI.getInstance().getConnection());
		} finally {
			System.clearProperty("sdp.db.url");
			System.clearProperty("server.home");
		}
		assertEquals(1, Files.readAllLines(runs).size());
	}

	@Test
	void jarCompatibilityIsCheckedAgainstTheBuildNumber() {
		Map<String, String> manifest = new HashMap<>(Map.of("Jar-Compatible-From-Build-No", "14000", "Jar-Compatible-To-Build-No", "14500", "Jar-Type", "fix"));
		JarManifestDetails inRange = new JarManifestDetails("in.jar", new HashMap<>(manifest));
		assertTrue(inRange.isCompatible);
		assertEquals("14000-14500", inRange.compatibleVersions);
		assertEquals("-", inRange.reason);
		manifest.put("Jar-Compatible-To-Build-No", "14499");
		assertFalse(new JarManifestDetails("old.jar", new HashMap<>(manifest)).isCompatible);
		assertTrue(SupportToolUtil.getInstance().incompatibleJARs.contains("old.jar"));
		JarManifestDetails unknown = new JarManifestDetails("none.jar", new HashMap<>());
		assertEquals("-", unknown.compatibleVersions);
		assertFalse(SupportToolUtil.getInstance().incompatibleJARs.contains("none.jar"));
	}
}
