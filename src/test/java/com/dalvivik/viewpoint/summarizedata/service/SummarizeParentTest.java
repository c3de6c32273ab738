/*
 * Checks SummarizeParent.run over three reports added in an anonymous subclass's initializer. A
 * shared counter records which report bodies ran, and the test expects run to finish as complete.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SummarizeParentTest {

	@Test
	void runSkipsUnknownReportsGoesOnAfterAFailureAndEndsComplete() throws Exception {
		RawSyslogHandler handler = RawSyslogHandlerTest.handler(Files.createTempDirectory("syslog"), 11);
		VPFirewallObj firewall = new VPFirewallObj("0017C5AA0030", "UTC", new VPEventObj("2024_05_18", handler));
		int[] calls = {0};
		SummarizeParent summarizer = new SummarizeParent(firewall) {
			{
				// Report id "Unknown" is skipped, so this body never adds 1.
				addReport("unknown", "Unknown", "Unknown report", vpm -> ++calls[0] > 0);
				addReport("failing", "5", "Failing report", vpm -> {
					throw new SQLException("table missing");
				});
				// This runs after the failure and adds 10, so the total of 10 shows the unknown
				// report was skipped and the failing one did not stop the run.
				addReport("next", "6", "Next report", vpm -> (calls[0] += 10) > 0);
			}
		};
		summarizer.run();
		assertEquals(10, calls[0]);
		assertTrue(summarizer.hasSummarizingCompleted());
	}
}
