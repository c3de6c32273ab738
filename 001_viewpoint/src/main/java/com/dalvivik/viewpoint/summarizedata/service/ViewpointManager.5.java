package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes summarized Viewpoint data (IPS/spyware categories, full URLs and host summaries)
 * into the database.
 */
public class ViewpointManager
{
	/**
	 * Tells which processor log message originates from
	 */
	private int m_ProcessorIndex = -1;

	/**
	 * database pool to acquire database connection
	 */
	private DataBaseConnectionPool m_objDBPool = null;

	/**
	 * Update the data in the table VP_BY_CATEGORY_SUMMARY for the given firewall report id with the provided
	 * summarized data, inserting a new row where no row is updated
	 * 
	 * @param firewallReportId firewall report id
	 * @param logData			update data
	 * @return boolean value specifying whether the update was successfull or not
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 */
	public boolean updateVPSummarizedInfoForIPSSpywareCategories(String firewallReportId, HashMap logData) throws SQLException, IllegalArgumentException
	{
		// firewallReportId is appended to the SQL text unquoted, in both the WHERE clause and the
		// insert, so it must already be a valid SQL literal for that column, such as a number.
		if (firewallReportId == null || firewallReportId.length() == 0)
			throw new IllegalArgumentException("Update data firewall report id is either null or empty");
		if (logData == null || logData.size() == 0)
			throw new IllegalArgumentException("Update data values is either null or empty");

		boolean result = true;

		// table name and its synchronizing lock
		String tblStr = "VP_BY_CATEGORY_SUMMARY";
		// Only the SQL uses the prefixed name; the lock below is looked up by the unprefixed
		// tblStr.
		String tableName = DataBaseConnectionPool.getTablePrefix() + tblStr.toUpperCase();

		queryDatabase qryObj = null;
		Connection con = null;
		try {
			con = m_objDBPool.requestConnection();
			qryObj = new queryDatabase(con);
			StringBuffer qryMsgStr = new StringBuffer("");
			StringBuffer insertQryStr = new StringBuffer("");

			Iterator iterator = logData.keySet().iterator();
			while (iterator.hasNext()) {
				qryMsgStr.setLength(0);

				// Each key must contain '|', and msg_text is the text before the first one. A key
				// without '|' makes substring throw, which ends the whole call with false. Rows
				// already written for earlier keys stay, because those updates ran in autocommit
				// mode.
				String key = (String) iterator.next();
				HourlySummData hourlySummData = (HourlySummData) logData.get(key);

				// get msg_text from key
				String msg = key.substring(0, key.indexOf("|"));

				qryMsgStr.append("UPDATE ").append(tableName).append(" SET ");
				qryMsgStr.append(" event=event+").append(hourlySummData.getEvents());
				qryMsgStr.append(", last_updated = ").append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				qryMsgStr.append(" WHERE firewall_report_id = ").append(firewallReportId).append(" AND");
				qryMsgStr.append(" msg_text = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(msg)));
				qryMsgStr.append(" AND priority = ").append(hourlySummData.getPriority());
				qryMsgStr.append(" AND category = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getCategory()), true));
				qryMsgStr.append(" AND src_host_ip = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getSrcIP()), true));
				qryMsgStr.append(" AND dst_host_ip = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDstIP()), true));
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): QUERY 1: " + qryMsgStr.toString(), 2);

				// The update and the possible insert run under one per-table lock. Two threads of
				// this process therefore cannot both see zero rows and both insert a row for the
				// same key.
				synchronized (this.getLockForTable(tblStr)) {
					int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

					// if no row was updated we insert a new one
					if (numOfRows == 0) {
						// make transaction
						con.setAutoCommit(false);

						insertQryStr.setLength(0);
						insertQryStr.append("INSERT INTO ").append(tableName).append(" (firewall_report_id, event, msg_text, category, priority, src_host_ip, dst_host_ip) ");
						insertQryStr.append("VALUES (").append(firewallReportId).append(", ").append(hourlySummData.getEvents()).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(msg))).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getCategory()), true)).append(", ").append(hourlySummData.getPriority()).append(
						        ", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getSrcIP()), true)).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDstIP()), true)).append(")");

						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): QUERY 2: " + insertQryStr.toString(), 2);
						// An insert error is only logged. The loop goes on and the commit below
						// still runs, so that key's counts are dropped and the method still
						// returns true.
						try {
							qryObj.updateQuery(insertQryStr.toString());
						} catch (java.sql.SQLException sqlExp) {
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
						}
						con.commit();
						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			// A rollback happens only if the failure came while autocommit was off, inside an
			// insert transaction. Earlier updates are already committed.
			if (!con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			// SQL errors are reported to the pool and rethrown. Any other exception is logged and
			// turns into a false return.
			throw sqlExp;
		} catch (Exception exp) {
			if (!con.getAutoCommit())
				con.rollback();

			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating summarized info into table [" + tableName + "]", "updateVPSummarizedInfoForIPSSpywareCategories", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): Exception updating summarized info into table [" + tableName + "] " + exp);
		} finally {
			// Whatever path was taken, the connection goes back to the pool in autocommit mode.
			if (!con.getAutoCommit())
				// restore previous autocommit setting
				con.setAutoCommit(true);
			if (qryObj != null)
				qryObj.close();
			if (con != null)
				m_objDBPool.freeConnection(con);
		}
		return result;
	}

	/**
	 * Update the data in the table VP_SITE_DETAIL for the given firewall report id with the provided
	 * summarized data, inserting a new row where no row is updated
	 * 
	 * @param firewallReportId firewall report id
	 * @param logData			update data
	 * @return boolean value specifying whether the update was successfull or not
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 */
	public boolean updateVPSummarizedInfoForFullURL(String firewallReportId, HashMap logData) throws SQLException, IllegalArgumentException
	{
		if (firewallReportId == null || firewallReportId.length() == 0)
			throw new IllegalArgumentException("Update data firewall report id is either null or empty");
		if (logData == null || logData.size() == 0)
			throw new IllegalArgumentException("Update data values is either null or empty");

		boolean result = true;

		// table name and its synchronizing lock
		String tblStr = "VP_SITE_DETAIL";
		String tableName = DataBaseConnectionPool.getTablePrefix() + tblStr.toUpperCase();

		queryDatabase qryObj = null;
		Connection con = null;
		try {
			con = m_objDBPool.requestConnection();
			qryObj = new queryDatabase(con);
			StringBuffer qryMsgStr = new StringBuffer("");
			StringBuffer insertQryStr = new StringBuffer("");

			String dstIP = "";
			String fullURLKey = "";
			String hostId = "";
			// dst_host is the key text between the first ':' and the first '|'. The part before
			// ':' is not used. Example: "a:h|/p" gives dst_host "h" and full_url "h/p". A key
			// without '|' appends no path, so full_url stays empty and all such keys add to the
			// same row.
			for (String key : (Set<String>) logData.keySet()) {
				HourlySummData hourlySummData = (HourlySummData) logData.get(key);

				// destination host is the part of the key after ':' (up to '|' if present)
				int colonIndex = key.indexOf(":");
				String srcDstIP = "";
				if (colonIndex != -1) {
					int deliIndex = key.indexOf("|");
					if (deliIndex > -1)
						srcDstIP = key.substring(colonIndex + 1, deliIndex);
					else
						srcDstIP = key.substring(colonIndex + 1);
				} else
					srcDstIP = key;
				dstIP = srcDstIP;
				// full URL value
				String fullURLVal = "";

				int deliIndex = key.indexOf("|");
				if (deliIndex > -1)
					fullURLVal = srcDstIP + key.substring(deliIndex + 1);
				fullURLKey = fullURLVal;

				// host_id is always inserted as the quoted string '-1'.
				hostId = "-1";

				qryMsgStr.setLength(0);

				qryMsgStr.append("UPDATE ").append(tableName).append(" SET ");
				qryMsgStr.append(" hits = hits+").append(hourlySummData.getEvents());
				qryMsgStr.append(", last_updated = ").append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				qryMsgStr.append(" WHERE firewall_report_id = ").append(firewallReportId).append(" AND");
				// Rows match on report id and full_url only. dst_host is written on insert but
				// takes no part in the match.
				qryMsgStr.append(" full_url = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(fullURLKey), true));
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): QUERY 1: " + qryMsgStr.toString(), 2);

				// Same per-table lock as in the category method, with the same rollback and
				// restore handling below.
				synchronized (this.getLockForTable(tblStr)) {
					int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

					// if no row was updated we insert a new one
					if (numOfRows == 0) {
						// make transaction
						con.setAutoCommit(false);

						insertQryStr.setLength(0);

						insertQryStr.append("INSERT INTO " + tableName + " (firewall_report_id, host_id, dst_host, full_url, hits) ");
						insertQryStr.append("VALUES (" + firewallReportId + ", '" + hostId + "', " + m_objDBPool.delimitDBColumnValue(escapeBackslashes(dstIP), true) + ", " + m_objDBPool.delimitDBColumnValue(escapeBackslashes(fullURLKey), true) + ", " + hourlySummData.getEvents() + ")");

						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): QUERY 2: " + insertQryStr.toString(), 2);
						try {
							// Insert errors are only logged, and the commit still runs.
							qryObj.updateQuery(insertQryStr.toString());
						} catch (java.sql.SQLException sqlExp) {
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
						}
						con.commit();
						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			if (!con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			throw sqlExp;
		} catch (Exception exp) {
			if (!con.getAutoCommit())
				con.rollback();
			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating summarized info into table [" + tableName + "]", "updateVPSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): Exception updating summarized info into table [" + tableName + "] " + exp);
		} finally {
			if (!con.getAutoCommit())
				// restore previous autocommit setting
				con.setAutoCommit(true);
			if (qryObj != null)
				qryObj.close();
			if (con != null)
				m_objDBPool.freeConnection(con);
		}
		return result;
	}

	/**
	 * Update the data in the given table with provided values1 for fields1
	 * and values2 for fields2
	 * 
	 * @param fields1		  names of the columns corresponding to firewall report id
	 * @param values1		  values of the columns corresponding to firewall report id
	 * @param fields2		  update data columns
	 * @param logData		  update data values
	 * @param keyFields	    key fields name other than host_ip
	 * @param keyValues	    key fields values
	 * @param tableName	    name of the table to be updated
	 * @return boolean value specifying whether the update was successfull or not
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 */
	public boolean updateVPHostSummarizedInfo(String[] fields1, String[] values1, String[] fields2, HashMap logData, String[] keyFields, String[] keyValues, String tableName) throws SQLException, IllegalArgumentException
	{
		// Delegates with useStoreValue and extendedKey both false.
		return updateVPHostSummarizedInfoBatch(fields1, values1, fields2, logData, keyFields, keyValues, tableName, false, false);
	}

	/**
	 * Update the data in the given table with provided values1 for fields1
	 * and logData for fields2
	 * 
	 * @param fields1			   names of the columns corresponding to firewall report id
	 * @param values1			   values of the columns corresponding to firewall report id
	 * @param fields2			   update data columns
	 * @param logData			   update data values
	 * @param keyFields		  key fields name other than host_ip
	 * @param keyValues		  key fields values
	 * @param tableName		  name of the table to be updated
	 * @param useStoreValue	  tells which value is used for the bytes field of fields2:
	 * 			 if set to false, the bytes of the data are added
	 * 			 if set to true, the datastore value of the data is stored
	 * 			 
	 * @param extendedKey		  tells whether key is ip or to check for other values also
	 * @return boolean value specifying whether the update was successfull or not
	 * @throws IllegalArgumentException
	 * @throws SQLException
	 */
	public boolean updateVPHostSummarizedInfo(String[] fields1, String[] values1, String[] fields2, HashMap logData, String[] keyFields, String[] keyValues, String tableName, boolean useStoreValue, boolean extendedKey) throws SQLException, IllegalArgumentException
	{
		boolean result = true;

		if (fields1 == null || fields1.length == 0)
			throw new IllegalArgumentException("Update data fields1 is either null or empty");
		if (values1 == null || values1.length == 0)
			throw new IllegalArgumentException("Update data values1 is either null or empty");
		if (fields1.length != values1.length)
			throw new IllegalArgumentException("Update data fields1 and values1 do not match in size");
		if (fields2 == null || fields2.length == 0)
			throw new IllegalArgumentException("Update data fields2 is either null or empty");
		if (logData == null || logData.size() == 0)
			throw new IllegalArgumentException("Update data values2 is either null or empty");
		// keyFields and keyValues pair up one to one. Each pair becomes an equality condition in
		// the WHERE clause.
		if ((keyFields == null || keyValues == null) || (keyFields.length == 0 || keyValues.length == 0) || (keyFields.length != keyValues.length))
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		if (tableName == null || tableName.trim().length() == 0)
			throw new IllegalArgumentException("Table name specified is either null or empty");

		// table name and its synchronizing lock
		String tblStr = tableName;
		// The caller's unprefixed name stays in tblStr and keys the lock.
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();

		// static part of the insert query, built only once
		StringBuffer updateQryStaticPartStr = new StringBuffer("");
		queryDatabase qryObj = null;
		Connection con = null;

		try {
			// init local variables
			String key = "";
			String dip = "";
			String hostId = "";
			HourlySummData hourlySummData = null;
			int fields1Length = fields1.length;
			int fields2Length = fields2.length;
			int keyLength = keyFields.length;

			con = m_objDBPool.requestConnection();
			qryObj = new queryDatabase(con);
			StringBuffer qryMsgStr = new StringBuffer("");
			StringBuffer insertQryStr = new StringBuffer("");

			Iterator iterator = logData.keySet().iterator();
			while (iterator.hasNext()) {
				qryMsgStr.setLength(0);

				key = (String) iterator.next();
				hourlySummData = (HourlySummData) logData.get(key);

				if (extendedKey) {
					// taking sub-string after '|' char from key string 
					int deliIndex = key.indexOf("|");
					if (deliIndex != -1)
						key = key.substring(deliIndex + 1);
				}

				// host ip is the part of the key after ':'
				int colonIndex = key.indexOf(":");
				// host_ip is everything after the first ':', or the whole key when there is none.
				String srcDstIP = "";
				if (colonIndex != -1)
					srcDstIP = key.substring(colonIndex + 1);
				else
					srcDstIP = key;
				dip = srcDstIP;

				// no host_id info exists for now
				hostId = "-1";

				qryMsgStr.append("UPDATE " + tableName + " SET ");

				// fields2 is positional. [0] is the host id column, written only on insert. [1] is
				// increased by events. [2] is increased by bytes, or set to the data store value
				// when useStoreValue is true. [3] and later are set to the data store value.
				// fieldtype stays at counter - 1. Example: fields2 {host_id, hits, bytes}, 4
				// events, 900 bytes gives "hits = hits + 4, bytes = bytes + 900".
				int counter = 1;
				int fieldtype = 0; // 0 is hit; 1 is bytes; 2 & 3 for other data values
				while (counter < fields2Length) {
					qryMsgStr.append(fields2[counter] + " = ");

					if (fieldtype == 0)
						qryMsgStr.append(fields2[counter] + " + " + Long.toString(hourlySummData.getEvents()));
					else if (fieldtype == 1) {
						if (!useStoreValue)
							qryMsgStr.append(fields2[counter] + " + " + Long.toString(hourlySummData.getBytes()));
						else
							qryMsgStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));
					} else
						qryMsgStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));

					if (counter < (fields2Length - 1))
						qryMsgStr.append(", ");

					counter++;
					fieldtype++;
				}

				// adding last_updated time to update query string
				qryMsgStr.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				qryMsgStr.append(" WHERE ");

				if (fields2Length > 0) {
					// update query will include host_ip always
					qryMsgStr.append("host_ip = ");
					// On MySQL, backslashes are doubled inline, the same as escapeBackslashes
					// does.
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue((DataBaseConnectionPool.isMySQL() ? srcDstIP.replace("\\", "\\\\") : srcDstIP), true));
					if (keyLength > 0)
						qryMsgStr.append(" AND ");
				}

				for (int fieldCntr = 0; fieldCntr < keyLength; fieldCntr++) {
					qryMsgStr.append(keyFields[fieldCntr] + " = ");
					// keyValues are delimited as given, without doubling backslashes.
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue(keyValues[fieldCntr]));
					if (fieldCntr < (keyLength - 1))
						qryMsgStr.append(" AND ");
				}

				// with an extended key also match the data store value column
				if (extendedKey) {
					qryMsgStr.append(" AND ");
					// The extended match column is fields2[3] when it exists, otherwise
					// fields2[2]. With exactly three columns, the value inserted into fields2[2]
					// equals the matched store value only when useStoreValue is true.
					if (fields2.length > (3)) {
						if (extendedKey)
							qryMsgStr.append(fields2[3] + " = ");
					} else
						qryMsgStr.append(fields2[2] + " = ");
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));
				}

				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): QUERY 1: " + qryMsgStr.toString(), 2);
				// The first update runs without the lock, so an existing row is updated without
				// waiting on other threads.
				int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

				// if no row was updated, retry under the lock
				// and insert the data if still no row matches
				if (numOfRows == 0) {
					boolean insertionFailed = false;

					// acquire lock
					synchronized (this.getLockForTable(tblStr)) {
						// make transaction
						con.setAutoCommit(false);

						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): QUERY 2: " + qryMsgStr.toString(), 2);
						// The update is retried under the lock and inside the transaction, because
						// another thread may have inserted the row between the first attempt and
						// getting the lock. The insert happens only if this retry still finds zero
						// rows.
						numOfRows = qryObj.updateQuery(qryMsgStr.toString());
						if (numOfRows == 0)
							insertionFailed = true;

						// no row updated: insert a new one
						if (insertionFailed) {
							insertQryStr.setLength(0);

							// The insert prefix is built once per call and reused for every key.
							// Its column order is fields1, then fields2, then host_ip, and the
							// values below follow that order.
							if (updateQryStaticPartStr.length() == 0) {
								updateQryStaticPartStr.append("INSERT INTO " + tableName + " (");
								for (int fieldCntr = 0; fieldCntr < fields1Length; fieldCntr++) {
									updateQryStaticPartStr.append(fields1[fieldCntr]);
									if (fieldCntr < (fields1Length - 1))
										updateQryStaticPartStr.append(", ");
								}
								if (fields1Length > 0 && fields2Length > 0)
									updateQryStaticPartStr.append(", ");
								for (int cntr = 0; cntr < fields2Length; cntr++) {
									updateQryStaticPartStr.append(fields2[cntr]);
									if (cntr < (fields2Length - 1))
										updateQryStaticPartStr.append(", ");
								}
								updateQryStaticPartStr.append(", host_ip");
								updateQryStaticPartStr.append(") VALUES (");
							}

							// appending static part
							insertQryStr.append(updateQryStaticPartStr.toString());

							// appending values1 part
							for (int fieldCntr = 0; fieldCntr < fields1Length; fieldCntr++) {
								insertQryStr.append(m_objDBPool.delimitDBColumnValue(values1[fieldCntr]));
								if (fieldCntr < (fields1Length - 1))
									insertQryStr.append(", ");
							}
							if (fields1Length > 0 && fields2Length > 0)
								insertQryStr.append(", ");

							// host id, events, bytes and data values
							for (int cntr = 0; cntr < fields2Length; cntr++) {
								// These values follow the same fields2 positions as the SET list.
								// Position 0 gets the host id, and events are delimited as a
								// string value.
								if (cntr == 0)
									insertQryStr.append(m_objDBPool.delimitDBColumnValue(hostId));
								else if (cntr == 1)
									insertQryStr.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getEvents())));
								else if (cntr == 2) {
									if (!useStoreValue)
										insertQryStr.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getBytes())));
									else
										insertQryStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));
								} else
									insertQryStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));

								if (cntr < (fields2Length - 1))
									insertQryStr.append(", ");
							}

							// dip 
							// appending closing parentheses
							insertQryStr.append(", ");
							insertQryStr.append((m_objDBPool.delimitDBColumnValue((DataBaseConnectionPool.isMySQL() ? dip.replace("\\", "\\\\") : dip), true)));
							insertQryStr.append(")");

							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): QUERY 3: " + insertQryStr.toString(), 2);
							try {
								// Insert errors are only logged, and the loop continues.
								qryObj.updateQuery(insertQryStr.toString());
							} catch (java.sql.SQLException sqlExp) {
								SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
							}
						}
						// The commit runs even when the retry updated a row and nothing was
						// inserted.
						con.commit();

						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			// The rollback and restore rules are the same as in the other two methods.
			if (!con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			throw sqlExp;
		} catch (Exception exp) {
			if (!con.getAutoCommit())
				con.rollback();
			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating host summarized info into table [" + tableName + "]", "updateVPHostSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): Exception updating host summarized info into table [" + tableName + "] " + exp);
		} finally {
			if (!con.getAutoCommit())
				// restore previous autocommit setting
				con.setAutoCommit(true);
			if (qryObj != null)
				qryObj.close();
			if (con != null)
				m_objDBPool.freeConnection(con);
		}
		return result;
	}

	/**
	 * Doubles backslashes in a string literal value when the database is MySQL,
	 * where a backslash acts as an escape character inside quoted strings
	 */
	private static String escapeBackslashes(String value)
	{
		// null is returned unchanged, and other databases get the value untouched. On MySQL, "a\b"
		// becomes "a\\b".
		if (value == null || !DataBaseConnectionPool.isMySQL())
			return value;
		return value.replace("\\", "\\\\");
	}

} // end class
