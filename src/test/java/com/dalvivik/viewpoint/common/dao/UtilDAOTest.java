/*
 * Checks UtilDAO's id lookups and inserts against the test database. Ids come from stored rows or
 * a stored procedure, and successful lookups are cached in the shared singleton. A failed insert
 * returns -1 and is not cached, so a later call tries the database again.
 */
package com.dalvivik.viewpoint.common.dao;

import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilDAOTest {
	@Test
	void reportDateIdComesFromTheStoredProcedure() throws Exception {
		pool();
		long id = UtilDAO.getInstance().getVPReportDateID("2024-06-01");
		assertTrue(id > 0);
		assertEquals(String.valueOf(id), value("SELECT id FROM VP_REPORT_DATES WHERE report_date = '2024-06-01'"));
		// Asking again for the same date returns the same id instead of adding a row.
		assertEquals(id, UtilDAO.getInstance().getVPReportDateID("2024-06-01"));
	}

	@Test
	void unitIdIsReadFromTheSerial() throws Exception {
		exec("INSERT INTO PARAMS (serial, timezone, is_unit) VALUES ('0017C5000005', 0, 1)");
		// The unit id comes back as the PARAMS id in text form.
		assertEquals(value("SELECT id FROM PARAMS WHERE serial = '0017C5000005'"), UtilDAO.getInstance().getApplianceUnitID("0017C5000005"));
	}

	@Test
	void hostIdIsCachedAfterTheFirstLookup() throws Exception {
		pool();
		long id = UtilDAO.getInstance().getSourceIPAddressID("10.9.9.9", "pc9", "X0");
		assertEquals(String.valueOf(id), value("SELECT id FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'"));
		// The row is deleted, yet the id still comes back and no row is re-inserted, which shows
		// the second call is served from the cache.
		exec("DELETE FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'");
		assertEquals(id, UtilDAO.getInstance().getSourceIPAddressID("10.9.9.9", "pc9", "X0"));
		assertEquals("0", value("SELECT COUNT(*) FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'"));
	}

	@Test
	void failedInsertIsNotCachedAndIsTriedAgain() throws Exception {
		exec("INSERT INTO PARAMS (serial, timezone, is_unit) VALUES ('0017C5000006', 0, 1)");
		UtilDAO dao = UtilDAO.getInstance();
		// With the three tables renamed, every insert fails; the finally block renames them back
		// even if an assertion fails.
		exec("RENAME TABLE VPCDP_APPLIANCES TO CDP_OFF, VPECM_AGENTS TO ECM_OFF, VPAPPFW_POLICIES TO FW_OFF");
		try {
			// Failure is signalled by -1, or by the string "-1" for the policy id, which is a
			// String.
			assertEquals(-1, dao.insertCDPApplianceId("66", "cdp-66", "2024-01-05 10:00:00"));
			assertEquals(-1, dao.insertEcmAgentId("66", "guid-66", "pc66", "1.0"));
			assertEquals("-1", dao.insertAppFwPolicyId("0017C5000006", 6, "p6", "HTTP", "t", "a", "o"));
		} finally {
			exec("RENAME TABLE CDP_OFF TO VPCDP_APPLIANCES, ECM_OFF TO VPECM_AGENTS, FW_OFF TO VPAPPFW_POLICIES");
		}
		// The same keys now insert real rows, so the earlier -1 results were not cached.
		long applianceId = dao.insertCDPApplianceId("66", "cdp-66", "2024-01-05 10:00:00");
		long agentId = dao.insertEcmAgentId("66", "guid-66", "pc66", "1.0");
		String policyId = dao.insertAppFwPolicyId("0017C5000006", 6, "p6", "HTTP", "t", "a", "o");
		assertEquals(value("SELECT ID FROM VPCDP_APPLIANCES WHERE PARAMS_ID = '66'"), String.valueOf(applianceId));
		assertEquals(value("SELECT ID FROM VPECM_AGENTS WHERE GUID = 'guid-66'"), String.valueOf(agentId));
		assertEquals(value("SELECT ID FROM VPAPPFW_POLICIES WHERE NAME = 'p6'"), policyId);
	}

	@Test
	void policyWithEmptyTrailingFieldsIsFoundInTheCache() throws Exception {
		exec("INSERT INTO PARAMS (serial, timezone, is_unit) VALUES ('0017C5000007', 0, 1)");
		// A null fourth field and empty trailing fields still form a cache key that the repeated
		// call matches, so it returns the same id.
		String policyId = UtilDAO.getInstance().insertAppFwPolicyId("0017C5000007", 7, "Allow Web", null, "", "", "");
		assertEquals(policyId, UtilDAO.getInstance().insertAppFwPolicyId("0017C5000007", 7, "Allow Web", null, "", "", ""));
	}
}
