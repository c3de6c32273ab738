/*
 * Summarizes a single syslog file, whose lines cover every module, once for the whole class, then
 * reads each module's summary tables. Two units use time zone 0, so the local hours in the rows
 * equal the UTC hours of the lines. Three helpers turn a report's rows into one comma-joined
 * string through GROUP_CONCAT, so each test compares a single value. The uptime test runs its own
 * handler passes on top of the rows that @BeforeAll writes.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SharedUtils;

import static com.dalvivik.viewpoint.DbTestSupport.config;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static com.dalvivik.viewpoint.summarizedata.service.RawSyslogHandlerTest.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One file with events for every module, then each module's summary rows. */
class SummarizeModulesTest {
	static final String SN = "0017C5AA0010";

	@BeforeAll
	static void summarizeOneFile() throws Exception {
		pool();
		// The second unit's uptime rows exist so the uptime counts can show they are left out.
		// SN's rows include both 'down' and 'DOWN'.
		exec("INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('" + SN + "', 0, '', 1), ('0017C5AA0011', 0, '', 1)",
				"INSERT INTO UNITUPTIMESTATS (serial, event_time, status) VALUES ('" + SN + "', UTC_TIMESTAMP() - INTERVAL 150 MINUTE, 'down'),"
						+ " ('" + SN + "', UTC_TIMESTAMP() - INTERVAL 140 MINUTE, 'up'), ('" + SN + "', UTC_TIMESTAMP() - INTERVAL 20 MINUTE, 'DOWN'),"
						+ " ('0017C5AA0011', UTC_TIMESTAMP() - INTERVAL 30 MINUTE, 'down'), ('0017C5AA0011', UTC_TIMESTAMP() - INTERVAL 10 MINUTE, 'up')");
		String t = "2024-05-20 ";
		Path dir = Files.createTempDirectory("syslog");
		// Handler index 9 is used. The lines are not in time order.
		RawSyslogHandlerTest.handler(dir, 9).processFile(RawSyslogHandlerTest.write(dir, "ax_modules",
				line(SN, t + "09:00:00", "c=1024 m=537 msg=\"Connection Closed\" src=192.168.1.10:51432:X0 dst=93.184.216.34:80:X1 dstname=www.example.com"
						+ " proto=tcp/http sent=1200 rcvd=5400 arg=/index.html Category=\"News\" af_polid=3 af_polname=\"Allow Web\""),
				line(SN, t + "09:10:00", "c=1024 m=537 msg=\"Connection Closed\" src=192.168.1.11:40000:X0 dst=198.51.100.7:21:X1 dstname=ftp.example.org"
						+ " proto=tcp/ftp sent=100 rcvd=900 af_polid=3"),
				line(SN, t + "10:00:00", "c=1024 m=537 msg=\"Connection Closed\" src=192.168.1.12:40001:X0 dst=198.51.100.25:25:X1 dstname=mail.example.org"
						+ " proto=tcp/smtp sent=500 rcvd=20"),
				line(SN, t + "09:30:00", "pri=3 c=4 m=14 msg=\"Web site access denied\" src=192.168.1.10:51500:X0 dst=192.0.2.66:80:X1"
						+ " dstname=bad.example.net Category=\"Gambling\""),
				line(SN, t + "09:31:00", "c=1 m=236 msg=\"Administrator login allowed\" src=192.168.1.2:0:X0 usr=admin"),
				line(SN, t + "09:32:00", "c=1 m=29 msg=\"User login allowed\" src=192.168.1.10:0:X0 usr=jdoe"),
				line(SN, t + "09:33:00", "c=1 m=30 msg=\"User login denied - bad password\" src=192.168.1.13:0:X0 usr=bob"),
				line(SN, t + "09:40:00", "c=32 m=82 msg=\"Possible port scan detected\" src=198.51.100.99:0:X1 dst=203.0.113.1:0:X1"),
				line(SN, t + "09:44:00", "c=64 m=36 msg=\"TCP packet dropped\" src=198.51.100.99:5000:X1"),
				line(SN, t + "09:41:00", "c=33 m=608 msg=\"IPS Detection Alert: WEB-ATTACKS\" sid=1234 ipspri=1 ipscat=\"WEB-ATTACKS\""
						+ " src=198.51.100.99:4000:X1 dst=192.168.1.10:80:X0"),
				line(SN, t + "09:42:00", "c=34 m=809 msg=\"Gateway Anti-Virus Alert: EICAR\" src=93.184.216.34:80:X1 dst=192.168.1.10:51432:X0"),
				line(SN, t + "09:43:00", "c=35 m=794 msg=\"Anti-Spyware Detection Alert: Adware.X\" sid=55 spypri=2 spycat=\"Adware\""
						+ " src=93.184.216.34:80:X1 dst=192.168.1.10:51432:X0"),
				line(SN, t + "09:45:00", "c=16384 m=537 msg=\"Connection Closed\" vpnpolicy=\"Branch Tunnel\" src=10.1.1.5:5000:X2 dst=192.168.1.20:443:X0"
						+ " proto=tcp/https sent=4000 rcvd=8000 af_polid=3"),
				line(SN, t + "09:46:00", "c=1 m=793 msg=\"Application Firewall Alert\" af_polid=3 sigid=9 src=192.168.1.10:51432:X0"
						+ " dst=93.184.216.34:80:X1 usr=jdoe")));
	}

	/** "name:events:bytes" rows of the report in a summary table, ordered by name. */
	static String rows(String table, int reportId) throws Exception {
		// CONCAT_WS skips NULL columns, and GROUP_CONCAT joins rows with commas in host_ip order.
		return value("SELECT GROUP_CONCAT(CONCAT_WS(':', t.host_ip, t.events, t.bytes) ORDER BY t.host_ip) FROM " + table + " t"
				+ " JOIN VP_FIREWALL_REPORTS fr ON fr.id = t.firewall_report_id JOIN VP_FIREWALLS f ON f.id = fr.firewall_id"
				+ " WHERE f.serial_number = '" + SN + "' AND fr.report_id = " + reportId);
	}

	/** "summary>detail:events:bytes:category" rows of a top report, ordered. */
	static String top(int reportId) throws Exception {
		// Each summary row is repeated once per detail row, and rows are ordered by summary, then
		// detail.
		return value("SELECT GROUP_CONCAT(CONCAT(t.host_ip, '>', CONCAT_WS(':', d.host_ip, d.events, d.bytes, d.category_name)) ORDER BY t.host_ip, d.host_ip)"
				+ " FROM VP_TOP_SUMMARY t JOIN VP_TOP_DETAIL d ON d.top_summary_id = t.id JOIN VP_FIREWALL_REPORTS fr ON fr.id = t.firewall_report_id"
				+ " JOIN VP_FIREWALLS f ON f.id = fr.firewall_id WHERE f.serial_number = '" + SN + "' AND fr.report_id = " + reportId);
	}

	static String byCategory(int reportId) throws Exception {
		// There is no ORDER BY, so a check with more than one row here could depend on the
		// database's row order.
		return value("SELECT GROUP_CONCAT(CONCAT_WS(':', msg_text, category, priority, src_host_ip, dst_host_ip, event)) FROM VP_BY_CATEGORY_SUMMARY t"
				+ " JOIN VP_FIREWALL_REPORTS fr ON fr.id = t.firewall_report_id JOIN VP_FIREWALLS f ON f.id = fr.firewall_id"
				+ " WHERE f.serial_number = '" + SN + "' AND fr.report_id = " + reportId);
	}

	@Test
	void bandwidth() throws Exception {
		// Hour 09 holds the http line (1200+5400 = 6600) and the ftp line (100+900 = 1000), making
		// 2 events and 7600 bytes. Hour 10 holds smtp, 500+20 = 520. The 09:45 VPN connection is
		// not in report 10, or hour 09 would reach 19600.
		assertEquals("09:2:7600,10:1:520", rows("VP_HOURLY_SUMMARY", 10));
		// Only the http line has a Category field. The lines without one get N/A.
		assertEquals("192.168.1.10>www.example.com:1:6600:News,192.168.1.11>ftp.example.org:1:1000:N/A,192.168.1.12>mail.example.org:1:520:N/A", top(30));
	}

	/**
	 * Each status row of the unit, not another unit's, counts once, in the first pass after it is written, whether that
	 * pass has no file or two files of the unit: all of them (655) and the down ones (659).
	 */
	@Test
	void upDownStatus() throws Exception {
		// The handler reads its settings from a config written under a fresh install folder, and
		// its syslog input folder lies under that same folder.
		Path install = Files.createTempDirectory("install");
		SyslogHandler handler = new SyslogHandler();
		handler.readConfigFile(new String[] {"configfile=" + config(install)});
		handler.start();
		try {
			// the first pass, without files, counts the rows written before it
			for (int i = 0; i < 60 && (handler.getSummarizerTimer().isRunning() || value("SELECT lastSummaryUTC FROM SUMMARIZERS WHERE lastSummaryUTC IS NOT NULL") == null); i++) {
				Thread.sleep(500);
			}
			// This row is written after the first pass, so only the second pass can count it.
			exec("INSERT INTO UNITUPTIMESTATS (serial, event_time, status) VALUES ('" + SN + "', UTC_TIMESTAMP(), 'up')");
			// lines of no report
			RawSyslogHandlerTest.write(install.resolve("syslog"), "ax_1", line(SN, "2024-05-21 00:00:00", "c=0"));
			RawSyslogHandlerTest.write(install.resolve("syslog"), "ax_2", line(SN, "2024-05-21 01:00:00", "c=0"));
			// This pass runs on the calling thread and sees two files of the unit, yet each status
			// row must still be counted once.
			handler.summarize();
		} finally {
			handler.stop();
			// INSTALL_PATH is static, so it is cleared for the tests that follow.
			SharedUtils.INSTALL_PATH = null;
		}
		// Three rows from setup plus one inserted above make 4. The other unit's two rows are not
		// counted.
		assertEquals("4", RawSyslogHandlerTest.hourly(SN, 655, "events"));
		// 'down' and 'DOWN' both count as down, giving 2.
		assertEquals("2", RawSyslogHandlerTest.hourly(SN, 659, "events"));
	}

	@Test
	void services() throws Exception {
		// Rows are keyed by protocol name: ftp 1000, http 6600, smtp 520. The VPN's https
		// connection shows up in report 515 instead.
		assertEquals("FTP:1:1000,HTTP:1:6600,SMTP:1:520", rows("VP_SERVICE_SUMMARY", 60));
	}

	@Test
	void webUsage() throws Exception {
		// Only the http connection counts as web usage: 6600 bytes in hour 09.
		assertEquals("09:1:6600", rows("VP_HOURLY_SUMMARY", 70));
		// Report 80 lists sites with their hosts and no category. Report 100 lists hosts with
		// their sites and the News category.
		assertEquals("www.example.com>192.168.1.10:1:6600:N/A", top(80));
		assertEquals("192.168.1.10>www.example.com:1:6600:News", top(100));
		// The full URL is dstname followed by arg.
		assertEquals("www.example.com/index.html", value("SELECT full_url FROM VP_SITE_DETAIL s JOIN VP_FIREWALL_REPORTS fr ON fr.id = s.firewall_report_id"
				+ " JOIN VP_FIREWALLS f ON f.id = fr.firewall_id WHERE f.serial_number = '" + SN + "'"));
	}

	@Test
	void blockedSites() throws Exception {
		// A denied site carries no bytes, so every byte count here is 0.
		assertEquals("09:1:0", rows("VP_HOURLY_SUMMARY", 120));
		assertEquals("bad.example.net>192.168.1.10:1:0:N/A", top(130));
		assertEquals("192.168.1.10>bad.example.net:1:0:Gambling", top(150));
		// Report 155 counts events per blocked site name and category.
		assertEquals("bad.example.net:Gambling:1", value("SELECT CONCAT_WS(':', t.host_name, t.category_name, t.events) FROM VP_TOP_REPORT_SUMMARY t"
				+ " JOIN VP_FIREWALL_REPORTS fr ON fr.id = t.firewall_report_id JOIN VP_FIREWALLS f ON f.id = fr.firewall_id"
				+ " WHERE f.serial_number = '" + SN + "' AND fr.report_id = 155"));
	}

	@Test
	void ftpAndMail() throws Exception {
		// Report 170 holds the ftp connection alone: 100+900 = 1000 bytes in hour 09.
		assertEquals("09:1:1000", rows("VP_HOURLY_SUMMARY", 170));
		assertEquals("192.168.1.12>mail.example.org:1:520:N/A", top(210));
	}

	@Test
	void logins() throws Exception {
		// Each login kind has its own report, keyed by usr: allowed user logins in 290,
		// administrator logins in 300 and denied logins in 310.
		assertEquals("jdoe:1:0", rows("VP_LOGIN_SUMMARY", 290));
		assertEquals("admin:1:0", rows("VP_LOGIN_SUMMARY", 300));
		assertEquals("bob:1:0", rows("VP_LOGIN_SUMMARY", 310));
	}

	@Test
	void attacks() throws Exception {
		assertEquals("09:1:0", rows("VP_HOURLY_SUMMARY", 230));
		// The port-scan line has no pri field, and its priority is stored as 0.
		assertEquals("Possible port scan detected:Attack:0:198.51.100.99:203.0.113.1:1", byCategory(240));
		assertEquals("09:1:0", rows("VP_HOURLY_SUMMARY", 260));
	}

	@Test
	void intrusionsVirusesSpyware() throws Exception {
		// Category and priority come from ipscat and ipspri for intrusions, and from spycat and
		// spypri for spyware. The virus line has neither field and gets category Virus with
		// priority 0.
		assertEquals("IPS Detection Alert: WEB-ATTACKS:WEB-ATTACKS:1:198.51.100.99:192.168.1.10:1", byCategory(620));
		assertEquals("Gateway Anti-Virus Alert: EICAR:Virus:0:93.184.216.34:192.168.1.10:1", byCategory(955));
		assertEquals("Anti-Spyware Detection Alert: Adware.X:Adware:2:93.184.216.34:192.168.1.10:1", byCategory(985));
	}

	@Test
	void vpn() throws Exception {
		// The VPN connection counts 4000+8000 = 12000 bytes. It is grouped by its vpnpolicy name
		// in 500 and by https in 515.
		assertEquals("09:1:12000", rows("VP_HOURLY_SUMMARY", 320));
		assertEquals("Branch Tunnel:1:12000", rows("VP_BY_POLICY_SUMMARY", 500));
		assertEquals("HTTPS:1:12000", rows("VP_SERVICE_SUMMARY", 515));
	}

	@Test
	void connectionsWithTheirPolicies() throws Exception {
		String events = "FROM VP_CONNECTION_EVENTS e JOIN VP_APPL_DTS a ON a.ID = e.appl_dt_id JOIN PARAMS p ON p.id = a.PARAMS_ID WHERE p.serial = '" + SN + "'";
		// the connection without an app-firewall policy is left out (DEV_USE_CONN_DAO is not set)
		assertEquals("3", value("SELECT COUNT(*) " + events));
		// The three connections that carry af_polid=3 are http 6600, ftp 1000 and the VPN's 12000,
		// which add up to 19600.
		assertEquals("19600", value("SELECT SUM(e.tx_bytes + e.rx_bytes) " + events));
		// Only the first line names the policy, yet all three connections are linked to 'Allow
		// Web' through af_polid 3.
		assertEquals("3", value("SELECT COUNT(*) FROM VPAPPFW_CONNECTION_POLICIES c JOIN VPAPPFW_POLICIES p ON p.ID = c.policy_id"
				+ " WHERE p.NAME = 'Allow Web' AND c.connection_event_id IN (SELECT e.id " + events + ")"));
	}

	@Test
	void appFirewall() throws Exception {
		String adt = "(SELECT a.ID FROM VP_APPL_DTS a JOIN PARAMS p ON p.id = a.PARAMS_ID WHERE p.serial = '" + SN + "')";
		assertEquals("192.168.1.10:9:1", value("SELECT CONCAT_WS(':', src_host, signature_id, events) FROM VPAPPFW_EVENTS WHERE appl_dt_id IN " + adt));
		assertEquals("09:1", value("SELECT CONCAT_WS(':', LPAD(event_hour, 2, '0'), total) FROM VPAPPFW_HOURLY_TOTALS WHERE appl_dt_id IN " + adt));
		assertEquals("1", value("SELECT total FROM VPAPPFW_DAILY_TOTALS WHERE appl_dt_id IN " + adt));
	}
}
