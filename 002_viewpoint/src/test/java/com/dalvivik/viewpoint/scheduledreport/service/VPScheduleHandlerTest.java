package com.dalvivik.viewpoint.scheduledreport.service;

import static com.dalvivik.viewpoint.DbTestSupport.dispatch;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static com.dalvivik.viewpoint.DbTestSupport.webServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VPScheduleHandlerTest {
	/**
	 * A send-now id goes from the handler through its agent to a VPScheduleProcess, which takes the
	 * row (Progress), runs performEmailAndArchiveTasks and records the outcome in the row. The web
	 * server that an MHTML schedule is fetched from answers 503 to the scheduler's probe, so the
	 * outcome is a failure that says so.
	 */
	@Test
	void runsAProcessForTheIdThatRecordsItsStatus() throws Exception {
		try (AutoCloseable web = webServer(503)) {
			exec("DELETE FROM vp_email_receivers");
			exec("INSERT INTO vp_email_receivers (emailaddr, smtpserver, fromemailaddr, type, firewall, subject, message, sgmsuser, isemail, "
					+ "doc_format, reportname, domainID, last_status) VALUES ('to@example.com', '127.0.0.1', 'from@example.com', 6, '0:', "
					+ "'Daily', 'Daily', 'admin', 1, 0, 'Daily', 'DMN0000000000000000000000001', 'InQueue')");
			int id = Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));

			dispatch(id);

			assertEquals("Fail|1|2", value("SELECT CONCAT(last_status, '|', inprocess, '|', last_run_type) FROM vp_email_receivers WHERE id = " + id));
			assertTrue(value("SELECT last_error FROM vp_email_receivers WHERE id = " + id).contains("could not access the Web Server"));
		}
	}
}
