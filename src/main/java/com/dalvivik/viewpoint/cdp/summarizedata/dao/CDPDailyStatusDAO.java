/*
 * Records daily capacity figures for an appliance and daily quota figures for each of its agents.
 * Both methods follow one upsert pattern: a plain select checks whether the row already exists,
 * and then either an update or an insert is prepared and run with numbers parsed from the XML
 * element's attributes. The appliance row is keyed by the appliance date id alone, and the agent
 * row by that id plus the agent id. Each call takes its own connection from the UtilDAO pool. An
 * SQL error hands the connection back through sendError, while a non-numeric attribute only prints
 * a stack trace and writes nothing.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.model.ApplianceDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class CDPDailyStatusDAO {

	private static CDPDailyStatusDAO m_instance = null;
	/**
	 * Resolved once in the constructor and shared by the singleton; the pool is fetched from it on
	 * each call rather than kept in a field.
	 */
	private static UtilDAO m_utilDAO = null;

	private CDPDailyStatusDAO() {
		if (m_utilDAO == null) {
			m_utilDAO = UtilDAO.getInstance();
		}
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized CDPDailyStatusDAO getInstance() {
		if (m_instance == null) {
			m_instance = new CDPDailyStatusDAO();
		}
		return m_instance;
	}

	/**
	 * capacity must carry total_capacity and used_capacity attributes that parse as longs;
	 * appliance.getId() is the appl_dts_id key of the row.
	 */
	public void insertApplianceStatus(ApplianceDate appliance, Element capacity) {
		SGMSUtil.debugOut("Started in "
				+ "CDPDailyStatusDAO.insertAppliancestatus()", 3);

		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		DataBaseConnectionPool pool = m_utilDAO.getDBConnectionPool();

		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		PreparedStatement query_ps = null;
		// The attributes are kept as text here and only parsed after a statement is prepared, so a
		// missing or non-numeric value surfaces as NumberFormatException below.
		String totalCapacity = capacity.getAttribute("total_capacity");
		String usedCapacity = capacity.getAttribute("used_capacity");

		Connection con = pool.requestConnection();
		String sql = "";
		try {
			// newRow stays true when no row exists, so only the insert statement is prepared. False
			// means only the update statement is prepared. Each branch below uses only the
			// statement prepared for it.
			boolean newRow = true;
			st = con.createStatement();
			// Finding a row for this appl_dts_id selects the update path; the row's own contents
			// are not read.
			sql = "SELECT appl_dts_id FROM " + tablePrefix + "VPCDP_APPL_DAILY_STATUS"
					+ " WHERE appl_dts_id = " + appliance.getId();
			rs = st.executeQuery(sql);
			sql = "";
			if (rs.next()) {
				newRow = false;
				sql = "UPDATE " + tablePrefix + "VPCDP_APPL_DAILY_STATUS"
						+ " SET total_capacity = ?, used_capacity = ?"
						+ " WHERE appl_dts_id = ?";
				query_ps = con.prepareStatement(sql);
			}
			else {
				// Columns are listed in the same order as the update's parameters, so both
				// branches bind total, used, then appl_dts_id in positions 1 to 3.
				sql = "INSERT INTO " + tablePrefix + "VPCDP_APPL_DAILY_STATUS"
						+ " (TOTAL_CAPACITY, USED_CAPACITY, APPL_DTS_ID) "
						+ "VALUES (?, ?, ?)";
				ps = con.prepareStatement(sql);
			}
			
			SGMSUtil.debugOut("CDPDailyStatusDAO:insertApplianceStatus query: \n"
				+ sql, 3);

			// The lookup result and its statement are closed before the write runs on the same
			// connection.
			DataBaseConnectionPool.freeResultSet(rs);

			if (newRow) {
				SGMSUtil.debugOut("CDPDailyStatusDAO:insertApplianceStatus totalCapacity:"
						+ totalCapacity + " usedCapacity:" + usedCapacity
						+ " appl_dts_id:" + appliance.getId(), 3);

				// A value that does not parse throws before execute runs, so the table is left
				// unchanged and the NumberFormatException handler only prints the trace.
				ps.setLong(1, Long.parseLong(totalCapacity));
				ps.setLong(2, Long.parseLong(usedCapacity));
				ps.setLong(3, appliance.getId());
				ps.execute();
			}
			else {
				SGMSUtil.debugOut("CDPDailyStatusDAO:insertApplianceStatus totalCapacity:"
						+ totalCapacity + " usedCapacity:" + usedCapacity
						+ " appl_dts_id:" + appliance.getId(), 3);

				query_ps.setLong(1, Long.parseLong(totalCapacity));
				query_ps.setLong(2, Long.parseLong(usedCapacity));
				query_ps.setLong(3, appliance.getId());
				query_ps.execute();
			}
		}
		catch (NumberFormatException numE) {
			// when no parameter is found, just ignore the error
			numE.printStackTrace();
		}
		catch (SQLException sqlE) {
			sqlE.printStackTrace();
			SGMSUtil.debugOut("CDPDailyStatusDAO.insertApplianceStatus(): "
					+ "SQLException occured when executing: "
					+ sqlE.getMessage());
			// sendError takes back the connection that failed, and con is nulled so the finally
			// block does not free it again.
			pool.sendError(con, sqlE);
			con = null;
		}
		finally {
			if (ps != null || query_ps != null) {
				try {
					if (ps != null)
						ps.close();
					if (query_ps != null)
						query_ps.close();
				}
				catch (Exception e) {
				}
				// A null con here means sendError has already taken the connection back.
				if (con != null)
					pool.freeConnection(con);
			}
		}
	}

	/**
	 * quotaElement supplies quota and quota_used, parsed as longs, and policy_name, stored as
	 * text. The row key is the appliance date id together with agent_id.
	 */
	public void insertAgentStatus(ApplianceDate appliance, long agent_id,
			Element quotaElement) {
		SGMSUtil.debugOut("Started in "
				+ "CDPDailyStatusDAO.insertAgentStatus()", 3);

		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		DataBaseConnectionPool pool = m_utilDAO.getDBConnectionPool();

		Statement st = null;
		ResultSet rs = null;
		PreparedStatement query_ps = null;
		PreparedStatement ps = null;
		String quota = quotaElement.getAttribute("quota");
		String usedQuota = quotaElement.getAttribute("quota_used");
		String policyName = quotaElement.getAttribute("policy_name");

		String sql = "";
		Connection con = pool.requestConnection();
		try {
			// newRow stays true when no row exists, so only the insert statement is prepared. False
			// means only the update statement is prepared.
			boolean newRow = true;
			st = con.createStatement();
			// Existence is checked on the pair appl_dts_id and agent_id, so each agent gets its
			// own row for each daily record.
			sql = "SELECT appl_dts_id FROM " + tablePrefix + "VPCDP_AGENT_DAILY_STATUS"
					+ " WHERE appl_dts_id = " + appliance.getId()
					+ " AND agent_id = " + agent_id;
			rs = st.executeQuery(sql);
			sql = "";
			if (rs.next()) {
				newRow = false;
				sql = "UPDATE " + tablePrefix + "VPCDP_AGENT_DAILY_STATUS"
						+ " SET quota = ?, used_quota = ?, policy = ?"
						+ " WHERE appl_dts_id = ? AND agent_id = ?";
				query_ps = con.prepareStatement(sql);
			}
			else {
				// Column order mirrors the update's parameters, so both branches bind quota, used
				// quota, policy, appl_dts_id and agent_id in positions 1 to 5.
				sql = "INSERT INTO " + tablePrefix + "VPCDP_AGENT_DAILY_STATUS"
						+ " (QUOTA, USED_QUOTA, POLICY, APPL_DTS_ID, AGENT_ID) "
						+ "VALUES (?, ?, ?, ?, ?)";
				ps = con.prepareStatement(sql);
			}
			
			DataBaseConnectionPool.freeResultSet(rs);

			SGMSUtil.debugOut("CDPDailyStatusDAO:insertAgentStatus query: \n"
				+ sql, 3);

			if (newRow) {
				SGMSUtil.debugOut("CDPDailyStatusDAO:insertAgentStatus"
						+ " totalCapacity:" + quota + " usedCapacity:"
						+ usedQuota + " policyName:" + policyName
						+ " appl_dts_id:" + appliance.getId() + "\t" + "agentID: " + agent_id, 3);

				// A quota or used quota that does not parse throws before execute runs, so no row
				// is written or changed.
				ps.setLong(1, Long.parseLong(quota));
				ps.setLong(2, Long.parseLong(usedQuota));
				ps.setString(3, policyName);
				ps.setLong(4, appliance.getId());
				ps.setLong(5, agent_id);
				ps.execute();
			}
			else {
				SGMSUtil.debugOut("CDPDailyStatusDAO:insertAgentStatus"
						+ " totalCapacity:" + quota + " usedCapacity:"
						+ usedQuota + " policyName:" + policyName
						+ " appl_dts_id:" + appliance.getId() + "\t" + "agentID: " + agent_id, 3);

				query_ps.setLong(1, Long.parseLong(quota));
				query_ps.setLong(2, Long.parseLong(usedQuota));
				query_ps.setString(3, policyName);
				query_ps.setLong(4, appliance.getId());
				query_ps.setLong(5, agent_id);
				query_ps.execute();
			}
		}
		catch (NumberFormatException numE) {
			// when no parameter is found, just ignore the error
			numE.printStackTrace();
		}
		catch (SQLException sqlE) {
			sqlE.printStackTrace();
			SGMSUtil.debugOut("CDPDailyStatusDAO.insertAgentStatus(): "
					+ "SQLException occured when executing: "
					+ sqlE.getMessage());
			// sendError takes back the connection that failed; nulling con keeps the finally block
			// from freeing it again.
			pool.sendError(con, sqlE);
			con = null;
		}
		finally {
			if (ps != null || query_ps != null) {
				try {
					if (ps != null)
						ps.close();
					if (query_ps != null)
						query_ps.close();
				}
				catch (Exception e) {
				}
				if (con != null)
					pool.freeConnection(con);
			}
		}
	}

}
