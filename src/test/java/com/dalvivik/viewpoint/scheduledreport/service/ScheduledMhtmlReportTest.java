/*
 * Checks scheduled MHTML reports that fetch their page from the report pages' web application,
 * mail it and archive it. The setup starts Jetty and GreenMail once for the class and points the
 * stored webserverPort param at Jetty. It also inserts fixed traffic rows for one firewall on two
 * days of the same week. runSchedule replaces the queued schedule with a weekly one for a given
 * screen and dispatches it. The tests then inspect the archived file, the mail and the status
 * columns. The stored port is put back after all tests.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.viewpoint.DbTestSupport;

import static com.dalvivik.viewpoint.DbTestSupport.dispatch;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.servlet.ReportPagesServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence gate: MHTML schedules run through VPScheduleHandler and VPScheduleProcess, which
 * fetch their report page from the report pages' web application in Jetty, mail it to a local SMTP
 * server and archive it.
 */
class ScheduledMhtmlReportTest {
	/**
	 * One Jetty instance serves every test in the class.
	 */
	static ReportPagesServer jetty;
	/**
	 * Shared by both tests, so its received messages add up across them.
	 */
	static GreenMail smtp;
	/**
	 * The stored webserverPort from before the class ran, put back in stop().
	 */
	static String webserverPort;

	@BeforeAll
	static void start() throws Exception {
		SGMSUtil params = new SGMSUtil(pool());
		DbTestSupport.installDir();
		webserverPort = params.getCosmoParam("webserverPort");
		jetty = new ReportPagesServer();
		// Points the scheduler's page fetches at Jetty's port.
		params.setCosmoParam("webserverPort", String.valueOf(jetty.getPort()));
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// One firewall with report 100 on two days that both fall in the schedule's week. Each day
		// has a summary and a detail row for the same host and site, so a weekly page has to add
		// the two days together.
		exec("INSERT INTO vp_firewalls (id, serial_number) VALUES (8100, 'C0EAE4008100')",
				"INSERT INTO vp_report_dates (id, report_date) VALUES (8101, '2024-03-04'), (8102, '2024-03-06')",
				"INSERT INTO vp_firewall_reports (id, firewall_id, report_date_id, report_id) VALUES (8111, 8100, 8101, 100), (8112, 8100, 8102, 100)",
				"INSERT INTO vp_top_summary (id, firewall_report_id, host_ip, host_id, events, bytes) VALUES (8121, 8111, 'alice', -1, 40, 3000000), (8122, 8112, 'alice', -1, 10, 1000000)",
				"INSERT INTO vp_top_detail (top_summary_id, host_ip, host_id, events, bytes, category_name) VALUES "
						+ "(8121, 'video.example.org', -1, 40, 3000000, 'Streaming Media'), (8122, 'video.example.org', -1, 10, 1000000, 'Streaming Media')");
	}

	@AfterAll
	static void stop() throws Exception {
		new SGMSUtil(pool()).setCosmoParam("webserverPort", webserverPort);
		smtp.stop();
		jetty.stop();
	}

	/** A weekly unit schedule (type 1) of the screen, mailed and archived; returns its id once it has run. */
	static int runSchedule(int screenId) throws Exception {
		exec("DELETE FROM vp_email_receivers", "DELETE FROM vp_email_screens");
		// Type 1 with a start and an end date makes a weekly window. doc_format 0 gives the .mhtml
		// archive that the tests look for.
		exec("INSERT INTO vp_email_receivers (emailaddr, smtpserver, fromemailaddr, type, firewall, subject, message, sgmsuser, isemail, isarchive, "
				+ "doc_format, reportname, domainID, date_of_report, report_end_date, template_folder, last_status) VALUES ('to@example.com', '127.0.0.1:"
				+ smtp.getSmtp().getPort() + "', 'from@example.com', 1, 'C0EAE4008100', 'Weekly web usage', 'Weekly', 'admin', 1, 1, 0, 'Weekly', "
				+ "'DMN0000000000000000000000001', '3/4/2024', '3/10/2024', ' ', 'InQueue')");
		int id = Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));
		exec("INSERT INTO vp_email_screens (receiver_id, screen_id) VALUES (" + id + ", " + screenId + ")");
		// The return of dispatch is ignored, and the tests read the status columns instead.
		dispatch(id);
		return id;
	}

	@Test
	void sitesByUserScheduleIsMailedAndArchivedAsMhtml() throws Exception {
		int id = runSchedule(380);

		assertEquals("Success", value("SELECT last_status FROM vp_email_receivers WHERE id = " + id),
				value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
		// The archive is named after the week's start and the schedule id, in the default archive
		// folder.
		File archive = new File(VPScheduleProcess.DEFAULT_ARCHIVE_FOLDER).listFiles((d, n) -> n.endsWith("_START03-04-2024_" + id + ".mhtml"))[0];
		MimeMessage mhtml;
		try (InputStream in = new FileInputStream(archive)) {
			// The archived MHTML is parsed as a MIME message with an empty session, since nothing
			// is sent.
			mhtml = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		// Deleted once read, so the next run's archive lookup is not misled.
		archive.delete();
		String page = (String) ((Multipart) mhtml.getContent()).getBodyPart(0).getContent();
		// both days of the week in one row: 50 hits, 4 MBytes
		assertTrue(page.contains("video.example.org</a></td><td class=\"reportCell\">00:00:30</td><td class=\"reportCell\">50</td>"
				+ "<td class=\"reportCell\">4</td><td class=\"reportCell\">Streaming Media</td>"), page);
		assertTrue(page.contains("th.reportHeading {"), page);
		// Takes the newest message, because earlier tests may have left mail in the shared server.
		MimeMessage mail = smtp.getReceivedMessages()[smtp.getReceivedMessages().length - 1];
		assertEquals("Weekly web usage", mail.getSubject());
		assertTrue(((Multipart) mail.getContent()).getBodyPart(1).getFileName().equals(archive.getName()));
	}

	@Test
	void scheduleOfAPageThisRepoDoesNotHoldFails() throws Exception {
		// screen 350 is a top-sites page of the console (sched_topOverTimeReport.jsp)
		int id = runSchedule(350);

		// The schedule fails, its error names the page it could not fetch, and no archive carries
		// its id.
		assertEquals("Fail", value("SELECT last_status FROM vp_email_receivers WHERE id = " + id));
		assertTrue(value("SELECT last_error FROM vp_email_receivers WHERE id = " + id).contains("sched_topOverTimeReport.jsp"),
				value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
		assertEquals(0, new File(VPScheduleProcess.DEFAULT_ARCHIVE_FOLDER).list((d, n) -> n.endsWith("_" + id + ".mhtml")).length);
	}
}
