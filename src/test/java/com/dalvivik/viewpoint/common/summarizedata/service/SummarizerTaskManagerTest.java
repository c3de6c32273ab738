/*
 * Exercises SummarizerTaskManager's scheduling decision, its child-task run and
 * DefaultErrorHandler's routing by module. The schedule test writes this summarizer's next pass
 * into SUMMARIZERS and the summarize-now flag into SGMS_CONFIG, then sets the manager's
 * lastScheduleTime directly. The run tests set subTasks and executorService directly, without
 * calling load().
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;
import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class SummarizerTaskManagerTest {

	@Test
	void modulesRunShortlyBeforeTheNextSyslogPassOrOnSummarizeNow() throws Exception {
		SummarizerTaskManager manager = new SummarizerTaskManager(pool(), new ViewpointManager(pool(), 0, ThisSummarizer.getInstance().getIPInString()));
		// nextSummaryUTC is stored as text in this pattern, in UTC.
		SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		long now = System.currentTimeMillis();
		exec("DELETE FROM SGMS_CONFIG WHERE paramName = 'actionSummarizeNow'",
				"UPDATE SUMMARIZERS SET nextSummaryUTC = '" + utc.format(new Date(now + 30000)) + "' WHERE summarizerID = " + ThisSummarizer.getInstance().getSummarizerID());

		// The next pass is at now + 30 s, so the trigger point is now - 20 s. A last schedule at
		// now - 60 s lies before that point, so summarizing is due.
		manager.lastScheduleTime = Calendar.getInstance();
		manager.lastScheduleTime.setTimeInMillis(now - 60000);
		// the next pass, less 50 s, lies between the last schedule and now
		assertTrue(manager.isTimeToSummarize());

		// With the last schedule at now, the trigger point of now - 20 s has already passed, so
		// nothing is due.
		manager.lastScheduleTime.setTimeInMillis(now);
		assertFalse(manager.isTimeToSummarize());

		// A pending summarize-now request forces a run regardless of the schedule; it is deleted
		// afterwards so later tests see no request.
		exec("INSERT INTO SGMS_CONFIG (paramName, paramValue) VALUES ('actionSummarizeNow', '" + (now + 1000) + "')");
		assertTrue(manager.isTimeToSummarize());
		exec("DELETE FROM SGMS_CONFIG WHERE paramName = 'actionSummarizeNow'");
	}

	@Test
	void errorsGoToTheHandlerOfTheirModule() {
		List<SummarizerTaskResult> handled = new ArrayList<SummarizerTaskResult>();
		// Only module 42 gets a handler here; 43301 belongs to module 43 and is not passed to it.
		DefaultErrorHandler.getInstance().registerErrorHandler(new SummarizerErrorHandler() {
			@Override
			public void handleError(SummarizerTaskResult result) {
				handled.add(result);
			}
		}, 42);
		SummarizerTaskResult ours = new SummarizerTaskResult(42301, "bad file", "/tmp/x.xml");
		DefaultErrorHandler.getInstance().handleError(ours);
		DefaultErrorHandler.getInstance().handleError(new SummarizerTaskResult(43301, "other module", null));
		assertSame(ours, handled.get(0));
		assertTrue(handled.size() == 1);
	}

	@Test
	void loadWithNoModulesLeavesARunnableManager() throws Exception {
		exec("DELETE FROM SUMMARIZER_MODULES");
		SummarizerTaskManager manager = new SummarizerTaskManager(pool(), null);
		// With no modules, load and the child-task run both succeed with code 0.
		assertEquals(0, manager.load().getErrorCode());
		assertEquals(0, manager.executeChildTasks().getErrorCode());
	}

	@Test
	void aSubtaskThatThrowsFailsTheRun() throws Exception {
		SummarizerTaskManager manager = new SummarizerTaskManager(pool(), null);
		manager.subTasks = List.of(new NamedSummarizerTask() {
			public SummarizerTaskResult call() throws Exception { throw new Exception("disk gone"); }
			public SummarizerTaskResult load() { return new SummarizerTaskResult(); }
			public SummarizerTaskResult stop() { return new SummarizerTaskResult(); }
			public SummarizerTaskResult unload() { return new SummarizerTaskResult(); }
			public boolean isComplete() { return true; }
		});
		// The executor must be supplied because load() is skipped; the subtask's exception
		// surfaces as a nonzero code.
		manager.executorService = java.util.concurrent.Executors.newFixedThreadPool(1);
		assertTrue(manager.executeChildTasks().getErrorCode() != 0);
	}
}
