/*
 * A process-wide singleton buffers daily totals in memory and writes them in one transaction per
 * flush. add merges a total into a buffered one that has the same appliance date id and service
 * type id. It flushes by itself once 1000 distinct rows are buffered, and ECMSummarizeService
 * calls flushAll after each file. The write adds to the stored TOTAL, so each count must be
 * flushed only once.
 */
package com.dalvivik.viewpoint.ecm.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.summarizedata.dao.SummarizerDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Data access object for the VPECM_DAILY_TOTALS table: one row per appliance date and service
 * type, to which every report's detections are added.
 */
public class ECMDailyTotalsDAO extends SummarizerDAO {
	public static final String VPECM_DAILY_TOTALS_TABLE = "VPECM_DAILY_TOTALS";

	private static ECMDailyTotalsDAO instance = null;
	private Vector<ECMDailyTotal> records = null;
	/**
	 * Shared by all instances; it is set once in the constructor and supplies the connection pool
	 * in flush.
	 */
	private static UtilDAO utilDAO = null;

	public static synchronized ECMDailyTotalsDAO getInstance() {
		if (instance == null) {
			instance = new ECMDailyTotalsDAO();
		}
		return instance;
	}

	private ECMDailyTotalsDAO() {
		records = new Vector<ECMDailyTotal>();
		if (utilDAO == null) {
			utilDAO = UtilDAO.getInstance();
		}
	}

	/**
	 * Buffers a daily total; one already buffered for the same appliance date and service type
	 * takes its count instead.
	 */
	public synchronized void add(ECMDailyTotal total, String recFileName) {
		// A linear scan, making at most 999 comparisons before a flush. When a match is found, the
		// buffered object is changed and the passed one is dropped. Example: totals of 3 and 4 for
		// the same date and type leave one buffered row of 7.
		for (ECMDailyTotal r : records) {
			if (r.getDate().getId() == total.getDate().getId()
					&& r.getServiceType().getId() == total.getServiceType().getId()) {
				r.addToTotal(total.getTotal());
				return;
			}
		}
		records.add(total);
		// Only distinct rows count toward the threshold; merged adds never trigger a flush.
		if (records.size() >= 1000) {
			flush();
		}
	}

	public synchronized void flushAll() {
		flush();
	}

	/** Adds each buffered total to its row, inserting the rows that do not exist yet. */
	@Override
	public void flush() {
		if (records == null || records.isEmpty()) {
			return;
		}
		SGMSUtil.debugOut("Started in ECMDailyTotalsDAO.flush()", 3);

		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		DataBaseConnectionPool connPool = utilDAO.getDBConnectionPool();
		Connection con = null;
		PreparedStatement updateStmt = null;
		PreparedStatement insertStmt = null;
		try {
			con = connPool.requestConnection();
			// The UPDATE adds to the stored count, and an INSERT follows only when no row matched,
			// so the table keeps one row per date and type.
			updateStmt = con.prepareStatement("UPDATE " + tablePrefix + VPECM_DAILY_TOTALS_TABLE
					+ " SET TOTAL = TOTAL + ? WHERE APPL_DT_ID = ? AND SERVICE_TYPE_ID = ?");
			insertStmt = con.prepareStatement("INSERT INTO " + tablePrefix + VPECM_DAILY_TOTALS_TABLE
					+ " (APPL_DT_ID, SERVICE_TYPE_ID, TOTAL) VALUES (?, ?, ?)");
			synchronized (records) {
				boolean autoCommit = con.getAutoCommit();
				// Auto-commit is turned off so every row in the buffer commits together; the
				// earlier setting is restored after the commit.
				con.setAutoCommit(false);
				for (ECMDailyTotal r : records) {
					updateStmt.setLong(1, r.getTotal());
					updateStmt.setLong(2, r.getDate().getId());
					updateStmt.setLong(3, r.getServiceType().getId());
					// executeUpdate returns the matched row count, and 0 means the date and type
					// have no row yet.
					if (updateStmt.executeUpdate() == 0) {
						insertStmt.setLong(1, r.getDate().getId());
						insertStmt.setLong(2, r.getServiceType().getId());
						insertStmt.setLong(3, r.getTotal());
						insertStmt.executeUpdate();
					}
				}
				con.commit();
				con.setAutoCommit(autoCommit);
				records.clear();
			}
		} catch (SQLException e) {
			ViewpointUtil.logError(e, "Exception in ", "flush", "ECMDailyTotalsDAO");
			connPool.sendError(con, e);
			con = null;
			records.clear();
		} finally {
			if (updateStmt != null) {
				try {
					updateStmt.close();
				} catch (Exception ign) {
				}
			}
			if (insertStmt != null) {
				try {
					insertStmt.close();
				} catch (Exception ign) {
				}
			}
			if (con != null) {
				connPool.freeConnection(con);
			}
		}
	}
}
