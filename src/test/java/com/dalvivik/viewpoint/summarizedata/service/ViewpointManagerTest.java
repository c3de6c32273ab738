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
	/**
	 * days is widened to long before it is multiplied, so large counts cannot overflow int. The
	 * date is formatted in the default time zone.
	 */
	private static String daysAgo(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	private ViewpointManager manager() throws Exception {
		// Every manager is built with index 0 on this host's IP.
		return new ViewpointManager(pool(), 0, ThisSummarizer.getInstance().getIPInString());
	}

	@Test
	void registersTheSummarizerOnceAndReadsItsIdBack() throws Exception {
		manager();
		// Building a second manager must not add a second SUMMARIZERS row for the same IP.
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
		// After clear, the same calls must find the existing rows. The counts below show nothing
		// was inserted twice.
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
		// The same data is written twice to one key, so the counts are added into one row: 3+3 = 6
		// events and 1200+1200 = 2400 bytes.
		vm.updateVPSummarizedInfo(keyFields, keyValues, fields, rows, keyFields, keyValues, "vp_top_summary");
		assertEquals("1", value("SELECT COUNT(*) FROM VP_TOP_SUMMARY WHERE firewall_report_id = 9001"));
		assertEquals("6/2400", value("SELECT CONCAT(events, '/', bytes) FROM VP_TOP_SUMMARY WHERE firewall_report_id = 9001 AND host_ip = '192.168.1.10'"));
	}

	@Test
	void summaryRetentionDeletesOnlyDatesPastTheSerialsDays() throws Exception {
		ViewpointManager vm = manager();
		// The serial keeps 30 days of summaries. Its raw_days_to_keep of -1 is set here only to
		// isolate the summary deletion.
		exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, summary_days_to_keep, raw_days_to_keep) VALUES ('0017C5000002', 30, -1)");
		String fw = vm.getVPFirewallID("0017C5000002", "10.1.1.2");
		// The date 40 days back is past the 30-day limit, while the date 2 days back is within it.
		String oldDate = vm.getReportDateID(daysAgo(40)), newDate = vm.getReportDateID(daysAgo(2));
		String oldReport = vm.getFirewallReportID(fw, oldDate, "10"), newReport = vm.getFirewallReportID(fw, newDate, "10");
		exec("INSERT INTO VP_HOURLY_SUMMARY (firewall_report_id, host_ip, events, bytes) VALUES (" + oldReport + ", '1', 1, 1), (" + newReport + ", '1', 1, 1)");
		vm.deleteSummaryData(null);
		assertEquals("0", value("SELECT COUNT(*) FROM VP_HOURLY_SUMMARY WHERE firewall_report_id = " + oldReport));
		assertEquals("1", value("SELECT COUNT(*) FROM VP_HOURLY_SUMMARY WHERE firewall_report_id = " + newReport));
		assertNull(value("SELECT id FROM VP_FIREWALL_REPORTS WHERE id = " + oldReport));
		// Deleting an old date's summaries sets its summary_available to 0, and the newer date
		// keeps 1.
		assertEquals("0", value("SELECT summary_available FROM VP_REPORT_DATES WHERE id = " + oldDate));
		assertEquals("1", value("SELECT summary_available FROM VP_REPORT_DATES WHERE id = " + newDate));
	}

	@Test
	void rawRetentionDropsTheSerialsOldRawTables() throws Exception {
		ViewpointManager vm = manager();
		String oldDay = daysAgo(20), newDay = daysAgo(1);
		// The raw database name is the date without dashes, so 2024-05-18 becomes
		// rawsyslogdb_20240518.
		String oldDb = "rawsyslogdb_" + oldDay.replace("-", ""), newDb = "rawsyslogdb_" + newDay.replace("-", "");
		// With raw_days_to_keep 10, the database from 20 days back is past the limit and the one
		// from 1 day back is not.
		exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, summary_days_to_keep, raw_days_to_keep) VALUES ('0017C5000003', -1, 10)",
				"INSERT INTO VP_REPORT_DATES (report_date, raw_available, summary_available) VALUES ('" + oldDay + "', 1, 0), ('" + newDay + "', 1, 1)",
				"CREATE DATABASE IF NOT EXISTS " + oldDb, "CREATE TABLE " + oldDb + ".t_0017C5000003 (line TEXT)",
				"CREATE DATABASE IF NOT EXISTS " + newDb, "CREATE TABLE " + newDb + ".t_0017C5000003 (line TEXT)");
		try {
			vm.deleteRawDatabase();
			assertNull(value("SELECT schema_name FROM information_schema.schemata WHERE schema_name = '" + oldDb + "'"));
			// The table name is lowercased before it is compared.
			assertEquals("t_0017c5000003", value("SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema = '" + newDb + "'"));
			assertNotEquals("1", value("SELECT raw_available FROM VP_REPORT_DATES WHERE report_date = '" + oldDay + "'"));
		} finally {
			// Both databases are dropped even when an assertion fails, so a rerun can create them
			// again.
			exec("DROP DATABASE IF EXISTS " + oldDb, "DROP DATABASE IF EXISTS " + newDb);
		}
	}

	@Test
	void aPoolWithoutConnectionsGivesItsSqlErrorToTheCaller() throws Exception {
		ViewpointManager vm = manager();
		HashMap<String, HourlySummData> rows = new HashMap<>();
		rows.put("1|10.0.0.1", new HourlySummData());
		String[] keyFields = {"firewall_report_id"}, keyValues = {"9003"};
		// The pool is released and pointed at port 1, where no database answers, so every call
		// below must throw SQLException to the caller.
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
			// The URL is reset in finally so later pool use is not left pointing at the dead
			// address.
			DataBaseConnectionPool.setDataBaseURL(null);
		}
	}

	@Test
	void summaryWriterMatchesTheDestinationInterfaceToo() throws Exception {
		// The existing row has dst_host_ip 'X1', while the written row has an empty destination.
		exec("INSERT INTO VP_BY_CATEGORY_SUMMARY (firewall_report_id, msg_text, event, priority, src_host_ip, dst_host_ip) VALUES (9004, 'web', 5, 0, '', 'X1')");
		HourlySummData data = new HourlySummData();
		data.setEvents(3);
		HashMap<String, HourlySummData> rows = new HashMap<>();
		rows.put("web", data);
		String[] keyFields = {"firewall_report_id"}, keyValues = {"9004"};
		manager().updateVPSummarizedInfo(keyFields, keyValues, new String[] {"msg_text", "event", "priority", "src_host_ip", "dst_host_ip"},
				rows, keyFields, keyValues, "vp_by_category_summary");
		// The X1 row keeps its 5, so the writer matched on dst_host_ip as well and inserted a
		// separate row with 3.
		assertEquals("5", value("SELECT event FROM VP_BY_CATEGORY_SUMMARY WHERE firewall_report_id = 9004 AND dst_host_ip = 'X1'"));
		assertEquals("3", value("SELECT event FROM VP_BY_CATEGORY_SUMMARY WHERE firewall_report_id = 9004 AND dst_host_ip = ''"));
	}

	@Test
	void uptimeRetentionDeletesTheSerialsRowsPastItsDays() throws Exception {
		exec("INSERT INTO UNITUPTIMESTATS (serial, event_time, status) VALUES ('0017C5000006', '" + daysAgo(45) + " 10:00:00', '1'), ('0017C5000006', '" + daysAgo(2) + " 10:00:00', '1')");
		// With a limit of 40 days, the row from 45 days back goes and the row from 2 days back
		// stays.
		manager().deleteUnitUpTimeRawData("0017C5000006", 40);
		assertEquals("1", value("SELECT COUNT(*) FROM UNITUPTIMESTATS WHERE serial = '0017C5000006'"));
		assertEquals("1", value("SELECT COUNT(*) FROM UNITUPTIMESTATS WHERE serial = '0017C5000006' AND event_time > '" + daysAgo(3) + "'"));
	}

	@Test
	void summaryRetentionKeepsOtherSerialsApplianceDataOfTheDate() throws Exception {
		ViewpointManager vm = manager();
		// One date 45 days back falls past serial 4's 30 days but within serial 5's 60 days.
		exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, summary_days_to_keep, raw_days_to_keep) VALUES ('0017C5000004', 30, -1), ('0017C5000005', 60, -1)",
				"INSERT INTO PARAMS (serial) VALUES ('0017C5000004'), ('0017C5000005')");
		vm.getVPFirewallID("0017C5000004", "10.1.1.4");
		vm.getVPFirewallID("0017C5000005", "10.1.1.5");
		String date = vm.getReportDateID(daysAgo(45));
		String params = "SELECT id, " + date + " FROM PARAMS WHERE serial IN ('0017C5000004', '0017C5000005')";
		// The template takes an APPL_DTS table and a serial and selects that serial's ids from the
		// table.
		String ofSerial = " IN (SELECT a.ID FROM %s a JOIN PARAMS p ON p.id = a.PARAMS_ID WHERE p.serial = '%s')";
		// Both serials get ECM and SSL rows for the same report date, so the deletion has to tell
		// them apart by serial.
		exec("INSERT INTO VPECM_APPL_DTS (PARAMS_ID, REPORT_DATE_ID) " + params, "INSERT INTO VPSSL_APPL_DTS (PARAMS_ID, REPORT_DATE_ID) " + params,
				"INSERT INTO VPECM_SUMMARY (APPL_DT_ID) SELECT ID FROM VPECM_APPL_DTS WHERE REPORT_DATE_ID = " + date,
				"INSERT INTO VPSSL_DAILY_TOTALS (appl_dt_id) SELECT ID FROM VPSSL_APPL_DTS WHERE REPORT_DATE_ID = " + date);
		vm.deleteSummaryData(null);
		// Serial 5's child rows for the shared date survive, one in ECM and one in SSL.
		assertEquals("1", value("SELECT COUNT(*) FROM VPECM_SUMMARY WHERE APPL_DT_ID" + String.format(ofSerial, "VPECM_APPL_DTS", "0017C5000005")));
		assertEquals("1", value("SELECT COUNT(*) FROM VPSSL_DAILY_TOTALS WHERE appl_dt_id" + String.format(ofSerial, "VPSSL_APPL_DTS", "0017C5000005")));
		// Serial 4's APPL_DTS rows for that date are removed.
		assertEquals("0", value("SELECT COUNT(*) FROM VPECM_APPL_DTS WHERE PARAMS_ID IN (SELECT id FROM PARAMS WHERE serial = '0017C5000004')"));
	}
}
