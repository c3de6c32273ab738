/*
 * Drives the Net Monitor report paths of `MonitorReportHandler` for monitor 7 directly, in the
 * argument order the scheduler uses. The tests cover the PDF file name and contents, a PDF write
 * that fails, an MHTML file with its inline page and images, the XML rows, and a template folder's
 * settings. setUp prepares the database pool and install folder, and points
 * `ViewpointScheduler.m_strInstallDir` at the install folder before any handler call.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;
import com.dalvivik.viewpoint.reportbuilder.ReportUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Net Monitor schedules (netMonitorType '1') through MonitorReportHandler, called as
 * VPScheduleProcess.emailAndArchiveReports calls it (user id and domain in the date slots, the RTM type
 * in the time-zone slot); the schedules sit behind isMonitoringEnabled(), so the handler is called directly.
 */
class MonitorReportHandlerTest {
	/**
	 * "7" is the monitor id, which the expected titles repeat as "Monitor 7 - Response Time".
	 */
	private static final String USER = "admin", DOMAIN = "DMN0000000000000000000000001", MONITOR = "7";

	/**
	 * A new folder for each test, so files from one test never satisfy another.
	 */
	@TempDir
	Path dir;

	/** The templates, logos and Net Monitor template shipped under install/, put under installDir. */
	@BeforeAll
	static void setUp() throws Exception {
		DbTestSupport.pool();
		DbTestSupport.installDir();
		// The trailing separator is part of the stored path.
		ViewpointScheduler.m_strInstallDir = ReportUtils.getInstallDir() + File.separator;
	}

	@Test
	void pdfReportShowsTitlesAndSamples() throws Exception {
		HashMap receiver = new HashMap();
		receiver.put("DOC_FORMAT", "2");
		Map<String, String> pdfParameters = new HashMap<String, String>();
		// The name joins the prefix "NetMonitor_7", "_DAY", the date 2024-05-18, "_" and 42, then
		// ".pdf".
		HashMap settings = MonitorReportHandler.getReference().getMonitorTypeFileSettingsForReport(receiver, pdfParameters, 42, 2, 6, MONITOR, "0%3A",
				"NetMonitor_7", "plain", new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-18"), null, false, false);
		assertEquals("NetMonitor_7_DAY2024-05-18_42.pdf", settings.get("FILE_NAME"));

		String file = dir.resolve((String) settings.get("FILE_NAME")).toString();
		HashMap result = MonitorReportHandler.getReference().handlePDFReportsForMonitor(file, MONITOR, USER, DOMAIN, true, false, "0", "plain");
		assertEquals("true", result.get("POST_SUCCEEDED"));
		String text;
		try (PDDocument pdf = Loader.loadPDF(new File(file))) {
			text = new PDFTextStripper().getText(pdf);
		}
		assertTrue(text.contains("Net Monitor Reports"), text);
		assertTrue(text.contains("Monitor 7 - Response Time"), text);
		// realtime samples: time and response time in ms
		assertTrue(text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:00\\s+\\d{1,2}\\s.*"), text);
	}

	@Test
	void pdfNotWrittenFailsTheReport() throws Exception {
		// The missing folder makes the write fail, which is reported as "false" in the result map
		// rather than thrown.
		String file = dir.resolve("missing/NetMonitor_7.pdf").toString();
		HashMap result = MonitorReportHandler.getReference().handlePDFReportsForMonitor(file, MONITOR, USER, DOMAIN, true, false, "0", "plain");
		assertEquals("false", result.get("POST_SUCCEEDED"));
	}

	@Test
	void mhtmlFileAndInlinePage() throws Exception {
		String file = dir.resolve("NetMonitor_7.mhtml").toString();
		// The returned page names each image by "cid:" and its file name, matching the image parts
		// of the MHTML file.
		HashMap result = MonitorReportHandler.getReference().generateMonitorReport(file, MONITOR, "Daily monitors", USER, DOMAIN, "0", true, true, false, false);
		assertEquals("true", result.get("POST_SUCCEEDED"));
		String mhtml = Files.readString(Path.of(file));
		assertTrue(mhtml.contains("multipart/related"), mhtml);
		assertTrue(mhtml.contains("Scheduled report: Daily monitors"), mhtml);
		assertTrue(mhtml.contains("Content-Type: image/png"), mhtml);
		String page = (String) result.get("CONTENTS");
		Vector images = (Vector) result.get("IMAGE_LIST");
		assertEquals(1, images.size());
		assertTrue(page.contains("<h3>Monitor 7 - Response Time</h3>"), page);
		assertTrue(page.contains("<img src=\"cid:" + new File((String) images.get(0)).getName() + "\">"), page);
		// Both image lists hold the same entries.
		assertEquals(images, result.get("IMAGE_LOCATION_LIST"));
	}

	@Test
	void xmlFileNamesMonitorAndListsSamples() throws Exception {
		String file = dir.resolve("NetMonitor_7.xml").toString();
		// The date slots carry the user and domain here too, in the order this method takes them.
		MonitorReportHandler.getReference().handleXMLReportsForMonitor(USER, DOMAIN, MONITOR, file, false, true, "0");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
		assertEquals("Monitor 7 - Response Time", doc.getElementsByTagName("Name").item(0).getTextContent());
		assertEquals("Response Time", doc.getElementsByTagName("ChartType").item(0).getTextContent());
		assertEquals(1, doc.getElementsByTagName("Chart").getLength());
		// the dates do not read as dates: the last 24 hours, hourly, and the minimum/average/maximum row
		assertEquals(26, doc.getElementsByTagName("row").getLength());
	}

	@Test
	void templateFolderGivesItsSettings() {
		// The "plain" template folder yields exactly these two settings and no others.
		Map<String, String> settings = MonitorReportHandler.getReference().getTemplateFileContents("plain");
		assertEquals(Map.of("TitleBarFontColor", "#000000", "TitleBarBGColor", "#FFFFFF"), settings);
	}
}
