package com.dalvivik.viewpoint.scheduledreport.service;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.sgms.util.SGMSUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Vector;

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
		SGMSUtil params = new SGMSUtil(pool());
		String webserverPort = params.getCosmoParam("webserverPort");
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		web.start();
		params.setCosmoParam("webserverPort", String.valueOf(web.getAddress().getPort()));
		try {
			exec("DELETE FROM vp_email_receivers");
			exec("INSERT INTO vp_email_receivers (emailaddr, smtpserver, fromemailaddr, type, firewall, subject, message, sgmsuser, isemail, "
					+ "doc_format, reportname, domainID, last_status) VALUES ('to@example.com', '127.0.0.1', 'from@example.com', 6, '0:', "
					+ "'Daily', 'Daily', 'admin', 1, 0, 'Daily', 'DMN0000000000000000000000001', 'InQueue')");
			int id = Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));

			Vector<Integer> ids = new Vector<Integer>();
			ids.add(id);
			new VPScheduleHandler(1).doAction(ids, 2);
			String status = null;
			for (int i = 0; i < 100 && !"Fail".equals(status); i++) {
				Thread.sleep(100);
				status = value("SELECT last_status FROM vp_email_receivers WHERE id = " + id);
			}

			assertEquals("Fail|1|2", value("SELECT CONCAT(last_status, '|', inprocess, '|', last_run_type) FROM vp_email_receivers WHERE id = " + id));
			assertTrue(value("SELECT last_error FROM vp_email_receivers WHERE id = " + id).contains("could not access the Web Server"));
		} finally {
			web.stop(0);
			params.setCosmoParam("webserverPort", webserverPort);
		}
	}
}
