package com.ralsarex.toptea.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The shared test harness: starts the real web application once per test run (embedded Jetty 9.4
 * on the web folder of 070_webroot, H2 in memory, every port setting on a free port), and
 * gives tests a logged-in client, the beans of the root context and the database rows.
 */
public final class WebApp {
	public static final String USER = "admin";
	public static final String PASSWORD = "admin123";

	private static Server server;
	private static WebAppContext context;
	private static String base;

	private WebApp() {
	}

	public static synchronized String start() {
		if (base != null) {
			return base;
		}
		try {
			System.setProperty("db.url", "jdbc:h2:mem:toptea;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_DELAY=-1;"
					+ "INIT=RUNSCRIPT FROM 'classpath:sql/toptea.sql'");
			System.setProperty("toptea.home", "target/test-home");
			freePorts();
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("localhost");
			server.addConnector(connector);
			context = new WebAppContext();
			context.setContextPath("/sysmgr");
			context.setResourceBase("070_webroot/src/main/sysmgr");
			context.setParentLoaderPriority(true);
			context.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
			context.addBean(new ServletContainerInitializersStarter(context), true);
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			server.start();
			base = "http://localhost:" + connector.getLocalPort() + "/sysmgr";
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						// no log appender (047's alarm appender asks the closing context for beans) while it stops
						LogManager.shutdown();
						server.stop();
					} catch (Exception e) {
						// the JVM is ending anyway
					}
				}
			});
			return base;
		} catch (Exception e) {
			throw new IllegalStateException("the web application did not start", e);
		}
	}

	/** Gives every "*.port" setting of the parts a free port on this machine. */
	private static void freePorts() throws IOException {
		Resource[] files = new PathMatchingResourcePatternResolver().getResources("classpath*:META-INF/*-settings.properties");
		for (int i = 0; i < files.length; i++) {
			Properties p = new Properties();
			InputStream in = files[i].getInputStream();
			try {
				p.load(in);
			} finally {
				in.close();
			}
			for (Iterator it = p.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.endsWith(".port") && System.getProperty(key) == null) {
					ServerSocket s = new ServerSocket(0);
					System.setProperty(key, String.valueOf(s.getLocalPort()));
					s.close();
				}
			}
		}
	}

	public static Client client() {
		return new Client(start());
	}

	/** A client logged in as the seed user through the sign-on form. */
	public static Client login() {
		return login(USER, PASSWORD);
	}

	public static Client login(String user, String password) {
		Client c = client();
		c.get("/index.jsp");
		c.post("/j_security_check", "j_username", user, "j_password", password);
		if (c.status() != 200 || !c.url().endsWith("/index.jsp")) {
			throw new IllegalStateException("login failed: " + c.status() + " " + c.url());
		}
		return c;
	}

	public static Object bean(String name) {
		start();
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(name);
	}

	public static List<Map<String, Object>> query(String sql, Object... params) {
		try {
			Connection con = ((DataSource) bean("dataSource")).getConnection();
			try {
				PreparedStatement ps = con.prepareStatement(sql);
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
					}
					rows.add(row);
				}
				return rows;
			} finally {
				con.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(sql, e);
		}
	}

	public static int update(String sql, Object... params) {
		try {
			Connection con = ((DataSource) bean("dataSource")).getConnection();
			try {
				PreparedStatement ps = con.prepareStatement(sql);
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				return ps.executeUpdate();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(sql, e);
		}
	}
}
