/*
 * Scans the "patch" folder under the server home for jar files and reads each jar's main manifest
 * attributes into a map of strings. It passes each jar's file name and that map to
 * JarManifestDetails. Once every jar has been read, it logs a warning listing incompatibleJARs if
 * incompatibleJARsExist is true.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.support.JarManifestDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Diagnostics of the support tool: the hot-fix jars found incompatible with this build.
 */
public class SupportToolUtil {

	private static Logger logger = Logger.getLogger(SupportToolUtil.class.getName());
	private static SupportToolUtil instance = new SupportToolUtil();

	public boolean incompatibleJARsExist = false;
	public List<String> incompatibleJARs = new ArrayList<String>();

	public static SupportToolUtil getInstance() {
		return instance;
	}

	/** Reads the manifests of the patch jars (server home's patch/) and logs those incompatible with this build. */
	public void checkPatchJars() throws Exception {
		// listFiles returns null when "patch" is missing or is not a directory; the suffix test is
		// case-sensitive, so a name ending ".JAR" is skipped.
		File[] jars = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "patch").listFiles((dir, name) -> name.endsWith(".jar"));
		// A null listing becomes an empty array, so a missing folder means the loop does not run.
		for (File jar : jars == null ? new File[0] : jars) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			// try-with-resources closes each jar even when reading its manifest throws, but such
			// an exception ends the whole check.
			try (JarFile file = new JarFile(jar)) {
				Manifest manifest = file.getManifest();
				// A jar with no manifest still goes on with an empty attribute map.
				if (manifest != null) {
					manifest.getMainAttributes().forEach((k, v) -> attributes.put(k.toString(), v.toString()));
				}
			}
			new JarManifestDetails(jar.getName(), attributes);
		}
		if (incompatibleJARsExist) {
			logger.log(Level.WARNING, "Patch jars incompatible with this build: {0}", incompatibleJARs);
		}
	}
}
