/*
 * Reads every extension from VPCDP_FILETYPES, in ascending order, through one lazily created
 * shared instance. Each call borrows a pooled connection and returns it in finally. On an
 * SQLException the error is logged, the connection goes back through sendError instead, and the
 * set read so far is returned, which may be empty. Duplicate extensions collapse in the
 * LinkedHashSet, which keeps the query's order.
 */
package com.dalvivik.viewpoint.cdp.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The file extensions the CDP summaries count on their own (VPCDP_FILETYPES); files of any other
 * extension are counted under OTHERS.
 */
public class FileTypeDAO {
	private static FileTypeDAO m_instance = null;

	private FileTypeDAO() {
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized FileTypeDAO getInstance() {
		if (m_instance == null) {
			m_instance = new FileTypeDAO();
		}
		return m_instance;
	}

	public Set<String> getFileTypes() {
		Set<String> fileTypes = new LinkedHashSet<String>();
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection con = pool.requestConnection();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery("SELECT EXTENSION FROM " + DataBaseConnectionPool.getTablePrefix() + "VPCDP_FILETYPES ORDER BY EXTENSION");
			while (rs.next()) {
				fileTypes.add(rs.getString(1));
			}
			SGMSUtil.debugOut("FileTypeDAO.getFileTypes(): " + fileTypes, 3);
		} catch (SQLException e) {
			ViewpointUtil.logError(e, e.getMessage(), "getFileTypes", "FileTypeDAO");
			pool.sendError(con, e);
			// Nulled so that finally does not free a connection already handed to sendError.
			con = null;
		} finally {
			// Statement and result set are released before the connection, and each close is
			// attempted even when the query failed.
			DataBaseConnectionPool.freeResultSet(rs);
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				pool.freeConnection(con);
			}
		}
		return fileTypes;
	}
}
