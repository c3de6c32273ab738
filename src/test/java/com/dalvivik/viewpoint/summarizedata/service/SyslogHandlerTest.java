/*
 * Runs SyslogHandler the way it is started from its config. One input file is written and one
 * scheduled pass is awaited, after which the test checks the archiving, the hourly bytes and the
 * times and status the pass records in SUMMARIZERS.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SharedUtils;

import static com.dalvivik.viewpoint.DbTestSupport.config;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SyslogHandlerTest {
	static final String SN = "0017C5AA0020";

	@Test
	void startedFromTheConfigAPassSummarizesTheInputFilesAndRecordsItsTimes() throws Exception {
		pool();
		// lastSummaryUTC is cleared so the wait loop below can tell when this handler's pass has
		// recorded its time.
		exec("INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('" + SN + "', 0, '', 1)",
				"UPDATE SUMMARIZERS SET lastSummaryUTC = NULL");
		Path install = Files.createTempDirectory("install");
		Path confFile = config(install);
		// The input file name holds a start and an end timestamp, in the form
		// "ax_<yyyyMMdd_HHmmss>_to_<yyyyMMdd_HHmmss>".
		File input = Files.write(Files.createDirectories(install.resolve("syslog")).resolve("ax_20240521_090000_to_20240521_095959"),
				RawSyslogHandlerTest.line(SN, "2024-05-21 09:00:00", "c=1024 m=537 msg=\"Connection Closed\" src=192.168.1.10:1:X0"
						+ " dst=93.184.216.34:80:X1 proto=tcp/http sent=10 rcvd=20").getBytes()).toFile();

		SyslogHandler handler = new SyslogHandler();
		handler.readConfigFile(new String[] {"configfile=" + confFile});
		handler.start();
		try {
			// Polls every 500 ms, for at most 30 s, until the file has left the input folder and a
			// summary time is recorded.
			for (int i = 0; i < 60 && (input.exists() || value("SELECT lastSummaryUTC FROM SUMMARIZERS WHERE lastSummaryUTC IS NOT NULL") == null); i++) {
				Thread.sleep(500);
			}
		} finally {
			handler.stop();
			// INSTALL_PATH is static, and it is cleared so later tests do not inherit this install
			// folder.
			SharedUtils.INSTALL_PATH = null;
		}
		assertFalse(input.exists());
		assertTrue(install.resolve("syslog/archived/" + input.getName()).toFile().exists());
		// The single connection gives 10+20 = 30 bytes.
		assertEquals("30", RawSyslogHandlerTest.hourly(SN, 10, "bytes"));
		assertNotNull(value("SELECT nextSummaryUTC FROM SUMMARIZERS WHERE summarizerID = " + ThisSummarizer.getInstance().getSummarizerID()));
		// Once the pass ends and the handler stops, the status reads "not running" again.
		assertEquals("not running", value("SELECT summarization_status FROM SUMMARIZERS WHERE summarizerID = " + ThisSummarizer.getInstance().getSummarizerID()));
	}
}
