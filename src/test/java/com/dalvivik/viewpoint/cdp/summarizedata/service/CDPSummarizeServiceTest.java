/*
 * Runs the CDP summarizer end to end against the test database and the cdp folder under the
 * install directory. call() parses a report dropped into in/ and totals its files per extension
 * and hour into the VPCDP tables. It then zips the raw file into archive/, or moves it to bad/
 * when it fails. Task, error handler and archiver all use module 5, which is how
 * DefaultErrorHandler routes a code such as 5111 back to CDPErrorHandler. Rows and folders persist
 * across tests, so every assertion filters by serial.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;
import com.dalvivik.viewpoint.cdp.model.CDPHourlySummary;
import com.dalvivik.viewpoint.cdp.summarizedata.dao.CDPHourlySummaryDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;
import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CDPSummarizeServiceTest {
	static final String SERIAL = "CDPTEST00001";
	static final Path CDP = Path.of(ViewpointUtil.getInstallDir(), "cdp");
	CDPSummarizeService task;

	@BeforeAll
	static void setUp() throws Exception {
		DbTestSupport.pool();
		// Registers the serial as a known unit; the DTS subquery finds the unit's day rows through
		// this PARAMS row.
		DbTestSupport.exec("INSERT INTO PARAMS (serial, timezone) VALUES ('" + SERIAL + "', 0)");
		DbTestSupport.installDir();
		// Removes folders and files left by earlier runs so sums and zip entries start empty.
		// Nothing here recreates cdp/in, so writes into it rely on the service having made that
		// folder by the time a test runs.
		deleteTree(CDP);
		CDPErrorHandler handler = new CDPErrorHandler();
		handler.setModuleID(5);
		DefaultErrorHandler.getInstance().registerErrorHandler(handler, 5);
	}

	/** A loaded module, as SummarizerTaskManager makes it; its first run also runs the archiver. */
	@BeforeEach
	void loadModule() {
		task = new CDPSummarizeService();
		task.setModuleID(5);
		task.load();
	}

	public static void deleteTree(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> all = Files.walk(dir)) {
				// Reverse order puts children before their parents, so each folder is already
				// empty when File.delete reaches it. Failed deletes are ignored, and a missing
				// root does nothing.
				all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * One agent with three files. a.doc and b.DOC count together under doc (100 + 50 = 150, count
	 * 2), and c.xyz counts under OTHERS (7). Their two distinct timestamps give two hour rows.
	 */
	static final String REPORT = "<CDPReport serial=\"" + SERIAL + "\" name=\"CDP-01\" ts=\"1704448800000\" total_capacity=\"500000\" used_capacity=\"1200\">\n"
			+ "  <Agent name=\"pc-01\" quota=\"10000\" quota_used=\"2000\" policy=\"Default\">\n"
			+ "    <File ts=\"1704448800000\" folder=\"C:\\Users\\alice\" name=\"a.doc\" size=\"100\" op=\"backup\"/>\n"
			+ "    <File ts=\"1704452400000\" folder=\"C:\\Users\\alice\" name=\"b.DOC\" size=\"50\" op=\"backup\"/>\n"
			+ "    <File ts=\"1704452400000\" folder=\"C:\\tmp\" name=\"c.xyz\" size=\"7\" op=\"delete\"/>\n"
			+ "  </Agent>\n</CDPReport>\n";

	/** The unit's day rows (VPCDP_APPL_DTS ids). */
	static final String DTS = "(SELECT d.ID FROM VPCDP_APPL_DTS d JOIN PARAMS p ON CAST(p.id AS CHAR) = d.PARAMS_ID WHERE p.serial = '" + SERIAL + "')";

	static String sum(String column, String extension) throws Exception {
		return DbTestSupport.value("SELECT SUM(" + column + ") FROM VPCDP_DAILY_SUMMARY WHERE APPL_DTS_ID IN " + DTS + " AND EXTENSION = '" + extension + "'");
	}

	@Test
	void cdpFilesOfOneDayAreSummarizedArchivedAndAddUp() throws Exception {
		// The name follows the CDP_<serial>_<date>_<time>.xml pattern the service reads from in/.
		Files.writeString(CDP.resolve("in/CDP_" + SERIAL + "_01052024_100000.xml"), REPORT);
		task.call();
		String details = " WHERE DAILY_SUMMARY_ID IN (SELECT ID FROM VPCDP_DAILY_SUMMARY WHERE APPL_DTS_ID IN " + DTS + ")";

		assertEquals("150", sum("FILE_SIZE", "doc"));
		assertEquals("2", sum("FILE_COUNT", "doc"));
		assertEquals("7", sum("FILE_SIZE", "OTHERS"));
		assertEquals("3", DbTestSupport.value("SELECT COUNT(*) FROM VPCDP_DAILY_DETAILS" + details));
		assertEquals("2024-01-05 10:00:00", DbTestSupport.value("SELECT MIN(DTIME) FROM VPCDP_DAILY_DETAILS" + details));
		assertEquals("500000", DbTestSupport.value("SELECT TOTAL_CAPACITY FROM VPCDP_APPL_DAILY_STATUS WHERE APPL_DTS_ID IN " + DTS));
		// The agent status row joins the summary rows through the VPCDP_AGENTS id, as the report reads it.
		assertEquals("2000", DbTestSupport.value("SELECT MAX(a.USED_QUOTA) FROM VPCDP_AGENT_DAILY_STATUS a JOIN VPCDP_DAILY_SUMMARY s ON s.APPL_AGENT_ID = a.AGENT_ID"
				+ " WHERE s.APPL_DTS_ID IN " + DTS));
		// The report's two timestamps yield hours 10 and 11, ordered before they are joined.
		assertEquals("10,11", DbTestSupport.value("SELECT GROUP_CONCAT(APPL_HOUR ORDER BY APPL_HOUR) FROM VPCDP_HOURLY_SUMMARY WHERE APPL_DTS_ID IN " + DTS));
		// Moved to the archived folder, which the archiver then zips.
		assertFalse(Files.exists(CDP.resolve("in/CDP_" + SERIAL + "_01052024_100000.xml")));
		// The zip is named by the day the archiver runs, not by the report's date.
		String zip = CDP.resolve("archive/CDP_" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".zip").toString();
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(z.getEntry("CDP_" + SERIAL + "_01052024_100000.xml") != null);
		}

		// A second file for the same day adds to the existing summary rows instead of replacing
		// them: 150 becomes 300 and 2 becomes 4.
		Files.writeString(CDP.resolve("in/CDP_" + SERIAL + "_01052024_110000.xml"), REPORT);
		task.call();
		assertEquals("300", sum("FILE_SIZE", "doc"));
		assertEquals("4", sum("FILE_COUNT", "doc"));
	}

	@Test
	void malformedCdpFileGoesToTheBadFolder() throws Exception {
		// A truncated document fails to parse, and the file moves to bad/ under its own name.
		Files.writeString(CDP.resolve("in/CDP_" + SERIAL + "_01062024_100000.xml"), "<CDPReport serial=");
		task.call();
		assertTrue(Files.exists(CDP.resolve("bad/CDP_" + SERIAL + "_01062024_100000.xml")));
	}

	@Test
	void renamedBadFileLandsInTheBadFolder() throws Exception {
		Path in = CDP.resolve("in/CDP_" + SERIAL + "_01072024_100000.xml");
		Files.writeString(in, REPORT);
		// Code 5111 carries module 5, so the CDP handler moves the file named by the path into
		// bad/ with the .nmm extension.
		DefaultErrorHandler.getInstance().handleError(new SummarizerTaskResult(5111, "not managed", in.toAbsolutePath().toString()));
		assertTrue(Files.exists(CDP.resolve("bad/CDP_" + SERIAL + "_01072024_100000.nmm")));
	}

	@Test
	void archiverKeepsFilesAndZipEntriesForTheSerialsRetention() throws Exception {
		Path dir = Files.createDirectories(Path.of("target", "cdp-archive-test"));
		deleteTree(dir);
		Files.createDirectories(dir);
		// A retention of 3 for this serial puts the ten-day-old items outside it and the
		// one-day-old ones inside.
		DbTestSupport.exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, raw_files_to_keep) VALUES ('CDPTEST00002', 3)");
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DATE, -10);
		Calendar recent = Calendar.getInstance();
		recent.add(Calendar.DATE, -1);
		// Raw file names carry MMddyyyy, while archive zips carry yyyyMMdd.
		SimpleDateFormat raw = new SimpleDateFormat("MMddyyyy");
		SimpleDateFormat zip = new SimpleDateFormat("yyyyMMdd");
		String entry = "CDP_CDPTEST00002_01012024_000000.xml";
		for (Calendar day : new Calendar[] { old, recent }) {
			// The file is written afresh on each pass so the same entry name lands in both the old
			// zip and the recent zip.
			Path f = Files.writeString(dir.resolve(entry), "<CDPReport/>");
			ViewpointUtil.zipFiles(dir.resolve("CDP_" + zip.format(day.getTime()) + ".zip").toString(), new Vector<String>(java.util.List.of(f.toString())), true);
		}
		Files.writeString(dir.resolve("CDP_CDPTEST00002_" + raw.format(old.getTime()) + "_000000.xml"), "<CDPReport/>");
		Files.writeString(dir.resolve("CDP_CDPTEST00002_" + raw.format(recent.getTime()) + "_000000.xml"), "<CDPReport/>");

		CDPArchiveService archiver = new CDPArchiveService();
		archiver.setArchiveDirectory(dir.toString());
		archiver.setModuleID(5);
		assertEquals(0, archiver.call().getErrorCode());

		try (ZipFile z = new ZipFile(dir.resolve("CDP_" + zip.format(old.getTime()) + ".zip").toFile())) {
			// Past retention, the entry is removed from the old zip, while the zip itself still
			// opens.
			assertTrue(z.getEntry(entry) == null);
		}
		try (ZipFile z = new ZipFile(dir.resolve("CDP_" + zip.format(recent.getTime()) + ".zip").toFile())) {
			assertTrue(z.getEntry(entry) != null);
		}
		// Loose raw files within retention are zipped into today's archive; the expired one is
		// dropped rather than archived.
		try (ZipFile z = new ZipFile(dir.resolve("CDP_" + zip.format(new java.util.Date()) + ".zip").toFile())) {
			assertTrue(z.getEntry("CDP_CDPTEST00002_" + raw.format(recent.getTime()) + "_000000.xml") != null);
			assertTrue(z.getEntry("CDP_CDPTEST00002_" + raw.format(old.getTime()) + "_000000.xml") == null);
		}
	}

	@Test
	void failedHourlyBatchIsReportedOncePerRawFile() throws Exception {
		Path errors = Path.of(ViewpointUtil.getInstallDir(), "errors");
		// Cleared so the count of report files below is exact.
		deleteTree(errors);
		ApplianceDate day = new ApplianceDate();
		day.setId(1);
		day.setEventDate(new java.util.Date());
		// Renaming the table makes the batch insert fail; the finally block restores it for the
		// other tests.
		DbTestSupport.exec("RENAME TABLE VPCDP_HOURLY_SUMMARY TO HOURLY_OFF");
		try {
			// Each add records the raw file its row came from. flushAll writes both rows as one
			// batch, so its single failure is reported once per raw file, and each report counts
			// both files.
			CDPHourlySummaryDAO.getInstance().add(new CDPHourlySummary(day, 1, "<hour/>"), "/in/a.xml");
			CDPHourlySummaryDAO.getInstance().add(new CDPHourlySummary(day, 2, "<hour/>"), "/in/b.xml");
			CDPHourlySummaryDAO.getInstance().flushAll();
		} finally {
			DbTestSupport.exec("RENAME TABLE HOURLY_OFF TO VPCDP_HOURLY_SUMMARY");
		}
		File[] reports = errors.toFile().listFiles();
		assertEquals(2, reports.length);
		for (File report : reports) {
			assertTrue(Files.readString(report.toPath()).contains("Raw files: 2"));
		}
	}

	@Test
	void archiverKeepsFilesOfASerialWithoutRetentionAndPrunesTheRest() throws Exception {
		Path dir = Path.of("target", "cdp-archive-test-unset");
		deleteTree(dir);
		Files.createDirectories(dir);
		DbTestSupport.exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, raw_files_to_keep) VALUES ('CDPTEST00004', 3)");
		Path unset = Files.writeString(dir.resolve("CDP_CDPTEST00003_01012024_000000.xml"), "<CDPReport/>");
		Path expired = Files.writeString(dir.resolve("CDP_CDPTEST00004_01012024_000000.xml"), "<CDPReport/>");
		CDPArchiveService archiver = new CDPArchiveService();
		archiver.setArchiveDirectory(dir.toString());
		assertEquals(0, archiver.deleteOldFiles().getErrorCode());
		// A serial with no VP_SUMMARIZER_SETTINGS row keeps its files, while a serial with a
		// retention of 3 loses a file whose name date lies far past it.
		assertTrue(Files.exists(unset));
		assertFalse(Files.exists(expired));
	}
}
