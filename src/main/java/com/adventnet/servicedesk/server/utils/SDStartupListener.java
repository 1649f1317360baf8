package com.adventnet.servicedesk.server.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.sdpod.v3api.entity.Entity;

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
 * the seed data; then loads the entity definitions.
 */
public class SDStartupListener implements ServletContextListener {

	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());
	private static boolean started = false;

	public void contextInitialized(ServletContextEvent event) {
		init();
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	public static synchronized void init() {
		if (started) {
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
			}
			Entity.load();
			started = true;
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
