/*
 * Tests RawSyslogHandler against the test database, using DbTestSupport for SQL. The helpers build
 * a unit's syslog line, write lines to a temp file, and make a handler whose archived and bad
 * folders sit beside that file. They also sum an hourly-summary column for one serial and report
 * id. The first test feeds a file, then a second file, and checks the firewall row, the report
 * date, the hourly sums, the raw table, the thread status and the archiving. The second test
 * checks how the scheduler ID changes the time zone answer for a unit.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RawSyslogHandlerTest {
	static final String SN = "0017C5AA0001";

	/** A line of a managed unit's syslog, with the given fields after the common ones. */
	static String line(String sn, String timeUTC, String fields) {
		// Every line carries the same fw address, which the first test expects to find stored as
		// the firewall's IP.
		return "id=firewall sn=" + sn + " time=\"" + timeUTC + "\" fw=203.0.113.1 " + fields;
	}

	static File write(Path dir, String name, String... lines) throws Exception {
		// Lines are joined with "\n" and have no trailing newline.
		return Files.write(dir.resolve(name), String.join("\n", lines).getBytes()).toFile();
	}

	static RawSyslogHandler handler(Path dir, int index) throws Exception {
		// The archived and bad paths point under dir, so the tests can look for moved files there.
		return new RawSyslogHandler(pool(), index, ThisSummarizer.getInstance().getIPInString(), null, null, null,
				dir.resolve("archived").toString(), dir.resolve("bad").toString());
	}

	static String hourly(String sn, int reportId, String column) throws Exception {
		// SUM covers every host row of the serial's report, so it is NULL when the report has no
		// rows.
		return value("SELECT SUM(h." + column + ") FROM VP_HOURLY_SUMMARY h JOIN VP_FIREWALL_REPORTS fr ON fr.id = h.firewall_report_id"
				+ " JOIN VP_FIREWALLS f ON f.id = fr.firewall_id WHERE f.serial_number = '" + sn + "' AND fr.report_id = " + reportId);
	}

	@Test
	void fileOfAManagedUnitBecomesRowsAndLeavesTheInputFolder() throws Exception {
		pool();
		// The raw table is dropped first, so the later row count starts from zero even if an
		// earlier run left lines behind.
		exec("DROP TABLE IF EXISTS rawsyslogdb_20240518.syslog_" + SN, "INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('" + SN + "', 4, '', 1)");
		Path dir = Files.createTempDirectory("syslog");
		String conn = "pri=6 c=1024 m=537 msg=\"Connection Closed\" src=192.168.1.10:51432:X0 dst=93.184.216.34:80:X1 proto=tcp/http";
		// 03:00 UTC is 23:00 of the day before in New York (time zone code 4)
		File first = write(dir, "ax_1", line(SN, "2024-05-19 03:00:01", conn + " sent=1200 rcvd=5400"),
				line(SN, "2024-05-19 03:30:00", conn + " sent=100 rcvd=0"),
				line("0017C5AA00FF", "2024-05-19 03:30:00", conn + " sent=1 rcvd=1"));
		// Index 7 is the thread ID that the PERF_SUMMARIZER_THREAD check below looks up.
		handler(dir, 7).processFile(first);

		assertEquals("203.0.113.1", value("SELECT ip_address FROM VP_FIREWALLS WHERE serial_number = '" + SN + "'"));
		// Both lines fall on the local day before their UTC day, so the report date is 2024-05-18.
		assertEquals("1", value("SELECT summary_available FROM VP_REPORT_DATES WHERE report_date = '2024-05-18'"));
		// Report 10 keys rows by local hour: 03:00 and 03:30 UTC become 23:00 and 23:30, both hour
		// 23.
		assertEquals("23", value("SELECT h.host_ip FROM VP_HOURLY_SUMMARY h JOIN VP_FIREWALL_REPORTS fr ON fr.id = h.firewall_report_id"
				+ " JOIN VP_FIREWALLS f ON f.id = fr.firewall_id WHERE f.serial_number = '" + SN + "' AND fr.report_id = 10"));
		assertEquals("2", hourly(SN, 10, "events"));
		// Only the two lines of SN count: 1200+5400+100+0 = 6700. The third line's serial is not
		// in PARAMS.
		assertEquals("6700", hourly(SN, 10, "bytes"));
		assertEquals("2", value("SELECT COUNT(*) FROM rawsyslogdb_20240518.syslog_" + SN));
		assertEquals("Idle", value("SELECT STATUS FROM PERF_SUMMARIZER_THREAD WHERE THREAD_ID = '7'"));
		assertFalse(first.exists());
		assertTrue(dir.resolve("archived/ax_1").toFile().exists());
		assertNull(value("SELECT id FROM VP_FIREWALLS WHERE serial_number = '0017C5AA00FF'"));

		// A new handler on a second file adds to the existing rows rather than replacing them:
		// 03:45 UTC is again hour 23, so the sums become 2+1 = 3 events and 6700+10+20 = 6730
		// bytes.
		handler(dir, 7).processFile(write(dir, "ax_2", line(SN, "2024-05-19 03:45:00", conn + " sent=10 rcvd=20")));
		assertEquals("3", hourly(SN, 10, "events"));
		assertEquals("6730", hourly(SN, 10, "bytes"));
	}

	@Test
	void unitBoundToAnotherSchedulerIsNotManagedHere() throws Exception {
		pool();
		exec("INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('0017C5AA0002', 0, '2', 1)");
		RawSyslogHandler handler = handler(Files.createTempDirectory("syslog"), 8);
		// The scheduler ID is a static field, set through reflection so the unit's slave_id '2'
		// differs from this scheduler's ID.
		java.lang.reflect.Field schedulerID = SyslogHandler.class.getDeclaredField("m_strSchedulerID");
		schedulerID.setAccessible(true);
		schedulerID.set(null, "1");
		try {
			assertEquals("-1", handler.getTimeZoneOffset("0017C5AA0002"));
		} finally {
			// The static is reset in finally so later tests see an empty scheduler ID.
			schedulerID.set(null, "");
		}
		// With no scheduler ID the unit is handled here, and its time zone code 0 gives "UTC".
		assertEquals("UTC", handler.getTimeZoneOffset("0017C5AA0002"));
	}
}
