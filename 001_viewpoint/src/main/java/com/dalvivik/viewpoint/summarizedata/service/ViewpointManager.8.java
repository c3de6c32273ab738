package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Handles raw syslog retention cleanup and this summarizer's row in the SUMMARIZERS table.
 * m_ProcessorIndex appears only in log prefixes.
 */
public class ViewpointManager {
	private int m_ProcessorIndex = -1;
	private DataBaseConnectionPool m_objDBPool = null;

	/**
	 * For each serial with a retention setting, drops that serial's raw table from each per-date
	 * database older than the window and trims its uptime rows. Afterwards it drops empty raw
	 * databases and clears stale raw_available flags.
	 */
	public void deleteRawDatabase() throws SQLException {
		HashMap allRawDaysToKeepBySerial = VpSummarizerSettings.getReference(m_objDBPool)
				.getAllRawDaysToKeepBySerial();
		Iterator keyIterator = allRawDaysToKeepBySerial.keySet().iterator();
		while (keyIterator.hasNext()) {
			ResultSet queryRS = null;
			queryDatabase query = null;
			String sSerialNo = (String) keyIterator.next();
			int iRawDaysToKeep = ((Integer) allRawDaysToKeepBySerial.get(sSerialNo)).intValue();
			// A retention of -1 skips this serial entirely: no raw tables are dropped and no
			// uptime rows are deleted for it.
			if (iRawDaysToKeep != -1) {
				if (sSerialNo != null) {
					String strMsg = "Keep Raw Data For " + sSerialNo + " for " + String.valueOf(iRawDaysToKeep)
							+ " days";
					SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteRawDatabase() - " + strMsg);
					try {
						query = new queryDatabase(m_objDBPool);
						String m_sDate = ViewpointUtil.getReportDate();
						String m_sTablePrefix = DataBaseConnectionPool.getTablePrefix();
						String m_sDBOwner = DataBaseConnectionPool.getDataBaseOwner();
						byte dbType = DataBaseConnectionPool.getDataBaseType();
						boolean bLogOldReportDate = true;
						String strQuery = "SELECT report_date FROM " + m_sTablePrefix
								+ "vp_report_dates WHERE raw_available=1 AND ";
						// MySQL subtracts days with ADDDATE and a negative count. Other types
						// subtract the day count directly from the date expression. Example: 30
						// days gives "report_date <= ADDDATE(<date>, -30)".
						if (DataBaseConnectionPool.isMySQL()) {
							strQuery = strQuery + "report_date <= ADDDATE(" + queryDatabase.getCurrentDate(m_sDate, dbType)
									+ ", -" + String.valueOf(iRawDaysToKeep) + ")";
						} else {
							strQuery = strQuery + "report_date <= " + queryDatabase.getCurrentDate(m_sDate, dbType) + "-"
									+ String.valueOf(iRawDaysToKeep);
						}
						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
								+ "].deleteRawDatabase() - Select Query \n" + strQuery);
						queryRS = query.runQuery(strQuery);
						while (queryRS.next()) {
							try {
								String m_sReportDate = queryRS.getDate(1).toString();
								m_sReportDate = m_sReportDate.replace('-', '_');
								boolean bTableDeleted = false;
								String strRawTable = "";
								String prefix = RawSyslogDataUploader.getRawSyslogDBName();
								// Example: report date yyyy-MM-dd becomes the database name prefix
								// + "_yyyyMMdd". cleanupRawDates and cleanupRawDbs rely on this
								// same naming.
								String strDBName = prefix + "_" + m_sReportDate.replaceAll("_", "");
								boolean bTableExists = false;
								String strCheckQuery = null;
								if (DataBaseConnectionPool.isSQLServer()) {
									strCheckQuery = "select name from " + strDBName + ".." + "sysobjects where name like '%"
											+ sSerialNo + "%'";
								} else if (DataBaseConnectionPool.isMySQL()) {
									strCheckQuery = "select table_name from information_schema.tables where table_schema like '"
											+ strDBName + "' and table_name like '%" + sSerialNo + "%'";
								} else {
									// For other database types no existence check runs, and
									// strRawTable stays empty.
									bTableExists = true;
								}
								if (strCheckQuery != null) {
									ResultSet rs = null;
									try {
										rs = query.runQuery(strCheckQuery);
										// Tables are matched by name containing the serial. Only
										// the first match is dropped for each date.
										if (rs.next() == true) {
											bTableExists = true;
											strRawTable = rs.getString(1);
										}
									} catch (Exception exInner) {
										SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
												+ "].deleteRawDatabase() - exception checking for existence -"
												+ exInner.getMessage());
									}
									finally {
										if (rs != null) {
											query.closeStatementAndRS(rs);
										}
									}
								}
								if (bTableExists == true) {
									String strQuery2 = null;
									if (DataBaseConnectionPool.isSQLServer()) {
										strQuery2 = "DROP TABLE " + strDBName + "." + m_sDBOwner + "." + strRawTable;
									} else {
										strQuery2 = "DROP TABLE " + strDBName + "." + strRawTable;
									}
									SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
											+ "].deleteRawDatabase() - Drop Query \n" + strQuery2);
									query.updateQuery(strQuery2);
									SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
											+ "].deleteRawDatabase() - Raw table " + strDBName + "." + strRawTable
											+ " dropped successfully");
									bTableDeleted = true;
								}
								if (bTableDeleted == true) {
									writeToLogs("", "", "Raw data for " + sSerialNo + " for " + m_sReportDate
											+ " were deleted.", "");
								}
							} catch (SQLException sqlEx) {
								boolean bTableDeleted = false;
								SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
										+ "].deleteRawDatabase() - Exception caught while attempting to delete raw data tables "
										+ sqlEx);
							}
						}
						// This runs once per serial after all dates, even if some drops failed.
						// Its SQL errors are logged here and not rethrown.
						try {
							this.deleteUnitUpTimeRawData(sSerialNo, iRawDaysToKeep);
						} catch (SQLException sqlEx) {
							boolean bTableDeleted = false;
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
									+ "].deleteRawDatabase() - Exception caught while attempting to delete Unit Up Time raw data tables "
									+ sqlEx);
						}
					} catch (SQLException x) {
						x.printStackTrace();
						ViewpointUtil.logError(x, "SQLException error", "deleteRawDatabase", "ViewpointManager");
						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
								+ "].deleteRawDatabase(): SQLException error: " + x);
						throw x;
					} catch (Exception x) {
						x.printStackTrace();
						ViewpointUtil.logError(x, "Exception error", "deleteRawDatabase", "ViewpointManager");
						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
								+ "].deleteRawDatabase(): Exception error: " + x);
					}
					finally {
						if (query != null) {
							query.closeStatementAndRS(queryRS);
							query.close();
							queryRS = null;
						}
						queryRS = null;
						query = null;
					}
				}
			}
		}
		// This is reached only if no SQLException escaped the loop over serials.
		this.cleanupRawDbs();
		this.cleanupRawDates();
	}

	// Drops raw syslog databases that hold no tables and marks their report dates as having no raw data.
	private void cleanupRawDbs() throws SQLException {
		ResultSet queryRS = null;
		String m_sTablePrefix = DataBaseConnectionPool.getTablePrefix();
		Connection connection = null;
		ResultSet rs = null;
		queryDatabase query = null;
		Vector dbAry = new Vector();
		byte dbType = DataBaseConnectionPool.getDataBaseType();
		try {
			connection = this.m_objDBPool.requestConnection();
			query = new queryDatabase(connection);
			if (DataBaseConnectionPool.isMySQL()) {
				// TABLES lists only schemas that contain tables. Removing these from SCHEMATA
				// below leaves the empty raw databases.
				String strQuery = "SELECT DISTINCT table_schema FROM INFORMATION_SCHEMA.TABLES WHERE table_schema LIKE 'rawsyslogdb%'";
				rs = query.runQuery(strQuery);
				while (rs.next()) {
					dbAry.addElement(rs.getString(1));
				}
				rs = query.closeStatementAndRS(rs);
				strQuery = "SELECT schema_name FROM INFORMATION_SCHEMA.SCHEMATA WHERE schema_name like 'rawsyslogdb%' ";
				Iterator i = dbAry.iterator();
				while (i.hasNext()) {
					// If no schema has tables, no exclusions are appended and every rawsyslogdb
					// schema becomes a drop candidate.
					strQuery = strQuery + " AND schema_name != '" + (String) i.next() + "'";
				}
				dbAry.removeAllElements();
				rs = query.runQuery(strQuery);
				while (rs.next()) {
					dbAry.addElement(rs.getString(1));
				}
				rs = query.closeStatementAndRS(rs);
			} else {
				String strQuery = "SELECT name FROM master..sysdatabases WHERE name like 'rawsyslogdb%' ";
				rs = query.runQuery(strQuery);
				while (rs.next()) {
					dbAry.addElement(rs.getString(1));
				}
				rs = query.closeStatementAndRS(rs);
				Vector newAry = new Vector();
				Iterator i = dbAry.iterator();
				while (i.hasNext()) {
					String currDB = (String) i.next();
					// A database is kept for dropping only when it has no user tables (type 'U').
					strQuery = "SELECT name FROM " + currDB + "..sysobjects WHERE TYPE = 'U' ";
					rs = query.runQuery(strQuery);
					if (rs.next() == false) {
						newAry.addElement(currDB);
					}
					rs = query.closeStatementAndRS(rs);
				}
				dbAry.removeAllElements();
				dbAry.addAll(newAry);
			}
			// Returning early also skips the DELETE of dates that have neither raw nor summary
			// data. Those rows are only removed on a run that drops at least one database.
			if (dbAry.size() == 0) {
				return;
			}
			Iterator i = dbAry.iterator();
			while (i.hasNext()) {
				String currDB = (String) i.next();
				String strQuery = "DROP DATABASE " + currDB;
				SGMSUtil.debugOut(
						"ViewpointManager[" + this.m_ProcessorIndex + "].performSummaryDataDeletion 14: " + strQuery,
						2);
				// The database is dropped before its report date is flagged. If the UPDATE fails,
				// cleanupRawDates still clears raw_available later, because the database no longer
				// exists.
				query.updateQuery(strQuery);
				// the part after the underscore is the report date as yyyyMMdd
				String[] parts = currDB.split("_");
				// A name with no underscore, or with fewer than 8 characters after it, throws
				// here. The general Exception handler catches it, which skips the remaining drops
				// and the final DELETE, but this database has already been dropped.
				String dateStr = parts[1];
				dateStr = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6);
				strQuery = "UPDATE " + m_sTablePrefix + "VP_REPORT_DATES" + " SET raw_available=0, last_updated = "
						+ ViewpointUtil.getSQLCurrentUTCTimeStampStr() + " WHERE report_date = "
						+ queryDatabase.getCurrentDate(dateStr, dbType);
				SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex
						+ "].deleteRawDatabase() Query1:\n" + strQuery, 3);
				query.updateQuery(strQuery);
			}
			String strQuery = "DELETE FROM " + m_sTablePrefix + "VP_REPORT_DATES" + " WHERE raw_available = 0"
					+ " AND summary_available = 0";
			SGMSUtil.debugOut(
					"ViewpointManager[" + this.m_ProcessorIndex + "].performSummaryDataDeletion 14: " + strQuery,
					2);
			query.updateQuery(strQuery);
		}
		catch (SQLException e) {
			this.m_objDBPool.sendError(connection, e);
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception error", "performSummaryDataDeletion", "ViewpointManager");
			SGMSUtil.debugOut(
					"ViewpointManager[" + this.m_ProcessorIndex + "].performSummaryDataDeletion(): Exception error: " + e);
		}
		finally {
			if (query != null) {
				query.closeStatementAndRS(rs);
				query.close();
			}
			if (connection != null) {
				this.m_objDBPool.freeConnection(connection);
			}
		}
	}

	/**
	 * For every date still marked raw_available, clears the flag when its raw syslog database no
	 * longer exists. SQL errors are rethrown; other errors stop the pass but are only logged.
	 */
	private void cleanupRawDates() throws SQLException {
		ResultSet queryRS = null;
		String m_sTablePrefix = DataBaseConnectionPool.getTablePrefix();
		Connection connection = null;
		ResultSet rs = null;
		queryDatabase query = null;
		Vector dateAry = new Vector();
		try {
			connection = this.m_objDBPool.requestConnection();
			query = new queryDatabase(connection);
			String strQuery = "SELECT report_date FROM " + m_sTablePrefix + "VP_REPORT_DATES"
					+ " WHERE raw_available = 1";
			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].cleanupRawDates: "
					+ strQuery, 2);
			rs = query.runQuery(strQuery);
			while (rs.next()) {
				dateAry.addElement(rs.getDate(1).toString());
			}
			rs = query.closeStatementAndRS(rs);
			Iterator i = dateAry.iterator();
			while (i.hasNext()) {
				String reportDate = (String) i.next();
				System.out.println(reportDate);
				String reportDateUnderscored = reportDate.replace('-', '_');
				String dbName = RawSyslogDataUploader.getRawSyslogDBName();
				String strDBName = dbName + "_" + reportDateUnderscored.replaceAll("_", "");
				boolean rawDBExists = false;
				if (DataBaseConnectionPool.isMySQL()) {
					strQuery = "SELECT schema_name FROM INFORMATION_SCHEMA.SCHEMATA WHERE schema_name like '" + strDBName
							+ "'";
					SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].cleanupRawDates: "
							+ strQuery, 2);
					rs = query.runQuery(strQuery);
					if (rs.next()) {
						rawDBExists = true;
					}
					rs = query.closeStatementAndRS(rs);
				} else {
					strQuery = "SELECT name FROM master..sysdatabases WHERE name like '" + strDBName + "'";
					SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].cleanupRawDates: "
							+ strQuery, 2);
					rs = query.runQuery(strQuery);
					if (rs.next()) {
						rawDBExists = true;
					}
					rs = query.closeStatementAndRS(rs);
				}
				if (rawDBExists == false) {
					strQuery = "UPDATE " + m_sTablePrefix + "VP_REPORT_DATES"
							+ " SET RAW_AVAILABLE = 0 WHERE REPORT_DATE = '" + (String) reportDate + "'";
					SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].cleanupRawDates: "
							+ strQuery, 2);
					query.updateQuery(strQuery);
				}
			}
		}
		catch (SQLException e) {
			this.m_objDBPool.sendError(connection, e);
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception error", "cleanupRawDates", "ViewpointManager");
			SGMSUtil.debugOut(
					"ViewpointManager[" + this.m_ProcessorIndex + "].cleanupRawDates(): Exception error: " + e);
		}
		finally {
			if (query != null) {
				query.closeStatementAndRS(rs);
				query.close();
			}
			if (connection != null) {
				this.m_objDBPool.freeConnection(connection);
			}
		}
	}

	/**
	 * Deletes the serial's UnitUptimeStats rows with event_time at or before the report date minus
	 * the given days. Plain subtraction is used for every database type. SQL errors are rethrown;
	 * others are only logged.
	 */
	public void deleteUnitUpTimeRawData(String sSerialNo, int iRawDaysToKeep) throws SQLException {
		String strQuery = "";
		queryDatabase query = null;
		ResultSet queryRS = null;
		try {
			query = new queryDatabase(m_objDBPool);
			String m_sDate = ViewpointUtil.getReportDate();
			String m_sTablePrefix = DataBaseConnectionPool.getTablePrefix();
			byte dbType = DataBaseConnectionPool.getDataBaseType();
			strQuery = "DELETE FROM " + m_sTablePrefix + "UnitUptimeStats" + " WHERE serial='" + sSerialNo + "' and ";
			strQuery += "event_time <= " + queryDatabase.getCurrentDate(m_sDate, dbType) + "-"
					+ String.valueOf(iRawDaysToKeep);
			SGMSUtil.debugOut("ViewpointManager:deleteUnitUpTimeRawData() - Delete Query \n" + strQuery);
			query.updateQuery(strQuery);
		} catch (SQLException x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "SQLException error", "deleteUnitUpTimeRawData", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
					+ "].deleteUnitUpTimeRawData(): SQLException error: " + x);
			throw x;
		} catch (Exception x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "Exception error", "deleteUnitUpTimeRawData", "ViewpointManager");
			SGMSUtil.debugOut(
					"ViewpointManager[" + m_ProcessorIndex + "].deleteUnitUpTimeRawData(): Exception error: " + x);
		} finally {
			if (query != null) {
				query.closeStatementAndRS(queryRS);
				query.close();
				queryRS = null;
			}
			queryRS = null;
			query = null;
		}
	}

	/**
	 * Updates this summarizer's row, keyed by its IP, and inserts it when no row was updated. It
	 * then reads the row's ID back and loads summarizer info. Errors are logged and never thrown.
	 */
	public void registerSummarizer() {
		ThisSummarizer objThisSummarizer = ThisSummarizer.getInstance();
		queryDatabase query = null;
		ResultSet rsPKs = null;
		try {
			query = new queryDatabase(m_objDBPool);
			objThisSummarizer.setColumnValue(2,
					"Summarizer at " + objThisSummarizer.getIPInString());
			StringBuffer strQuery = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix()
					+ "SUMMARIZERS");
			strQuery.append(" SET " + ThisSummarizer.getColumnName(2) + " = ");
			strQuery.append(m_objDBPool
					.delimitDBColumnValue(objThisSummarizer.getColumnValue(2)) + ", ");
			strQuery.append(ThisSummarizer.getColumnName(5) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(
					objThisSummarizer.getColumnValue(5)) + ", ");
			strQuery.append(ThisSummarizer.getColumnName(4) + " = ");
			strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
					+ ", ");
			strQuery.append(ThisSummarizer.getColumnName(9) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue("not running"));
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(1) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()));
			SGMSUtil.debugOut("registerSummarizer(): QUERY 1: " + strQuery.toString(), 2);
			int iUpdateCount = query.updateQuery(strQuery.toString());
			// Zero updated rows means no row exists yet for this IP.
			if (iUpdateCount == 0) {
				strQuery = new StringBuffer(
						"INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS" + " (");
				// The VALUES list below has nine entries (IP, column 2, two timestamps, columns 5
				// to 8, status), so the columns only line up when getColumnCount() is 10. Column 0
				// is left out because query 3 reads it back as the ID.
				for (int i = 1; i < ThisSummarizer.getColumnCount(); i++) {
					if (i > 1) {
						strQuery.append(", ");
					}
					strQuery.append(ThisSummarizer.getColumnName(i));
				}
				strQuery.append(") VALUES (");
				strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()) + ", ");
				strQuery.append(
						m_objDBPool.delimitDBColumnValue(objThisSummarizer.getColumnValue(2))
								+ ", ");
				strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
						+ ", ");
				strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
						+ ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(5)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(6)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(7)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(8)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue("not running"));
				strQuery.append(")");
				SGMSUtil.debugOut("registerSummarizer(): QUERY 2: " + strQuery.toString(), 2);
				query.updateQuery(strQuery.toString());
			}
			strQuery = new StringBuffer(
					"SELECT " + ThisSummarizer.getColumnName(0));
			strQuery.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS");
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(1) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()));
			SGMSUtil.debugOut("registerSummarizer(): QUERY 3: " + strQuery.toString(), 2);
			rsPKs = query.runQuery(strQuery.toString());
			if ((rsPKs != null) && (rsPKs.next() == true)) {
				String s = rsPKs.getString(1);
				if ((s != null) && (s.trim().length() > 0)) {
					s = s.trim();
				}
				int i = -1;
				try {
					// A null, blank or non-numeric ID ends up as -1. If no row is found, the
					// stored ID is left unchanged.
					i = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					i = -1;
				}
				objThisSummarizer.setSummarizerID(i);
			}
			// Any exception above skips this call.
			loadSummarizerInfo();
		}
		catch (SQLException x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "SQLException error", "registerSummarizer", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].registerSummarizer(): SQLException error: " + x);
			return;
		}
		catch (Exception x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "Exception error", "registerSummarizer", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].registerSummarizer(): Exception error: " + x);
		}
		finally {
			if (query != null) {
				query.closeStatementAndRS(rsPKs);
				query.close();
				rsPKs = null;
				query = null;
			}
		}
	}

	/**
	 * Refreshes column 4 with the database's current time for the row matching the stored
	 * summarizer ID. Errors are logged and not thrown.
	 */
	public void syncSummarizer() {
		ThisSummarizer objThisSummarizer = ThisSummarizer.getInstance();
		queryDatabase query = null;
		try {
			query = new queryDatabase(m_objDBPool);
			StringBuffer strQuery = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix()
					+ "SUMMARIZERS");
			strQuery.append(" SET " + ThisSummarizer.getColumnName(4) + " = ");
			strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType()));
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(0) + " = ");
			strQuery.append(
					m_objDBPool.delimitDBColumnValue(String.valueOf(objThisSummarizer.getSummarizerID())));
			SGMSUtil.debugOut("syncSummarizer(): QUERY: " + strQuery.toString(), 2);
			query.updateQuery(strQuery.toString());
		}
		catch (SQLException x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "SQLException error", "syncSummarizer", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].syncSummarizer(): SQLException error: " + x);
		}
		catch (Exception x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "Exception error", "syncSummarizer", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].syncSummarizer(): Exception error: " + x);
		}
		finally {
			if (query != null) {
				query.close();
				query = null;
			}
		}
	}

}
