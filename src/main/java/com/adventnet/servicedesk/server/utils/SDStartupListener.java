package com.adventnet.servicedesk.server.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.crypto.SDEncryptionHandlerImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Start-up of the service desk: opens the database and, when it is empty, creates the schema and
 * the seed data, re-encrypted when the crypt tag is not the seed's; then loads the entity definitions
 * and checks the patch jars. One start per database (system property sdp.db.url).
 */
public class SDStartupListener implements ServletContextListener {

	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());
	private static String started;

	public void contextInitialized(ServletContextEvent event) {
		init();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static synchronized void init() {
		String db = System.getProperty("sdp.db.url", "");
		if (db.equals(started)) {
			return;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			boolean empty;
			try (ResultSet rs = con.getMetaData().getTables(null, null, "SDORGANIZATION", null)) {
				empty = !rs.next();
			}
			if (empty) {
				PersistenceInitializer.setColdStart(true);
				runScript(con, "conf/schema.sql");
				runScript(con, "conf/data.sql");
				logger.info("Database created from conf/schema.sql and conf/data.sql");
				String tag = SDEncryptionHandlerImpl.getCryptTag();
				if (!SDEncryptionHandlerImpl.SEED_CRYPT_TAG.equals(tag)) {
					((SDEncryptionHandlerImpl) ServiceDeskUtil.getUtilClassInstance("EncryptionHandler", null)).handleConfiguration(SDEncryptionHandlerImpl.SEED_CRYPT_TAG, tag);
				}
			}
			Entity.load();
			SupportToolUtil.getInstance().checkPatchJars();
			started = db;
		} catch (Exception e) {
			throw new IllegalStateException("Start-up failed", e);
		}
	}

	/** Runs the statements of a classpath script, split at semicolons that end a line. */
	private static void runScript(Connection con, String resource) throws Exception {
		String script;
		try (InputStream in = SDStartupListener.class.getClassLoader().getResourceAsStream(resource)) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement st = con.createStatement()) {
			for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
				if (!sql.isBlank()) {
					st.execute(sql);
				}
			}
		}
	}
}
