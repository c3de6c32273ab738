/*
 * Runs the ECM summarizer end to end. call() parses an agent report dropped into ecm/in and counts
 * it into the VPECM daily totals, the top hazards and the per-agent summary of the unit's day. It
 * then zips the raw file into archive/, or moves it to bad/ when its serial is not a managed unit.
 * The task needs the shared ViewpointManager and module 3, which also keys its error handler.
 * Database rows and folders outlive each test.
 */
package com.dalvivik.viewpoint.ecm.summarizedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;
import com.dalvivik.viewpoint.cdp.summarizedata.service.CDPSummarizeServiceTest;
import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ECMSummarizeServiceTest {
	static final String SERIAL = "ECMTEST00001";
	/**
	 * Resolved from the install directory once, when the class loads.
	 */
	static final Path ECM = Path.of(ViewpointUtil.getInstallDir(), "ecm");
	static ViewpointManager vpManager;
	ECMSummarizeService task;

	@BeforeAll
	static void setUp() throws Exception {
		DbTestSupport.exec("INSERT INTO PARAMS (serial, timezone) VALUES ('" + SERIAL + "', 0)",
				// so that agent and agent-service ids differ
				"INSERT INTO VPECM_AGENT_SERVICE (AGENT_ID) VALUES (0)");
		DbTestSupport.installDir();
		// Clears in/, bad/ and archive/ left from earlier runs, using the CDP test's helper.
		CDPSummarizeServiceTest.deleteTree(ECM);
		// One manager serves every task instance and must be set before load().
		vpManager = new ViewpointManager(DbTestSupport.pool(), 0, "127.0.0.1");
		ECMErrorHandler handler = new ECMErrorHandler();
		handler.setModuleID(3);
		// Registered under the task's module ID so that failures raised by the task reach the ECM
		// handler.
		DefaultErrorHandler.getInstance().registerErrorHandler(handler, 3);
	}

	@BeforeEach
	void loadModule() {
		task = new ECMSummarizeService();
		task.setModuleID(3);
		task.setViewpointManager(vpManager);
		task.load();
	}

	/**
	 * The serial in the agent element decides which unit the report belongs to; TotalDetections
	 * and HazardCount are both 3.
	 */
	static String report(String serial) {
		return "<ECMReport>\n"
				+ "  <agent><Serial>" + serial + "</Serial><GUID>6F9619FF-8B86-D011-B42D-00C04FC964FF</GUID>\n"
				+ "         <HostName>PC-ALICE</HostName><EcmVersion>4.2.1</EcmVersion></agent>\n"
				+ "  <StartTime>1704448800000</StartTime>\n  <CurrentUser>alice</CurrentUser>\n"
				+ "  <Service type=\"AntiVirus\">\n"
				+ "    <vendor>ExampleSoft</vendor><product>Example AV</product><version>10.1</version>\n"
				+ "    <updateTime>01/04/2024 22:15</updateTime>\n    <TotalDetections>3</TotalDetections>\n"
				+ "    <Results><Detection><Path>C:\\tmp\\eicar.com</Path><Action>Quarantined</Action></Detection></Results>\n"
				+ "    <HazardName>EICAR-Test-File</HazardName><HazardCount>3</HazardCount>\n"
				+ "  </Service>\n</ECMReport>\n";
	}

	/** The unit's day rows (VPECM_APPL_DTS ids). */
	static final String DTS = "(SELECT d.ID FROM VPECM_APPL_DTS d JOIN PARAMS p ON CAST(p.id AS CHAR) = d.PARAMS_ID WHERE p.serial = '" + SERIAL + "')";

	@Test
	void ecmFilesOfOneDayAreSummarizedArchivedAndAddUp() throws Exception {
		// ECM names use <serial>_<yyyyMMdd>_<time>.xml with no prefix, unlike CDP files.
		Files.writeString(ECM.resolve("in/" + SERIAL + "_20240105_100000.xml"), report(SERIAL));
		task.call();

		// Both the daily total and the hazard total take the 3 from the report.
		assertEquals("3", DbTestSupport.value("SELECT SUM(TOTAL) FROM VPECM_DAILY_TOTALS WHERE APPL_DT_ID IN " + DTS));
		assertEquals("3", DbTestSupport.value("SELECT SUM(TOTAL) FROM VPECM_TOP_HAZARDS WHERE APPL_DT_ID IN " + DTS));
		// The summary row names the agent by its VPECM_AGENTS id, as the report queries join it.
		assertEquals("PC-ALICE|alice|2024-01-05 10:00:00", DbTestSupport.value("SELECT CONCAT(a.HOST_NAME, '|', s.USERS, '|', s.TIME)"
				+ " FROM VPECM_SUMMARY s JOIN VPECM_AGENTS a ON a.ID = s.AGENT_ID WHERE s.APPL_DT_ID IN " + DTS));
		// The summary row keeps the report's XML, including the detection results.
		assertTrue(DbTestSupport.value("SELECT XMLDOC FROM VPECM_SUMMARY WHERE APPL_DT_ID IN " + DTS).contains("<Action>Quarantined</Action>"));
		assertFalse(Files.exists(ECM.resolve("in/" + SERIAL + "_20240105_100000.xml")));
		// The archive zip is named ECM_ plus the day the archiver runs.
		String zip = ECM.resolve("archive/ECM_" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".zip").toString();
		try (ZipFile z = new ZipFile(zip)) {
			assertTrue(z.getEntry(SERIAL + "_20240105_100000.xml") != null);
		}

		Files.writeString(ECM.resolve("in/" + SERIAL + "_20240105_110000.xml"), report(SERIAL));
		task.call();
		// The day's second file adds to the existing totals row: there is still one row, and 3 + 3
		// = 6.
		assertEquals("1|6", DbTestSupport.value("SELECT CONCAT(COUNT(*), '|', SUM(TOTAL)) FROM VPECM_DAILY_TOTALS WHERE APPL_DT_ID IN " + DTS));
		assertEquals("6", DbTestSupport.value("SELECT SUM(TOTAL) FROM VPECM_TOP_HAZARDS WHERE APPL_DT_ID IN " + DTS));
	}

	@Test
	void ecmFileOfAnUnmanagedUnitGoesToTheBadFolder() throws Exception {
		// This serial has no PARAMS row, so the file is rejected into bad/ under its own name.
		Files.writeString(ECM.resolve("in/UNKNOWN00001_20240105_100000.xml"), report("UNKNOWN00001"));
		task.call();
		assertTrue(Files.exists(ECM.resolve("bad/UNKNOWN00001_20240105_100000.xml")));
	}

	@Test
	void archiverDropsFilesAndZipEntriesPastTheSerialsRetention() throws Exception {
		Path dir = Path.of("target", "ecm-archive-test");
		CDPSummarizeServiceTest.deleteTree(dir);
		Files.createDirectories(dir);
		// A retention of 3 for this serial puts the ten-day-old zip entry and raw file past it.
		DbTestSupport.exec("INSERT INTO VP_SUMMARIZER_SETTINGS (serial, raw_files_to_keep) VALUES ('ECMTEST00002', 3)");
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DATE, -10);
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String entry = "ECMTEST00002_20240101_000000.xml";
		Path f = Files.writeString(dir.resolve(entry), "<ECMReport/>");
		// The entry is zipped into an archive dated ten days back.
		ViewpointUtil.zipFiles(dir.resolve("ECM_" + day.format(old.getTime()) + ".zip").toString(), new Vector<String>(java.util.List.of(f.toString())), true);
		Files.writeString(dir.resolve("ECMTEST00002_" + day.format(old.getTime()) + "_000000.xml"), "<ECMReport/>");
		String recent = "ECMTEST00002_" + day.format(new java.util.Date()) + "_000000.xml";
		// This raw file carries today's date and stays within retention.
		Files.writeString(dir.resolve(recent), "<ECMReport/>");

		ECMDataArchiver archiver = new ECMDataArchiver();
		archiver.setArchiveDirectory(dir.toString());
		archiver.setModuleID(3);
		assertEquals(0, archiver.call().getErrorCode());

		try (ZipFile z = new ZipFile(dir.resolve("ECM_" + day.format(old.getTime()) + ".zip").toFile())) {
			// The expired entry is removed from the old zip.
			assertTrue(z.getEntry(entry) == null);
		}
		try (ZipFile z = new ZipFile(dir.resolve("ECM_" + day.format(new java.util.Date()) + ".zip").toFile())) {
			assertTrue(z.getEntry(recent) != null);
			// Today's zip holds only the recent file, so the expired raw file was deleted rather
			// than archived.
			assertEquals(1, z.size());
		}
	}
}
