/*
 * Drives ViewpointScheduler's jobs directly after setting it up with initConfig, as run() would
 * once past its licence check. The check itself is tested in a separate JVM. scheduler() clears
 * the receivers and runs initConfig, then puts a RecordingHandler into the static handler field.
 * The daily pass, the next-pass timer and the listener's send-now path then hand their ids to that
 * handler, whose queue records each call, while the receiver rows and stored params show the side
 * effects. Timers that a test starts are cancelled so they cannot fire later.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.ServiceListener;
import com.dalvivik.viewpoint.util.FileLifetimeManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduler's jobs behind its licence gate: the scheduler is set up as run() would after the
 * gate (initConfig) and its parts are driven directly. A handler that records what it is given
 * stands where VPScheduleHandler would start the report runs.
 */
class ViewpointSchedulerTest {
	/** Records the ids and operation type of each doAction. */
	static class RecordingHandler extends VPScheduleHandler {
		/**
		 * Holds up to 10 records. ArrayBlockingQueue.add throws once it is full.
		 */
		final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(10);

		RecordingHandler() {
			super(1);
		}

		@Override
		public void doAction(Vector ids, int type) {
			// Records calls as the id list and the type, for example "[5, 6] 1". No report run is
			// started.
			calls.add(ids + " " + type);
		}
	}

	private static ViewpointScheduler scheduler(RecordingHandler handler) throws Exception {
		pool();
		exec("DELETE FROM vp_email_receivers");
		ViewpointScheduler vs = new ViewpointScheduler();
		call(vs, "initConfig");
		Field f = ViewpointScheduler.class.getDeclaredField("m_objScheduleHandler");
		f.setAccessible(true);
		// The handler field is static, hence the null target. It is set after initConfig so that
		// this handler replaces any set there.
		f.set(null, handler);
		return vs;
	}

	private static void call(Object target, String method) throws Exception {
		Method m = target.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		try {
			m.invoke(target);
		} catch (InvocationTargetException e) {
			// Rethrows the method's own exception, so a failing test shows the real cause rather
			// than the reflection wrapper.
			throw (Exception) e.getCause();
		}
	}

	private static int receiver(int type, int issent, int disabled, String status) throws Exception {
		// inprocess is always 0. The new id is read as MAX(id), on the assumption that no other
		// insert runs in between.
		exec("INSERT INTO vp_email_receivers (type, issent, is_disabled, inprocess, last_status) VALUES (" + type + ", " + issent + ", "
				+ disabled + ", 0, '" + status + "')");
		return Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));
	}

	private static String utc(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		// Local now minus the given days, shifted to UTC and written in the MM/dd/yyyy HH:mm:ss
		// form that the date params use.
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(SGMSUtil.getDateInTimeZone(c.getTime(), null, "UTC"));
	}

	/** Started with applianceRole=VPS in its config, the scheduler still stops at the licence check. */
	@Test
	void vpsRoleFromTheConfigDoesNotPassTheLicenceCheck(@TempDir Path dir) throws Exception {
		// A copy of the shipped config with applianceRole=VPS appended.
		Path conf = Files.writeString(dir.resolve("vp.conf"), Files.readString(Path.of("conf/viewpoint.conf")) + "\napplianceRole=VPS\n");
		File out = dir.resolve("out.txt").toFile();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				ViewpointScheduler.class.getName(), "configfile=" + conf).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// Forcibly ends the process in case it is still running, and waits so that exitValue does
		// not throw.
		p.destroyForcibly().waitFor();
		String text = Files.readString(out.toPath());
		assertTrue(ended && text.contains("will not start - Not licensed to run this service"), text);
		// Exit code 2 is the one expected when the licence check stops the scheduler.
		assertEquals(2, p.exitValue());
	}

	@Test
	void createsTheDefaultSubscriptionScheduleOnce() throws Exception {
		// No handler is needed, because this path dispatches nothing.
		ViewpointScheduler vs = scheduler(null);
		exec("DELETE FROM vp_email_profiles", "DELETE FROM vp_email_details");
		new SGMSUtil(pool()).setCosmoParam("adminEmail", "admin@example.com");

		call(vs, "createDefaultServiceSubscriptionSchedule");
		// Changes the row between the two calls. The second call must put the default back, not
		// add a second row.
		exec("UPDATE vp_email_receivers SET message = 'changed' WHERE type = 10");
		call(vs, "createDefaultServiceSubscriptionSchedule");

		assertEquals("1", value("SELECT COUNT(*) FROM vp_email_receivers WHERE type = 10"));
		assertEquals("admin@example.com|2|0:|1|SERVICES SUBSCRIPTION REPORT",
				value("SELECT CONCAT(emailaddr, '|', doc_format, '|', firewall, '|', issent, '|', message) FROM vp_email_receivers WHERE type = 10"));
		// The default profile lists exactly these four reports, each once.
		assertEquals("830,870,1030,1070", value("SELECT GROUP_CONCAT(d.report_id ORDER BY d.report_id) FROM vp_email_details d "
				+ "JOIN vp_email_profiles p ON p.id = d.profile_id JOIN vp_email_receivers r ON r.profile_id = p.id WHERE r.type = 10 AND p.report_type = 10"));
	}

	@Test
	void dailyPassReopensTheDueSchedulesAndHandsThemOn(@TempDir Path reports) throws Exception {
		RecordingHandler handler = new RecordingHandler();
		ViewpointScheduler vs = scheduler(handler);
		Field flm = ViewpointScheduler.class.getDeclaredField("mFileLifetimeManager");
		flm.setAccessible(true);
		// The daily pass gets a FileLifetimeManager over a temporary folder.
		flm.set(vs, new FileLifetimeManager(reports.toString()));
		int daily = receiver(0, 1, 0, "Success");
		int weekly = receiver(1, 1, 0, "Success");
		int monthly = receiver(2, 1, 0, "Success");
		// A daily receiver that is disabled, so the pass should leave it alone.
		int disabled = receiver(0, 1, 1, "Success");
		SGMSUtil params = new SGMSUtil(pool());
		// Eight days since the last weekly run makes the weekly schedule due.
		String lastWeekly = utc(8);
		params.setCosmoParam("vpLastWeeklyReportDate", lastWeekly);
		params.setCosmoParam("vpLastMonthlyReportDate", utc(1));
		// Today's day of the month modulo 28, plus 1, is never today: on the 28th it gives 1, on
		// the 5th it gives 6. So the monthly schedule is not due.
		params.setCosmoParam("vpMonthlyReportDay", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 28 + 1));

		vs.new VPSchedulerTimerTask().run();
		Field ft = ViewpointScheduler.class.getDeclaredField("rescheduleTimer");
		ft.setAccessible(true);
		((Timer) ft.get(vs)).cancel();

		// A single doAction of type 1 carries the daily and the weekly id, and their rows are
		// reset to unsent and InQueue.
		assertEquals("[" + daily + ", " + weekly + "] 1", handler.calls.poll());
		assertEquals("0|InQueue", value("SELECT CONCAT(issent, '|', last_status) FROM vp_email_receivers WHERE id = " + daily));
		assertEquals("0|InQueue", value("SELECT CONCAT(issent, '|', last_status) FROM vp_email_receivers WHERE id = " + weekly));
		assertEquals("1|Success", value("SELECT CONCAT(issent, '|', last_status) FROM vp_email_receivers WHERE id = " + monthly));
		assertEquals("1|Success", value("SELECT CONCAT(issent, '|', last_status) FROM vp_email_receivers WHERE id = " + disabled));
		// The pass stores a new last weekly date and the time of the next pass.
		assertNotEquals(lastWeekly, params.getCosmoParam("vpLastWeeklyReportDate"));
		assertTrue(params.getCosmoParam("vpNextEmailArchiveUTC").length() > 0);
	}

	/** A stored next pass time that is no date: the daily timer starts at once, as its message says. */
	@Test
	void nextPassTimeThatIsNoDateStartsTheDailyTimerNow() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		ViewpointScheduler vs = scheduler(handler);
		int daily = receiver(0, 1, 0, "Success");
		// "soon" is not a date, so the stored next pass time cannot be parsed.
		new SGMSUtil(pool()).setCosmoParam("vpNextEmailArchiveUTC", "soon");

		vs.startScheduledReportTask();

		assertEquals("[" + daily + "] 1", handler.calls.poll(10, TimeUnit.SECONDS));
		Field busy = ViewpointScheduler.class.getDeclaredField("currentlyProcessing");
		busy.setAccessible(true);
		// Waits up to about 10 seconds for the pass to finish before its timers are cancelled.
		for (int i = 0; i < 100 && (Boolean) busy.get(null); i++) {
			Thread.sleep(100);
		}
		for (String timer : new String[] {"vpSchedulerTimer", "rescheduleTimer"}) {
			Field ft = ViewpointScheduler.class.getDeclaredField(timer);
			ft.setAccessible(true);
			((Timer) ft.get(vs)).cancel();
		}
	}

	@Test
	void sendNowMessageOnTheListenerPortQueuesAndDispatches() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		ViewpointScheduler vs = scheduler(handler);
		int idle = receiver(6, 1, 0, "Success");
		int running = receiver(6, 1, 0, "Progress");
		// Marks every row as in process, the idle one included.
		exec("UPDATE vp_email_receivers SET inprocess = 1");
		int port;
		// Binds to port 0 to get a free port, then closes it so the listener can take that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ServiceListener listener = new ServiceListener("test scheduler", port, vs);
		try (Socket s = new Socket(SGMSUtil.getipAddressFromConfigFile(), port)) {
			OutputStream out = s.getOutputStream();
			// Operation 5 with a comma-separated list of schedule ids, ended by a newline.
			out.write(("5$scheduleid=" + idle + "," + running + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		// Only the idle id reaches the handler, with type 2. The row still in Progress is skipped.
		assertEquals("[" + idle + "] 2", handler.calls.poll(10, TimeUnit.SECONDS));
		listener.stopListener();
		// The queued row is reset to inprocess 0 and InQueue, while the running row is left
		// unchanged.
		assertEquals("0|InQueue", value("SELECT CONCAT(inprocess, '|', last_status) FROM vp_email_receivers WHERE id = " + idle));
		assertEquals("1|Progress", value("SELECT CONCAT(inprocess, '|', last_status) FROM vp_email_receivers WHERE id = " + running));
	}
}
