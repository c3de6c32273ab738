package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.ReportTimeZones;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class ViewpointManager {
//constants
	public static final int TRANSACTION_UNKOWN=-1;
	/**
	 * Highest port number a 16-bit field can hold.
	 */
	public static final int MAX_PORTS = 65535;
	/**
	 * These are IP protocol numbers, not ports: ICMP is 1, TCP is 6 and UDP is 17.
	 */
	public static final int TCP_PORT = 6;
	public static final int ICMP_PORT = 1;
	public static final int UDP_PORT = 17;
	/**
	 * Value type codes 0 to 2.
	 */
	public static final int STRING_TYPE = 0;
	public static final int INT_TYPE = 1;
	public static final int LONG_TYPE = 2;

//ViewPoint Table Names	
	public static final String FIREWALLS_TABLE = "VP_FIREWALLS";
	public static final String FIREWALL_REPORTS_TABLE = "VP_FIREWALL_REPORTS";
	public static final String REPORT_DATES_TABLE = "VP_REPORT_DATES";
	public static final String MESSAGE_TABLE = "VP_MESSAGE_SUMMARY";
	public static final String HOSTS_TABLE = "VP_HOST_SUMMARY";
	public static final String SERVICE_TYPE_TABLE = "VP_SERVICE_TYPE";
	public static final String SERVICE_DETAILS_TABLE ="VP_SERVICE_DETAILS";
	public static final String HOURLY_SUMM_TABLE = "VP_HOURLY_SUMMARY";
	public static final String TOP_SUMM_TABLE = "VP_TOP_SUMMARY";
	public static final String SERVICE_SUMM_TABLE = "VP_SERVICE_SUMMARY";
	public static final String FIREWALL_TOTALS_TABLE = "VP_FIREWALL_TOTALS";
	public static final String TOP_DETAIL_TABLE = "VP_TOP_DETAIL";
	public static final String BY_CATEGORY_TABLE = "VP_BY_CATEGORY_SUMMARY";
	public static final String LOGIN_SUMM_TABLE = "VP_LOGIN_SUMMARY";
	public static final String BY_POLICY_TABLE = "VP_BY_POLICY_SUMMARY";
	public static final String SITE_DETAILS_TABLE = "VP_SITE_DETAIL";
	public static final String TOP_REPORT_SUMM_TABLE = "VP_TOP_REPORT_SUMMARY";
	public static final String BY_SITE_SUMM_TABLE = "VP_BY_SITE_SUMMARY";
	public static final String BY_SITE_DETAIL_TABLE = "VP_BY_SITE_DETAIL";
	public static final String SUMMARIZERS_TABLE="SUMMARIZERS";

	public static final String LOGS_TABLE="LOGS";
	public static final String PARAMS_TABLE="PARAMS";
	public static final String SGMS_CONFIG_TABLE="SGMS_CONFIG";
	public static final String SCHEDULERS_TABLE="SCHEDULERS";
	public static final String UNITUPTIMESTATS_TABLE="UNITUPTIMESTATS";
	

	//Locks for the various summary tables in the VP Schema
	private Object m_objLock_FIREWALLS_TABLE = new Object();
	private Object m_objLock_FIREWALL_REPORTS_TABLE = new Object();
	private Object m_objLock_REPORT_DATES_TABLE = new Object();
	
	private Object m_objLock_HOURLY_SUMM_TABLE = new Object();
	private Object m_objLock_TOP_SUMM_TABLE = new Object();
	private Object m_objLock_SERVICE_SUMM_TABLE = new Object();
	private Object m_objLock_FIREWALL_TOTALS_TABLE = new Object();
	private Object m_objLock_TOP_DETAIL_TABLE = new Object();
	private Object m_objLock_BY_CATEGORY_TABLE = new Object();
	private Object m_objLock_LOGIN_SUMM_TABLE = new Object();
	private Object m_objLock_BY_POLICY_TABLE = new Object();
	private Object m_objLock_SITE_DETAILS_TABLE = new Object();
	private Object m_objLock_TOP_REPORT_SUMM_TABLE = new Object();
	private Object m_objLock_BY_SITE_SUMM_TABLE = new Object();
	private Object m_objLock_BY_SITE_DETAIL_TABLE = new Object();

	private Object m_objLockGTSID = new Object();

	private int m_ProcessorIndex = -1;
	private DataBaseConnectionPool m_objDBPool = null;
	
	//Class level caches of Id's for summarizer objects (held for the live of the summarizer)
	private HashMap m_hmFirewallData = new HashMap();
	private HashMap m_hmFirewallVPIDs = new HashMap();
	private HashMap m_hmFirewallReportIDs = new HashMap();

	private int m_nServiceReportDateID = 0;
	private boolean m_bPerformedInitServices = false;
	private String m_strIPofSummarizer = "127.0.0.1"; //default
	private HashMap m_hmApplianceData = new HashMap();

	//Indexes into m_paramsColumns
	public static final int PARAMS_ID = 0;
	public static final int PARAMS_TIMEZONE = 1;
	public static final int PARAMS_SLAVE_ID = 2;
	public static final String[] m_paramsColumns = {"id", "timezone", "slave_id"};

 	public ViewpointManager(DataBaseConnectionPool objDBPool, int processorIndex, String strIPofSummarizer){
		m_ProcessorIndex = processorIndex;
		m_objDBPool = objDBPool;
		m_strIPofSummarizer = strIPofSummarizer;
 		init();
 		SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].Const(): ViewpointManager is initialized");
 	}
	
	private void init(){
		registerSummarizer();
	}
	
	/**
	 * Returns one field of the firewall's cached data: 0 timezone offset, 1 password, 2 slave_id.
	 * A negative key is read as 0 and a key past the end gives "". The database is queried only on
	 * the first call for a serial.
	 */
	public String getFirewallData(String strFWSerial, int nKey) throws SQLException{
		String strKeyValue = "";
		int nKeyToCheck = nKey;
		
		if (nKeyToCheck < 0){
			nKeyToCheck = 0;
		}
		
		if (m_hmFirewallData.containsKey(strFWSerial)){
			String [] astrFirewallData = (String[])m_hmFirewallData.get(strFWSerial);
			if (astrFirewallData != null && astrFirewallData.length > nKeyToCheck){
				strKeyValue = astrFirewallData[nKeyToCheck];
			}
		} else {
			//Never gotten the firewall data so attempt to get it
			String [] astrFirewallData = {"-1", "", ""};

			queryDatabase objDB = null;
			Connection objSQLConn = null;
			ResultSet objRS = null;
			try {
				objSQLConn = m_objDBPool.requestConnection();
				objDB = new queryDatabase(objSQLConn);
				
				StringBuffer sbQuery = new StringBuffer("SELECT timezone, password, slave_id");
				sbQuery.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + PARAMS_TABLE);
				// The serial is lowercased on both sides, so case variants of one serial match the
				// same PARAMS row, but the cache key above keeps the caller's exact case, so each
				// case variant costs one query.
				sbQuery.append(" WHERE LOWER(serial) = " + m_objDBPool.delimitDBColumnValue(strFWSerial.toLowerCase()));

				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallData(): QUERY: " + sbQuery.toString(),2);
				objRS = objDB.runQuery(sbQuery.toString());

				if (objRS!=null && objRS.next()) {
					String strFWTZId = objRS.getString(1);
					// A null or non-numeric timezone id makes the Integer constructor throw; the
					// generic catch logs it and the defaults are cached.
					astrFirewallData[0] = ReportTimeZones.getFirewallTimeZoneOffset(0,new Integer(strFWTZId));
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getTimeZoneOffset(): FW TimeZone for firewall [" + strFWSerial + "] is " + astrFirewallData[0]);
					
					String strFWPassword = objRS.getString(2);
					if (strFWPassword != null && strFWPassword.length() > 0){
						astrFirewallData[1] = strFWPassword;
					}
					
					String strFWSlaveID = objRS.getString(3);
					if (strFWSlaveID != null && strFWSlaveID.length() > 0){
						astrFirewallData[2] = strFWSlaveID;
					}
					
					//Return the requested value from astrFirewallData
					if (nKeyToCheck < astrFirewallData.length){
						strKeyValue = astrFirewallData[nKeyToCheck];
					}
				}
			} catch (SQLException exSQL){
				// Passed to the pool before rethrowing so the pool sees the failure on this
				// connection; the finally block still returns the connection.
				m_objDBPool.sendError(objSQLConn, exSQL);
				throw exSQL;
			} catch (Exception ex){
				ex.printStackTrace();
				ViewpointUtil.logError(ex, "Exception getting data for firewall [" + strFWSerial + "]","getFirewallData","ViewpointManager");
				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallData(): Exception getting data for firewall [" + strFWSerial + "] " + ex);
			} finally {
				if (objDB != null){
					objRS = objDB.closeStatementAndRS(objRS);
					objDB.close();
				}
				if (objSQLConn != null) {
					m_objDBPool.freeConnection(objSQLConn);
				}
			}
			
			//Set firewall data for specified firewallserial in class level cache variable
			m_hmFirewallData.put(strFWSerial, astrFirewallData);
		}

		return strKeyValue;
	}	
	
	
	/**
	 * Returns the VP_FIREWALLS id for the serial, inserting the firewall with its internal IP when
	 * absent. A null or blank serial returns null without a query. Only non-null ids are cached.
	 */
	public String getVPFirewallID(String strFWSerial, String strFWInternalIP) throws SQLException{
		String strVPFirewallID = null;
		
		if (strFWSerial == null || strFWSerial.trim().length() == 0){
			return strVPFirewallID;
		}

		if (m_hmFirewallVPIDs.containsKey(strFWSerial)) {
			//The firewall has already been registered by this summarizer, do nothing
			strVPFirewallID = (String)m_hmFirewallVPIDs.get(strFWSerial);
		} else {

			queryDatabase objDB = null;
			Connection objSQLConn = null;
			ResultSet objRS = null;
			try {
				objSQLConn = m_objDBPool.requestConnection();
				objDB = new queryDatabase(objSQLConn);

				StringBuilder sbQuery = new StringBuilder("SELECT id FROM ");
				sbQuery.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.FIREWALLS_TABLE);
				sbQuery.append(" WHERE LOWER(serial_number) = ").append(m_objDBPool.delimitDBColumnValue(strFWSerial.toLowerCase()));
	
				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 1: " + sbQuery.toString(),2);
				objRS = objDB.runQuery(sbQuery.toString());
				if (objRS!=null && objRS.next()) {
					strVPFirewallID = objRS.getString(1);
	
				} else {
					//Firewall not in vp_firewalls, so insert it - only check that the table
					//couldn't have been written by another thread now
					objRS = objDB.closeStatementAndRS(objRS);
					synchronized(getLockForTable(ViewpointManager.FIREWALLS_TABLE)){
						//Check one last time if the table has been updated with the firewall while
						//waiting to get the lock (like a double check lock)
						SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 2: " + sbQuery.toString(),2);
						// Repeated inside the lock because another thread may have inserted the
						// row between the first lookup and acquiring the lock. The lock is taken
						// only after a miss, so the found path never contends.
						objRS = objDB.runQuery(sbQuery.toString());
						if (objRS!=null && objRS.next()) {
							strVPFirewallID = objRS.getString(1);
						} else {
							// Autocommit is switched off only around the insert; the catch blocks
							// roll back and the finally block restores autocommit before the
							// connection goes back to the pool.
							objSQLConn.setAutoCommit(false);

							StringBuilder sbInsertSQL = new StringBuilder("INSERT INTO ");
							sbInsertSQL.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.FIREWALLS_TABLE);
							sbInsertSQL.append(" (serial_number, ip_address) ");

							StringBuilder sbValuesSQL = new StringBuilder("VALUES (");
							sbValuesSQL.append(m_objDBPool.delimitDBColumnValue(strFWSerial));
							// String.valueOf stores a null IP as the text "null" rather than SQL
							// NULL.
							sbValuesSQL.append(", ").append(m_objDBPool.delimitDBColumnValue(String.valueOf(strFWInternalIP)));
							sbValuesSQL.append(")");
								
							String strSQL = sbInsertSQL.toString() + sbValuesSQL.toString();
							SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 3: " + strSQL,2);
							if (objDB.updateQuery(strSQL) > 0){
								objRS = objDB.closeStatementAndRS(objRS);

								objSQLConn.commit();
									
								//Get the firewall vp id from the serial number
								SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 4: " + sbQuery.toString(),2);
								// The new id is read back with the same SELECT rather than taken
								// from the insert. If the insert reports no rows, the id stays
								// null and is not cached, so the next call tries again.
								objRS = objDB.runQuery(sbQuery.toString());
								if (objRS.next()) {
									strVPFirewallID = objRS.getString(1);
								}
							}
							objSQLConn.setAutoCommit(true);
						}
					}
				}
			} catch (SQLException exSQL){
				if (!objSQLConn.getAutoCommit()){
					objSQLConn.rollback();
				}
				m_objDBPool.sendError(objSQLConn, exSQL);
				throw exSQL;
			} catch (Exception ex){
				if (!objSQLConn.getAutoCommit()){
					objSQLConn.rollback();
				}
				ex.printStackTrace();
				ViewpointUtil.logError(ex, "Exception getting ViewPoint id for firewall [" + strFWSerial + "]","getVPFirewallID","ViewpointManager");
				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): Exception getting ViewPoint id for firewall [" + strFWSerial + "] " + ex);
			} finally {
				if (!objSQLConn.getAutoCommit()){
					objSQLConn.setAutoCommit(true);
				}
				if (objDB != null){
					objRS = objDB.closeStatementAndRS(objRS);
					objDB.close();
				}
				if (objSQLConn != null) {
					m_objDBPool.freeConnection(objSQLConn);
				}
			}
			
			if (strVPFirewallID != null){
				//Add to the firewallSerial/VPFirewallID associative array 
				m_hmFirewallVPIDs.put(strFWSerial, strVPFirewallID);
			}
		}
		SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): FW Viewpoint ID for firewall [" + strFWSerial + "] is " + strVPFirewallID);
		return strVPFirewallID;
	}
	
	/**
	 * This method retrieves the id for a report date matching fwReportDate in the
	 * vp_report_dates table
	 * If one is not found it inserts the date into the vp_report_dates table
	 **/	
	public String getReportDateID(String strFWReportDate) throws SQLException{
		String strVPReportDateID = null;

		if (strFWReportDate == null || strFWReportDate.trim().length() == 0){
			return strVPReportDateID;
		}

			
		queryDatabase objDB = null;
		Connection objSQLConn = null;
		ResultSet objRS = null;
		try {
			objSQLConn = m_objDBPool.requestConnection();
			objDB = new queryDatabase(objSQLConn);

			StringBuilder sbQuery = new StringBuilder("SELECT id FROM ");
			sbQuery.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.REPORT_DATES_TABLE);
			// The date literal is built for the configured database type, so the SELECT and the
			// INSERT below must use the same conversion or the re-reads will not find the inserted
			// row.
			sbQuery.append(" WHERE report_date = ").append(queryDatabase.getDate(strFWReportDate, DataBaseConnectionPool.getDataBaseType()));

			SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 1: " + sbQuery.toString(),2);
			objRS = objDB.runQuery(sbQuery.toString());
			if (objRS!=null && objRS.next()) {
				//Found report date
				strVPReportDateID = objRS.getString(1);

				//Update the report date to be summary available
				synchronized(getLockForTable(ViewpointManager.REPORT_DATES_TABLE)){
					objSQLConn.setAutoCommit(false);
						
					StringBuffer sbUpdate2SQL = new StringBuffer("UPDATE ");
					sbUpdate2SQL.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.REPORT_DATES_TABLE);
					sbUpdate2SQL.append(" SET raw_available = '1', summary_available = '1', last_updated = ");
					sbUpdate2SQL.append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
					sbUpdate2SQL.append(" WHERE id = ").append(strVPReportDateID);
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 2 UPDATE: " + sbUpdate2SQL.toString(),2);
					if (objDB.updateQuery(sbUpdate2SQL.toString()) > 0){
						objSQLConn.commit();
					}
					objSQLConn.setAutoCommit(true);
				}
			} else {
				//Report date not in vp_report_dates, so insert it - only check that the table
				//couldn't have been written by another thread now
				objRS = objDB.closeStatementAndRS(objRS);
				synchronized(getLockForTable(ViewpointManager.REPORT_DATES_TABLE)){
					//Check one last time if the table has been updated with the reportDate
					//while waiting to get the lock (like a double check lock)
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 2: " + sbQuery.toString(),2);
					// Repeated under the lock because another thread may have inserted the date
					// while this one waited.
					objRS = objDB.runQuery(sbQuery.toString());
					if (objRS!=null && objRS.next()) {
						strVPReportDateID = objRS.getString(1);
					} else {
						objSQLConn.setAutoCommit(false);
							
						StringBuffer sbInsertSQL = new StringBuffer("");
						sbInsertSQL.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix());
						sbInsertSQL.append(ViewpointManager.REPORT_DATES_TABLE);
						sbInsertSQL.append(" (report_date, raw_available, summary_available) ");

						StringBuffer sbValuesSQL = new StringBuffer("");
						sbValuesSQL.append("VALUES (");
						sbValuesSQL.append(queryDatabase.getDate(strFWReportDate, DataBaseConnectionPool.getDataBaseType()));
						// A new date starts with both raw and summary availability set to '1',
						// matching what the update path sets for an existing date.
						sbValuesSQL.append(", '1', '1')");
							
						String strSQL = sbInsertSQL.toString() + sbValuesSQL.toString();
						SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 3: " + strSQL,2);
						if (objDB.updateQuery(strSQL) > 0){
							objRS = objDB.closeStatementAndRS(objRS);
								
							objSQLConn.commit();
									
							//Get the report date id
							objRS = objDB.runQuery(sbQuery.toString());
							SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 4: " + sbQuery.toString(),2);
							if (objRS.next()) {
								strVPReportDateID = objRS.getString(1);
							}
						}
						objSQLConn.setAutoCommit(true);
					}
				}
			}
				
			// A non-numeric id makes parseInt throw; the generic catch then returns null. Ids of
			// zero or below are treated as no report date.
			if (strVPReportDateID != null && Integer.parseInt(strVPReportDateID) <= 0){
				//Don't have a proper report date, so nullify
				strVPReportDateID = null;
			}
		} catch (SQLException exSQL){
			if (!objSQLConn.getAutoCommit()){
				objSQLConn.rollback();
			}
			strVPReportDateID = null;
			m_objDBPool.sendError(objSQLConn, exSQL);
			throw exSQL;
		} catch (Exception ex){
			if (!objSQLConn.getAutoCommit()){
				objSQLConn.rollback();
			}
			strVPReportDateID = null;
			ex.printStackTrace();
			ViewpointUtil.logError(ex, "Exception getting report date id for firewall [" + strFWReportDate + "]","getReportDateID","ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): Exception getting report date id for event date [" + strFWReportDate + "] " + ex);
		} finally {
			if (!objSQLConn.getAutoCommit()){
				objSQLConn.setAutoCommit(true);
			}
			if (objDB != null){
				objRS = objDB.closeStatementAndRS(objRS);
				objDB.close();
			}
			if (objSQLConn != null) {
				m_objDBPool.freeConnection(objSQLConn);
			}
		}
			
		SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): FW Report Date ID for Event Date [" + strFWReportDate + "] is " + strVPReportDateID);
		return strVPReportDateID;
	}
	
	// Returns the vp_firewall_reports id for the firewall, report date and report,
	// inserting a new row when none exists yet
		public String getFirewallReportID(String strVPFirewallID, String strVPReportDateID, String strVPReportID) throws SQLException{
			String strFirewallReportID = null;
			
			// All three ids are required; any null or blank one returns null without touching the
			// database or the cache.
			if (strVPFirewallID == null || strVPFirewallID.trim().length() == 0 ||
				strVPReportDateID == null || strVPReportDateID.trim().length() == 0 ||
				strVPReportID == null || strVPReportID.trim().length() == 0) {
				return strFirewallReportID;
			}
			
			// Composite cache key, for example firewall 12, date 345 and report 6 give "12:345:6".
			String strFirewallAndDateAndReport = strVPFirewallID + ":" + strVPReportDateID + ":" + strVPReportID; 

			//Check if the FW report id exists
				
			if (m_hmFirewallReportIDs.containsKey(strFirewallAndDateAndReport)) {
				strFirewallReportID = (String)m_hmFirewallReportIDs.get(strFirewallAndDateAndReport);
			} else {
				queryDatabase objDB = null;
				Connection objSQLConn = null;
				ResultSet objRS = null;
				try {
					objSQLConn = m_objDBPool.requestConnection();
					objDB = new queryDatabase(objSQLConn);

					StringBuffer sbQuery = new StringBuffer("SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + FIREWALL_REPORTS_TABLE);
					sbQuery.append(" WHERE firewall_id = " + m_objDBPool.delimitDBColumnValue(strVPFirewallID));
					sbQuery.append(" AND report_date_id = " + m_objDBPool.delimitDBColumnValue(strVPReportDateID));
					sbQuery.append(" AND report_id = " + m_objDBPool.delimitDBColumnValue(strVPReportID));
						
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): QUERY 1: " + sbQuery.toString(),2);
					objRS = objDB.runQuery(sbQuery.toString());
					if (objRS!=null && objRS.next()) {
						strFirewallReportID = objRS.getString(1);
					} else {
						//Firewall report ID not in vp_firewall_reports, so insert it - only check that the table
						//couldn't have been written by another thread now
						objRS = objDB.closeStatementAndRS(objRS);
						synchronized(getLockForTable(ViewpointManager.FIREWALL_REPORTS_TABLE)){
							//Check one last time if the table has been updated with the firewall report id
							//while waiting to get the lock (like a double check lock)
							SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): QUERY 2: " + sbQuery.toString(),2);
							// Repeated under the lock because another thread may have inserted the
							// same firewall, date and report while this one waited.
							objRS = objDB.runQuery(sbQuery.toString());
							if (objRS!=null && objRS.next()) {
								strFirewallReportID = objRS.getString(1);
							} else {
								objSQLConn.setAutoCommit(false);

								StringBuffer sbInsertSQL = new StringBuffer("INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + ViewpointManager.FIREWALL_REPORTS_TABLE);
								sbInsertSQL.append(" (firewall_id, report_date_id, report_id, last_updated, last_updatedby) VALUES (");
								sbInsertSQL.append(m_objDBPool.delimitDBColumnValue(strVPFirewallID) + ", ");
								sbInsertSQL.append(m_objDBPool.delimitDBColumnValue(strVPReportDateID) + ", ");
								sbInsertSQL.append(m_objDBPool.delimitDBColumnValue(strVPReportID) + ", ");
								sbInsertSQL.append(ViewpointUtil.getSQLCurrentUTCTimeStampStr() + ", ");
								sbInsertSQL.append(m_objDBPool.delimitDBColumnValue(m_strIPofSummarizer) + ")");
								
								SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): QUERY 3: " + sbInsertSQL.toString(),2);

								if (objDB.updateQuery(sbInsertSQL.toString()) > 0){
									objRS = objDB.closeStatementAndRS(objRS);
									objSQLConn.commit();
								
									//Get the firewall report id from the vp firewall id, vp report date id and the vp report id
									SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): QUERY 4: " + sbQuery.toString(),2);
									objRS = objDB.runQuery(sbQuery.toString());
									if (objRS.next()) {
										strFirewallReportID = objRS.getString(1);
									}
								}
								objSQLConn.setAutoCommit(true);
							}
						}
					}
				} catch (SQLException exSQL){
					if (!objSQLConn.getAutoCommit()){
						objSQLConn.rollback();
					}
					m_objDBPool.sendError(objSQLConn, exSQL);
					throw exSQL;
				} catch (Exception ex){
					if (!objSQLConn.getAutoCommit()){
						objSQLConn.rollback();
					}
					ex.printStackTrace();
					ViewpointUtil.logError(ex, "Exception getting firewall report id for firewall [" + strFirewallAndDateAndReport + "]","getFirewallReportID","ViewpointManager");
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): Exception getting firewall report id for [" + strFirewallAndDateAndReport + "] " + ex);
				} finally {
					if (!objSQLConn.getAutoCommit()){
						objSQLConn.setAutoCommit(true);
					}
					if (objDB != null){
						objRS = objDB.closeStatementAndRS(objRS);
						objDB.close();
					}
					if (objSQLConn != null) {
						m_objDBPool.freeConnection(objSQLConn);
					}
				}

				if (strFirewallReportID != null){
					//Add to the firewallSerialAndDate/FirewallReportID associative array 
					m_hmFirewallReportIDs.put(strFirewallAndDateAndReport, strFirewallReportID);
				}
			}
			SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): FW Firewall Report ID for [" + strFirewallAndDateAndReport + "] is " + strFirewallReportID);
			return strFirewallReportID;
		}

	/**
	 * Shorthand for the four-argument form against TOP_SUMM_TABLE with the flag false.
	 */
	public String getTopSummaryID(String strSQLToDateYYYYMMDD, String strInterfaceID) throws SQLException{
		return getTopSummaryID(strSQLToDateYYYYMMDD, strInterfaceID, ViewpointManager.TOP_SUMM_TABLE, false);
	}
	

	
}
