/*
 * Accumulates per-extension file size and file count totals for one CDP storage location into
 * daily summary rows. insertSummary resolves the agent id through UtilDAO and batches an
 * increment-update for every extension child. It then batches inserts only for the extensions
 * whose update touched no row, and commits both batches in one transaction. Repeated calls for the
 * same daily record and extension add to the stored totals rather than replace them. The method is
 * synchronized on the single instance, so concurrent calls through it cannot interleave their
 * update-then-insert steps.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.summarizedata.service.CDPSummarizeService;
import com.dalvivik.viewpoint.common.dao.UtilDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDPDailySummaryDAO {

	private static CDPDailySummaryDAO m_instance = null;
	private static UtilDAO m_utilDAO = null;

	private CDPDailySummaryDAO() {
		if (m_utilDAO == null) {
			m_utilDAO = UtilDAO.getInstance();
		}
	}

	public static synchronized CDPDailySummaryDAO getInstance() {
		if (m_instance == null) {
			m_instance = new CDPDailySummaryDAO();
		}
		return m_instance;
	}

	/**
	 * summarizeFolder's id attribute is the storage location. Each child element carries an
	 * extension id plus fsize and fcount, read through CDPSummarizeService.getLongValue.
	 */
	public synchronized void insertSummary(Long appl_dts_id, Long appliance_id,
			Element summarizeFolder) {
		
		String storageLocation = summarizeFolder.getAttribute("id");
		long cdp_agent_id = m_utilDAO.insertCDPAgentId(appliance_id + "", storageLocation, null);
		if(cdp_agent_id <= 0) return;

		NodeList summaryFolders = summarizeFolder.getChildNodes();
		// An element with no children returns before any connection is requested.
		if(summaryFolders.getLength() == 0) return;

		SGMSUtil.debugOut("Started in " + "CDPDailySummaryDAO.insertSummary()", 3);

		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		
		PreparedStatement insert_ps = null;
		PreparedStatement query_ps = null;
		
		DataBaseConnectionPool pool = m_utilDAO.getDBConnectionPool();
		Connection con = pool.requestConnection();
		try {
			// Adds to the stored values: for example, a stored FILE_SIZE of 100 and an incoming
			// fsize of 40 leave 140.
			String update_query = "UPDATE " + tablePrefix + "VPCDP_DAILY_SUMMARY"
					+ " SET FILE_SIZE = FILE_SIZE + ?, FILE_COUNT = FILE_COUNT + ?" 
					+ " WHERE APPL_DTS_ID = ? AND APPL_AGENT_ID = ? AND EXTENSION = ?";
			String insert_query = "INSERT INTO " + tablePrefix + "VPCDP_DAILY_SUMMARY"
					+ " (FILE_SIZE, FILE_COUNT, APPL_DTS_ID, APPL_AGENT_ID, EXTENSION) "
					+ "VALUES (?, ?, ?, ?, ?)";
			
			// Both statements are prepared on the same connection, so the updates and the
			// follow-up inserts share one transaction.
			query_ps = con.prepareStatement(update_query);
			insert_ps = con.prepareStatement(insert_query);
			
			SGMSUtil.debugOut("CDPDailySummaryDAO:insertSummary update query: \n"
					+ update_query, 3);
			SGMSUtil.debugOut("CDPDailySummaryDAO:insertSummary insert query: \n"
					+ insert_query, 3);

			boolean defaultAutoCommit = con.getAutoCommit();
			// With auto-commit off, nothing from either batch is committed until both batches have
			// run.
			con.setAutoCommit(false);

			for (int i = 0; i < summaryFolders.getLength(); i++) {
				Element summaryElement = (Element) summaryFolders.item(i);

				long fSize = CDPSummarizeService.getLongValue(summaryElement.getAttribute("fsize"));
				long fCount = CDPSummarizeService.getLongValue(summaryElement.getAttribute("fcount"));
				String id = summaryElement.getAttribute("id");
				
				query_ps.setLong(1, fSize);
				query_ps.setLong(2, fCount);
				query_ps.setLong(3, appl_dts_id);
				query_ps.setLong(4, cdp_agent_id);
				query_ps.setString(5, id);
				query_ps.addBatch();
				
				SGMSUtil.debugOut("CDPDailySummaryDAO:insertSummary update extension:" + id
						+ " agnet_id:" + cdp_agent_id + " appl_dts_id:"
						+ appl_dts_id + " fileSize:" + fSize + " fileCount:"
						+ fCount, 3);
			}
			
			// rows the update did not touch are inserted instead
			int[] updateCounts = query_ps.executeBatch();
			// Update counts follow batch order, so updateCounts[i] belongs to summaryFolders.item(i). For
			// example, counts {1, 0, 1} insert only the second extension. A driver that reports
			// SUCCESS_NO_INFO (-2) instead of 0 triggers no insert for that extension.
			for(int i = 0; i < updateCounts.length; i++){
				if(updateCounts[i] == 0){
					// The values are re-read from the same child, so a newly inserted row starts
					// at this call's fsize and fcount.
					Element summaryElement = (Element) summaryFolders.item(i);
					
					long fSize = CDPSummarizeService.getLongValue(summaryElement.getAttribute("fsize"));
					long fCount = CDPSummarizeService.getLongValue(summaryElement.getAttribute("fcount"));
					String id = summaryElement.getAttribute("id");
					
					insert_ps.setLong(1, fSize);
					insert_ps.setLong(2, fCount);
					insert_ps.setLong(3, appl_dts_id);
					insert_ps.setLong(4, cdp_agent_id);
					insert_ps.setString(5, id);
					insert_ps.addBatch();
					
					SGMSUtil.debugOut("CDPDailySummaryDAO:insertSummary insert extension:" + id
							+ " agnet_id:" + cdp_agent_id + " appl_dts_id:"
							+ appl_dts_id + " fileSize:" + fSize + " fileCount:"
							+ fCount, 3);
				}
			}
			insert_ps.executeBatch();
			// The commit is reached only after both batches have run without an SQLException.
			con.commit();
			con.setAutoCommit(defaultAutoCommit);
		} 
		catch (SQLException sqlE) {
			SGMSUtil.logError(sqlE, sqlE.getMessage(), "insertSummary", "CDPDailySummaryDAO");
			// sendError takes back the connection that failed, and con is nulled so the finally
			// block does not free it again.
			pool.sendError(con, sqlE);
			con = null;
		} 
		finally {
			if (query_ps != null) {
				try {
					query_ps.close();
				} 
				catch (Exception e) {}
			}
			if (insert_ps != null) {
				try {
					insert_ps.close();
				} 
				catch (Exception e) {}
			}
			if (con != null)
				pool.freeConnection(con);
		}
	}

}
