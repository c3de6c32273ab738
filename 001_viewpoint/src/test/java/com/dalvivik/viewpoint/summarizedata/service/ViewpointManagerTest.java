package com.dalvivik.viewpoint.summarizedata.service;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

class ViewpointManagerTest {
	private static String daysAgo(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	private ViewpointManager manager() throws Exception {
		return new ViewpointManager(pool(), 0, ThisSummarizer.getInstance().getIPInString());
	}

	@Test
	void registersTheSummarizerOnceAndReadsItsIdBack() throws Exception {
		manager();
		manager();
		String ip = ThisSummarizer.getInstance().getIPInString();
		assertEquals("1", value("SELECT COUNT(*) FROM SUMMARIZERS WHERE ipAddress = '" + ip + "'"));
		assertEquals(value("SELECT summarizerID FROM SUMMARIZERS WHERE ipAddress = '" + ip + "'"),
				String.valueOf(ThisSummarizer.getInstance().getSummarizerID()));
		assertEquals("not running", value("SELECT summarization_status FROM SUMMARIZERS WHERE ipAddress = '" + ip + "'"));
	}

	@Test
	void getsOrCreatesFirewallReportDateAndFirewallReportIds() throws Exception {
		ViewpointManager vm = manager();
		String fw = vm.getVPFirewallID("0017C5000001", "10.1.1.1");
		String date = vm.getReportDateID("2024-05-18");
		String report = vm.getFirewallReportID(fw, date, "10");
		vm.clear();
		assertEquals(fw, vm.getVPFirewallID("0017C5000001", "10.1.1.1"));
		assertEquals(date, vm.getReportDateID("2024-05-18"));
		assertEquals(report, vm.getFirewallReportID(fw, date, "10"));
		assertEquals("1", value("SELECT COUNT(*) FROM VP_FIREWALLS WHERE serial_number = '0017C5000001'"));
		assertEquals("1", value("SELECT COUNT(*) FROM VP_REPORT_DATES WHERE report_date = '2024-05-18'"));
		assertEquals(report, value("SELECT id FROM VP_FIREWALL_REPORTS WHERE firewall_id = " + fw + " AND report_date_id = " + date + " AND report_id = 10"));
	}

	@Test
	void summaryWriterInsertsThenAddsCounts() throws Exception {
		ViewpointManager vm = manager();
		HourlySummData data = new HourlySummData();
		data.setEvents(3);
		data.setBytes(1200);
		HashMap<String, HourlySummData> rows = new HashMap<>();
		rows.put("192.168.1.10", data);
		String[] keyFields = {"firewall_report_id"}, keyValues = {"9001"};
		String[] fields = {"host_ip", "events", "bytes"};
		vm.updateVPSummarizedInfo(keyFields, keyValues, fields, rows, keyFields, keyValues, "vp_top_summary");
		vm.updateVPSummarizedInfo(keyFields, keyValues, fields, rows, keyFields, keyValues, "vp_top_summary");
		assertEquals("1", value("SELECT COUNT(*) FROM VP_TOP_SUMMARY WHERE firewall_report_id = 9001"));
		assertEquals("6/2400", value("SELECT CONCAT(events, '/', bytes) FROM VP_TOP_SUMMARY WHERE firewall_report_id = 9001 AND host_ip = '192.168.1.10'"));
	}

	@Test
	void summaryRetentionDeletesOnlyDatesPastTheSerialsDays() throws Exception {
		ViewpointManager vm = manager();
		exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, summary_days_to_keep, raw_days_to_keep) VALUES ('0017C5000002', 30, -1)");
		String fw = vm.getVPFirewallID("0017C5000002", "10.1.1.2");
		String oldDate = vm.getReportDateID(daysAgo(40)), newDate = vm.getReportDateID(daysAgo(2));
		String oldReport = vm.getFirewallReportID(fw, oldDate, "10"), newReport = vm.getFirewallReportID(fw, newDate, "10");
		exec("INSERT INTO VP_HOURLY_SUMMARY (firewall_report_id, host_ip, events, bytes) VALUES (" + oldReport + ", '1', 1, 1), (" + newReport + ", '1', 1, 1)");
		vm.deleteSummaryData(null);
		assertEquals("0", value("SELECT COUNT(*) FROM VP_HOURLY_SUMMARY WHERE firewall_report_id = " + oldReport));
		assertEquals("1", value("SELECT COUNT(*) FROM VP_HOURLY_SUMMARY WHERE firewall_report_id = " + newReport));
		assertNull(value("SELECT id FROM VP_FIREWALL_REPORTS WHERE id = " + oldReport));
		assertEquals("0", value("SELECT summary_available FROM VP_REPORT_DATES WHERE id = " + oldDate));
		assertEquals("1", value("SELECT summary_available FROM VP_REPORT_DATES WHERE id = " + newDate));
	}

	@Test
	void rawRetentionDropsTheSerialsOldRawTables() throws Exception {
		ViewpointManager vm = manager();
		String oldDay = daysAgo(20), newDay = daysAgo(1);
		String oldDb = "rawsyslogdb_" + oldDay.replace("-", ""), newDb = "rawsyslogdb_" + newDay.replace("-", "");
		exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, summary_days_to_keep, raw_days_to_keep) VALUES ('0017C5000003', -1, 10)",
				"INSERT INTO VP_REPORT_DATES (report_date, raw_available, summary_available) VALUES ('" + oldDay + "', 1, 0), ('" + newDay + "', 1, 1)",
				"CREATE DATABASE IF NOT EXISTS " + oldDb, "CREATE TABLE " + oldDb + ".t_0017C5000003 (line TEXT)",
				"CREATE DATABASE IF NOT EXISTS " + newDb, "CREATE TABLE " + newDb + ".t_0017C5000003 (line TEXT)");
		try {
			vm.deleteRawDatabase();
			assertNull(value("SELECT schema_name FROM information_schema.schemata WHERE schema_name = '" + oldDb + "'"));
			assertEquals("t_0017c5000003", value("SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema = '" + newDb + "'"));
			assertNotEquals("1", value("SELECT raw_available FROM VP_REPORT_DATES WHERE report_date = '" + oldDay + "'"));
		} finally {
			exec("DROP DATABASE IF EXISTS " + oldDb, "DROP DATABASE IF EXISTS " + newDb);
		}
	}

	@Test
	void aPoolWithoutConnectionsGivesItsSqlErrorToTheCaller() throws Exception {
		ViewpointManager vm = manager();
		HashMap<String, HourlySummData> rows = new HashMap<>();
		rows.put("1|10.0.0.1", new HourlySummData());
		String[] keyFields = {"firewall_report_id"}, keyValues = {"9003"};
		pool().releaseConnectionPool();
		DataBaseConnectionPool.setDataBaseURL("jdbc:mariadb://127.0.0.1:1/none");
		try {
			assertThrows(SQLException.class, () -> vm.getVPFirewallID("0017C5000009", "10.1.1.9"));
			assertThrows(SQLException.class, () -> vm.getReportDateID("2024-05-19"));
			assertThrows(SQLException.class, () -> vm.getFirewallReportID("1", "1", "20"));
			assertThrows(SQLException.class, () -> vm.updateVPReportHostSummarizedInfoForCategory(keyFields, keyValues,
					new String[] {"events", "bytes", "category_name"}, rows, keyFields, keyValues, "VP_TOP_REPORT_SUMMARY"));
			assertThrows(SQLException.class, () -> vm.updateVPSummarizedInfoForByCategory(keyFields, keyValues,
					new String[] {"host_ip", "events", "bytes"}, rows, keyFields, keyValues, "vp_top_summary", false));
		} finally {
			DataBaseConnectionPool.setDataBaseURL(null);
		}
	}
}
