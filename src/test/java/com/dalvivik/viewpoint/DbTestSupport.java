/*
 * Helper for the database tests. pool() rebuilds the test database once per JVM from the repo's
 * SQL scripts, then points the static DataBaseConnectionPool settings at it. exec and value run
 * SQL through that pool. config and installDir prepare a program's config file and install folder.
 * dispatch runs a schedule and polls its status, and webServer swaps a stub web server onto the
 * webserverPort parameter until it is closed.
 */
package com.dalvivik.viewpoint;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.ConfigFileReader;
import com.dalvivik.sgms.util.ConfigFileReaderUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.scheduledreport.service.VPScheduleHandler;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * Points the connection pool at a fresh test database (-Dvp.db, default viewpoint_test) on the
 * project's MariaDB (conf/viewpoint.conf), loaded with the schema SQL; lays out installDir and runs
 * schedules as the scheduler does.
 */
public final class DbTestSupport {
	/**
	 * Set only after a successful build, so later pool() calls reuse the database; a failed build
	 * leaves it false and the next call tries again.
	 */
	private static boolean ready = false;

	public static synchronized DataBaseConnectionPool pool() throws Exception {
		if (!ready) {
			Hashtable conf = (Hashtable) new ConfigFileReader().readFile("conf/viewpoint.conf").get(ConfigFileReaderUtil.CONFIG_FILE_TABLE);
			String host = (String) conf.get("dbhost"), port = (String) conf.get("dbport");
			String user = SGMSUtil.decrypt((String) conf.get("dbuser")), password = SGMSUtil.decrypt((String) conf.get("dbpassword"));
			String db = System.getProperty("vp.db", "viewpoint_test");
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/", user, password);
					Statement s = c.createStatement()) {
				// Dropping the database first gives each test run an empty one.
				s.execute("DROP DATABASE IF EXISTS " + db);
				s.execute("CREATE DATABASE " + db);
				s.execute("USE " + db);
				File[] files = new File("src/main/resources/sql").listFiles((d, n) -> n.endsWith(".sql"));
				// Sorted by file name, so the scripts run in that order.
				Arrays.sort(files);
				for (File f : files) {
					runScript(s, new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				}
			}
			// Set only after the schema is loaded, so the pool's first connections see the
			// finished database.
			DataBaseConnectionPool.setHost(host);
			DataBaseConnectionPool.setPort(port);
			DataBaseConnectionPool.setUser(user);
			DataBaseConnectionPool.setPassWord(password);
			DataBaseConnectionPool.setDataBase(db);
			DataBaseConnectionPool.setDataBaseType(DataBaseConnectionPool.MYSQL);
			DataBaseConnectionPool.setMaxConnections(10);
			ready = true;
		}
		return DataBaseConnectionPool.getReference();
	}

	/** Runs a script of statements ended by ';' (or by the delimiter a DELIMITER line sets). */
	private static void runScript(Statement s, String script) throws Exception {
		// A DELIMITER line changes the end marker and is not executed: "DELIMITER //" sets "//",
		// since substring(10) drops the ten characters of "DELIMITER ". Blank lines and "--" lines
		// are skipped only between statements and are kept inside one. A statement ends at the
		// first line whose trimmed text ends with the delimiter. The delimiter is cut off before
		// the statement runs, so "END//" runs as "...END". Text after the last delimiter is not
		// run.
		String delimiter = ";";
		StringBuilder stmt = new StringBuilder();
		for (String line : script.split("\n")) {
			if (line.trim().toUpperCase().startsWith("DELIMITER ")) {
				delimiter = line.trim().substring(10).trim();
				continue;
			}
			if (stmt.length() == 0 && (line.trim().startsWith("--") || line.trim().isEmpty())) {
				continue;
			}
			stmt.append(line).append('\n');
			if (line.trim().endsWith(delimiter)) {
				String sql = stmt.toString().trim();
				s.execute(sql.substring(0, sql.length() - delimiter.length()));
				stmt.setLength(0);
			}
		}
	}

	/** The repo's config for the test database with this installDir, written there: a program's configfile=. */
	public static Path config(Path installDir) throws Exception {
		List<String> conf = new ArrayList<String>();
		// The existing dbname and installDir lines are dropped, so the appended ones are the only
		// ones.
		for (String line : Files.readAllLines(Path.of("conf/viewpoint.conf"))) {
			if (!line.startsWith("dbname") && !line.startsWith("installDir")) {
				conf.add(line);
			}
		}
		// The test database name is written Base64-encoded.
		conf.add("dbname=" + Base64.getEncoder().encodeToString(System.getProperty("vp.db", "viewpoint_test").getBytes()));
		conf.add("installDir=" + installDir);
		return Files.write(installDir.resolve("viewpoint.conf"), conf);
	}

	/** installDir laid out as README says: the repo's install/ copied in. */
	public static synchronized Path installDir() throws Exception {
		Path from = Path.of("install"), to = Path.of(ViewpointUtil.getInstallDir());
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a folder before its contents, so each target folder exists before
			// files are copied into it; REPLACE_EXISTING lets repeated calls overwrite.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}

	/** Hands the schedule to VPScheduleHandler as a send-now id, as the scheduler does, and gives its status once it has run. */
	public static String dispatch(int id) throws Exception {
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(id);
		new VPScheduleHandler(1).doAction(ids, 2);
		String status = null;
		// Polls every 100 ms for up to 600 tries, about a minute, until the status is set and is
		// neither InQueue nor Progress. On timeout the last status read is returned, which may
		// still be one of those or null.
		for (int i = 0; i < 600 && (status == null || status.equals("InQueue") || status.equals("Progress")); i++) {
			Thread.sleep(100);
			status = value("SELECT last_status FROM vp_email_receivers WHERE id = " + id);
		}
		return status;
	}

	/** A loopback web server answering every request with this status, the scheduler's (webserverPort) until closed. */
	public static AutoCloseable webServer(int status) throws Exception {
		SGMSUtil params = new SGMSUtil(pool());
		String port = params.getCosmoParam("webserverPort");
		// Port 0 takes a free port, which is then written to webserverPort; closing stops the
		// server and writes the old port back.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		web.start();
		params.setCosmoParam("webserverPort", String.valueOf(web.getAddress().getPort()));
		return () -> {
			web.stop(0);
			params.setCosmoParam("webserverPort", port);
		};
	}

	public static void exec(String... sqls) throws Exception {
		Connection c = pool().requestConnection();
		// The statements run in order on one statement object and stop at the first that fails;
		// the connection is freed either way.
		try (Statement s = c.createStatement()) {
			for (String sql : sqls) {
				s.execute(sql);
			}
		} finally {
			pool().freeConnection(c);
		}
	}

	/** The first column of the first row, as text (null when there is no row). */
	public static String value(String sql) throws Exception {
		Connection c = pool().requestConnection();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		} finally {
			pool().freeConnection(c);
		}
	}
}
