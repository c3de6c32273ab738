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
		assertEquals(id, UtilDAO.getInstance().getVPReportDateID("2024-06-01"));
	}

	@Test
	void unitIdIsReadFromTheSerial() throws Exception {
		exec("INSERT INTO PARAMS (serial, timezone, is_unit) VALUES ('0017C5000005', 0, 1)");
		assertEquals(value("SELECT id FROM PARAMS WHERE serial = '0017C5000005'"), UtilDAO.getInstance().getApplianceUnitID("0017C5000005"));
	}

	@Test
	void hostIdIsCachedAfterTheFirstLookup() throws Exception {
		pool();
		long id = UtilDAO.getInstance().getSourceIPAddressID("10.9.9.9", "pc9", "X0");
		assertEquals(String.valueOf(id), value("SELECT id FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'"));
		exec("DELETE FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'");
		assertEquals(id, UtilDAO.getInstance().getSourceIPAddressID("10.9.9.9", "pc9", "X0"));
		assertEquals("0", value("SELECT COUNT(*) FROM VP_SRC_HOSTS WHERE ip_address = '10.9.9.9'"));
	}
}
