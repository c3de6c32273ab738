/*
 * Checks that DataBaseVersionCheck accepts the schema the test database is built with, and refuses
 * it once the SCHEMA_VERSION row says 0.9.
 */
package com.dalvivik.sgms.util;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataBaseVersionCheckTest {
	@Test
	void refusesASchemaOfAnotherVersion() throws Exception {
		pool();
		assertTrue(new DataBaseVersionCheck().performCheck());
		try {
			exec("UPDATE SCHEMA_VERSION SET version = '0.9' WHERE id = 1");
			assertFalse(new DataBaseVersionCheck().performCheck());
		} finally {
			// Restored in finally, so tests that share the database see the expected version even
			// when the assertion fails.
			exec("UPDATE SCHEMA_VERSION SET version = '" + DataBaseVersionCheck.DB_VERSION + "' WHERE id = 1");
		}
	}
}
