/*
 * Tells callers that archived report data shares the live database and that archiving never runs.
 */
package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

/**
 * Where archived report data lives: in the same database as the live data.
 */
public class ReportDataManagementUtil {
	/**
	 * Archive tables take the live prefix because both kinds of data sit in one database.
	 */
	public static String getArchiveDBTablePrefix() {
		return DataBaseConnectionPool.getTablePrefix();
	}

	/** The archive shares the live database, so no report date names a database of its own. */
	public static String getArchiveDBName() {
		return "";
	}

	/** Whether a report data archiving task is running; these programs have none, so never. */
	public static boolean isReportDataMgmtTaskInProgress() {
		return false;
	}
}
