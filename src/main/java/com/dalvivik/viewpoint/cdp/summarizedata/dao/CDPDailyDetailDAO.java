/*
 * Stores per-file daily detail records for one CDP storage location, read from an XML element
 * tree. insertDetails first resolves an agent id for the appliance and location through UtilDAO.
 * It then walks each extension child, looks up the matching daily summary row with getSummaryID,
 * and batch-inserts that extension's file entries under the summary id in one transaction per
 * extension. An extension with no summary row is skipped, so its summary row must already exist or
 * its details are dropped.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.summarizedata.service.CDPSummarizeService;
import com.dalvivik.viewpoint.common.dao.UtilDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDPDailyDetailDAO {

	private static CDPDailyDetailDAO m_instance = null;
	private static UtilDAO m_utilDAO = null;
	/**
	 * Taken once from UtilDAO in the constructor; every connection this class uses comes from this
	 * pool.
	 */
	private DataBaseConnectionPool m_pool = null;

	private CDPDailyDetailDAO() {
		if (m_utilDAO == null) {
			m_utilDAO = UtilDAO.getInstance();
		}
		m_pool = m_utilDAO.getDBConnectionPool();
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized CDPDailyDetailDAO getInstance() {
		if (m_instance == null) {
			m_instance = new CDPDailyDetailDAO();
		}
		return m_instance;
	}

	/**
	 * detailFolder's id attribute is the storage location. Each child element is one extension,
	 * identified by its id attribute, whose own children carry ts, folder, fname, fsize and op
	 * attributes; timeZone is handed to CDPSummarizeService.getCDPDateTime for each ts.
	 */
	public void insertDetails(Long appl_dts_id, Long appliance_id, Element detailFolder, String timeZone) {
		String storageLocation = detailFolder.getAttribute("id");
		long cdp_agent_id = m_utilDAO.insertCDPAgentId(appliance_id + "", storageLocation, null);
		// A non-positive agent id means no agent could be resolved, so nothing is inserted.
		if(cdp_agent_id <= 0) return;

		NodeList detailFiles = detailFolder.getChildNodes();
		if (detailFiles.getLength() == 0)
			return;

		SGMSUtil.debugOut("Started in CDPDailyDetailDAO.insertDetails()", 3);
		String tablePrefix = DataBaseConnectionPool.getTablePrefix();

		ResultSet rs = null;
		
		PreparedStatement insert_ps = null;
		Connection con = null;
		for (int i = 0; i < detailFiles.getLength(); i++) {
			// Each child is cast to Element, so the input tree is expected to hold only element
			// children at this level.
			Element detaileElement = (Element) detailFiles.item(i);
			String extension = detaileElement.getAttribute("id");
			
			long summary_id = getSummaryID(appl_dts_id, cdp_agent_id, extension);
			// getSummaryID returns -1 both when no summary row matches and when the lookup throws;
			// either way this extension's details are skipped.
			if(summary_id == -1)
			{
				continue;
			}
			
			NodeList dailyDetails = detaileElement.getChildNodes();

			// each extension's batch uses its own connection, released in the finally block
			con = m_pool.requestConnection();
			try {
				String insert_query = "INSERT INTO " + tablePrefix
						+ "VPCDP_DAILY_DETAILS"
						+ " (DAILY_SUMMARY_ID, DTIME, FOLDER, FILE_NAME, FILE_SIZE, OPERATION) "
						+ "VALUES (?, ?, ?, ?, ?, ?)";
				SGMSUtil.debugOut("CDPDailyDetailDAO:insertDetails query: \n"
						+ insert_query, 3);

				insert_ps = con.prepareStatement(insert_query);
				// Auto-commit is turned off so all rows for one extension commit together, and the
				// prior setting is put back after the commit.
				boolean defaultAutoCommit = con.getAutoCommit();
				con.setAutoCommit(false);
				for (int j = 0; j < dailyDetails.getLength(); j++) {
					Element dailyDetailElement = (Element) dailyDetails.item(j);
					String ts = dailyDetailElement.getAttribute("ts");
					ts = CDPSummarizeService.getCDPDateTime(ts, timeZone);

					String folder = dailyDetailElement.getAttribute("folder");
					String fName = dailyDetailElement.getAttribute("fname");
					long fSize = CDPSummarizeService.getLongValue(dailyDetailElement
							.getAttribute("fsize"));
					String op = dailyDetailElement.getAttribute("op");

					insert_ps.setLong(1, summary_id);
					insert_ps.setString(2, ts);
					insert_ps.setString(3, folder);
					insert_ps.setString(4, fName);
					insert_ps.setLong(5, fSize);
					insert_ps.setString(6, op);

					insert_ps.addBatch();
					SGMSUtil.debugOut("CDPDailyDetailDAO:insertDetails ts:"
							+ ts + " folder:" + folder + " fName:" + fName
							+ " fSize:" + fSize + " op:" + op, 3);

				}
				// All rows queued for this extension go in one batch, and the commit below makes
				// them visible as a unit.
				insert_ps.executeBatch();
				con.commit();
				con.setAutoCommit(defaultAutoCommit);
			} catch (SQLException sqlE) {
				SGMSUtil.logError(sqlE, sqlE.getMessage(),
						"insertSummaryByAgent", "CDPDailyDetailDAO");
				// sendError takes back the connection that failed, and con is nulled so the
				// finally block does not free it a second time.
				m_pool.sendError(con, sqlE);
				con = null;
			} finally {
				if (insert_ps != null) {
					try {
						insert_ps.close();
					} catch (Exception e) {

					}
				}
				if (con != null)
					m_pool.freeConnection(con);
			}
		}
	}

	/**
	 * Returns the ID of the VPCDP_DAILY_SUMMARY row matching the daily record, agent and
	 * extension, or -1 when no row matches or any exception occurs; if several rows match, only
	 * the first one read is used.
	 */
	private long getSummaryID(long appl_dts_id, long appl_agent_id,
			String extension) {
		long dailySummaryID = -1;
		ResultSet rs = null;

		Connection con = m_pool.requestConnection();
		PreparedStatement query_ps = null;
		try {
			StringBuffer query = new StringBuffer().append("SELECT ID");
			query.append(" FROM ")
					.append(DataBaseConnectionPool.getTablePrefix())
					.append("VPCDP_DAILY_SUMMARY");
			query.append(" WHERE APPL_DTS_ID = ? AND APPL_AGENT_ID = ? AND EXTENSION = ?");

			SGMSUtil.debugOut("CDPDailyDetailDAO:getSummaryID query: \n" + query, 3);
			SGMSUtil.debugOut("CDPDailyDetailDAO:getSummaryID appl_dts_id:"
					+ appl_dts_id + " agent_id:" + appl_agent_id
					+ " extension:" + extension, 3);

			query_ps = con.prepareStatement(query.toString());
			query_ps.setLong(1, appl_dts_id);
			query_ps.setLong(2, appl_agent_id);
			query_ps.setString(3, extension);

			rs = query_ps.executeQuery();
			if (rs.next()) {
				dailySummaryID = rs.getLong(1);
			}
		} catch (Exception e) {
			SGMSUtil.logError(e, e.getMessage(), "getSummaryID",
					"CDPDailyDetailDAO");
			if (e instanceof SQLException) {
				// Nulled so the finally block does not free the failed connection again.
				m_pool.sendError(con, (SQLException) e);
				con = null;
			}
		} finally {
			try {
				if (rs != null)
					DataBaseConnectionPool.freeResultSet(rs);
				if (query_ps != null)
					query_ps.close();
				m_pool.freeConnection(con);
			} catch (Exception e) {
				SGMSUtil.logError(e, "Error when clean up DB resources - "
						+ e.getMessage(), "getSummaryID",
						"CDPDailyDetailDAO");
			}
		}
		return dailySummaryID;
	}
}
