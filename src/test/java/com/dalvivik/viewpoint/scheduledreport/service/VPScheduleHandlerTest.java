package com.dalvivik.viewpoint.scheduledreport.service;

import static com.dalvivik.viewpoint.DbTestSupport.dispatch;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static com.dalvivik.viewpoint.DbTestSupport.webServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.UtilAction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Every test rebuilds the receiver table through schedule(), so ids do not carry over between
 * tests.
 */
class VPScheduleHandlerTest {
	/** A daily MHTML schedule, queued for send-now. */
	private static int schedule() throws Exception {
		exec("DELETE FROM vp_email_receivers");
		// Type 6 with no isarchive column. The SMTP server has no port, but the run fails at the
		// web server probe before any mail is sent.
		exec("INSERT INTO vp_email_receivers (emailaddr, smtpserver, fromemailaddr, type, firewall, subject, message, sgmsuser, isemail, "
				+ "doc_format, reportname, domainID, last_status) VALUES ('to@example.com', '127.0.0.1', 'from@example.com', 6, '0:', "
				+ "'Daily', 'Daily', 'admin', 1, 0, 'Daily', 'DMN0000000000000000000000001', 'InQueue')");
		return Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));
	}

	/**
	 * A send-now id goes from the handler through its agent to a VPScheduleProcess, which takes the
	 * row (Progress), runs performEmailAndArchiveTasks and records the outcome in the row. The web
	 * server that an MHTML schedule is fetched from answers 503 to the scheduler's probe, so the
	 * outcome is a failure that says so.
	 */
	@Test
	void runsAProcessForTheIdThatRecordsItsStatus() throws Exception {
		try (AutoCloseable web = webServer(503)) {
			int id = schedule();

			dispatch(id);

			// inprocess stays 1 after the failure, and last_run_type 2 matches the send-now type.
			assertEquals("Fail|1|2", value("SELECT CONCAT(last_status, '|', inprocess, '|', last_run_type) FROM vp_email_receivers WHERE id = " + id));
			assertTrue(value("SELECT last_error FROM vp_email_receivers WHERE id = " + id).contains("could not access the Web Server"));
		}
	}

	/** A web server port that is no number fails the run, and the row says so. */
	@Test
	void webServerPortThatIsNoNumberIsRecordedAsAFailure() throws Exception {
		SGMSUtil params = new SGMSUtil(pool());
		String port = params.getCosmoParam("webserverPort");
		// A non-numeric port makes the run fail with a NumberFormatException in its error. The
		// finally block puts the old value back.
		params.setCosmoParam("webserverPort", "http");
		try {
			int id = schedule();
			assertEquals("Fail", dispatch(id));
			assertTrue(value("SELECT last_error FROM vp_email_receivers WHERE id = " + id).contains("NumberFormatException"));
		} finally {
			params.setCosmoParam("webserverPort", port);
		}
	}

	/** Once its agent thread has ended (as the agent's stop timer ends it), the handler's next ids are still run. */
	@Test
	void idsAfterTheAgentEndedAreRun() throws Exception {
		try (AutoCloseable web = webServer(503)) {
			int id = schedule();
			VPScheduleHandler handler = new VPScheduleHandler(1);
			// The agent is interrupted and joined for up to 5 seconds so that it has ended before
			// doAction runs.
			handler.getScheduleHandlerAgent().interrupt();
			handler.getScheduleHandlerAgent().join(5000);
			Vector<Integer> ids = new Vector<Integer>();
			ids.add(id);

			handler.doAction(ids, 2);

			String status = null;
			// Polls up to 100 times at 100 ms, about 10 seconds, and stops as soon as Fail is
			// seen.
			for (int i = 0; i < 100 && !"Fail".equals(status); i++, Thread.sleep(100)) {
				status = value("SELECT last_status FROM vp_email_receivers WHERE id = " + id);
			}
			assertEquals("Fail", status);
		}
	}

	/** A wait that send-now cut short with half a minute of the hour left: the next wait ends with the hour and starts the next afresh. */
	@Test
	void waitToTheEndOfTheHourStartsTheNextHourAfresh() throws Exception {
		pool();
		VPScheduleHandler handler = new VPScheduleHandler(1);
		Field start = VPScheduleHandler.class.getDeclaredField("m_lSleepStartTime");
		start.setAccessible(true);
		// The wait start is set to 3600000 − 30000 ms ago, so 30 seconds of the hour are left.
		start.set(handler, System.currentTimeMillis() - 3600000L + 30000L);

		handler.doProcessing(new Vector(), false);

		// Zero shows the wait was reset, so the next hour starts from scratch.
		assertEquals(0L, start.get(handler));
	}

	/** The same id current past vpSchedFailThresholdMins (here 0) raises an alert in the log. */
	@Test
	void idStuckPastTheThresholdIsLoggedAsAnAlert() throws Exception {
		SGMSUtil params = new SGMSUtil(pool());
		// A threshold of 0 minutes makes any current id count as stuck right away.
		params.setCosmoParam("vpSchedFailThresholdMins", "0");
		try {
			VPScheduleHandler handler = new VPScheduleHandler(1);
			handler.performAction(new Vector());
			Field timer = VPScheduleHandler.class.getDeclaredField("m_objSchedTimer");
			timer.setAccessible(true);
			// TimerAction is an inner class, so its constructor takes the enclosing
			// VPScheduleTimer, here the handler's own timer.
			Constructor<?> tick = Class.forName(VPScheduleTimer.class.getName() + "$TimerAction").getDeclaredConstructor(VPScheduleTimer.class);
			tick.setAccessible(true);

			((UtilAction) tick.newInstance(timer.get(handler))).performAction();

			// Exactly one level-1 entry for the stuck id is expected.
			assertEquals("1", value("SELECT COUNT(*) FROM LOGS WHERE LOG_LEVEL = 1 AND MESSAGE LIKE '%processing schedule ID 0 for over 0 minutes%'"));
		} finally {
			// Put back to 30, not to the value read before the test.
			params.setCosmoParam("vpSchedFailThresholdMins", "30");
		}
	}
}
