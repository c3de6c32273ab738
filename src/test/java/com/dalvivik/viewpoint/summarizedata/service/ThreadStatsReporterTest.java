/*
 * Checks that ThreadStatsReporter keeps one PERF_SUMMARIZER_THREAD row per thread ID, that each
 * update overwrites its status along with the firewall serial, and that removeStatus deletes the
 * row.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ThreadStatsReporterTest {
	@Test
	void keepsOneStatusRowPerThreadUntilRemoved() throws Exception {
		ThreadStatsReporter reporter = new ThreadStatsReporter(pool(), "worker-1");
		reporter.setFirewallSn("0017C5000004");
		reporter.setFilename("/in/ax_20050518_190000_to_20050518_195959");
		reporter.update("first status");
		reporter.update("second status");
		// Two updates still leave one row, and the later status replaces the earlier one.
		assertEquals("1", value("SELECT COUNT(*) FROM PERF_SUMMARIZER_THREAD WHERE thread_id = 'worker-1'"));
		assertEquals("second status|0017C5000004", value("SELECT CONCAT(status, '|', firewall_sn) FROM PERF_SUMMARIZER_THREAD WHERE thread_id = 'worker-1'"));
		reporter.removeStatus();
		assertNull(value("SELECT status FROM PERF_SUMMARIZER_THREAD WHERE thread_id = 'worker-1'"));
	}
}
