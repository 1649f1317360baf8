/*
 * Tests startup and the data layer against the running web application from WebAppTestBase: seeded
 * sign-in and organisation data, the failed-connection path that runs a lock statistics shell
 * script, and cold starts on fresh in-memory databases. freshStart drives the startup listener
 * directly under three JVM-wide system properties (database URL, crypt tag and server home). It
 * clears them in a finally block so later tests go back to the shared database. Any test that sets
 * one of these properties must clear it the same way.
 */
package com.calvodex.servicedesk;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.server.utils.SDStartupListener;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.calvodex.test.WebAppTestBase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class StartupAndDataLayerTest extends WebAppTestBase {

	@Test
	void startFillsTheDatabaseAndSignsInSeededUsers() throws Exception {
		// The root page answers without credentials, a wrong password on a .do path gets 401, and
		// the seeded organisation row carries the name asserted.
		assertEquals(200, call("GET", "/", null, null).status);
		assertEquals(401, call("GET", "/x.do", null, "administrator:wrong").status);
		assertEquals("MSP Organization", DataAccessUtil.getInstance().get("SDOrganization", null).getRow("SDOrganization").get("NAME"));
	}

	@Test
	void noConnectionRunsTheLockStatisticsScriptOncePerJvm(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("bin"));
		Path runs = home.resolve("runs.txt");
		// The script appends one line to runs.txt per run, then writes 100000 lines to stdout and
		// to stderr, so a caller that does not drain both streams would block; the 30 second
		// timeout below turns that into a failure.
		Files.writeString(home.resolve("bin/mssqlLockStatistics.sh"), "echo run >> " + runs + "\nseq 100000\nseq 100000 >&2\n");
		System.setProperty("server.home", home.toString());
		// IFEXISTS=TRUE on a path where no database exists makes H2 refuse to create one, so every
		// getConnection here fails.
		System.setProperty("sdp.db.url", "jdbc:h2:" + home.resolve("none") + ";IFEXISTS=TRUE");
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(Exception.class, () -> RelationalAPI.getInstance().getConnection()));
			// A second failing call in the same JVM must not run the script again, so runs.txt
			// must end with exactly one line.
			assertThrows(Exception.class, () -> RelationalAPI.getInstance().getConnection());
		} finally {
			System.clearProperty("sdp.db.url");
			System.clearProperty("server.home");
		}
		assertEquals(1, Files.readAllLines(runs).size());
	}

	/** Starts the program on a new database with the crypt tag, and patch jars (name, first build, last build) in the server home; run is called before the settings are reset. */
	private static void freshStart(Path home, String cryptTag, Executable run, String... jars) throws Throwable {
		Files.createDirectories(home.resolve("patch"));
		// jars holds triples of name, first build and last build, so i steps by 3; for example
		// "old.jar", "14000", "14499" gives one jar whose manifest spans 14000 to 14499, and empty
		// strings leave both bounds blank.
		for (int i = 0; i < jars.length; i += 3) {
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
			manifest.getMainAttributes().putValue("Jar-Compatible-From-Build-No", jars[i + 1]);
			manifest.getMainAttributes().putValue("Jar-Compatible-To-Build-No", jars[i + 2]);
			// Closing the stream at once writes a jar that holds only the manifest.
			new JarOutputStream(Files.newOutputStream(home.resolve("patch/" + jars[i])), manifest).close();
		}
		// A unique in-memory name with DB_CLOSE_DELAY=-1 gives each fresh start its own database
		// that outlives single connections; NON_KEYWORDS lets tables use those words as column
		// names.
		System.setProperty("sdp.db.url", "jdbc:h2:mem:" + unique("fresh") + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND");
		System.setProperty("sdp.crypttag", cryptTag);
		System.setProperty("server.home", home.toString());
		try {
			// contextInitialized gets null, so startup must not need the servlet context; run
			// executes while the properties still point to the fresh database.
			new SDStartupListener().contextInitialized(null);
			run.execute();
		} finally {
			System.clearProperty("sdp.db.url");
			System.clearProperty("sdp.crypttag");
			System.clearProperty("server.home");
		}
	}

	@Test
	void coldStartWithAnotherCryptTagReEncryptsTheEndpointKey(@TempDir Path home) throws Throwable {
		// The key is read from the shared database before the fresh start, and the lambda reads it
		// again under the tag "another"; the plain values must match.
		String key = DCCommonUtil.getInstance().getDCApiKey();
		freshStart(home, "another", () -> assertEquals(key, DCCommonUtil.getInstance().getDCApiKey()));
	}

	@Test
	void startListsThePatchJarsIncompatibleWithTheBuild(@TempDir Path home) throws Throwable {
		// old.jar's range ends at 14499 and in.jar's at 14500, so the build number must fall on
		// the boundary between them; none.jar, with empty bounds, must not be listed.
		freshStart(home, "servicedesk", () -> {}, "old.jar", "14000", "14499", "in.jar", "14000", "14500", "none.jar", "", "");
		List<String> incompatible = SupportToolUtil.getInstance().incompatibleJARs;
		assertTrue(incompatible.contains("old.jar") && !incompatible.contains("in.jar") && !incompatible.contains("none.jar"), incompatible.toString());
	}
}
