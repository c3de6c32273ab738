/*
 * Expects a FileLifetimeManager thread on a temporary folder to delete the file of the lifetime-2
 * entry that was last modified three days ago. It must also keep a fresh file of that entry and an
 * equally old file of the lifetime -1 entry.
 */
package com.dalvivik.viewpoint.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLifetimeManagerTest {
	@Test
	void deletesTheExpiredFileAndKeepsTheFreshOne(@TempDir Path dir) throws Exception {
		File old = Files.createFile(dir.resolve("Main_FW_UnitDaily_DAY2024-03-01_7.xml")).toFile();
		// 3 * 24L * 3600 * 1000 = 259,200,000 ms, and the L makes the whole product long
		// arithmetic.
		old.setLastModified(System.currentTimeMillis() - 3 * 24L * 3600 * 1000);
		File fresh = Files.createFile(dir.resolve("Main_FW_UnitDaily_DAY2024-03-04_7.xml")).toFile();
		File other = Files.createFile(dir.resolve("Branch_FW_UnitDaily_DAY2024-03-01_8.xml")).toFile();
		// The file gets the same age as the deleted one, so only its entry's lifetime of -1 can
		// explain why it is kept.
		other.setLastModified(old.lastModified());

		FileLifetimeManager manager = new FileLifetimeManager(dir.toString());
		manager.addFileInfo(new String[] {"Main_FW", "xml"}, 2);
		manager.addFileInfo(new String[] {"Branch_FW", "xml"}, -1);
		manager.start();
		// Polls up to 50 times at 100 ms, about 5 seconds, and stops early once the old file is
		// gone; if it times out, the assertFalse below fails.
		for (int i = 0; i < 50 && old.exists(); i++) {
			Thread.sleep(100);
		}
		manager.interrupt();

		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(other.exists());
	}
}
