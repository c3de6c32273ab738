/*
 * Stores firewall log summaries in a reporting database and keeps up the rows that key them.
 * Lookup methods turn a firewall serial, a report date and a report id into database ids. They
 * insert missing rows under per-table locks and cache the results in synchronized maps that live
 * as long as the instance. The upsert methods build UPDATE statements that add event and byte
 * counts to matching rows, and they fall back to INSERT when nothing matches, repeating the update
 * inside a lock first. Retention methods delete summary rows, raw syslog tables and databases, and
 * report-date rows older than each serial's configured days. The rest keep this summarizer's
 * SUMMARIZERS row and read or write configuration and log rows.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.ReportTimeZones;
import com.dalvivik.viewpoint.util.PerformanceStatUtils;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one processor index. Its locks and caches are instance fields, so the
 * double-checked inserts only order threads that share this instance. Clashes with other instances
 * or processes are handled after the fact: when an insert fails, the matching update is run once
 * more before the error is passed on.
 */
public class ViewpointManager {
//constants
	public static final int TRANSACTION_UNKOWN=-1;
	/**
	 * 65535 is the highest TCP or UDP port number.
	 */
	public static final int MAX_PORTS = 65535;
	/**
	 * The values 6, 1 and 17 below are the IP protocol numbers of TCP, ICMP and UDP, whatever the
	 * constant names say.
	 */
	public static final int TCP_PORT = 6;
	public static final int ICMP_PORT = 1;
	public static final int UDP_PORT = 17;
	public static final int STRING_TYPE = 0;
	public static final int INT_TYPE = 1;
	public static final int LONG_TYPE = 2;

//ViewPoint Table Names	
	public static final String FIREWALLS_TABLE = "VP_FIREWALLS";
	/**
	 * Table names are kept without the database prefix; every query prepends
	 * DataBaseConnectionPool.getTablePrefix(). getLockForTable matches table names through its own
	 * string literals, not through these constants, so renaming a table means changing both
	 * places.
	 */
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

	/**
	 * Non-VP tables used by the summarizer. Several methods below spell these names inline instead
	 * of using the constants.
	 */
	public static final String LOGS_TABLE="LOGS";
	public static final String PARAMS_TABLE="PARAMS";
	public static final String SGMS_CONFIG_TABLE="SGMS_CONFIG";
	public static final String SCHEDULERS_TABLE="SCHEDULERS";
	public static final String UNITUPTIMESTATS_TABLE="UNITUPTIMESTATS";
	

	//Locks for the various summary tables in the VP Schema
	private Object m_objLock_FIREWALLS_TABLE = new Object();
	/**
	 * One monitor per table, handed out by getLockForTable and held around the re-check and insert
	 * of a missing row. They are per-instance objects, so they only order threads of this
	 * ViewpointManager; the database can still see concurrent inserts from elsewhere.
	 */
	private Object m_objLock_FIREWALL_REPORTS_TABLE = new Object();
	private Object m_objLock_REPORT_DATES_TABLE = new Object();
	
	/**
	 * The summary-table monitors also serialize the fallback inserts of the upsert methods. A
	 * table name that getLockForTable does not list has no monitor and cannot be used with those
	 * methods.
	 */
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

	/**
	 * Held for the whole of getTopSummaryID, database round trip included, so top-summary lookups
	 * of this instance run strictly one after another.
	 */
	private Object m_objLockGTSID = new Object();

	/**
	 * Used only to tag debug and error messages with the processor this instance belongs to.
	 */
	private int m_ProcessorIndex = -1;
	/**
	 * Source of every connection. Each method requests its own connection and frees it in its
	 * finally block, so no connection is held between calls.
	 */
	private DataBaseConnectionPool m_objDBPool = null;
	
	//Class level caches of Id's for summarizer objects (held for the live of the summarizer),
	//shared by the summarizer threads
	private Map m_hmFirewallData = Collections.synchronizedMap(new HashMap());
	/**
	 * Caches for this instance. m_hmFirewallData above maps a serial to a three-element array
	 * (time-zone offset, password, slave id). This map goes from serial to VP_FIREWALLS id and is
	 * filled by getVPFirewallID only when an id was actually found.
	 */
	private Map m_hmFirewallVPIDs = Collections.synchronizedMap(new HashMap());
	/**
	 * The key joins firewall id, report-date id and report id with ':', for example '12:34:56',
	 * and maps to the VP_FIREWALL_REPORTS id. The synchronized wrapper makes each single call
	 * atomic, but containsKey followed later by put is not. Two threads that miss the same key
	 * both query, and the later put writes the same id again.
	 */
	private Map m_hmFirewallReportIDs = Collections.synchronizedMap(new HashMap());

	private int m_nServiceReportDateID = 0;
	private boolean m_bPerformedInitServices = false;
	/**
	 * The constructor overwrites this default. The value is written as last_updatedby in
	 * VP_FIREWALL_REPORTS, used as the default IP in writeToLogs and as the row key in
	 * setSummarizationStatus. registerSummarizer keys its row by ThisSummarizer's IP instead.
	 */
	private String m_strIPofSummarizer = "127.0.0.1"; //default
	/**
	 * Maps a serial to the PARAMS values listed in m_paramsColumns. getSSLVPNData fills it only
	 * when a PARAMS row exists.
	 */
	private Map m_hmApplianceData = Collections.synchronizedMap(new HashMap());

	//Indexes into m_paramsColumns
	public static final int PARAMS_ID = 0;
	public static final int PARAMS_TIMEZONE = 1;
	public static final int PARAMS_SLAVE_ID = 2;
	/**
	 * The column order here fixes both the SELECT list of getSSLVPNData and the array positions
	 * PARAMS_ID, PARAMS_TIMEZONE and PARAMS_SLAVE_ID. Reordering one requires reordering the
	 * others.
	 */
	public static final String[] m_paramsColumns = {"id", "timezone", "slave_id"};

 	/**
 	 * Fields are set before init() because registration needs the pool and the IP. Exceptions
 	 * during registration are logged and not rethrown, so construction finishes even when the
 	 * SUMMARIZERS table cannot be reached.
 	 */
 	public ViewpointManager(DataBaseConnectionPool objDBPool, int processorIndex, String strIPofSummarizer){
		m_ProcessorIndex = processorIndex;
		m_objDBPool = objDBPool;
		m_strIPofSummarizer = strIPofSummarizer;
 		init();
 		SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].Const(): ViewpointManager is initialized");
 	}
	
	/**
	 * Registers this summarizer's row in SUMMARIZERS and loads its summary times into
	 * ThisSummarizer; see registerSummarizer.
	 */
	private void init(){
		registerSummarizer();
	}
	
	/**
	 * Returns one field of a firewall's PARAMS data: index 0 is the time-zone offset from
	 * ReportTimeZones, 1 the password, 2 the slave id. The first call for a serial queries PARAMS
	 * by lower-cased serial and caches a three-element array. Later calls read only the cache, so
	 * changes to PARAMS are not seen until clear() runs.
	 */
	public String getFirewallData(String strFWSerial, int nKey) throws SQLException{
		String strKeyValue = "";
		int nKeyToCheck = nKey;
		
		// A negative key is treated as 0, the time-zone offset.
		if (nKeyToCheck < 0){
			nKeyToCheck = 0;
		}
		
		// Cache hit. An index of 3 or more finds no element and returns an empty string.
		if (m_hmFirewallData.containsKey(strFWSerial)){
			String [] astrFirewallData = (String[])m_hmFirewallData.get(strFWSerial);
			if (astrFirewallData != null && astrFirewallData.length > nKeyToCheck){
				strKeyValue = astrFirewallData[nKeyToCheck];
			}
		} else {
			//Never gotten the firewall data so attempt to get it
			String [] astrFirewallData = {"-1", "", ""};

			// The defaults stay in place when PARAMS has no row or a column is empty: offset "-1",
			// empty password, empty slave id.
			queryDatabase objDB = null;
			Connection objSQLConn = null;
			ResultSet objRS = null;
			try {
				objSQLConn = m_objDBPool.requestConnection();
				objDB = new queryDatabase(objSQLConn);
				
				StringBuffer sbQuery = new StringBuffer("SELECT timezone, password, slave_id");
				sbQuery.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + PARAMS_TABLE);
				// Both sides are lower-cased, so the serial matches regardless of case.
				sbQuery.append(" WHERE LOWER(serial) = " + m_objDBPool.delimitDBColumnValue(strFWSerial.toLowerCase()));

				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallData(): QUERY: " + sbQuery.toString(),2);
				objRS = objDB.runQuery(sbQuery.toString());

				if (objRS!=null && objRS.next()) {
					String strFWTZId = objRS.getString(1);
					// The timezone column is parsed with new Integer. A null or non-numeric value
					// throws NumberFormatException, which the generic catch logs; the array cached
					// afterwards then still holds the "-1" default.
					astrFirewallData[0] = ReportTimeZones.getFirewallTimeZoneOffset(0,new Integer(strFWTZId));
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getTimeZoneOffset(): FW TimeZone for firewall [" + strFWSerial + "] is " + astrFirewallData[0]);
					
					String strFWPassword = objRS.getString(2);
					// Null or empty passwords and slave ids keep the empty default.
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
				// A SQL error is reported to the pool and rethrown before the cache put below, so
				// the serial stays uncached and is queried again on the next call.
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

		// When no PARAMS row matched, this first call returns an empty string. From then on the
		// cached defaults are returned instead, for example "-1" for key 0.
		return strKeyValue;
	}	
	
	
	/**
	 * Returns the VP_FIREWALLS id for a serial and inserts the firewall with the given internal IP
	 * when it is missing. A null or blank serial returns null without any query. Found ids are
	 * cached per serial. Null results are not cached, so a failed lookup is tried again on the
	 * next call.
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
				// The lookup ignores case through LOWER, but the insert below stores the serial
				// exactly as passed.
				sbQuery.append(" WHERE LOWER(serial_number) = ").append(m_objDBPool.delimitDBColumnValue(strFWSerial.toLowerCase()));
	
				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 1: " + sbQuery.toString(),2);
				objRS = objDB.runQuery(sbQuery.toString());
				if (objRS!=null && objRS.next()) {
					strVPFirewallID = objRS.getString(1);
	
				} else {
					//Firewall not in vp_firewalls, so insert it - only check that the table
					//couldn't have been written by another thread now
					objRS = objDB.closeStatementAndRS(objRS);
					// Take the VP_FIREWALLS lock, then run the same SELECT again. Another thread
					// of this instance may have inserted the row between the first query and
					// getting the lock; without this check the firewall would be inserted twice.
					synchronized(getLockForTable(ViewpointManager.FIREWALLS_TABLE)){
						//Check one last time if the table has been updated with the firewall while
						//waiting to get the lock (like a double check lock)
						SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 2: " + sbQuery.toString(),2);
						objRS = objDB.runQuery(sbQuery.toString());
						if (objRS!=null && objRS.next()) {
							strVPFirewallID = objRS.getString(1);
						} else {
							// The insert runs in its own transaction and is committed only when a
							// row was inserted. The new id is then read by running the SELECT a
							// third time, because the insert does not return a generated key here.
							objSQLConn.setAutoCommit(false);

							StringBuilder sbInsertSQL = new StringBuilder("INSERT INTO ");
							sbInsertSQL.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.FIREWALLS_TABLE);
							sbInsertSQL.append(" (serial_number, ip_address) ");

							StringBuilder sbValuesSQL = new StringBuilder("VALUES (");
							sbValuesSQL.append(m_objDBPool.delimitDBColumnValue(strFWSerial));
							// String.valueOf turns a null IP into the text "null" before it is
							// delimited.
							sbValuesSQL.append(", ").append(m_objDBPool.delimitDBColumnValue(String.valueOf(strFWInternalIP)));
							sbValuesSQL.append(")");
								
							String strSQL = sbInsertSQL.toString() + sbValuesSQL.toString();
							SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 3: " + strSQL,2);
							if (objDB.updateQuery(strSQL) > 0){
								objRS = objDB.closeStatementAndRS(objRS);

								objSQLConn.commit();
									
								//Get the firewall vp id from the serial number
								SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): QUERY 4: " + sbQuery.toString(),2);
								objRS = objDB.runQuery(sbQuery.toString());
								if (objRS.next()) {
									strVPFirewallID = objRS.getString(1);
								}
							}
							// Auto-commit is restored inside the lock. When an exception skips
							// this line, the finally block restores it instead.
							objSQLConn.setAutoCommit(true);
						}
					}
				}
			} catch (SQLException exSQL){
				// A rollback is needed only when a transaction is open, that is, when the failure
				// came between setAutoCommit(false) and its restore.
				if (objSQLConn != null && !objSQLConn.getAutoCommit()){
					objSQLConn.rollback();
				}
				m_objDBPool.sendError(objSQLConn, exSQL);
				throw exSQL;
			} catch (Exception ex){
				if (objSQLConn != null && !objSQLConn.getAutoCommit()){
					objSQLConn.rollback();
				}
				ex.printStackTrace();
				ViewpointUtil.logError(ex, "Exception getting ViewPoint id for firewall [" + strFWSerial + "]","getVPFirewallID","ViewpointManager");
				SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getVPFirewallID(): Exception getting ViewPoint id for firewall [" + strFWSerial + "] " + ex);
			} finally {
				// Auto-commit is restored before the connection goes back to the pool, so the next
				// borrower gets the usual mode.
				if (objSQLConn != null && !objSQLConn.getAutoCommit()){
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
		// Report-date ids are not cached, unlike firewall ids. Every call runs at least one
		// SELECT, and when a row is found that row is also updated.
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
			// queryDatabase.getDate renders the date as a literal for the configured database
			// type, so the database does the equality test on real dates.
			sbQuery.append(" WHERE report_date = ").append(queryDatabase.getDate(strFWReportDate, DataBaseConnectionPool.getDataBaseType()));

			SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 1: " + sbQuery.toString(),2);
			objRS = objDB.runQuery(sbQuery.toString());
			if (objRS!=null && objRS.next()) {
				//Found report date
				strVPReportDateID = objRS.getString(1);

				//Update the report date to be summary available
				synchronized(getLockForTable(ViewpointManager.REPORT_DATES_TABLE)){
					// For an existing row, both availability flags are set to '1' and last_updated
					// is refreshed. This runs inside a transaction under the VP_REPORT_DATES lock,
					// so it does not interleave with this instance's inserts of new dates.
					objSQLConn.setAutoCommit(false);
						
					StringBuffer sbUpdate2SQL = new StringBuffer("UPDATE ");
					sbUpdate2SQL.append(DataBaseConnectionPool.getTablePrefix()).append(ViewpointManager.REPORT_DATES_TABLE);
					sbUpdate2SQL.append(" SET raw_available = '1', summary_available = '1', last_updated = ");
					sbUpdate2SQL.append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
					sbUpdate2SQL.append(" WHERE id = ").append(strVPReportDateID);
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 2 UPDATE: " + sbUpdate2SQL.toString(),2);
					// Commit only when the update touched a row. With zero rows nothing is
					// pending, and auto-commit is simply switched back on.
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
						// A new date starts with raw_available and summary_available both '1', the
						// same flags the update above sets on an existing row.
						sbValuesSQL.append(", '1', '1')");
							
						String strSQL = sbInsertSQL.toString() + sbValuesSQL.toString();
						SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 3: " + strSQL,2);
						if (objDB.updateQuery(strSQL) > 0){
							objRS = objDB.closeStatementAndRS(objRS);
								
							objSQLConn.commit();
									
							//Get the report date id
							objRS = objDB.runQuery(sbQuery.toString());
							SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): QUERY 4: " + sbQuery.toString(),2);
							// Read the row again after the commit to get the id the database
							// assigned.
							if (objRS.next()) {
								strVPReportDateID = objRS.getString(1);
							}
						}
						objSQLConn.setAutoCommit(true);
					}
				}
			}
				
			// Ids of 0 or below are not real dates and become null. A non-numeric id makes
			// parseInt throw, and the generic catch turns that into a null result.
			if (strVPReportDateID != null && Integer.parseInt(strVPReportDateID) <= 0){
				//Don't have a proper report date, so nullify
				strVPReportDateID = null;
			}
		} catch (SQLException exSQL){
			if (objSQLConn != null && !objSQLConn.getAutoCommit()){
				objSQLConn.rollback();
			}
			strVPReportDateID = null;
			m_objDBPool.sendError(objSQLConn, exSQL);
			throw exSQL;
		} catch (Exception ex){
			if (objSQLConn != null && !objSQLConn.getAutoCommit()){
				objSQLConn.rollback();
			}
			// Non-SQL failures return null instead of throwing, so callers must check the result
			// for null.
			strVPReportDateID = null;
			ex.printStackTrace();
			ViewpointUtil.logError(ex, "Exception getting report date id for firewall [" + strFWReportDate + "]","getReportDateID","ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getReportDateID(): Exception getting report date id for event date [" + strFWReportDate + "] " + ex);
		} finally {
			if (objSQLConn != null && !objSQLConn.getAutoCommit()){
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
			// All three ids must be non-blank. Otherwise null is returned without a query and
			// nothing is cached.
			String strFirewallReportID = null;
			
			if (strVPFirewallID == null || strVPFirewallID.trim().length() == 0 ||
				strVPReportDateID == null || strVPReportDateID.trim().length() == 0 ||
				strVPReportID == null || strVPReportID.trim().length() == 0) {
				return strFirewallReportID;
			}
			
			// The cache key joins the three ids with ':'. For example, firewall 12, date 34 and
			// report 56 give '12:34:56'. The same text appears in the log messages.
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
					// The ids are delimited as column values, the same way the insert below writes
					// them, so the later SELECTs find the new row.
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
							objRS = objDB.runQuery(sbQuery.toString());
							if (objRS!=null && objRS.next()) {
								strFirewallReportID = objRS.getString(1);
							} else {
								objSQLConn.setAutoCommit(false);

								StringBuffer sbInsertSQL = new StringBuffer("INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + ViewpointManager.FIREWALL_REPORTS_TABLE);
								// last_updatedby records which summarizer created the row, taken
								// from m_strIPofSummarizer.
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
					if (objSQLConn != null && !objSQLConn.getAutoCommit()){
						objSQLConn.rollback();
					}
					m_objDBPool.sendError(objSQLConn, exSQL);
					throw exSQL;
				} catch (Exception ex){
					if (objSQLConn != null && !objSQLConn.getAutoCommit()){
						objSQLConn.rollback();
					}
					ex.printStackTrace();
					ViewpointUtil.logError(ex, "Exception getting firewall report id for firewall [" + strFirewallAndDateAndReport + "]","getFirewallReportID","ViewpointManager");
					SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+"].getFirewallReportID(): Exception getting firewall report id for [" + strFirewallAndDateAndReport + "] " + ex);
				} finally {
					if (objSQLConn != null && !objSQLConn.getAutoCommit()){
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
	 * Shortcut for VP_TOP_SUMMARY in which a host written as 'h:facility' is looked up as 'h'.
	 */
	public String getTopSummaryID(String reportID, String hostIp) throws SQLException{
		return getTopSummaryID(reportID, hostIp, ViewpointManager.TOP_SUMM_TABLE, false);
	}
	

	

	/**
	 * Looks up the id of the top summary row for the given report and host.
	 * 
	 * @param reportID the firewall report id
	 * @param hostIp the host ip, optionally followed by ':' and more text
	 * @param tableName the table name without prefix
	 * @param isSingleHostReport if true, a host ip containing ':' is matched as an empty host
	 * @return the id found, or an empty string
	 * @throws SQLException
	 */
	public String getTopSummaryID(String reportID, String hostIp, String tableName, boolean isSingleHostReport)
		throws SQLException
	{
		// Local Var(s)
		// ==============
		String topSummID = "";
		String facilityName	 = " ";
 		queryDatabase queryDB = null;  // query database
 		Connection pCon = null;
 		ResultSet resQ = null;
		// ==============
		StringBuffer objQuery	 = null;	

		// The whole lookup, including the query, runs under m_objLockGTSID. A null hostIp skips
		// the query and returns the empty string.
		synchronized (m_objLockGTSID ) 			
		{	
			if(hostIp != null) 
			{						
				boolean hasFacilityName = false;

				if(hostIp.indexOf(":") != -1) 
				{
					hasFacilityName = true;
				}

				if (hasFacilityName == true) 
				{								
					// A host with a ':' is cut down. Single-host reports look it up as an empty
					// host; all other reports use the part before the first ':', so 'h:facility'
					// becomes 'h'.
					if (isSingleHostReport)
						hostIp = "";
					else 
						hostIp = hostIp.substring(0, hostIp.indexOf(":"));
					facilityName	 = hostIp.substring(hostIp.indexOf(":") + 1);
				}
				
				try 
				{
					pCon = m_objDBPool.requestConnection();
					queryDB = new queryDatabase(pCon);
					objQuery = new StringBuffer("SELECT id FROM ");
					objQuery.append(DataBaseConnectionPool.getTablePrefix()).append(tableName);
					// The table name gets the prefix but is not upper-cased here, unlike in the
					// upsert methods.
					objQuery.append(" WHERE host_ip = " + m_objDBPool.delimitDBColumnValue(hostIp));
					objQuery.append(" AND firewall_report_id = " + m_objDBPool.delimitDBColumnValue(reportID));
					SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getTopSummaryID(): QUERY: " + objQuery.toString(), 2);
					resQ = queryDB.runQuery(objQuery.toString());

					// The first matching row wins. With no row the result stays an empty string.
					if(resQ != null && resQ.next()) 
						topSummID = resQ.getString(1);
				}
				catch(SQLException sqlEx) 
				{
					m_objDBPool.sendError(pCon, sqlEx);
					throw sqlEx;
				}
				catch(Exception e) 
				{
					e.printStackTrace();
					ViewpointUtil.logError(e, "Exception getting top summary ID]", "getTopSummaryID", "ViewpointManager");
					SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getTopSummaryID(): Exception getting top summary ID" + "] " + e);
				}
				finally
				{
					if(queryDB != null) 
					{
						resQ = queryDB.closeStatementAndRS(resQ);
						queryDB.close();
						queryDB = null;
					}

					if(pCon != null) m_objDBPool.freeConnection(pCon);
					pCon = null;
					objQuery = null;
				}
			}
		}

		return topSummID;
	}

	/**
	 * SchedulerID from Schedulers table with the given IP address
	 * 
	 * @param ipAddress the IP address of the Scheduler
	 * @return SchedulerID from Schedulers table with the given IP address, or "-1"
	 */
	public String getSchedulerID(String ipAddress)
		throws SQLException
	{
		// Local Var(s)
		String schedulerID = "-1";
        queryDatabase queryDB = null;  // query database
        Connection pCon = null;
        ResultSet resQ = null;
        
        try
        {
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);
			StringBuffer objQuery = new StringBuffer("SELECT id");
			objQuery.append(" FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("SCHEDULERS");
			// ipAddress is lower-cased in Java and the column through LOWER, so the match ignores
			// case. A null ipAddress throws inside the try, ends in the generic catch and yields
			// "-1".
			objQuery.append(" WHERE LOWER(ipAddress) = " + m_objDBPool.delimitDBColumnValue(ipAddress.toLowerCase()));
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSchedulerID(): QUERY: " + objQuery.toString(), 2);
			resQ = queryDB.runQuery(objQuery.toString());

			if (resQ != null && resQ.next()) 
			{
				String id = resQ.getString(1);
				// A blank id keeps "-1"; any other id is trimmed.
				if (id != null && id.trim().length() > 0)
					schedulerID = id.trim();
			}
        }
        catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			throw sqlEx;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception getting Scheduler ID [" + ipAddress + "]", "getSchedulerID", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSchedulerID(): Exception getting Scheduler ID [" + ipAddress + "] " + e);
		}
		finally
		{
			if(queryDB != null) 
			{
				resQ = queryDB.closeStatementAndRS(resQ);
				queryDB.close();
				queryDB = null;
			}
			if (pCon != null) 
				m_objDBPool.freeConnection(pCon);
			pCon = null;
		}
        
		return schedulerID;
	}

	/**
	 * Reads the unit up/down status rows of every serial within its summarizer date ranges.
	 * 
	 * @param reportStartTime start time as MM/dd/yyyy HH:mm:ss; if empty, the last report run date is used
	 * @param isUnit value of the is_unit column to match
	 * @return rows of serial, event time and status
	 * @throws SQLException 
	 */
	public Vector getUnitUpDownStatusData(String reportStartTime, int isUnit)
		throws SQLException
	{
		// Local Var(s)
		Vector result = new Vector();
		Object obj = null;
		Vector pList = null;
		queryDatabase queryDB = null;  // query database
        Connection pCon = null;
        ResultSet resQ  = null;

		try
		{
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);

			// get list of serials/scheduler_ids
			pList = new Vector();
			// Step one collects every serial that has uptime rows and also a PARAMS row with the
			// requested is_unit value.
			StringBuffer objQuery = new StringBuffer("SELECT distinct u.serial FROM ");
			objQuery.append(DataBaseConnectionPool.getTablePrefix()).append("UNITUPTIMESTATS").append(" u, ");
			objQuery.append(DataBaseConnectionPool.getTablePrefix()).append("PARAMS").append(" p WHERE");
			objQuery.append(" u.serial = p.serial and p.is_unit = ").append(isUnit);
	    	resQ = queryDB.runQuery(objQuery.toString());
	    	if (resQ!= null) 
	    	{
	    		while (resQ.next()) 
	    		{
	    			pList.addElement(resQ.getString(1));
	    		}
	    	}
	    	resQ = queryDB.closeStatementAndRS(resQ);
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    	Date prevRunTime = null;
	    	// An empty or null start time falls back to ViewpointUtil.getReportLastRunDate. A
	    	// start string that does not match MM/dd/yyyy HH:mm:ss parses to null, because parse
	    	// with a ParsePosition returns null instead of throwing.
	    	if(reportStartTime != null && (!reportStartTime.equals("")))
	    		prevRunTime = sdf.parse(reportStartTime, new ParsePosition(0));
	    	else prevRunTime = ViewpointUtil.getReportLastRunDate(m_objDBPool);

        	// Build the list of date ranges per serial, from the start time up to now
    		HashMap hmSerialDateRanges = new HashMap();
        	for (int i=0; i<pList.size(); i++) 
        	{
        		String currentSerial = (String)pList.elementAt(i);
        		// Each serial gets its own ranges, because its time-zone offset shifts the window
        		// that getSummarizerSQLData returns for the same start and end.
        		String currentSerialTimeZoneOffset = ViewpointUtil.getTimeZoneOffset(currentSerial, m_objDBPool);
        		Calendar nativeDate = Calendar.getInstance();
        		nativeDate.setTime(new Date());
        		// The window ends at the current time converted to UTC.
        		Vector dateRanges = SGMSUtil.getSummarizerSQLData(prevRunTime, SGMSUtil.getDateInTimeZone(nativeDate.getTime(), null, "UTC"), currentSerialTimeZoneOffset);
        		String[] pair = null;
        		String prevRunTimeStr = null;
        		String nativeDateStr = null;
        		Vector dateRangesUTC = new Vector();
        		if (null != dateRanges) 
        		{
        			// Collect native date(s) into date ranges
        			for (int ic=0; ic<dateRanges.size(); ic++) 
        			{
        				pair = (String[])dateRanges.elementAt(ic);
        				String dateRangePair = null;
        				String extendedNativeDatePair = null;
        				if(null!= pair) 
        				{ 
        					// pair[1] is a ';'-separated string whose second and third tokens are
        					// the start and end times. pair[2], when present, holds an extended
        					// range whose third token replaces the end time. Example: 'x;A;B' with
        					// extension 'y;C;D' gives start A and end D.
        					dateRangePair = pair[1]; 
    						extendedNativeDatePair = null;
    						if(pair.length > 2)
    							extendedNativeDatePair = pair[2]; 
        				}
        				
        	        	// extract start and end times from the second and third tokens
        	 			StringTokenizer st = new StringTokenizer(dateRangePair, ";");
        	 			if(null != st)
        	 			{
        	 	           	// The first token is skipped. With fewer than three tokens nextToken
        	 	           	// throws NoSuchElementException; the generic catch logs it, and the
        	 	           	// rows gathered so far are returned.
        	 	           	st.nextToken();
       	 	           		prevRunTimeStr = st.nextToken();
        	 	           	nativeDateStr = st.nextToken();
        	 	        }
        	 			
        	 			// the third token of the extended pair, if any, replaces the end time
        	 			if(extendedNativeDatePair != null) 
        	 			{
        	 				StringTokenizer stExt = new StringTokenizer(extendedNativeDatePair, ";");
        	 				int i2 = 0;
        	 				// Counts tokens so that only the third one is kept. An extension with
        	 				// fewer than three tokens leaves the end time unchanged.
        	 				while(stExt.hasMoreTokens())
        	 				{
        	 					String token = stExt.nextToken();
        	 					i2++;
        	 					if(i2 == 3) {
        	 						nativeDateStr  = token;
        	 					}
        	 				}
        	 	        }
        	 			
        	 			String[] datePair = null;
        	 			if(prevRunTimeStr!= null && nativeDateStr!= null)
        	 			{
        	 				// Both times are parsed with the deprecated Date(String) constructor
        	 				// and reformatted as MM/dd/yyyy HH:mm:ss, the form the range bounds
        	 				// below are written in.
        	 				datePair = new String[] {sdf.format(new Date(prevRunTimeStr)), sdf.format(new Date(nativeDateStr))};
        	 			} 			
        	 			dateRangesUTC.addElement(datePair);    			
        			}
        		}
   				// Ranges are kept per serial so that the query loop below can run once all ranges
   				// are built.
   				hmSerialDateRanges.put(currentSerial, dateRangesUTC); 
        	}
        	// Now obtain Date ranges per each serial/Scheduler_id
        	for (int i=0; i<pList.size(); i++) 
        	{
        		String currentSerial = (String)pList.elementAt(i);
        		Vector dateRanges = (Vector)hmSerialDateRanges.get(currentSerial);
           		for (int ic=0; ic<dateRanges.size(); ic++) 
        		{
       				String[] pair = (String[])dateRanges.elementAt(ic);
    				// Step two runs one query per serial and range. Rows from every query are
    				// appended to one result vector in that order, so the result is chronological
    				// only within each range.
    				objQuery = new StringBuffer("SELECT serial,");
    				if(DataBaseConnectionPool.isOracle())
    		    	{
    		    		// On Oracle event_time is returned as text in yyyy-mm-dd form. Other
    		    		// databases return it through getString in whatever form their driver
    		    		// uses.
    		    		objQuery.append(" TO_CHAR(event_time, 'YYYY-MM-DD HH24:MI:SS')");
    				}
    		    	else 
    		    	{ 
    		    		objQuery.append(" event_time");
    		    	}
    				objQuery.append(", status");
    				objQuery.append(" FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("UNITUPTIMESTATS");
    				objQuery.append(" WHERE serial = ").append(m_objDBPool.delimitDBColumnValue(currentSerial)).append(" AND");
    				if(DataBaseConnectionPool.isOracle())
    				{
    					objQuery.append(" TO_CHAR(event_time, 'MM/DD/YYYY HH24:MI:SS') >= ");
    				}
    				else if(DataBaseConnectionPool.isMySQL())
    				{
    					// MySQL parses the MM/dd/yyyy bound with STR_TO_DATE and reformats it into
    					// the yyyy-mm-dd form that event_time compares against.
    					objQuery.append(" event_time >= ");
    					objQuery.append("DATE_FORMAT(STR_TO_DATE(" + m_objDBPool.delimitDBColumnValue(pair[0]) + " ,'%m/%d/%Y %H:%i:%s'),'%Y-%m-%d %H:%i:%s') AND");
    				}
    				else
    				{
    					// Other databases get the bound as a delimited MM/dd/yyyy string and
    					// convert it themselves.
    					objQuery.append(" event_time >= ");
    					objQuery.append(m_objDBPool.delimitDBColumnValue(pair[0]) + " AND");
    				}
    				if(DataBaseConnectionPool.isOracle())
    				{
    					objQuery.append(" TO_CHAR(event_time, 'MM/DD/YYYY HH24:MI:SS') <= ");
    				}
    				else if(DataBaseConnectionPool.isMySQL())
    				{
    					objQuery.append(" event_time <= ");
    					objQuery.append("DATE_FORMAT(STR_TO_DATE(" + m_objDBPool.delimitDBColumnValue(pair[1]) + ", '%m/%d/%Y %H:%i:%s'),'%Y-%m-%d %H:%i:%s')");
    				}
    				else
    				{
    					objQuery.append(" event_time <= ");
    					objQuery.append(m_objDBPool.delimitDBColumnValue(pair[1]));
    				}
    				// Grouping on all three selected columns removes duplicate rows with the same
    				// serial, time and status. Ordering by event_time keeps each range
    				// chronological.
    				objQuery.append(" GROUP BY serial, event_time, status"); 
    				objQuery.append(" ORDER BY event_time");
    				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitUpDownStatusData(): QUERY: " + objQuery.toString(), 2);
    				
			    	resQ = queryDB.runQuery(objQuery.toString());
			    	if (resQ != null) 
			    	{
			    		// Each row becomes a String array sized by the column count: serial, event
			    		// time and status.
			    		int numFlds = resQ.getMetaData().getColumnCount();
			    		while (resQ.next()) 
			    		{
			    			String[] objs = new String[numFlds];
			    			for (int j=0; j<objs.length; j++)
			    				objs[j] = resQ.getString(j+1);
			    			result.addElement(objs);
				    	}
			    	}
			    	resQ = queryDB.closeStatementAndRS(resQ);
        		}
				
        	}
		}
		catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			throw sqlEx;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception getting unit UpDown status data", "getUnitUpDownStatusData", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitUpDownStatusData(): Exception getting unit UpDown status data " + e);
		}
		finally
		{
			if(queryDB != null) 
			{
				resQ = queryDB.closeStatementAndRS(resQ);
				queryDB.close();
				queryDB = null;
			}
			if (pCon != null) 
				m_objDBPool.freeConnection(pCon);
			pCon = null;
			obj = null;
			pList = null;
		}

    	return result;
	}

	/**
	 * Loads the summarizer report types per serial from the summarizer settings.
	 * 
	 * @return Hashtable of report types keyed by serial
	 * @throws SQLException
	 */
	public Hashtable loadSummarizingReportTypes()
		throws SQLException
    {
		// Local Var(s)
		Hashtable objReportTypes = new Hashtable();

		// Values are cast to String and copied into a Hashtable. Hashtable rejects null keys and
		// values, so a null serial or report type throws NullPointerException out of this method,
		// which has no try block.
		HashMap hmdata = VpSummarizerSettings.getReference(m_objDBPool).getAllSummarizerReportForBySerial();
		
		Set keyset = hmdata.keySet();
		for (Iterator iter = keyset.iterator(); iter.hasNext();) {
			String serial = (String)iter.next();
			objReportTypes.put(serial, (String)hmdata.get(serial));
		}
			
		return objReportTypes;
    }
	
	/**
	 * update/insert summarized info into the table specified
	 * @param objFields1 - fields set only on insert
	 * @param objValues1 - values of those fields
	 * @param objFields2 - data fields
	 * @param objValues2 - data values per key
	 * @param objFields3 - key fields
	 * @param objValues3 - key values
	 * @param table_name - table name
	 * @return false if an unexpected error occurred
	 * @throws SQLException 
	 */
	public boolean updateVPSummarizedInfo(String[] objFields1, String[] objValues1, String[] objFields2, HashMap objValues2, String[] objFields3, 
			String[] objValues3, String table_name) 
		throws SQLException, IllegalArgumentException
	{
		// Local Var(s)
		// =============
		boolean success = true;
		queryDatabase queryDB = null; // query database
        Connection pCon = null;
        
        // Every argument is checked before a connection is taken. A failed check throws
        // IllegalArgumentException to the caller.
        if(objFields1 == null || objFields1.length == 0)
			throw new IllegalArgumentException("Update data fields1 is either null or empty");
		else if(objValues1 == null || objValues1.length == 0)
			throw new IllegalArgumentException("Update data values1 is either null or empty");
		else if(objFields1.length != objValues1.length)
			throw new IllegalArgumentException("Update data fields1 and values1 do not match in size");
		else if(objFields2 == null || objFields2.length == 0)
			throw new IllegalArgumentException("Update data fields2 is either null or empty");
		else if(objValues2 == null || objValues2.size() == 0)
			throw new IllegalArgumentException("Update data values2 is either null or empty");
		else if(objFields3 == null || objValues3 == null || objFields3.length == 0 || objValues3.length == 0 || (objFields3.length != objValues3.length))
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		else if(table_name == null || table_name.trim().length() == 0)
			throw new IllegalArgumentException("Table name specified is either null or empty");
		
		// org_name keeps the caller's spelling for the lock lookup, which ignores case. table_name
		// becomes the prefixed upper-case name used in SQL.
		String org_name = table_name;
		table_name = table_name.toUpperCase();

		table_name = DataBaseConnectionPool.getTablePrefix() + table_name; // add the prefix
        	
        try
        {
        	int length = objFields1.length;
	    	int length2 = objFields2.length;
			int length3 = objFields3.length;
        	
			pCon = m_objDBPool.requestConnection();
			queryDB = new queryDatabase(pCon);
	    	StringBuffer sbUpdate = new StringBuffer("");
	    	StringBuffer sbInsert = new StringBuffer("");
	    	String key = null;
	    	String modKey = null;
			// Each map entry becomes one upsert. Entries are handled one at a time on the same
			// connection, and no transaction is opened here.
			HourlySummData hourlySummData = null;
			for(Iterator it = objValues2.keySet().iterator(); it.hasNext();)
			{
				sbUpdate.setLength(0);
	    		key = (String)it.next();
	    		hourlySummData = (HourlySummData)objValues2.get(key);
	    		// When the trimmed key contains both ':' and ';', only the text before the first
	    		// ':' is kept. For example, 'web:1;2' becomes 'web', while 'web:1' stays whole.
	    		modKey = key.trim();
				int colonPos = modKey.indexOf(":");
				int semicolonPos = modKey.indexOf(";");
				if (colonPos>=0 && semicolonPos >= 0) { 
					modKey  = modKey.substring(0, colonPos);
				}
				// Worked SET example with objFields2 = {name, events, bytes, srcintf, dstintf}, 5
				// events and 100 bytes: events = events + 5, bytes = bytes + 100, srcintf = the
				// source interface, dstintf = the destination interface. objFields2[0] is matched,
				// not set.
				sbUpdate.append("UPDATE " + table_name + " SET ");	   	
				// start with first data, then do the key columns now
				for(int i = 1, j = 0; i < length2; i++, j++)
				{
					sbUpdate.append(objFields2[i] + " = ");
	    		
					// j runs one behind i. j 0 and 1 are the counters being added to, j 2 sets the
					// source interface, and any later index sets the destination interface.
					if(j == 0) 
						sbUpdate.append(objFields2[i] + " + " + Long.toString(hourlySummData.getEvents()));
					else if(j == 1) 
						sbUpdate.append(objFields2[i] + " + " + Long.toString(hourlySummData.getBytes()));
					else if(j == 2) 
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));
					else 
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));
	    		
					if(i < length2 - 1) 
						sbUpdate.append(", ");
				}
				sbUpdate.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				sbUpdate.append(" WHERE ");
	     		if(length2 > 0)
				{
					// The WHERE clause matches objFields2[0] to modKey and, when those columns
					// exist, objFields2[3] and [4] to the two interfaces. Indexes 1 and 2 are
					// counters and never part of the match.
					for(int i = 0, j = 0; i < length2; i++, j++)
					{
						if(j == 0) // name
						{
							sbUpdate.append(objFields2[j] + " = ");
							sbUpdate.append(m_objDBPool.delimitDBColumnValue(modKey));     				 
						}
	     			else if(j == 3) // srcintf
	     			{
	    				sbUpdate.append(" AND ");
						sbUpdate.append(objFields2[j] + " = ");
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));     				 
	     			}
	     			else if(j == 4) // dstintf
	     			{
	    				sbUpdate.append(" AND ");
						sbUpdate.append(objFields2[j] + " = ");
						sbUpdate.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));     				 
	     			}
	     		}

				// if key columns, put an 'AND' between the columns
				if(objFields3.length > 0)
	     				sbUpdate.append(" AND ");
				}
	     		
				// Key columns are joined with AND. Validation guarantees at least one key, so the
				// AND added after the objFields2 matches is always followed by a condition.
				for(int i = 0; i < length3; i++)
	    		{
					sbUpdate.append(objFields3[i] + " = ");	    		
					sbUpdate.append(m_objDBPool.delimitDBColumnValue(objValues3[i]));	    		
					if(i < length3 - 1) // if key columns, put an 'AND' between the columns
	    				sbUpdate.append(" AND ");
	    		}
	    		
				int num_ups = 0;
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 1: " + sbUpdate.toString(), 2);
				// A count of zero is the only case that leads to an insert. A row that matches on
				// name, interfaces and keys just has its counters increased.
				num_ups = queryDB.updateQuery(sbUpdate.toString());
	    		if(num_ups == 0)
	    		{
	        		synchronized(getLockForTable(org_name)) // serialize inserts into the same table
	        		{
	        			// check again to see if some other thread/process have inserted this data
	        			num_ups = 0;
	        			// The update is repeated under the lock because another thread may have
	        			// inserted the row after the first attempt. Only if it still matches
	        			// nothing is the INSERT built.
	        			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 2: " + sbUpdate.toString(), 2);
	     				num_ups = queryDB.updateQuery(sbUpdate.toString());
	     				if(num_ups == 0)
	    	    		{
	     					sbInsert.setLength(0);
	    					// The insert lists objFields1 and then all of objFields2. The values
	    					// follow the same order: objValues1, then modKey, events, bytes,
	    					// source interface and destination interface.
	    					sbInsert.append("INSERT INTO " + table_name + " (");
	    					int j = 0;
	    					for(j = 0; j < length; j++)
	    					{
	    						sbInsert.append(objFields1[j]);
	    						if(j < length - 1) 
	    							sbInsert.append(", ");
	    					}
	    					if(length > 0 && length2 > 0) 
	       						sbInsert.append(", ");
	    					for(j = 0; j < length2; j++)
	    					{
	    						sbInsert.append(objFields2[j]);
	    						if(j < length2 - 1) 
	    							sbInsert.append(", ");
	    					}
	    					sbInsert.append(") VALUES (");
	    					for(j = 0; j < length; j++)
	    					{
	    						sbInsert.append(m_objDBPool.delimitDBColumnValue(objValues1[j]));
	    						if(j < length - 1) 
	    							sbInsert.append(", ");
	    					}
	    					if(length > 0 && length2 > 0) 
	       						sbInsert.append(", ");
							for(int i = 0 ; i < length2; i++)
							{
								if(i == 0) // name
								{
									sbInsert.append(m_objDBPool.delimitDBColumnValue(modKey));
								} 
								else if(i == 1) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getEvents())));
								else if(i == 2) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(Long.toString(hourlySummData.getBytes())));
								else if(i == 3) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getSrcInterface()));
								else if(i == 4) 
									sbInsert.append(m_objDBPool.delimitDBColumnValue(hourlySummData.getDstInterface()));
									
								if(i < length2 - 1)
									sbInsert.append(", ");
							}
			    			
			    			sbInsert.append(")");
			    			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): QUERY 3: " + sbInsert.toString(), 2);
			    			// An insert failure here is not retried. The SQLException goes to the
			    			// outer catch, is rethrown, and the remaining entries are not
			    			// processed.
			    			queryDB.updateQuery(sbInsert.toString());
	    	    		}
	        		}
		    	}
			} 
    	}
		catch(SQLException sqlEx) 
		{
			m_objDBPool.sendError(pCon, sqlEx);
			sqlEx.printStackTrace();
			throw sqlEx;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			
			// Only non-SQL failures become a false return. SQL errors are reported to the pool and
			// rethrown.
			success = false;
			ViewpointUtil.logError(e, "Exception updating summarized info into table [" + table_name + "]", "updateVPSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfo(): Exception updating summarized info into table [" + table_name + "] " + e);
	    }
		finally
		{
			// queryDB is closed without closeStatementAndRS because this method opens no result
			// sets.
			if(queryDB != null) queryDB.close();
			queryDB = null;
			if(pCon != null) m_objDBPool.freeConnection(pCon);
			pCon = null;
	    }
		
		return success;
	}


    /**
     * Upsert variant for keys that may carry a prefix ending in '|', removed when bExcludePrefix
     * is set, and whose later columns can hold the entry's data store value. For each entry an
     * UPDATE adds the events, and also the bytes unless bUseSourceKeys is set. When no row
     * matches, the update is repeated under the table lock and then an INSERT is tried. If that
     * insert fails, one more update runs, and the error is rethrown only if that update also
     * matches nothing.
     */
    public boolean updateVPSummarizedInfo(String[] strInsertDataField,
            String[] strInsertDataValue, String[] strUpdateDataField,
            HashMap hmp_SummarizedData, String[] strKeyDataField,
            String[] strKeyDataValue, String strTableName, boolean bUseSourceKeys, 
            boolean bExcludePrefix) throws SQLException, IllegalArgumentException {
        boolean returnValue = true;

        if (strInsertDataField == null || strInsertDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields1 is either null or empty");
        }

        if (strInsertDataValue == null || strInsertDataValue.length == 0) {
            throw new IllegalArgumentException(
                    "Update data values1 is either null or empty");
        }
        
        if (strInsertDataField.length != strInsertDataValue.length) {
            throw new IllegalArgumentException(
                    "Update data fields1 and values1 do not match in size");
        }

        if (strUpdateDataField == null || strUpdateDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields2 is either null or empty");
        }

        if (hmp_SummarizedData == null || hmp_SummarizedData.size() == 0) {
            throw new IllegalArgumentException(
                    "Update data values2 is either null or empty");
        }

        if (strKeyDataField == null || strKeyDataValue == null
                || strKeyDataField.length == 0 || strKeyDataValue.length == 0
                || strKeyDataField.length != strKeyDataValue.length) {
            throw new IllegalArgumentException(
                    "Key data fields are either null, empty or does not match in size");
        }

        if (strTableName == null || strTableName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Table name specified is either null or empty");
        }
        
        // The lock name keeps the caller's spelling; SQL uses the prefixed upper-case name.
        String myInputForSync = strTableName;

        strTableName = DataBaseConnectionPool.getTablePrefix()
                + strTableName.toUpperCase();

        // The INSERT column list is built the first time it is needed and reused for every later
        // entry of this call.
        StringBuffer sbFixedInsertSQL = new StringBuffer("");
        queryDatabase queryDB = null;
        Connection con = null;

        try {
            int iInsDataFieldsLength = strInsertDataField.length;
            int iUpdDataFieldsLength2 = strUpdateDataField.length;
            int iKeyDataFieldsLength = strKeyDataField.length;

            con = m_objDBPool.requestConnection();
            queryDB = new queryDatabase(con);
            StringBuffer sbSQLBuffer = new StringBuffer("");
            StringBuffer sbInsertSQLBuffer = new StringBuffer("");

            for (Iterator it = hmp_SummarizedData.keySet().iterator(); it.hasNext();) {
                sbSQLBuffer.setLength(0);

                String strVPKey_part1 = (String) it.next();
                HourlySummData hrySummData = (HourlySummData) hmp_SummarizedData
                        .get(strVPKey_part1);
                
                // strip out the prefix string
                if( bExcludePrefix == true ) {
                    // find the delimiter '|'
                    int ixDelimiter = strVPKey_part1.indexOf("|");
                    // Example: 'abc|host' becomes 'host'. A key without '|' is used whole.
                    if (ixDelimiter != -1) {
                        strVPKey_part1 = strVPKey_part1.substring(ixDelimiter + 1);
                    }
                }
                
                sbSQLBuffer.append("UPDATE " + strTableName + " SET ");

                int j = 1; // Start from index 1 as first field is saved separately
                int k = 0; // Offset for value fields
                for (; j < iUpdDataFieldsLength2; j++) {
                    sbSQLBuffer.append(strUpdateDataField[j] + " = ");

                    // k counts set columns from 0. k 0 adds events to strUpdateDataField[1]. k 1
                    // adds bytes to [2], or with bUseSourceKeys stores the data store value there.
                    // k 2 stores the data store value in [3].
                    if (k == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                + Long.toString(hrySummData.getEvents()));
                    } else if (k == 1) {
                        if (!bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                    + Long.toString(hrySummData.getBytes()));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (k == 2) {
                        sbSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                hrySummData.getDataStoreValue(), true));
                    }

                    if (j < iUpdDataFieldsLength2 - 1) {
                        sbSQLBuffer.append(", ");
                    }
                    k++;
                }

                sbSQLBuffer.append(", last_updated = "
                        + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

                sbSQLBuffer.append(" WHERE ");

                // The WHERE clause matches strUpdateDataField[0] to the key and, when that column
                // exists, [3] to the data store value, followed by every key field. Indexes 1 and
                // 2 are not matched.
                for (j = 0; j < iUpdDataFieldsLength2; j++) {
                    if (j == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                + m_objDBPool.delimitDBColumnValue(strVPKey_part1, true));
                    } else if (j == 3) {
                        sbSQLBuffer.append(" AND "); // Add an extra AND
                        sbSQLBuffer.append(strUpdateDataField[j] + " = ");
                        sbSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                hrySummData.getDataStoreValue(), true));
                    }
                }

                if (iKeyDataFieldsLength > 0) {
                    sbSQLBuffer.append(" AND ");
                    j = 0;
                    for (; j < iKeyDataFieldsLength; j++) {
                        sbSQLBuffer.append(strKeyDataField[j] + " = ");
                        sbSQLBuffer
                                .append(m_objDBPool.delimitDBColumnValue(strKeyDataValue[j]));
                        if (j < iKeyDataFieldsLength - 1) {
                            sbSQLBuffer.append(" AND ");
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                        + "].updateVPSummarizedInfo(): QUERY 1: "
                        + sbSQLBuffer.toString(), 2);

                int lRetVal = queryDB.updateQuery(sbSQLBuffer.toString());

                if (lRetVal == 0) {
                    boolean bDoInsert = false;
                    // The retry and the insert both stay under the table lock. No transaction is
                    // opened, so each statement takes effect on its own.
                    synchronized(getLockForTable(myInputForSync)) {
                        // Need to repeat the update this time, just in case if other thread, after 
                        // encountering an error, inserted the entry
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                + "].updateVPSummarizedInfo(): QUERY 2: "
                                + sbSQLBuffer.toString(), 2);
                        
                        int lRetVal2 = queryDB.updateQuery(sbSQLBuffer.toString());
                        if(lRetVal2==0) bDoInsert = true;
                        
                        // Insert only when the repeated update matched no row
                        if(bDoInsert==true) {
                            sbInsertSQLBuffer.setLength(0);

                            if  (sbFixedInsertSQL.length() == 0) {
                                sbFixedInsertSQL.append("INSERT INTO " + strTableName + " (");
                                for (int l = 0; l < iInsDataFieldsLength; l++) {
                                    sbFixedInsertSQL.append(strInsertDataField[l]);
                                    if (l < iInsDataFieldsLength - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                    sbFixedInsertSQL.append(", ");
                                }

                                for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                    sbFixedInsertSQL.append(strUpdateDataField[l]);
                                    if (l < iUpdDataFieldsLength2 - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                sbFixedInsertSQL.append(") VALUES (");
                            }

                            // Values follow the fixed column list: the insert values, then key,
                            // events, bytes or data store value, and the data store value.
                            sbInsertSQLBuffer.append(sbFixedInsertSQL.toString());

                            for (int k2 = 0; k2 < iInsDataFieldsLength; k2++) {
                                sbInsertSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                        strInsertDataValue[k2], true));
                                if (k2 < iInsDataFieldsLength - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                sbInsertSQLBuffer.append(", ");
                            }

                            for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                if (l == 0) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(strVPKey_part1));
                                } else if (l == 1) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(Long
                                                    .toString(hrySummData.getEvents())));
                                } else if (l == 2) {
                                    if (!bUseSourceKeys) {
                                        sbInsertSQLBuffer.append(m_objDBPool
                                        .delimitDBColumnValue(Long.toString(hrySummData
                                                .getBytes())));
                                    } else {
                                        sbInsertSQLBuffer.append(m_objDBPool
                                                .delimitDBColumnValue(hrySummData.getDataStoreValue(), true));
                                    }
                                } else if (l == 3) {
                                    sbInsertSQLBuffer.append(m_objDBPool
                                            .delimitDBColumnValue(hrySummData.getDataStoreValue(), true));
                                }

                                if (l < iUpdDataFieldsLength2 - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            sbInsertSQLBuffer.append(")");

                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                    + "].updateVPSummarizedInfo(): QUERY 3: "
                                    + sbInsertSQLBuffer.toString(), 2);

                            try {
                                queryDB.updateQuery(sbInsertSQLBuffer.toString());
                            } catch (SQLException sqlex) {
                                // insert failures are logged
                                SGMSUtil.debugOut("ViewpointManager["
                                        + m_ProcessorIndex
                                        + "].updateVPSummarizedInfo(): Exception "
                                        + sqlex.getMessage() + "\nFor QUERY: "
                                        + sbInsertSQLBuffer.toString());
                                // A row inserted meanwhile by another thread or process takes the counts;
                                // otherwise the error goes to the caller.
                                if (queryDB.updateQuery(sbSQLBuffer.toString()) == 0)
                                    throw sqlex;
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqlex) {
            m_objDBPool.sendError(con, sqlex);
            sqlex.printStackTrace();
            throw sqlex;
        } catch (Exception ex) {
            ex.printStackTrace();
            returnValue = false;
            ViewpointUtil.logError(ex, "Exception updating summarized info into table ["
                    + strTableName + "]", "updateVPSummarizedInfo",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                    + "].updateVPSummarizedInfo(): "
                    + "Exception updating summarized info into table ["
                    + strTableName + "] " + ex);
        } finally {
            if (queryDB != null) {
                queryDB.close();
            }
            if (con != null) {
                m_objDBPool.freeConnection(con);
            }
        }

        return returnValue;
    }

    /**
     * Updates the summarized data held in "hmp_SummarizedData" into the given Viewpoint table.
     * For each entry an UPDATE adding the entry's events is run; when it matches no row, it is
     * repeated under the table lock and, if still no row matches, an INSERT is issued instead.
     * With bUseSourceKeys the key is cut at its first '|' and the source and destination IPs
     * of the entry are used in place of its data store value.
     */
    public boolean updateVPSummarizedInfo(String[] strInsertDataField,
            String[] strInsertDataValue, String[] strUpdateDataField,
            HashMap hmp_SummarizedData, String[] strKeyDataField,
            String[] strKeyDataValue, String strTableName, boolean bUseSourceKeys) throws SQLException, IllegalArgumentException {
        boolean returnValue = true;

        if (strInsertDataField == null || strInsertDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields1 is either null or empty");
        }

        if (strInsertDataValue == null || strInsertDataValue.length == 0) {
            throw new IllegalArgumentException(
                    "Update data values1 is either null or empty");
        }
        
        if (strInsertDataField.length != strInsertDataValue.length) {
            throw new IllegalArgumentException(
                    "Update data fields1 and values1 do not match in size");
        }

        if (strUpdateDataField == null || strUpdateDataField.length == 0) {
            throw new IllegalArgumentException(
                    "Update data fields2 is either null or empty");
        }

        if (hmp_SummarizedData == null || hmp_SummarizedData.size() == 0) {
            throw new IllegalArgumentException(
                    "Update data values2 is either null or empty");
        }

        if (strKeyDataField == null || strKeyDataValue == null
                || strKeyDataField.length == 0 || strKeyDataValue.length == 0
                || strKeyDataField.length != strKeyDataValue.length) {
            throw new IllegalArgumentException(
                    "Key data fields are either null, empty or does not match in size");
        }

        if (strTableName == null || strTableName.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Table name specified is either null or empty");
        }
        
        String myInputForSync = strTableName;

        strTableName = DataBaseConnectionPool.getTablePrefix()
                + strTableName.toUpperCase();

        StringBuffer sbFixedInsertSQL = new StringBuffer("");
        queryDatabase queryDB = null;
        Connection con = null;

        try {
            int iInsDataFieldsLength = strInsertDataField.length;
            int iUpdDataFieldsLength2 = strUpdateDataField.length;
            int iKeyDataFieldsLength = strKeyDataField.length;

            con = m_objDBPool.requestConnection();
            queryDB = new queryDatabase(con);
            StringBuffer sbSQLBuffer = new StringBuffer("");
            StringBuffer sbInsertSQLBuffer = new StringBuffer("");

            for (Iterator it = hmp_SummarizedData.keySet().iterator(); it.hasNext();) {
                sbSQLBuffer.setLength(0);

                String strVPKey_part1 = (String) it.next();
                HourlySummData hrySummData = (HourlySummData) hmp_SummarizedData
                        .get(strVPKey_part1);
                
                // split out the key part
                if( bUseSourceKeys == true ) {
                    // find the start of the second key
                    int ixDelimiter = strVPKey_part1.indexOf("|");
                    // Example: 'host|other' keeps 'host'. The source and destination IPs then come
                    // from the entry's getSrcIP and getDstIP, not from the key.
                    if (ixDelimiter != -1) {
                        strVPKey_part1 = strVPKey_part1.substring(0, ixDelimiter);
                    } 
                }
                
                sbSQLBuffer.append("UPDATE " + strTableName + " SET ");

                int j = 1; // Start from index 1 as first field is saved separately
                int k = 0; // Offset for value fields
                for (; j < iUpdDataFieldsLength2; j++) {
                    sbSQLBuffer.append(strUpdateDataField[j] + " = ");

                    // k 0 adds events to strUpdateDataField[1]. k 1 and 2 set [2] and [3] to the
                    // source and destination IPs, or to the data store value when bUseSourceKeys
                    // is false. This variant never writes bytes.
                    if (k == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " + "
                                + Long.toString(hrySummData.getEvents()));
                    } else if (k == 1) {
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getSrcIP(), true));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (k == 2) {
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDstIP(), true));
                        } else {
                            sbSQLBuffer.append(m_objDBPool
                                    .delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    }

                    if (j < iUpdDataFieldsLength2 - 1) {
                        sbSQLBuffer.append(", ");
                    }
                    k++;
                }

                sbSQLBuffer.append(", last_updated = "
                        + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

                sbSQLBuffer.append(" WHERE ");

                // The WHERE clause matches [0] to the key and [2] and [3] to the same values the
                // SET writes. On a matching row those two columns keep their value, and only
                // events and last_updated change.
                for (j = 0; j < iUpdDataFieldsLength2; j++) {
                    if (j == 0) {
                        sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                + m_objDBPool.delimitDBColumnValue(strVPKey_part1, true));
                    } else if (j == 2) {
                        sbSQLBuffer.append(" AND ");
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getSrcIP(), true));
                        } else {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    } else if (j == 3) {
                        sbSQLBuffer.append(" AND "); // Add an extra AND
                        if (bUseSourceKeys) {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDstIP(), true));
                        } else {
                            sbSQLBuffer.append(strUpdateDataField[j] + " = "
                                    + m_objDBPool.delimitDBColumnValue(
                                            hrySummData.getDataStoreValue(), true));
                        }
                    }
                }

                if (iKeyDataFieldsLength > 0) {
                    sbSQLBuffer.append(" AND ");
                    j = 0;
                    for (; j < iKeyDataFieldsLength; j++) {
                        sbSQLBuffer.append(strKeyDataField[j] + " = ");
                        sbSQLBuffer
                                .append(m_objDBPool.delimitDBColumnValue(strKeyDataValue[j]));
                        if (j < iKeyDataFieldsLength - 1) {
                            sbSQLBuffer.append(" AND ");
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                        + "].updateVPSummarizedInfo(): QUERY 1: "
                        + sbSQLBuffer.toString(), 2);

                int lRetVal = queryDB.updateQuery(sbSQLBuffer.toString());

                if (lRetVal == 0) {
                    boolean bDoInsert = false;
                    synchronized(getLockForTable(myInputForSync)) {
                        // Need to repeat the update this time, just in case if other thread, after 
                        // encountering an error, inserted the entry
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                + "].updateVPSummarizedInfo(): QUERY 2: "
                                + sbSQLBuffer.toString(), 2);
                        
                        int lRetVal2 = queryDB.updateQuery(sbSQLBuffer.toString());
                        if(lRetVal2==0) bDoInsert = true;
                        
                        // Insert only when the repeated update matched no row
                        if(bDoInsert==true) {
                            sbInsertSQLBuffer.setLength(0);

                            if  (sbFixedInsertSQL.length() == 0) {
                                sbFixedInsertSQL.append("INSERT INTO " + strTableName + " (");
                                for (int l = 0; l < iInsDataFieldsLength; l++) {
                                    sbFixedInsertSQL.append(strInsertDataField[l]);
                                    if (l < iInsDataFieldsLength - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                    sbFixedInsertSQL.append(", ");
                                }

                                for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                    sbFixedInsertSQL.append(strUpdateDataField[l]);
                                    if (l < iUpdDataFieldsLength2 - 1) {
                                        sbFixedInsertSQL.append(", ");
                                    }
                                }

                                sbFixedInsertSQL.append(") VALUES (");
                            }

                            sbInsertSQLBuffer.append(sbFixedInsertSQL.toString());

                            for (int k2 = 0; k2 < iInsDataFieldsLength; k2++) {
                                sbInsertSQLBuffer.append(m_objDBPool.delimitDBColumnValue(
                                        strInsertDataValue[k2], true));
                                if (k2 < iInsDataFieldsLength - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            if (iInsDataFieldsLength > 0 && iUpdDataFieldsLength2 > 0) {
                                sbInsertSQLBuffer.append(", ");
                            }

                            // Inserted values mirror the SET: key, events, then source and
                            // destination IPs, or the data store value.
                            for (int l = 0; l < iUpdDataFieldsLength2; l++) {
                                if (l == 0) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(strVPKey_part1));
                                } else if (l == 1) {
                                    sbInsertSQLBuffer
                                            .append(m_objDBPool.delimitDBColumnValue(Long
                                                    .toString(hrySummData.getEvents())));
                                } else if (l == 2) {
                                    if (bUseSourceKeys) {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getSrcIP(), true));
                                    } else {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDataStoreValue(), true));
                                    }
                                } else if (l == 3) {
                                    if (bUseSourceKeys) {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDstIP(), true));
                                    } else {
                                        sbInsertSQLBuffer
                                                .append(m_objDBPool.delimitDBColumnValue(hrySummData
                                                        .getDataStoreValue(), true));
                                    }
                                }

                                if (l < iUpdDataFieldsLength2 - 1) {
                                    sbInsertSQLBuffer.append(", ");
                                }
                            }

                            sbInsertSQLBuffer.append(")");

                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                                    + "].updateVPSummarizedInfo(): QUERY 3: "
                                    + sbInsertSQLBuffer.toString(), 2);

                            try {
                                queryDB.updateQuery(sbInsertSQLBuffer.toString());
                            } catch (SQLException sqlex) {
                                // insert failures are logged
                                SGMSUtil.debugOut("ViewpointManager["
                                        + m_ProcessorIndex
                                        + "].updateVPSummarizedInfo(): Exception "
                                        + sqlex.getMessage() + "\nFor QUERY: "
                                        + sbInsertSQLBuffer.toString());
                                // A row inserted meanwhile by another thread or process takes the counts;
                                // otherwise the error goes to the caller.
                                if (queryDB.updateQuery(sbSQLBuffer.toString()) == 0)
                                    throw sqlex;
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqlex) {
            m_objDBPool.sendError(con, sqlex);
            sqlex.printStackTrace();
            throw sqlex;
        } catch (Exception ex) {
            ex.printStackTrace();
            returnValue = false;
            ViewpointUtil.logError(ex, "Exception updating summarized info into table ["
                    + strTableName + "]", "updateVPSummarizedInfo",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
                    + "].updateVPSummarizedInfo(): "
                    + "Exception updating summarized info into table ["
                    + strTableName + "] " + ex);
        } finally {
            if (queryDB != null) {
                queryDB.close();
            }
            if (con != null) {
                m_objDBPool.freeConnection(con);
            }
        }

        return returnValue;
    }

    /**
     * This method is for updating summarized ViewPoint host data for a category to the specified
     * database table. The row of each host is updated if it exists, and inserted otherwise.
     *
     * @param strReportFields1 - Array of strings representing the column names by which
     *                                data (not update values) is inserted into database.
     * @param strReportValues1 - Array of strings representing the data values that are
     *                                inserted into the database, matching 1:1 with
     *                                strReportFields1.
     * @param strReportFields2 - Array of strings representing the column names of the event
     *                                count, the byte count and the category value.
     * @param hmHostSummData A hash map of host data that needs to be added to the database.
     *                            The map key is the host name, optionally preceded by a key
     *                            and "|", and the value is a HourlySummData object.
     * @param strSearchKeyFields - Array of strings representing the column names by which
     *                                the database is searched.
     * @param strSearchKeyValues - Array of strings representing the values of the search
     *                                key columns, matching 1:1 with strSearchKeyFields.
     * @param strTableName Name of the table where the data is to be inserted or updated.
     * @return false if a non-SQL error occurred, otherwise true.
     */
    public boolean updateVPReportHostSummarizedInfoForCategory(
            String strReportFields1[], String strReportValues1[], String strReportFields2[],
            HashMap hmHostSummData, String strSearchKeyFields[], String strSearchKeyValues[],
            String strTableName)
        throws SQLException, java.lang.IllegalArgumentException
    {
        boolean bStatus = true;
        Connection objConnect = null;
        queryDatabase objQ = null;
        // objTableLock keeps the unprefixed name for getLockForTable.
        String objTableLock = null;
        String strTempParam1 = " ";
        String strTempParam2 = " ";

        int iNumOfReportFlds1 = 0;
        int iNumOfReportFlds2 = 0;
        int iNumOfReportFlds3 = 0;

        if ((strReportFields1 == null) || (strReportFields1.length == 0))
        {
            throw new IllegalArgumentException("Update data fields1 is either null or empty");
        }
        else if ((strReportValues1 == null) || (strReportValues1.length == 0))
        {
            throw new IllegalArgumentException("Update data values1 is either null or empty");
        }
        else if (strReportFields1.length != strReportValues1.length)
        {
            throw new IllegalArgumentException("Update data fields1 and values1 do not " +
                    "match in size");
        }
        if ((strReportFields2 == null) || (strReportFields2.length == 0))
        {
            throw new IllegalArgumentException("Update data fields2 is either null or empty");
        }
        else if ((hmHostSummData == null) || (hmHostSummData.size() == 0))
        {
            throw new IllegalArgumentException("Update data values2 is either null or empty");
        }
        else if ((strSearchKeyFields == null) || (strSearchKeyValues == null) ||
                (strSearchKeyFields.length == 0) || (strSearchKeyValues.length == 0) ||
                (strSearchKeyFields.length != strSearchKeyValues.length))
        {
            throw new IllegalArgumentException("Key data fields are either null, empty " +
                    "or does not match in size");
        }
        else if ((strTableName == null) || (strTableName.trim().length() == 0))
        {
            throw new IllegalArgumentException("Table name specified is either null or empty");
        }

        objTableLock = strTableName;

        strTableName = DataBaseConnectionPool.getTablePrefix() + strTableName.toUpperCase();

        // The INSERT column list is built once and reused for every entry of this call.
        StringBuffer sbInsert = new StringBuffer("");

        try
        {
            iNumOfReportFlds1 = strReportFields1.length;
            iNumOfReportFlds2 = strReportFields2.length;
            iNumOfReportFlds3 = strSearchKeyFields.length;

            objConnect = m_objDBPool.requestConnection();
            objQ = new queryDatabase(objConnect);

            ResultSet objResultSet = null;
            StringBuffer sbQStrBld = null;
            StringBuffer sbInsrtVal = new StringBuffer("");
            StringBuffer sbSearchQStr = new StringBuffer("");
            String strHostIPAddr = "";

            Iterator iterKeys = hmHostSummData.keySet().iterator();
            while(iterKeys.hasNext())
            {
                HourlySummData objHourlySummData;

                sbQStrBld = new StringBuffer("");
                objResultSet = null;

                strHostIPAddr = (String) iterKeys.next();
                objHourlySummData = (HourlySummData) hmHostSummData.get(strHostIPAddr);
                //
                //  may be that table key includes category ID, not ip or host name part, but
                //  data value in hashmap key has host name or ip address; if so, extract.
                //
                int iPos = strHostIPAddr.indexOf("|");

                // A key such as 'cat|hostA' becomes 'hostA'. A key without '|' is the host name
                // itself.
                if (iPos != -1)
                {
                    strHostIPAddr = strHostIPAddr.substring(iPos+1);
                }

                //
                //  for the host, if a category matching was found, update the category field
                //  if needed with logic documented in method getLatestCategoryNameStrForUpdate().
                //
                String strCol = "-1";
                // The entry's own category, saved before any merge, so the read under the lock can
                // merge it against a fresh stored value instead of an already merged one.
                String strDataStoreValue = objHourlySummData.getDataStoreValue();
                String strPrvCat = "";

                sbSearchQStr.setLength(0);
                // Reads the category currently stored for this host from the last column of
                // strReportFields2. The match uses only strReportFields1[0] and host_name, not
                // every search key.
                sbSearchQStr.append("SELECT ")
                            .append(strReportFields2[strReportFields2.length-1])
                            .append(" FROM ")
                            .append(strTableName)
                            .append(" WHERE ")
                            .append(strReportFields1[0])
                            .append(" = ")
                            .append(m_objDBPool.delimitDBColumnValue(strReportValues1[0]))
                            .append(" AND host_name = ")
                            .append(m_objDBPool.delimitDBColumnValue(strHostIPAddr));

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "QUERY 1: " + sbSearchQStr.toString(), 2);
                objResultSet = objQ.runQuery(sbSearchQStr.toString());
                if (objResultSet != null)
                {
                    if (objResultSet.next())
                    {
                        strPrvCat = objResultSet.getString(1);
                        // The merged category list is written back into the map's HourlySummData,
                        // so after the call the caller's entry holds it. Example: stored 'A,B' and
                        // entry 'C' give 'A,B,C'.
                        objHourlySummData.setDataStoreValue(
                                getLatestCategoryNameStrForUpdate(strPrvCat, strDataStoreValue));
                    }
                }
                objQ.closeStatementAndRS(objResultSet);

                // SET adds events to strReportFields2[0] and bytes to [1], and sets every later
                // column, normally the category, to the merged data store value.
                sbQStrBld.append("UPDATE " + strTableName + " SET ");

                for(int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    sbQStrBld.append(strReportFields2[iCnt] + " = ");
                    if (iCnt == 0)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getEvents()));
                    }
                    else if (iCnt == 1)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getBytes()));
                    }
                    else
                    {
                        sbQStrBld.append(m_objDBPool.delimitDBColumnValue(
                                objHourlySummData.getDataStoreValue()));
                    }

                    if (iCnt < iNumOfReportFlds2 - 1)
                    {
                        sbQStrBld.append(", ");
                    }
                }
                sbQStrBld.append(", last_updated = " +
                    ViewpointUtil.getSQLCurrentUTCTimeStampStr()).append(" WHERE ");

                for(int iCnt = 0; iCnt < strSearchKeyFields.length; iCnt++)
                {
                    sbQStrBld.append(strSearchKeyFields[iCnt] + " = ");
                    sbQStrBld.append(m_objDBPool.delimitDBColumnValue(strSearchKeyValues[iCnt]));
                    if (iCnt < iNumOfReportFlds3 - 1)
                    {
                        sbQStrBld.append(" AND ");
                    }
                }

                // The WHERE clause ends with the category column compared to the category read
                // above. That value is appended only when the statement runs, so the same prefix
                // can be reused with a re-read value. A row whose category changed after the read
                // matches nothing and goes to the locked path.
                sbQStrBld.append(" AND host_name = ")
                            .append(m_objDBPool.delimitDBColumnValue(strHostIPAddr)).append(" AND ");
                sbQStrBld.append(strReportFields2[strReportFields2.length-1] + " = ");

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "QUERY 1: " + sbQStrBld.toString() +
                        m_objDBPool.delimitDBColumnValue(strPrvCat), 2);
                int iStatus = objQ.updateQuery(sbQStrBld.toString() +
                                                m_objDBPool.delimitDBColumnValue(strPrvCat));
                //
                //  if no rows updated, need to insert or synchronize.
                //
                if (iStatus == 0)
                {
                    // Under the table lock and inside a transaction, the category is read again,
                    // merged again from the original entry value, and the update retried with that
                    // fresh category.
                    synchronized (getLockForTable(objTableLock))
                    {
                        //
                        //  make explicit use of transaction semantics, otherwise
                        //  default is for autocommit to be on.
                        //
                        objConnect.setAutoCommit(false);

                        //
                        //  now that we have the lock and are synchronized, insert or
                        //  update based on state of data with lock in place.
                        //

                        boolean bDoInsert = false;
                        // Stays empty when no row exists. The retried update then matches nothing
                        // and the insert runs.
                        String strPrevCat = "";

                        objResultSet = objQ.runQuery(sbSearchQStr.toString());
                        if (objResultSet != null)
                        {
                            if (objResultSet.next())
                            {
                                strPrevCat = objResultSet.getString(1);
                                objHourlySummData.setDataStoreValue(
                                        getLatestCategoryNameStrForUpdate(strPrevCat, strDataStoreValue));
                            }
                        }
                        objQ.closeStatementAndRS(objResultSet);

                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                "].updateVPReportHostSummarizedInfoForCategory(): " +
                                "QUERY 2: " + sbQStrBld.toString() +
                                m_objDBPool.delimitDBColumnValue(strPrevCat), 2);
                        iStatus = objQ.updateQuery(sbQStrBld.toString() +
                                m_objDBPool.delimitDBColumnValue(strPrevCat));

                        if (iStatus == 0)
                        {
                            bDoInsert = true;
                        }

                        //
                        //  insert if no rows affected by update.
                        //
                        if (bDoInsert)
                        {
                            sbInsrtVal.setLength(0);

                            if (sbInsert.length() == 0)
                            {
                                sbInsert.append("INSERT INTO " + strTableName + " (");
                                for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                                {
                                    sbInsert.append(strReportFields1[iCnt]);
                                    if (iCnt < iNumOfReportFlds1 - 1)
                                    {
                                        sbInsert.append(", ");
                                    }
                                }
                                if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                                {
                                    sbInsert.append(", ");
                                }
                                for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                                {
                                    sbInsert.append(strReportFields2[iCnt]);
                                    if (iCnt < iNumOfReportFlds2 - 1)
                                    {
                                        sbInsert.append(", ");
                                    }
                                }
                                // host_name is not among the caller's fields, so it is appended as
                                // the last column, with its value appended last below.
                                sbInsert.append(", host_name");
                                sbInsert.append(") VALUES (");
                            }

                            sbInsrtVal.append(sbInsert.toString());

                            //
                            // Keep order, Report fields 1 then Report Fields 2
                            //
                            for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strReportValues1[iCnt]));
                                if (iCnt < iNumOfReportFlds1 - 1)
                                {
                                    sbInsrtVal.append(", ");
                                }
                            }
                            if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                            {
                                sbInsrtVal.append(", ");
                            }
                            // Values for strReportFields2: events, bytes, then the merged data
                            // store value for every further column.
                            for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                            {
                                if (iCnt == 0)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            Long.toString(objHourlySummData.getEvents())));
                                }
                                else if (iCnt == 1)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            Long.toString(objHourlySummData.getBytes())));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue()));
                                }
                                if (iCnt < iNumOfReportFlds2 - 1)
                                {
                                    sbInsrtVal.append(", ");
                                }
                            }
                            sbInsrtVal.append(", ");
                            sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strHostIPAddr));
                            sbInsrtVal.append(")");

                            //
                            //  if exception on insert, must assume duplicate key conflict on
                            //  update by another thread.
                            //
                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                    "].updateVPReportHostSummarizedInfoForCategory(): " +
                                    "QUERY 3: " + sbInsrtVal.toString(),
                                    2);
                            try
                            {
                                objQ.updateQuery(sbInsrtVal.toString());
                            }
                            catch (SQLException excpt)
                            {
                                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                                        "Exception " + excpt.getMessage() + "\nFor QUERY: " +
                                        sbInsrtVal.toString());
                                // A row inserted meanwhile by another thread or process takes the counts;
                                // otherwise the error goes to the caller.
                                if (objQ.updateQuery(sbQStrBld.toString() + m_objDBPool.delimitDBColumnValue(strPrevCat)) == 0)
                                    throw excpt;
                            }
                        }
                        // end if if(bDoInsert)

                        //
                        //  commit transaction context on table lock, and release lock
                        //  by leaving synchronized block.
                        //
                        objConnect.commit();
                        // The commit ends the transaction started under the lock. A failure before
                        // it is rolled back by the catch blocks, which see auto-commit still off.
                        objConnect.setAutoCommit(true);
                    }
                }
                //  end if (iStatus == 0)
            }

        } //end try
        catch (SQLException excpt)
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            m_objDBPool.sendError(objConnect, excpt);
            excpt.printStackTrace();
            throw excpt;
        }
        catch (Exception excpt)
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            excpt.printStackTrace();
            bStatus = false;
            ViewpointUtil.logError(excpt,"Exception updating host summarized info " +
                    "into table [" + strTableName + "]", "updateVPReportHostSummarizedInfoForCategory",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+
                        "].updateVPReportHostSummarizedInfoForCategory(): " +
                        "Exception updating host summarized info into table [" +
                        strTableName+ "] " + excpt);
        }
        finally
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.setAutoCommit(true);
            }

            if (objQ != null)
            {
                objQ.close();
            }
            if (objConnect != null)
            {
                m_objDBPool.freeConnection(objConnect);
            }
        }

        return bStatus;
    }

    /**
     * This method is for updating summarized ViewPoint data by category to the specified
     * database table. The row of each map entry is updated if it exists, and inserted otherwise.
     * When splitDstSrcIPAddr is set, the destination and source IP addresses of the data are
     * used for the fourth and fifth columns of strReportFields2.
     *
     * @param strReportFields1 - Array of strings representing the column names by which
     *                                data (not update values) is inserted into database.
     * @param strReportValues1 - Array of strings representing the data values that are
     *                                inserted into the database, matching 1:1 with
     *                                strReportFields1.
     * @param strReportFields2 - Array of strings representing the column names of the key,
     *                                the event count, the byte count and the further
     *                                key columns.
     * @param hmHostSummData A hash map of data that needs to be added to the database.
     *                            The map key is the source IP/host name and the value is
     *                            a HourlySummData object.
     * @param strSearchKeyFields - Array of strings representing the column names by which
     *                                the database is searched.
     * @param strSearchKeyValues - Array of strings representing the values of the search
     *                                key columns, matching 1:1 with strSearchKeyFields.
     * @param strTableName Name of the table where the data is to be inserted or updated.
     * @param splitDstSrcIPAddr if true, the map key is reduced to the part after "|" and the
     *                            destination and source IP addresses are stored.
     * @return false if a non-SQL error occurred, otherwise true.
     */
    public boolean updateVPSummarizedInfoForByCategory(String strReportFields1[], String strReportValues1[],
            String strReportFields2[], HashMap hmHostSummData, String strSearchKeyFields[],
            String strSearchKeyValues[], String strTableName, boolean splitDstSrcIPAddr)
        throws SQLException, java.lang.IllegalArgumentException
    {
        boolean bStatus = true;
        Connection objConnect = null;
        queryDatabase objQ = null;
        String objTableLock = null;

        int iNumOfReportFlds1 = 0;
        int iNumOfReportFlds2 = 0;
        int iNumOfReportFlds3 = 0;

        if ((strReportFields1 == null) || (strReportFields1.length == 0))
        {
            throw new IllegalArgumentException("Update data fields1 is either null or empty");
        }
        else if ((strReportValues1 == null) || (strReportValues1.length == 0))
        {
            throw new IllegalArgumentException("Update data values1 is either null or empty");
        }
        else if (strReportFields1.length != strReportValues1.length)
        {
            throw new IllegalArgumentException("Update data fields1 and values1 do not match " +
                    "in size");
        }
        if ((strReportFields2 == null) || (strReportFields2.length == 0))
        {
            throw new IllegalArgumentException("Update data fields2 is either null or empty");
        }
        else if ((hmHostSummData == null) || (hmHostSummData.size() == 0))
        {
            throw new IllegalArgumentException("Update data values2 is either null or empty");
        }
        else if ((strSearchKeyFields == null) || (strSearchKeyValues == null) ||
                (strSearchKeyFields.length == 0) || (strSearchKeyValues.length == 0) ||
                (strSearchKeyFields.length != strSearchKeyValues.length))
        {
            throw new IllegalArgumentException("Key data fields are either null, empty or " +
                    "does not match in size");
        }
        else if ((strTableName == null) || (strTableName.trim().length() == 0))
        {
            throw new IllegalArgumentException("Table name specified is either null or empty");
        }

        objTableLock = strTableName;

        strTableName = DataBaseConnectionPool.getTablePrefix() + strTableName.toUpperCase();

        StringBuffer sbInsert = new StringBuffer("");

        try
        {
            iNumOfReportFlds1 = strReportFields1.length;
            iNumOfReportFlds2 = strReportFields2.length;
            iNumOfReportFlds3 = strSearchKeyFields.length;

            objConnect = m_objDBPool.requestConnection();
            objQ = new queryDatabase(objConnect);

            StringBuffer sbQStrBld = null;
            StringBuffer sbInsrtVal = new StringBuffer("");

            Iterator iterKeys = hmHostSummData.keySet().iterator();
            while(iterKeys.hasNext())
            {
                HourlySummData objHourlySummData;

                sbQStrBld = new StringBuffer("");

                String strHostIPAddr = (String) iterKeys.next();
                objHourlySummData = (HourlySummData) hmHostSummData.get(strHostIPAddr);
                //
                //  may be that table key includes category ID, not ip or host name parts, but
                //  data value in hashmap key has only host name or ip address; if so, extract.
                //
                if (splitDstSrcIPAddr)
                {
                    // Example: 'cat|host' becomes 'host'. Without splitDstSrcIPAddr the key is
                    // used whole even if it contains '|'.
                    int iPos = strHostIPAddr.indexOf("|");

                    if (iPos != -1)
                    {
                        strHostIPAddr = strHostIPAddr.substring(iPos+1);
                    }
                }

                sbQStrBld.append("UPDATE " + strTableName + " SET ");

                // SET only adds events to strReportFields2[1] and bytes to [2]. Later columns are
                // matched, not set.
                int iPosCnt = 1;
                int iValCnt = 0;

                for(int iCnt = iPosCnt; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    if (iValCnt == 0)
                    {
                        sbQStrBld.append(strReportFields2[iCnt] + " = ");
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getEvents()));
                    }
                    else if (iValCnt == 1)
                    {
                        sbQStrBld.append(", ");
                        sbQStrBld.append(strReportFields2[iCnt] + " = ");
                        sbQStrBld.append(strReportFields2[iCnt] + " + " +
                                Long.toString(objHourlySummData.getBytes()));
                    }
                    iValCnt++;
                }
                sbQStrBld.append(", last_updated = " +
                    ViewpointUtil.getSQLCurrentUTCTimeStampStr());
                sbQStrBld.append(" WHERE ");

                // Validation guarantees at least one search key, so the ' AND ' in front of the
                // strReportFields2 matches always follows a condition.
                if (iNumOfReportFlds3 > 0)
                {
                    for(int iCnt = 0; iCnt < iNumOfReportFlds3; iCnt++)
                    {
                        sbQStrBld.append(strSearchKeyFields[iCnt] + " = ");
                        sbQStrBld.append(m_objDBPool.delimitDBColumnValue(
                                strSearchKeyValues[iCnt], true));
                        if (iCnt < iNumOfReportFlds3 - 1)
                        {
                            sbQStrBld.append(" AND ");
                        }
                    }
                }

                // Matches [0] to the host, then [3] and [4] to the destination and source IPs, or
                // to the data store value when not splitting. A column [3] or [4] that does not
                // exist is simply not matched.
                for(int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                {
                    if (iCnt == 0)
                    {
                        sbQStrBld.append(" AND ");
                        sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                m_objDBPool.delimitDBColumnValue(strHostIPAddr, true));
                    }
                    else if (iCnt == 3)
                    {
                        sbQStrBld.append(" AND ");
                        if (splitDstSrcIPAddr)
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(objHourlySummData.getDstIP(), true));
                        }
                        else
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                        }
                    }
                    else if (iCnt == 4)
                    {
                        sbQStrBld.append(" AND ");
                        if (splitDstSrcIPAddr)
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(objHourlySummData.getSrcIP(), true));
                        }
                        else
                        {
                            sbQStrBld.append(strReportFields2[iCnt] + " = " +
                                    m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                        }
                    }
                }

                SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                        "].updateVPSummarizedInfoForByCategory(): " +
                        "QUERY 1: " + sbQStrBld.toString(), 2);
                int iStatus = objQ.updateQuery(sbQStrBld.toString());

                //
                //  if no rows updated, need to insert or synchronize.
                //
                if (iStatus == 0)
                {
                    // Unlike the host method, the update is not repeated under the lock and the
                    // insert is attempted directly. A row inserted meanwhile by another thread
                    // makes that insert fail, and the update is then run again.
                    synchronized (getLockForTable(objTableLock))
                    {
                        //
                        //  make explicit use of transaction semantics, otherwise
                        //  default is for autocommit to be on.
                        //
                        objConnect.setAutoCommit(false);

                        sbInsrtVal.setLength(0);
                        // The column list is built once per call and reused.
                        if (sbInsert.length() == 0)
                        {
                            sbInsert.append("INSERT INTO " + strTableName + " (");
                            for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                            {
                                sbInsert.append(strReportFields1[iCnt]);
                                if (iCnt < iNumOfReportFlds1 - 1)
                                {
                                    sbInsert.append(", ");
                                }
                            }
                            if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                            {
                                sbInsert.append(", ");
                            }
                            for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                            {
                                sbInsert.append(strReportFields2[iCnt]);
                                if (iCnt < iNumOfReportFlds2 - 1)
                                {
                                    sbInsert.append(", ");
                                }
                            }
                            sbInsert.append(") VALUES (");
                        }

                        sbInsrtVal.append(sbInsert.toString());

                        //
                        // Keep order, Report fields 1 then Report Fields 2
                        //
                        for (int iCnt = 0; iCnt < iNumOfReportFlds1; iCnt++)
                        {
                            sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strReportValues1[iCnt], true));
                            if (iCnt < iNumOfReportFlds1 - 1)
                            {
                                sbInsrtVal.append(", ");
                            }
                        }
                        if ((iNumOfReportFlds1 > 0) && (iNumOfReportFlds2 > 0))
                        {
                            sbInsrtVal.append(", ");
                        }
                        // Values: host, events, bytes, then destination and source IP, or the data
                        // store value, for [3] and [4].
                        for (int iCnt = 0; iCnt < iNumOfReportFlds2; iCnt++)
                        {

                            if (iCnt == 0)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(strHostIPAddr, true));
                            }
                            else if (iCnt == 1 )
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                        Long.toString(objHourlySummData.getEvents())));
                            }
                            else if (iCnt == 2)
                            {
                                sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                        Long.toString(objHourlySummData.getBytes())));
                            }
                            else if (iCnt == 3)
                            {
                                if (splitDstSrcIPAddr)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDstIP(), true));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                                }
                            }
                            else if (iCnt == 4)
                            {
                                if (splitDstSrcIPAddr)
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getSrcIP(), true));
                                }
                                else
                                {
                                    sbInsrtVal.append(m_objDBPool.delimitDBColumnValue(
                                            objHourlySummData.getDataStoreValue(), true));
                                }
                            }
                            if (iCnt < iNumOfReportFlds2 - 1)
                            {
                                sbInsrtVal.append(", ");
                            }
                        }
                        sbInsrtVal.append(")");

                        //
                        //  if exception on insert, must assume duplicate key conflict on
                        //  update by another thread.
                        //
                        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                "].updateVPSummarizedInfoForByCategory(): " +
                                "QUERY 3: " + sbInsrtVal.toString(), 2);
                        try
                        {
                            objQ.updateQuery(sbInsrtVal.toString());
                        }
                        catch (SQLException excpt)
                        {
                            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex +
                                    "].updateVPSummarizedInfoForByCategory(): " +
                                    "Exception " + excpt.getMessage() + "\nFor QUERY: " +
                                    sbInsrtVal.toString());
                            // A row inserted meanwhile by another thread or process takes the counts;
                            // otherwise the error goes to the caller.
                            if (objQ.updateQuery(sbQStrBld.toString()) == 0)
                                throw excpt;
                        }

                        //
                        //  commit transaction context on table lock, and release lock
                        //  by leaving synchronized block.
                        //
                        objConnect.commit();
                        objConnect.setAutoCommit(true);
                    }
                }
                //  end if (iStatus == 0)
            }

        }
        catch (SQLException excpt)
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            m_objDBPool.sendError(objConnect, excpt);
            excpt.printStackTrace();
            throw excpt;
        }
        catch (Exception excpt)
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.rollback();
            }

            excpt.printStackTrace();
            bStatus = false;
            ViewpointUtil.logError(excpt,"Exception updating summarized info " +
                    "into table [" + strTableName + "]", "updateVPSummarizedInfoForByCategory",
                    "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager["+m_ProcessorIndex+
                        "].updateVPSummarizedInfoForByCategory(): " +
                        "Exception updating summarized info into table [" +
                        strTableName+ "] " + excpt);
        }
        finally
        {
            if (objConnect != null && ! objConnect.getAutoCommit())
            {
                objConnect.setAutoCommit(true);
            }

            if (objQ != null)
            {
                objQ.close();
            }
            if (objConnect != null)
            {
                m_objDBPool.freeConnection(objConnect);
            }
        }

        return bStatus;
    }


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
		if (firewallReportId == null || firewallReportId.length() == 0)
			throw new IllegalArgumentException("Update data firewall report id is either null or empty");
		if (logData == null || logData.size() == 0)
			throw new IllegalArgumentException("Update data values is either null or empty");

		boolean result = true;

		// table name and its synchronizing lock
		String tblStr = "VP_BY_CATEGORY_SUMMARY";
		// tblStr is the lock name and tableName the prefixed name used in SQL.
		String tableName = DataBaseConnectionPool.getTablePrefix() + tblStr.toUpperCase();

		queryDatabase qryObj = null;
		Connection con = null;
		try {
			con = m_objDBPool.requestConnection();
			qryObj = new queryDatabase(con);
			// Both buffers are reused for every entry and cleared at the start of each iteration.
			StringBuffer qryMsgStr = new StringBuffer("");
			StringBuffer insertQryStr = new StringBuffer("");

			Iterator iterator = logData.keySet().iterator();
			while (iterator.hasNext()) {
				qryMsgStr.setLength(0);

				String key = (String) iterator.next();
				// Every key must contain '|', and the message text is what comes before the first
				// one. A key without it makes substring throw StringIndexOutOfBoundsException; the
				// generic handler catches it and the method returns false.
				HourlySummData hourlySummData = (HourlySummData) logData.get(key);

				// get msg_text from key
				String msg = key.substring(0, key.indexOf("|"));

				qryMsgStr.append("UPDATE ").append(tableName).append(" SET ");
				// Rows are matched on firewall report id, message text, priority, category and
				// both host IPs, and a match adds the entry's events to event. firewallReportId
				// and priority are appended without delimiting, so they must be numeric.
				qryMsgStr.append(" event=event+").append(hourlySummData.getEvents());
				qryMsgStr.append(", last_updated = ").append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				qryMsgStr.append(" WHERE firewall_report_id = ").append(firewallReportId).append(" AND");
				// escapeBackslashes doubles backslashes on MySQL before each text value is
				// delimited.
				qryMsgStr.append(" msg_text = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(msg)));
				qryMsgStr.append(" AND priority = ").append(hourlySummData.getPriority());
				qryMsgStr.append(" AND category = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getCategory()), true));
				qryMsgStr.append(" AND src_host_ip = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getSrcIP()), true));
				qryMsgStr.append(" AND dst_host_ip = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDstIP()), true));
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): QUERY 1: " + qryMsgStr.toString(), 2);

				// Unlike the generic upserts, the first update already runs under the lock, so
				// each entry's update and insert happen as one step for this instance's threads.
				synchronized (this.getLockForTable(tblStr)) {
					int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

					// if no row was updated we insert a new one
					if (numOfRows == 0) {
						// make transaction
						con.setAutoCommit(false);

						insertQryStr.setLength(0);
						insertQryStr.append("INSERT INTO ").append(tableName).append(" (firewall_report_id, event, msg_text, category, priority, src_host_ip, dst_host_ip) ");
						// Insert column order: report id, events, message, category, priority,
						// source IP, destination IP. The values list follows the same order.
						insertQryStr.append("VALUES (").append(firewallReportId).append(", ").append(hourlySummData.getEvents()).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(msg))).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getCategory()), true)).append(", ").append(hourlySummData.getPriority()).append(
						        ", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getSrcIP()), true)).append(", ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDstIP()), true)).append(")");

						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): QUERY 2: " + insertQryStr.toString(), 2);
						try {
							qryObj.updateQuery(insertQryStr.toString());
						} catch (java.sql.SQLException sqlExp) {
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
							// A row inserted meanwhile by another thread or process takes the counts;
							// otherwise the error goes to the caller.
							if (qryObj.updateQuery(qryMsgStr.toString()) == 0)
								throw sqlExp;
						}
						// The commit ends the transaction started for the insert. Entries that
						// matched an existing row never open a transaction.
						con.commit();
						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			throw sqlExp;
		} catch (Exception exp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();

			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating summarized info into table [" + tableName + "]", "updateVPSummarizedInfoForIPSSpywareCategories", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForIPSSpywareCategories(): Exception updating summarized info into table [" + tableName + "] " + exp);
		} finally {
			if (con != null && !con.getAutoCommit())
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

			// These locals are overwritten for every entry; they are declared outside the loop
			// only so they can be reused.
			String dstIP = "";
			String fullURLKey = "";
			String hostId = "";
			// Keys are iterated as Strings through an unchecked cast. A non-String key throws
			// ClassCastException, and the call ends with false.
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

				// full_url is the destination host followed by the text after the first '|'; with
				// no '|' it stays empty. Example: key 'a:b|c' gives dst_host 'b' and full_url
				// 'bc'.
				int deliIndex = key.indexOf("|");
				if (deliIndex > -1)
					fullURLVal = srcDstIP + key.substring(deliIndex + 1);
				fullURLKey = fullURLVal;

				// host_id is always written as '-1'. Rows are matched only by report id and
				// full_url.
				hostId = "-1";

				qryMsgStr.setLength(0);

				qryMsgStr.append("UPDATE ").append(tableName).append(" SET ");
				qryMsgStr.append(" hits = hits+").append(hourlySummData.getEvents());
				qryMsgStr.append(", last_updated = ").append(ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				qryMsgStr.append(" WHERE firewall_report_id = ").append(firewallReportId).append(" AND");
				qryMsgStr.append(" full_url = ").append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(fullURLKey), true));
				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): QUERY 1: " + qryMsgStr.toString(), 2);

				// The update and the possible insert run together under the VP_SITE_DETAIL lock.
				synchronized (this.getLockForTable(tblStr)) {
					int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

					// if no row was updated we insert a new one
					if (numOfRows == 0) {
						// make transaction
						con.setAutoCommit(false);

						insertQryStr.setLength(0);

						insertQryStr.append("INSERT INTO " + tableName + " (firewall_report_id, host_id, dst_host, full_url, hits) ");
						// Report id and hits are written without quotes, host id in quotes, and
						// host and URL delimited after backslash escaping.
						insertQryStr.append("VALUES (" + firewallReportId + ", '" + hostId + "', " + m_objDBPool.delimitDBColumnValue(escapeBackslashes(dstIP), true) + ", " + m_objDBPool.delimitDBColumnValue(escapeBackslashes(fullURLKey), true) + ", " + hourlySummData.getEvents() + ")");

						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): QUERY 2: " + insertQryStr.toString(), 2);
						try {
							qryObj.updateQuery(insertQryStr.toString());
						} catch (java.sql.SQLException sqlExp) {
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
							// A row inserted meanwhile by another thread or process takes the counts;
							// otherwise the error goes to the caller.
							if (qryObj.updateQuery(qryMsgStr.toString()) == 0)
								throw sqlExp;
						}
						con.commit();
						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			throw sqlExp;
		} catch (Exception exp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();
			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating summarized info into table [" + tableName + "]", "updateVPSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPSummarizedInfoForFullURL(): Exception updating summarized info into table [" + tableName + "] " + exp);
		} finally {
			if (con != null && !con.getAutoCommit())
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
		// Delegates to the batch variant with bytes added and plain host keys, not to the
		// nine-argument method below.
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
		if ((keyFields == null || keyValues == null) || (keyFields.length == 0 || keyValues.length == 0) || (keyFields.length != keyValues.length))
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		if (tableName == null || tableName.trim().length() == 0)
			throw new IllegalArgumentException("Table name specified is either null or empty");

		// table name and its synchronizing lock
		String tblStr = tableName;
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();

		// static part of the insert query, built only once
		StringBuffer insertQryStaticPartStr = new StringBuffer("");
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

				// With extendedKey the key is first cut to the text after its first '|', and the
				// host IP is then the text after the first ':'. Example: 'x|y:h' becomes 'y:h' and
				// then host 'h'.
				if (extendedKey) {
					// taking sub-string after '|' char from key string 
					int deliIndex = key.indexOf("|");
					if (deliIndex != -1)
						key = key.substring(deliIndex + 1);
				}

				// host ip is the part of the key after ':'
				int colonIndex = key.indexOf(":");
				String srcDstIP = "";
				if (colonIndex != -1)
					srcDstIP = key.substring(colonIndex + 1);
				else
					srcDstIP = key;
				dip = srcDstIP;

				// no host_id info exists for now
				hostId = "-1";

				qryMsgStr.append("UPDATE " + tableName + " SET ");

				int counter = 1;
				int fieldtype = 0; // 0 is hit; 1 is bytes; 2 & 3 for other data values
				while (counter < fields2Length) {
					qryMsgStr.append(fields2[counter] + " = ");

					// fields2[1] adds events. fields2[2] adds bytes, or with useStoreValue stores
					// the data store value. Every later column stores the data store value.
					// fields2[0] is written only on insert, as host id '-1'.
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
					// On MySQL the backslashes in the host IP are doubled before delimiting, just
					// as escapeBackslashes does for the other values.
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue((DataBaseConnectionPool.isMySQL() ? srcDstIP.replace("\\", "\\\\") : srcDstIP), true));
					if (keyLength > 0)
						qryMsgStr.append(" AND ");
				}

				for (int fieldCntr = 0; fieldCntr < keyLength; fieldCntr++) {
					qryMsgStr.append(keyFields[fieldCntr] + " = ");
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue(keyValues[fieldCntr]));
					if (fieldCntr < (keyLength - 1))
						qryMsgStr.append(" AND ");
				}

				// with an extended key also match the data store value column
				if (extendedKey) {
					// With extendedKey the data store value is matched as well: against fields2[3]
					// when fields2 has more than three columns, otherwise against fields2[2].
					qryMsgStr.append(" AND ");
					if (fields2.length > (3)) {
						if (extendedKey)
							qryMsgStr.append(fields2[3] + " = ");
					} else
						qryMsgStr.append(fields2[2] + " = ");
					qryMsgStr.append(m_objDBPool.delimitDBColumnValue(escapeBackslashes(hourlySummData.getDataStoreValue()), true));
				}

				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): QUERY 1: " + qryMsgStr.toString(), 2);
				int numOfRows = qryObj.updateQuery(qryMsgStr.toString());

				// if no row was updated, retry under the lock
				// and insert the data if still no row matches
				if (numOfRows == 0) {
					boolean doInsert = false;

					// acquire lock
					synchronized (this.getLockForTable(tblStr)) {
						// make transaction
						con.setAutoCommit(false);

						// Retried under the lock and inside a transaction. The insert follows only
						// if the update still matches nothing.
						SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): QUERY 2: " + qryMsgStr.toString(), 2);
						numOfRows = qryObj.updateQuery(qryMsgStr.toString());
						if (numOfRows == 0)
							doInsert = true;

						// no row updated: insert a new one
						if (doInsert) {
							insertQryStr.setLength(0);

							if (insertQryStaticPartStr.length() == 0) {
								insertQryStaticPartStr.append("INSERT INTO " + tableName + " (");
								for (int fieldCntr = 0; fieldCntr < fields1Length; fieldCntr++) {
									insertQryStaticPartStr.append(fields1[fieldCntr]);
									if (fieldCntr < (fields1Length - 1))
										insertQryStaticPartStr.append(", ");
								}
								if (fields1Length > 0 && fields2Length > 0)
									insertQryStaticPartStr.append(", ");
								for (int cntr = 0; cntr < fields2Length; cntr++) {
									insertQryStaticPartStr.append(fields2[cntr]);
									if (cntr < (fields2Length - 1))
										insertQryStaticPartStr.append(", ");
								}
								// host_ip is appended after the caller's columns, to match the
								// host IP value appended last below.
								insertQryStaticPartStr.append(", host_ip");
								insertQryStaticPartStr.append(") VALUES (");
							}

							// appending static part
							insertQryStr.append(insertQryStaticPartStr.toString());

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
								// fields2 values: host id '-1', events, bytes or the data store
								// value, then the data store value for the rest.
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
								qryObj.updateQuery(insertQryStr.toString());
							} catch (java.sql.SQLException sqlExp) {
								SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): Exception " + sqlExp.getMessage() + "\n" + "For QUERY: " + insertQryStr.toString());
								// A row inserted meanwhile by another thread or process takes the counts;
								// otherwise the error goes to the caller.
								if (qryObj.updateQuery(qryMsgStr.toString()) == 0)
									throw sqlExp;
							}
						}
						// The commit runs whether or not an insert happened, ending the
						// transaction opened for this entry.
						con.commit();

						// restore previous autocommit setting
						con.setAutoCommit(true);
					}
				}
			}
		} catch (java.sql.SQLException sqlExp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();
			m_objDBPool.sendError(con, sqlExp);
			sqlExp.printStackTrace();
			throw sqlExp;
		} catch (Exception exp) {
			if (con != null && !con.getAutoCommit())
				con.rollback();
			exp.printStackTrace();
			result = false;
			ViewpointUtil.logError(exp, "Exception updating host summarized info into table [" + tableName + "]", "updateVPHostSummarizedInfo", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfo(): Exception updating host summarized info into table [" + tableName + "] " + exp);
		} finally {
			if (con != null && !con.getAutoCommit())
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
		if (value == null || !DataBaseConnectionPool.isMySQL())
			return value;
		// On MySQL a value holding one backslash comes back holding two. On other databases, and
		// for null on any database, the value passes through unchanged.
		return value.replace("\\", "\\\\");
	}

	
	/**
	 * Method to update host records in a summary table in one batch. Records whose
	 * update does not match any row are updated again one by one and inserted if still not found.
	 * @param fields1 Array containing names of the fixed fields used when inserting a record
	 * @param values1 Array containing values corresponding to fields1
	 * @param fields2 Array containing names of the fields whose values are taken from the summary data
	 * @param values2 Map of host keys to their HourlySummData
	 * @param keyFields Array containing names of the fields that the records will be matched against
	 * @param keyValues Array containing corresponding values for the key fields
	 * @param tableName Summary table to be updated
	 * @param storeBytesAsBigInt True if the bytes column is set with the data store value instead of being added to
	 * @param isDetailData True if the keys hold detail data and the data store value is part of the match
	 * @return True if success
	 * @throws SQLException
	 * @throws IllegalArgumentException 
	 */
	public boolean updateVPHostSummarizedInfoBatch(String[] fields1, String[] values1, 
			String[] fields2, HashMap values2, String[] keyFields, String[] keyValues, String tableName, boolean storeBytesAsBigInt, boolean isDetailData) throws SQLException, IllegalArgumentException{
		
		boolean success = true;

		if(fields1 == null || fields1.length == 0){
			throw new IllegalArgumentException("Update data fields1 is either null or empty");
		}
		else if(values1 == null || values1.length == 0){
			throw new IllegalArgumentException("Update data values1 is either null or empty");
		}
		else if(fields1.length != values1.length){
			throw new IllegalArgumentException("Update data fields1 and values1 do not match in size");
		}
		
		else if(fields2 == null || fields2.length == 0){
			throw new IllegalArgumentException("Update data fields2 is either null or empty");
		}
		else if(values2 == null || values2.size() == 0){
			throw new IllegalArgumentException("Update data values2 is either null or empty");
		}
		
		else if(keyFields == null || keyValues == null || keyFields.length == 0 || keyValues.length == 0 || keyFields.length != keyValues.length){
			throw new IllegalArgumentException("Key data fields are either null, empty or does not match in size");
		}
		else if(tableName == null || tableName.trim().length() == 0){
			throw new IllegalArgumentException("Table name specified is either null or empty");
		}
		
		// fields2[2] (or fields2[3] if isDetailData) is matched against the data store value
		// Adding the table prefix to the table name 
		String rawTableName = tableName;
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();
		
		StringBuffer insValuesPart = new StringBuffer("");
		Connection conn = null;
		// A plain JDBC Statement is used so that all updates can be sent at once with addBatch and
		// executeBatch.
		Statement cmd = null;
		try {
			String mssg = "";
			HourlySummData hrlySummData = null;
			
			int fields1Length = fields1.length;
			int fields2Length = fields2.length;
			int keyFieldsLength = keyFields.length;
			
			conn = m_objDBPool.requestConnection();
			cmd = conn.createStatement();
			
    		StringBuffer updQuery = new StringBuffer("");
    		StringBuffer insQuery = new StringBuffer("");
    		// Both arrays are sized to the map and filled at the same index for each entry, so
    		// updateCounts[i] from the batch lines up with updateQueries[i] and insertQueries[i].
    		String[] updateQueries = new String[values2.size()];
    		String[] insertQueries = new String[values2.size()];
    		
    		int index = 0;
    		String key = "";
    		
    		Iterator iter = values2.keySet().iterator();
    		while(iter.hasNext()){
    			updQuery.setLength(0);

    			key = (String)iter.next();
    			hrlySummData = (HourlySummData) values2.get(key);
    			
    			// For detail data, drop the part of the key up to the first '|'
    			if(isDetailData){
    				int deliIndex = key.indexOf("|");//first occurence of |
    				if(deliIndex != -1){
    					key = key.substring(deliIndex +1 );
    				}
    			}
    			// The host IP follows the first ':' of the key, if any
    			String hostIP = "";
    			// Example: with isDetailData the key 'x|y:h' becomes 'y:h', and the host IP is
    			// 'h'. A key without ':' is the host IP itself.
    			int colonIndex = key.indexOf(":");
    			if(colonIndex == -1){
    				hostIP = key;
    			}else{
    				hostIP = key.substring(colonIndex +1 );
    			}
    			
				// Value inserted into the first field of fields2
				String logType = "-1";

    			updQuery.append("UPDATE " + tableName + " SET ");
    			// fields2[1] adds events. fields2[2] adds bytes, or with storeBytesAsBigInt is set
    			// to the data store value. Later columns are set to the data store value.
    			for (int i = 1, j = 0; i < fields2Length; i++, j++) {
    				updQuery.append(fields2[i] + " = ");
    				
    				if(j == 0){ //Count
    					updQuery.append(fields2[i] + " + " + Long.toString(hrlySummData.getEvents()));
    				}else if(j == 1){//Bytes
    					if(!storeBytesAsBigInt){
    						updQuery.append(fields2[i] + " + " + Long.toString(hrlySummData.getBytes()));
    					}else{
							updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
    					}
    				}else{
						updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
					}
					if (i < fields2Length - 1) {
						updQuery.append(", ");
					}
				}
    			updQuery.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());
				updQuery.append(" WHERE ");
				
				if(fields2Length > 0){
					updQuery.append("host_ip = ");
					// In MySQL, back slash characters are treated as escape characters,
					// so they need to be escaped
					updQuery.append(m_objDBPool.delimitDBColumnValue(DataBaseConnectionPool.isMySQL() ? hostIP.replace("\\", "\\\\") : hostIP, true));
					if(keyFieldsLength > 0){
						updQuery.append(" AND ");
					}
				}
				for (int j = 0; j < keyFieldsLength; j++) {
					updQuery.append(keyFields[j] + " = ");
					updQuery.append(m_objDBPool.delimitDBColumnValue(keyValues[j]));
					if (j < keyFieldsLength - 1) {
						updQuery.append(" AND ");
					}
				}
				// Detail data also matches the data store value, in fields2[3] when that column
				// exists, otherwise in fields2[2].
				if (isDetailData) {
					updQuery.append(" AND ");
					if(fields2.length > 3){
						if(isDetailData){
								updQuery.append(fields2[3] + " = ");
						}
					}else{
						updQuery.append(fields2[2] + " = ");
					}
					updQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));//storing as categoryName=categoryValue
					
					// last AND ends here
				}
				
				///////////////////////////////////////////////////////////////////////////////////////////////////
				
				insQuery.setLength(0);
    			// Frame insert query for that record
    			if(insValuesPart.length() == 0){//frame common prefix
    				// The INSERT prefix is built once. A full INSERT is prepared for every entry,
    				// but only entries whose batched update matched nothing will use theirs.
    				insValuesPart.append("INSERT INTO " + tableName + " (");
					for (int i = 0; i < fields1Length; i++) {
						insValuesPart.append(fields1[i]);
						if (i < fields1Length - 1) {
							insValuesPart.append(", ");
						}
					}
					if (fields1Length > 0 && fields2Length > 0) {
						insValuesPart.append(", ");
					}
					for (int i = 0; i < fields2Length; i++) {
						insValuesPart.append(fields2[i]);
						if (i < fields2Length - 1) {
							insValuesPart.append(", ");
						}
					}
					
					insValuesPart.append(", host_ip");
					
					insValuesPart.append(") VALUES (");
    			}
    			insQuery.append(insValuesPart.toString());
				for (int i = 0; i < fields1Length; i++) {
					insQuery.append(m_objDBPool.delimitDBColumnValue(values1[i]));
					if (i < fields1Length - 1) {
						insQuery.append(", ");
					}
				}
				if (fields1Length > 0 && fields2Length > 0) {
					insQuery.append(", ");
				}
				
				for (int i = 0; i < fields2Length; i++){
					if(i == 0){//log type
						// fields2[0] always receives '-1' on insert.
						insQuery.append(m_objDBPool.delimitDBColumnValue(logType));
					}else if(i == 1){//count
						insQuery.append(m_objDBPool.delimitDBColumnValue(Long.toString(hrlySummData.getEvents())));
					}else if(i == 2){//bytes
						if(!storeBytesAsBigInt){
							insQuery.append(m_objDBPool.delimitDBColumnValue(Long.toString(hrlySummData.getBytes())));
						}else{
							insQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
						}
					}else{//remaining fields take the data store value
						insQuery.append(m_objDBPool.delimitDBColumnValue(hrlySummData.getDataStoreValue(), true));
					}
					
					if(i < fields2Length -1){
						insQuery.append(", ");
					}
				}
				insQuery.append(", ");
				insQuery.append(m_objDBPool.delimitDBColumnValue(DataBaseConnectionPool.isMySQL() ? hostIP.replace("\\", "\\\\") : hostIP, true));
				
				insQuery.append(")");
				insertQueries[index] = insQuery.toString();
				
				updateQueries[index] = updQuery.toString();
				
    			index++;
            }
    		for(String updQ: updateQueries){
    			cmd.addBatch(updQ);
    			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 1: " + updQ, 2);
    		}
    		long startTime = System.currentTimeMillis();
    		// executeBatch returns one count per update, in order. Only an exact 0 counts as a
    		// missing row; a driver that reports Statement.SUCCESS_NO_INFO (-2) leaves that entry
    		// without a retry.
    		int [] updateCounts = cmd.executeBatch();
    		long endTime = System.currentTimeMillis();
    		SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Batch run time: " + com.dalvivik.viewpoint.util.ViewpointUtil.getTime(endTime - startTime));
    		
    		
    		// The table lock is held across every retry of this call, so no other thread of this
    		// instance can insert into the same table while a failed entry is retried and
    		// inserted.
    		synchronized(this.getLockForTable(rawTableName)){
        		for (int i = 0; i < updateCounts.length; i++) {
        			if(updateCounts[i] == 0){
        				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Failed index: " + i);
        				// Each failed entry gets its own transaction, committed after its retry or
        				// insert.
        				conn.setAutoCommit(false);
        				boolean insertValues = false;
        				// Determine whether Update or Insert is necessary 
        				// only for failed queries of the batch
                		SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 2: " + updateQueries[i], 2);
    					
    					// The update is run again first, because another thread or process may
    					// have inserted the row after the batch ran.
    					if(cmd.executeUpdate(updateQueries[i]) == 0){
    						insertValues = true;	
    					}
    					
    					// Record does not exist for given params hence insert
        				if(insertValues){
            				SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): QUERY 3: " + insertQueries[i], 2);
        					try{
        						cmd.executeUpdate(insertQueries[i]);
    						}catch(SQLException sqle){
    							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): "
    									+ "Exception " + sqle.getMessage()
    									+"\nFor QUERY: " + insertQueries[i]);
    							// A row inserted meanwhile by another thread or process takes the counts;
    							// otherwise the error goes to the caller.
    							if (cmd.executeUpdate(updateQueries[i]) == 0)
    								throw sqle;
    						}
    					}
    					conn.commit();
    					conn.setAutoCommit(true);
        			}//Record match not found
                }//updateCounts for loop
    		}//Synch block

			} catch (SQLException sqlException) {
				if (conn != null && conn.getAutoCommit() == false)
					conn.rollback();
				
				m_objDBPool.sendError(conn, sqlException);
				sqlException.printStackTrace();
				throw sqlException;

			} catch (Exception e) {
				if (conn != null && conn.getAutoCommit() == false)
					conn.rollback();
				e.printStackTrace();
    			success = false;
    			ViewpointUtil.logError(e, "Exception updating host summarized info into table [" + tableName + "]"
    				, "updateVPHostSummarizedInfoBatch", "ViewpointManager");
    			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].updateVPHostSummarizedInfoBatch(): Exception "
    						+ "updating host summarized info into table [" + tableName + "] " + e);
			}
			
			finally {
				if (conn != null && !conn.getAutoCommit())
					conn.setAutoCommit(true);
				if (cmd != null)
					cmd.close();
				if (conn != null)
					m_objDBPool.freeConnection(conn);
			}
		return success;
	}//end of method
	
	/**
	 * Method to insert records into a summary table.
	 * @param colNames Array containing names of the fields that will be inserted
	 * @param rows LinkedList of String arrays containing data corresponding to the colNames
	 * @param tableName Table in which Data is to be inserted
	 * @return True if success
	 * @throws SQLException
	 * @throws IllegalArgumentException 
	 */
	public boolean insertVPSummarizedInfo(String[] colNames, 
				LinkedList rows, String tableName) throws SQLException, IllegalArgumentException{
		
		boolean success = true;
		if(colNames == null || colNames.length == 0){
			throw new IllegalArgumentException("Update data fields is either null or empty");
		}
		else if(rows == null || rows.size() == 0){
			throw new IllegalArgumentException("Update data values is either null or empty");
		}
		else if(tableName == null || tableName.trim().length() == 0){
			throw new IllegalArgumentException("Table name specified is either null or empty");
		}
		
		// Adding the table prefix to the table name 
		String rawTableName = tableName;
		tableName = DataBaseConnectionPool.getTablePrefix() + tableName.toUpperCase();
		
		queryDatabase dbConn = null;
		Connection conn = null;
		try {
			String[] oneRecord = null;
			
				int colNamesLength = colNames.length;
				
				conn = m_objDBPool.requestConnection();
				dbConn = new queryDatabase(conn);
				
				
				// All inserts of the call run in one transaction under the table lock. A SQL error
				// rolls back every row of this call, not just the failing one.
				synchronized (this.getLockForTable(rawTableName)) {
					conn.setAutoCommit(false);
					
					StringBuffer sb = new StringBuffer("");
					StringBuffer insValuesPart = new StringBuffer("INSERT INTO " + tableName + " (");
					
					for (int i = 0; i < colNamesLength; i++) {
						insValuesPart.append(colNames[i]);
						if (i < colNamesLength - 1) {
							insValuesPart.append(", ");
						}
					}
					insValuesPart.append(") VALUES (");
					// Now insert the rows; rows that are null or do not match the columns are skipped
					for(int i=0; i<rows.size(); i++){
						oneRecord = (String[])rows.get(i);
						// Rows that are null, or whose length differs from colNames, are skipped
						// without any message.
						if(!(oneRecord == null || oneRecord.length != colNamesLength)){
							sb.setLength(0);
							sb.append(insValuesPart.toString());

							for (int j = 0; j < colNamesLength; j++) {
								// A host_ip column is delimited with the extra true flag, the same
								// way the upsert methods write host_ip.
								if(!colNames[j].equalsIgnoreCase("host_ip")){
									sb.append(m_objDBPool.delimitDBColumnValue(oneRecord[j]));
								}else{
									sb.append(m_objDBPool.delimitDBColumnValue(oneRecord[j], true));
								}
								
								if (j < colNamesLength - 1) {
									sb.append(", ");
								}
							}
							sb.append(")");
							SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].insertVPSummarizedInfo(): QUERY 1: " + sb.toString(), 2);
							
							dbConn.updateQuery(sb.toString());
						}
					}
					conn.commit();
					conn.setAutoCommit(true);
				}

			} catch (SQLException sqlException) {
				if (conn != null && conn.getAutoCommit() == false)
					conn.rollback();
				
				m_objDBPool.sendError(conn, sqlException);
				sqlException.printStackTrace();
				throw sqlException;
				
			} catch (Exception e) {
				if (conn != null && conn.getAutoCommit() == false)
					conn.rollback();
				
				e.printStackTrace();
    			success = false;
    			ViewpointUtil.logError(e, "Exception updating summarized info into table [" + tableName + "]"
    				, "insertVPSummarizedInfo", "ViewpointManager");
    			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].insertVPSummarizedInfo(): Exception "
    						+ "inserting summarized info into table [" + tableName + "] " + e);
			}
			
			finally {
				if (conn != null && !conn.getAutoCommit())
					conn.setAutoCommit(true);
				
				if (dbConn != null)
					dbConn.close();
				if (conn != null)
					m_objDBPool.freeConnection(conn);
			}
		return success;
	}//end of method
	
	/**
	 * Returns the distinct categories as a String
	 * @param existingCategoryNameStr Category as it existed in the Db
	 * @param newCategory Singular category to add to the above string
	 * @return Updated String of values of categories
	 */
	public String getLatestCategoryNameStrForUpdate(String existingCategoryNameStr, 
			String newCategory){
		
		// Examples: existing 'A,B' with new 'c' gives 'A,B,c'. New ' b ' leaves 'A,B' unchanged,
		// because the comparison trims and ignores case. An existing null or 'N/A' gives just the
		// new category. New 'N/A' returns the existing value, which may be null. A null
		// newCategory throws NullPointerException.
		String result = newCategory;
		
		if(!newCategory.equalsIgnoreCase("N/A")){//Valid category
			if(existingCategoryNameStr != null && !existingCategoryNameStr.equalsIgnoreCase("N/A")){
				// Add the new category to the existing comma separated string unless it is
				// already present (compared ignoring case)
				String categoryNames[] = existingCategoryNameStr.split(",");
				
				boolean addCategory = true;
				for(int i=0; i<categoryNames.length; i++){
					if(newCategory.trim().equalsIgnoreCase(categoryNames[i].trim())){
						addCategory = false;
						result = existingCategoryNameStr;
						break;
					}
				}
				if(addCategory){
					result = existingCategoryNameStr + "," + newCategory;
				}
			
			}
		}
		else{//Invalid category
			result = existingCategoryNameStr;
		}
		
		return result;
	}

	/**
	 * Return configuration parameter value for given paramName
	 * @param paramName Configuration parameter Name
	 * @param defaultValue Value to be returned in case non is received from Db
	 * @return Configuration parameter value for given paramName
	 */
	public String getConfigValueFor(String paramName, String defaultValue){
		// A new SGMSUtil is created over the same pool for each call; nothing is cached here.
		SGMSUtil util = new SGMSUtil(m_objDBPool);
		return util.getCosmoParam(paramName, defaultValue);
	}
	
	/**
	 * Sets configuration parameter value for given paramName
	 * @param paramName Configuration parameter Name
	 * @param paramValue Configuration parameter value
	 */
	public void setConfigValueFor(String paramName, String paramValue){
		SGMSUtil util = new SGMSUtil(m_objDBPool);
		util.setCosmoParam(paramName, paramValue);
	}

	/**
	 * Method to set a config parameter only if it currently has the given old value
	 * @param paramName Configuration parameter Name
	 * @param paramValue New configuration parameter value
	 * @param oldParamValue Value the parameter is expected to have
	 * @return True if the parameter was updated
	 */
	public boolean setConfigValueWith(String paramName, String paramValue, String oldParamValue) throws SQLException {
		
		// Writes the new value only where the stored value still equals oldParamValue, so a true
		// result tells the caller that this call made the change.
		boolean success = false;
		Connection conn = null;
		queryDatabase queryDbc = null;
		try {
			conn = m_objDBPool.requestConnection();
			queryDbc = new queryDatabase(conn);
			
			StringBuffer sb = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix() + "SGMS_CONFIG");
			sb.append(" SET paramValue = " + m_objDBPool.delimitDBColumnValue(paramValue));

			sb.append(", last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr());

			// paramName is compared with LIKE, so '%' or '_' in it act as wildcards and can match
			// more than one row.
			sb.append(" WHERE paramName like " + m_objDBPool.delimitDBColumnValue(paramName));
			sb.append(" AND paramValue = " + m_objDBPool.delimitDBColumnValue(oldParamValue));
			
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setConfigValueWith: QUERY: " + sb.toString(), 2);
			if(queryDbc.updateQuery(sb.toString()) > 0){
				success = true;
			}
					
		} catch(SQLException e){
			// SQL errors are reported to the pool and logged but not rethrown, despite the throws
			// clause; the method then returns false.
			m_objDBPool.sendError(conn, e);
			e.printStackTrace();
			ViewpointUtil.logError(e, "SQLException error", "setConfigValueWith", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].setConfigValueWith(): SQLException error: "
								+ e);
		} catch (Exception e) {
			e.printStackTrace();
			ViewpointUtil.logError(e, "Exception error", "setConfigValueWith", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex + "].setConfigValueWith(): "
								+ "Exception error: " + e);
		} finally {
			if(queryDbc != null)
				queryDbc.close();
			if (conn != null){
				m_objDBPool.freeConnection(conn);
			}
		}
		return success;
	}

	/**
	 * Method to get table specific lock objects
	 * @param tableName Table name without prefix
	 * @return Lock object for the table, or null if the table is not known
	 */
	private Object getLockForTable(String tableName){
		
		// Names are compared ignoring case and without the table prefix. Any other name yields
		// null. Callers synchronize on the result, and synchronizing on null throws
		// NullPointerException, so only the tables listed here work with the upsert and insert
		// methods.
		Object lockObj = null;
		
		if(tableName.equalsIgnoreCase("VP_FIREWALLS")){
			lockObj = m_objLock_FIREWALLS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_REPORT_DATES")){
			lockObj = m_objLock_REPORT_DATES_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_FIREWALL_REPORTS")){
			lockObj = m_objLock_FIREWALL_REPORTS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_HOURLY_SUMMARY")){
			lockObj = m_objLock_HOURLY_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_SUMMARY")){
			lockObj = m_objLock_TOP_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_SERVICE_SUMMARY")){
			lockObj = m_objLock_SERVICE_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_FIREWALL_TOTALS")){
			lockObj = m_objLock_FIREWALL_TOTALS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_DETAIL")){
			lockObj = m_objLock_TOP_DETAIL_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_CATEGORY_SUMMARY")){
			lockObj = m_objLock_BY_CATEGORY_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_LOGIN_SUMMARY")){
			lockObj = m_objLock_LOGIN_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_POLICY_SUMMARY")){
			lockObj = m_objLock_BY_POLICY_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_SITE_DETAIL")){
			lockObj = m_objLock_SITE_DETAILS_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_TOP_REPORT_SUMMARY")){
			lockObj = m_objLock_TOP_REPORT_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_SITE_SUMMARY")){
			lockObj = m_objLock_BY_SITE_SUMM_TABLE;
		}
		else if(tableName.equalsIgnoreCase("VP_BY_SITE_DETAIL")){
			lockObj = m_objLock_BY_SITE_DETAIL_TABLE;
		}
		
		return lockObj;
	}//end of method
	

  /**
   * Deletes summary rows older than each serial's summary retention, or the rows of one given
   * report date. For every serial whose days-to-keep is not -1, it builds a SELECT of
   * VP_REPORT_DATES ids and a SELECT of the serial's VP_FIREWALLS id, and passes both to
   * performSummaryDataDeletion. It stops at the first serial that fails. cleanupReportDates then
   * runs either way. The result is false when no serial was processed or a deletion failed.
   */
  public boolean deleteSummaryData(String reportDate) throws SQLException
  {
    boolean bSuccess = false;
    int nQueryType = 1; // A given report date is deleted on its own.
    String logDetail = "";
    String deleteFirewallQuery;
    
    try
    {
      StringBuffer queryBuf = new StringBuffer("");
      String tablePrefix = DataBaseConnectionPool.getTablePrefix();

      if (reportDate == null || reportDate.trim().length() == 0)
      {
        // A blank date switches to batch mode, counting back from the current report date supplied
        // by ViewpointUtil.
        reportDate = ViewpointUtil.getReportDate();
        nQueryType = 0; // batch delete of all dates past the retention period
      }
    
      int summaryDaysToKeep;

      VpSummarizerSettings vpss = VpSummarizerSettings.getReference(m_objDBPool);
      HashMap allSummaryDaysToKeepBySerial = vpss.getAllSummaryDaysToKeepBySerial();

      for (Iterator it = allSummaryDaysToKeepBySerial.keySet().iterator(); it.hasNext();)
      {
        String serialNum = (String) it.next();

        summaryDaysToKeep = ((Integer) allSummaryDaysToKeepBySerial.get(serialNum)).intValue();
        // -1 means this serial's summaries are kept indefinitely, so the serial is skipped.
        if (summaryDaysToKeep == -1)
        {
            continue;
        }
        
        // select the report date ids to delete
        queryBuf.setLength(0);
        queryBuf.append("SELECT id FROM " + tablePrefix + "VP_REPORT_DATES" + " WHERE ");

        // Single mode matches the date exactly, and days-to-keep plays no part.
        if (nQueryType != 0)
        {
          // For single day delete
          queryBuf.append("report_date = " + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType()));
        }
        else
        {
          // For batch delete
          if(DataBaseConnectionPool.isSQLServer())
          {
            // SQL Server subtracts the days from the date literal directly, while MySQL uses
            // ADDDATE with a negative count. Example with 30 days: dates on or before the report
            // date minus 30 are selected.
            queryBuf.append("report_date <= " + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType()) + "-" + String.valueOf(summaryDaysToKeep));
          }
          else if(DataBaseConnectionPool.isMySQL())
          {         
             queryBuf.append("report_date <= ADDDATE(" + queryDatabase.getCurrentDate(reportDate, DataBaseConnectionPool.getDataBaseType())+", -"+String.valueOf(summaryDaysToKeep)+")");
          }
        }

        // Only dates whose summaries are still marked as available are selected.
        queryBuf.append(" AND summary_available = 1");

        String selectDateQuery = queryBuf.toString();

        queryBuf.setLength(0);
        queryBuf.append("SELECT ID FROM ");
        queryBuf.append(tablePrefix + "VP_FIREWALLS");
        // The serial is quoted inline into the sub-query that identifies this firewall. The
        // sub-query is then embedded in an IN (...) list by every delete.
        queryBuf.append(" WHERE SERIAL_NUMBER = '" + serialNum + "'");
        deleteFirewallQuery = queryBuf.toString();
        logDetail = logDetail + "\n"  +" [summaryDaysToKeep for serial " + serialNum + ": " + summaryDaysToKeep + " days.]";
        if (nQueryType != 0)
        {
          logDetail = " [reportDate: " + reportDate + "]";
        }

        bSuccess = performSummaryDataDeletion(selectDateQuery, deleteFirewallQuery);
        if (!bSuccess)
        {
          break;
        }
      }
      if (bSuccess == true)
      {
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData: Summary Data deleted successfully" + logDetail);
      }
      
      //cleanup the report dates table
      cleanupReportDates();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "SQLException error", "deleteSummaryData", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData(): SQLException error: " + e);

      throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "Exception error", "deleteSummaryData", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].deleteSummaryData(): Exception error: " + e);
    }
    
    return bSuccess;
  }

  
  /**
   * Removes or flags VP_REPORT_DATES rows that no firewall report or firewall total refers to any
   * more. Unreferenced dates without raw data are deleted. Unreferenced dates that still have raw
   * data are kept but marked summary_available = 0.
   */
  private void cleanupReportDates() throws SQLException
  {
    String tablePrefix = DataBaseConnectionPool.getTablePrefix();
    
    Connection dbConn = null;
    queryDatabase database = null;
    ResultSet rs = null;
    
    Vector reportDateIds = new Vector();
    
    try
    {
      String dbQuery;
      
      dbConn = m_objDBPool.requestConnection();
      database = new queryDatabase(dbConn);
      
      
      //get a list of all the distinct report_date_ids from both report tables
      rs = database.runQuery("SELECT DISTINCT report_date_id FROM " + tablePrefix + "VP_FIREWALL_REPORTS");
      while (rs.next())
      {
        reportDateIds.addElement(rs.getString(1));
      }
      rs = database.closeStatementAndRS(rs);
      
      // Ids from the totals table are merged in with a contains check, so each id appears once.
      // Example: reports {1,2} and totals {2,3} give '1,2,3'.
      rs = database.runQuery("SELECT DISTINCT report_date_id FROM " + tablePrefix + "VP_FIREWALL_TOTALS");
      while (rs.next())
      {
        String dateId = rs.getString(1);
        
        //append the date id to the list, if not already added
        if (!reportDateIds.contains(dateId))
        {
          reportDateIds.addElement(dateId);        
        }
      }
      rs = database.closeStatementAndRS(rs);
      
      //build query to delete all dates that aren't used in our lists
      
      if (reportDateIds.size() == 0)
      {
        //none found in any tables, just return and leave it all as is!
        return;
      }
      else
      {
        //build list of ids to not delete
        String idList = "";
        // The ids are joined into an unquoted, comma-separated NOT IN list. With no ids the method
        // has already returned, so a database without reports keeps every date row.
        for (int x=0; x<reportDateIds.size(); x++)
        {
          idList = idList + (String)reportDateIds.elementAt(x);
          
          //append ,
          if (x<reportDateIds.size()-1)
          {
            idList = idList + ",";
          }
        }
        // Raw-free dates are deleted first. The update below then covers only dates that still
        // hold raw data.
        dbQuery = "DELETE FROM " + tablePrefix + "VP_REPORT_DATES" + " WHERE id NOT IN (" + idList + ") " + "AND raw_available = 0";
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 14: " + dbQuery,2);
        database.updateQuery(dbQuery);
                
        //mark the summary as unavailable where raw data is still available
        dbQuery = "UPDATE " + tablePrefix + "VP_REPORT_DATES" + " SET summary_available = 0, last_updated = " + ViewpointUtil.getSQLCurrentUTCTimeStampStr() + " WHERE ";
  
        // These dates keep their row for the raw data but no longer claim a summary.
        dbQuery += "id NOT IN (" + idList + ") AND raw_available = 1";
  
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 15: " + dbQuery,2);
        database.updateQuery(dbQuery);
      }
    }
    catch (SQLException e)
    {
      m_objDBPool.sendError(dbConn, e);
      throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
      e.printStackTrace();
      ViewpointUtil.logError(e, "Exception error", "performSummaryDataDeletion", "ViewpointManager");
      SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion(): Exception error: " + e);
    }
    finally
    {
      if (database != null)
      {
        database.closeStatementAndRS(rs);
        database.close();
      }
  
      if (dbConn != null)
      {
        m_objDBPool.freeConnection(dbConn);
      }
    }

  }
  
  
  /**
   * Deletes every summary row of one firewall for the date ids returned by selectDateQuery, first
   * in the main database and then in the archive database, removing child tables before the rows
   * they are found through. deleteFirewallQuery must return the firewall's VP_FIREWALLS id and is
   * embedded as a sub-query. Returns true when all statements ran and false on a non-SQL error;
   * SQL errors are rethrown.
   */
  private boolean performSummaryDataDeletion(String selectDateQuery, String deleteFirewallQuery) throws SQLException
  {
    boolean bSuccess = false;
    String dbQuery;
    Connection dbConn = null;
    queryDatabase database = null;
    ResultSet rs = null;
    Vector V_date_id = new Vector();
    String firewallTablePrefix;
    String ssldetailsDelete;
    // Pass 1 uses the main table prefix and pass 2 the archive prefix.
    int archiveNum = 2;

    try
    {
      String tablePrefix = "";
      firewallTablePrefix = "";
      dbConn = m_objDBPool.requestConnection();
      database = new queryDatabase(dbConn);

      firewallTablePrefix = DataBaseConnectionPool.getTablePrefix();
      tablePrefix = firewallTablePrefix; // archiveNum == 1 main database
      // Appliance-date rows of this serial alone: other serials keep their rows of a shared date
      // for their own retention.
      String applDtsOfSerial = " AND params_id IN (SELECT id FROM " + firewallTablePrefix + "PARAMS WHERE serial IN (SELECT serial_number FROM "
                               + firewallTablePrefix + "VP_FIREWALLS WHERE id IN (" + deleteFirewallQuery + ")))";

       // Get the date ids list.
      V_date_id.removeAllElements();
      rs = database.runQuery(selectDateQuery);
      
      // A null result set counts as nothing to delete.
      if(rs == null)
      {
        return true;
      }
      
      while (rs.next())
      {
        V_date_id.addElement(rs.getString(1));
      }
      rs = database.closeStatementAndRS(rs);  

      for (int nLoops = 1; nLoops <= archiveNum; nLoops++)
      {
        if (nLoops == 2) // Delete summary data from the archive database.
        {
          tablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        }
        for (int x=0; x<V_date_id.size(); x++)
        {
          String date_id = (String) V_date_id.elementAt(x); // Get the date_id value based on date - 'with date clause'.

          // Get all summary data with date_id value same as 'date_id' and delete from all summary database tables.
          
          // select all VP_FIREWALL_REPORTS.id's
          String firewallReportsQuery = "SELECT id FROM " + firewallTablePrefix + "VP_FIREWALL_REPORTS" +
                                        "  WHERE report_date_id = " + date_id + " AND firewall_id IN (" + deleteFirewallQuery + ")";

          // firewallReportsQuery always reads VP_FIREWALL_REPORTS of the main database, even in
          // the archive pass. Those rows must therefore survive until both passes finish, and they
          // are deleted in the final loop. Each summary table is limited to its own list of report
          // ids.
          dbQuery = "DELETE FROM " + tablePrefix + "VP_LOGIN_SUMMARY" +
                    " WHERE firewall_report_id IN (" + firewallReportsQuery +
                    " AND report_id IN (" + "290,300,310" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 1: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_SERVICE_SUMMARY" +
                    " WHERE firewall_report_id IN (" + firewallReportsQuery +
                    " AND report_id IN (" + "60,515" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 2: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_HOURLY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "10,60,70,120,170,200," + 
                    "320,510,515,230,260,610,950,980" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 3: " + dbQuery,2);
          database.updateQuery(dbQuery);

          // 240, 955, 620, 985
          dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_CATEGORY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "240,955,620,985" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 4: " + dbQuery,2);
          database.updateQuery(dbQuery);

          // 30, 180, 210, 330, 130, 140, 150, 80, 90, 100            
          dbQuery = "SELECT ID FROM " + tablePrefix + "VP_TOP_SUMMARY" + " WHERE firewall_report_id in (" +
                    firewallReportsQuery + " AND report_id IN (" + "30,180,210,330,130,140,150,80,90,100" + "))";
          // Top-summary ids are read first because VP_TOP_DETAIL rows can only be found through
          // them. The collected list then drives both deletes, so the detail rows can still be
          // found after their summary rows are gone.
          rs = database.runQuery(dbQuery);

          // Concatenate ids before deleting records in the next step. 
          StringBuffer concatStrBuf = new StringBuffer();
          while (rs != null &&  rs.next())
          {
            if (concatStrBuf.length() > 0)
            {
              concatStrBuf.append(",");
            }
            concatStrBuf.append(rs.getString(1));
          }
          rs = database.closeStatementAndRS(rs);  

          // With no ids both deletes are skipped, since an empty IN list is not valid SQL.
          if (concatStrBuf.length() > 0) // If summary ids is found in the top summary table.
          {
            dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_SUMMARY" + " WHERE ID in (" + concatStrBuf.toString() + ")";

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 5: " + dbQuery,2);
            database.updateQuery(dbQuery);

            dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_DETAIL" + " WHERE top_summary_id IN (" + concatStrBuf.toString() + ")";

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 6: " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_POLICY_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "500" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 7: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_SITE_DETAIL" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "80" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 8: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "DELETE FROM " + tablePrefix + "VP_TOP_REPORT_SUMMARY" + 
                    " WHERE firewall_report_id IN (" + firewallReportsQuery + 
                    " AND report_id IN (" + "105,155" + "))";

          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 9: " + dbQuery,2);
          database.updateQuery(dbQuery);

          dbQuery = "SELECT ID FROM " + tablePrefix + "VP_BY_SITE_SUMMARY" + " WHERE firewall_report_id in (" +
                    firewallReportsQuery + " AND report_id IN (" + "103" + "))";
          // Same pattern for the by-site tables: collect the ids, then delete the summary rows and
          // the detail rows by those ids.
          rs = database.runQuery(dbQuery);

          concatStrBuf.setLength(0);
          while (rs != null &&  rs.next())
          {
            if (concatStrBuf.length() > 0)
            {
              concatStrBuf.append(",");
            }
            concatStrBuf.append(rs.getString(1));
          }
          rs = database.closeStatementAndRS(rs);  

          if (concatStrBuf.length() > 0) // If summary ids is found in the by site summary table.
          {
            dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_SITE_SUMMARY" + " WHERE ID IN (" + concatStrBuf.toString() + ")";
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 10: " + dbQuery,2);
            database.updateQuery(dbQuery);

            dbQuery = "DELETE FROM " + tablePrefix + "VP_BY_SITE_DETAIL" + " WHERE top_summary_id IN (" + concatStrBuf.toString() + ")";
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 11: " + dbQuery,2);
            database.updateQuery(dbQuery);
          }          

          // These deletes find their rows through vpecm_appl_dts, so that table's rows for this
          // date are deleted below only in the last pass.
          String [] tableNames = new String [] 
          {
            "vpecm_daily_totals", "vpecm_summary", "vpecm_top_hazards" 
          };
          for (int i = 0; i < tableNames.length; i++)
          {
            // These tables are cleared in both passes, but the vpecm_appl_dts rows they are found
            // through always come from the main database.
            dbQuery = "DELETE FROM " + tablePrefix + tableNames[i] + " WHERE appl_dt_id IN " + 
                      "(SELECT id FROM " + firewallTablePrefix + "vpecm_appl_dts WHERE report_date_id = " + date_id + applDtsOfSerial + ")" ;

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] + ": " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          dbQuery = "DELETE FROM " + firewallTablePrefix + "vpecm_appl_dts" + " WHERE report_date_id = " + date_id + applDtsOfSerial;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpecm_appl_dts: " + dbQuery,2);
          // Runs only in the archive pass, after the child rows of both databases are gone.
          if (nLoops == archiveNum)
            database.updateQuery(dbQuery);

          tableNames = new String [] 
          {
             "vpappfw_daily_totals",  "vpappfw_hourly_totals",  "vpappfw_events" 
          };
          for (int i = 0; i < tableNames.length; i++)
          {
            dbQuery = "DELETE FROM " + tablePrefix + tableNames[i] + " WHERE appl_dt_id IN " + 
                      "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts WHERE report_date_id = " + date_id + applDtsOfSerial + ")" ; 

            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] + ": " + dbQuery,2);
            database.updateQuery(dbQuery);
          }

          // The details and policies are matched through vp_connection_events, and those events
          // through vp_appl_dts. So the order is children first, then events, then vp_appl_dts
          // (in the last pass).
          dbQuery = "DELETE FROM " + tablePrefix + "vp_connection_details WHERE connection_event_id IN " +
                    "(SELECT id FROM " + tablePrefix + "vp_connection_events WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + applDtsOfSerial + "))";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_connection_details: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + tablePrefix + "vpappfw_connection_policies" + " WHERE connection_event_id IN " +
                    "(SELECT id FROM " + tablePrefix + "vp_connection_events WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + applDtsOfSerial + "))";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpappfw_connection_policies: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + tablePrefix + "vp_connection_events" + " WHERE appl_dt_id IN " +
                    "(SELECT id FROM " + firewallTablePrefix + "vp_appl_dts " + "WHERE report_date_id = " + date_id + applDtsOfSerial + ")";
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_connection_events: " + dbQuery,2);
          database.updateQuery(dbQuery);
          
          dbQuery = "DELETE FROM " + firewallTablePrefix + "vp_appl_dts" + " WHERE report_date_id = " + date_id + applDtsOfSerial;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vp_appl_dts: " +  dbQuery,2);
          if (nLoops == archiveNum)
            database.updateQuery(dbQuery);
          
        }
        
      }

      //delete all summary data in dbtables based on firewall
      for (int x=0; x<V_date_id.size(); x++)
      {
        String date_id = (String) V_date_id.elementAt(x); // Get the date_id value based on date - 'with date clause'.

        // Runs after both passes. The firewall report and total rows of this firewall and date go
        // last, because the passes above found their rows through them. Totals are removed from
        // the archive database as well.
        dbQuery = "DELETE FROM " + firewallTablePrefix + "VP_FIREWALL_REPORTS" + " WHERE report_date_id = " + date_id +
                      " AND firewall_id IN (" + deleteFirewallQuery + ")";
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 12 " + dbQuery,2);
        database.updateQuery(dbQuery);

        //delete this date id if found in the  totals table
        dbQuery = "DELETE FROM " + firewallTablePrefix + "VP_FIREWALL_TOTALS" + 
                  " WHERE report_date_id = " + date_id + 
                  " AND firewall_id IN (" + deleteFirewallQuery + ")";

        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 13: " + dbQuery,2);
        database.updateQuery(dbQuery);

        //for archive database
        String archiveTablePrefix = ReportDataManagementUtil.getArchiveDBTablePrefix();
        dbQuery = "DELETE FROM " + archiveTablePrefix + "VP_FIREWALL_TOTALS" + 
                  " WHERE report_date_id = " + date_id + 
                  " AND firewall_id IN (" + deleteFirewallQuery + ")";

        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion 13b: " + dbQuery,2);
        database.updateQuery(dbQuery);
        
        // Begin SSL reporting
        ssldetailsDelete = "DELETE FROM " + firewallTablePrefix + "vpssl_details " + 
                           "WHERE event_id IN " +  
                           "(SELECT e.id " +
                           "FROM " + firewallTablePrefix + "vpssl_events e, " + firewallTablePrefix + "vpssl_appl_dts ad " + 
                           "WHERE report_date_id = " + date_id + applDtsOfSerial +
                           " AND appl_dt_id = ad.id)" ;
        
        // SSL rows are cleared only with the main prefix. Details are removed first through their
        // events, then the events and the other SSL tables through vpssl_appl_dts, and the
        // appl-dts rows last.
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpssl_details and " +  
                 "vpssl_events: " + ssldetailsDelete,2);
        database.updateQuery(ssldetailsDelete);
        
        String [] tableNames = new String [] 
        {
          "vpssl_daily_performance", "vpssl_daily_totals",  "vpssl_events",
          "vpssl_hourly_performance", "vpssl_hourly_totals", "vpssl_login_events"
        }; 
        
        for (int i = 0; i < tableNames.length; i++)
        {
          dbQuery = "DELETE FROM " + firewallTablePrefix + tableNames[i] + " WHERE appl_dt_id IN ( " + 
                   "SELECT id FROM " + firewallTablePrefix + "vpssl_appl_dts WHERE report_date_id = " + 
                   date_id + applDtsOfSerial + ")" ; 
        
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion " + tableNames[i] +
                   ": " + dbQuery,2);
          database.updateQuery(dbQuery);
        }

          dbQuery = "DELETE FROM " + firewallTablePrefix + "vpssl_appl_dts" + " WHERE report_date_id = " + date_id + applDtsOfSerial;
          SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion vpssl_appl_dts: " +  dbQuery,2);
          database.updateQuery(dbQuery);
        // End SSL reporting
      }
      
      // Reached only when every statement ran without an exception.
      bSuccess = true;
    }
    catch (SQLException e)
    {
        bSuccess = false;
        m_objDBPool.sendError(dbConn, e);
        throw e; // rethrow the SQLException
    }
    catch (Exception e)
    {
        bSuccess = false;
        e.printStackTrace();
        ViewpointUtil.logError(e, "Exception error", "performSummaryDataDeletion", "ViewpointManager");
        SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].performSummaryDataDeletion(): Exception error: " + e);
    }
    finally
    {
      if (database != null)
      {
        database.closeStatementAndRS(rs);
        database.close();
      }

      if (dbConn != null)
      {
          m_objDBPool.freeConnection(dbConn);
      }
    }
    
    return bSuccess;
  }
  

	/**
	 * For each serial whose raw retention is not -1, drops that serial's raw syslog table from
	 * each per-date raw database older than the retention, logs each drop, and deletes the
	 * serial's old UnitUptimeStats rows. cleanupRawDbs and cleanupRawDates then tidy up the raw
	 * databases and date flags. A SQL error outside the per-date loop is rethrown; it stops the
	 * remaining serials and skips the cleanup.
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
						// The cutoff works as in deleteSummaryData: ADDDATE with a negative day
						// count on MySQL, plain subtraction elsewhere.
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
								// The date becomes the raw database name. yyyy-MM-dd turns into
								// yyyy_MM_dd for the log text and into yyyyMMdd after the prefix,
								// giving prefix_yyyyMMdd.
								String m_sReportDate = queryRS.getDate(1).toString();
								m_sReportDate = m_sReportDate.replace('-', '_');
								boolean bTableDeleted = false;
								String strRawTable = "";
								String prefix = RawSyslogDataUploader.getRawSyslogDBName();
								String strDBName = prefix + "_" + m_sReportDate.replaceAll("_", "");
								boolean bTableExists = false;
								String strCheckQuery = null;
								// The table is found by a name that contains the serial, and only
								// the first match is dropped for each date. Databases other than
								// SQL Server and MySQL skip this check.
								if (DataBaseConnectionPool.isSQLServer()) {
									strCheckQuery = "select name from " + strDBName + ".." + "sysobjects where name like '%"
											+ sSerialNo + "%'";
								} else if (DataBaseConnectionPool.isMySQL()) {
									strCheckQuery = "select table_name from information_schema.tables where table_schema like '"
											+ strDBName + "' and table_name like '%" + sSerialNo + "%'";
								} else {
									bTableExists = true;
								}
								if (strCheckQuery != null) {
									ResultSet rs = null;
									try {
										rs = query.runQuery(strCheckQuery);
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
										// SQL Server names the table as database.owner.table;
										// other databases use database.table.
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
								// A SQL error for one date is only logged, so the remaining dates
								// and serials still run.
								SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex
										+ "].deleteRawDatabase() - Exception caught while attempting to delete raw data tables "
										+ sqlEx);
							}
						}
						try {
							// The serial's UnitUptimeStats rows are trimmed with the same
							// retention. A failure there is logged and does not stop the loop.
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
		// Runs once after every serial, and only when no SQL error escaped the loop.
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
				// On MySQL, first collect the schemas that hold any table, then select the
				// rawsyslogdb schemas that are not among them. What remains are the empty raw
				// databases.
				String strQuery = "SELECT DISTINCT table_schema FROM INFORMATION_SCHEMA.TABLES WHERE table_schema LIKE 'rawsyslogdb%'";
				rs = query.runQuery(strQuery);
				while (rs.next()) {
					dbAry.addElement(rs.getString(1));
				}
				rs = query.closeStatementAndRS(rs);
				strQuery = "SELECT schema_name FROM INFORMATION_SCHEMA.SCHEMATA WHERE schema_name like 'rawsyslogdb%' ";
				Iterator i = dbAry.iterator();
				while (i.hasNext()) {
					strQuery = strQuery + " AND schema_name != '" + (String) i.next() + "'";
				}
				dbAry.removeAllElements();
				rs = query.runQuery(strQuery);
				while (rs.next()) {
					dbAry.addElement(rs.getString(1));
				}
				rs = query.closeStatementAndRS(rs);
			} else {
				// On SQL Server, list the rawsyslogdb databases and keep those whose sysobjects
				// has no user table (TYPE 'U').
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
			// With no empty databases the method returns here, before the final delete of rows
			// flagged 0 and 0.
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
				query.updateQuery(strQuery);
				// the part after the underscore is the report date as yyyyMMdd
				String[] parts = currDB.split("_");
				String dateStr = parts[1];
				// The 8-digit yyyyMMdd part is rebuilt as yyyy-MM-dd for getCurrentDate. A name
				// whose second '_' part is shorter makes substring throw, and the generic catch
				// ends the method.
				dateStr = dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6);
				strQuery = "UPDATE " + m_sTablePrefix + "VP_REPORT_DATES" + " SET raw_available=0, last_updated = "
						+ ViewpointUtil.getSQLCurrentUTCTimeStampStr() + " WHERE report_date = "
						+ queryDatabase.getCurrentDate(dateStr, dbType);
				SGMSUtil.debugOut("ViewpointManager[" + this.m_ProcessorIndex
						+ "].deleteRawDatabase() Query1:\n" + strQuery, 3);
				query.updateQuery(strQuery);
			}
			// Date rows that hold neither raw nor summary data any more are deleted.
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
	 * Clears raw_available for each report date that is flagged as having raw data while no
	 * database of the expected name exists.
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
				// Same naming rule as deleteRawDatabase: prefix, underscore, then yyyyMMdd.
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
					// The yyyy-MM-dd text from Date.toString is quoted inline into the update.
					strQuery = "UPDATE " + m_sTablePrefix + "VP_REPORT_DATES"
							+ " SET RAW_AVAILABLE = 0 WHERE REPORT_DATE = '" + reportDate + "'";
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
	 * the given days (ADDDATE on MySQL, plain subtraction elsewhere). SQL errors are rethrown;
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
			// The serial is matched exactly and quoted inline.
			strQuery = "DELETE FROM " + m_sTablePrefix + "UnitUptimeStats" + " WHERE serial='" + sSerialNo + "' and ";
			// MySQL takes a number from date minus days, so it subtracts days with ADDDATE as
			// deleteRawDatabase does.
			if (DataBaseConnectionPool.isMySQL()) {
				strQuery += "event_time <= ADDDATE(" + queryDatabase.getCurrentDate(m_sDate, dbType) + ", -"
						+ String.valueOf(iRawDaysToKeep) + ")";
			} else {
				strQuery += "event_time <= " + queryDatabase.getCurrentDate(m_sDate, dbType) + "-"
						+ String.valueOf(iRawDaysToKeep);
			}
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
	 * Upserts this summarizer's SUMMARIZERS row, keyed by ThisSummarizer's IP, then reads the
	 * row's id into ThisSummarizer and loads its last and next summary times. Errors are logged
	 * and swallowed, so after a failure ThisSummarizer keeps whatever summarizer id it held
	 * before.
	 */
	public void registerSummarizer() {
		ThisSummarizer objThisSummarizer = ThisSummarizer.getInstance();
		queryDatabase query = null;
		ResultSet rsPKs = null;
		try {
			query = new queryDatabase(m_objDBPool);
			// The name is derived from the IP before the update, so the update and the insert
			// write the same name.
			objThisSummarizer.setColumnValue(ThisSummarizer.NAME,
					"Summarizer at " + objThisSummarizer.getIPInString());
			StringBuffer strQuery = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix()
					+ "SUMMARIZERS");
			strQuery.append(" SET " + ThisSummarizer.getColumnName(ThisSummarizer.NAME) + " = ");
			strQuery.append(m_objDBPool
					.delimitDBColumnValue(objThisSummarizer.getColumnValue(ThisSummarizer.NAME)) + ", ");
			strQuery.append(ThisSummarizer.getColumnName(ThisSummarizer.TIMEZONEID) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(
					objThisSummarizer.getColumnValue(ThisSummarizer.TIMEZONEID)) + ", ");
			strQuery.append(ThisSummarizer.getColumnName(ThisSummarizer.SYNCTIME) + " = ");
			strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
					+ ", ");
			strQuery.append(ThisSummarizer.getColumnName(ThisSummarizer.SUMMARIZATION_STATUS) + " = ");
			// Every registration resets the status to 'not running'.
			strQuery.append(m_objDBPool.delimitDBColumnValue("not running"));
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(ThisSummarizer.IPADDRESS) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()));
			SGMSUtil.debugOut("registerSummarizer(): QUERY 1: " + strQuery.toString(), 2);
			int iUpdateCount = query.updateQuery(strQuery.toString());
			if (iUpdateCount == 0) {
				strQuery = new StringBuffer(
						"INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS" + " (");
				// Column names from index 1 onward are listed. The values below must keep the same
				// order: IP, name, two database current-time values, time-zone id, last, next and
				// last-now summary times, and status.
				for (int i = 1; i < ThisSummarizer.getColumnCount(); i++) {
					if (i > 1) {
						strQuery.append(", ");
					}
					strQuery.append(ThisSummarizer.getColumnName(i));
				}
				strQuery.append(") VALUES (");
				strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()) + ", ");
				strQuery.append(
						m_objDBPool.delimitDBColumnValue(objThisSummarizer.getColumnValue(ThisSummarizer.NAME))
								+ ", ");
				strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
						+ ", ");
				strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType())
						+ ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(ThisSummarizer.TIMEZONEID)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(ThisSummarizer.LASTSUMMARYUTC)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(ThisSummarizer.NEXTSUMMARYUTC)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue(
						objThisSummarizer.getColumnValue(ThisSummarizer.LASTSUMMARYNOWUTC)) + ", ");
				strQuery.append(m_objDBPool.delimitDBColumnValue("not running"));
				strQuery.append(")");
				SGMSUtil.debugOut("registerSummarizer(): QUERY 2: " + strQuery.toString(), 2);
				query.updateQuery(strQuery.toString());
			}
			strQuery = new StringBuffer(
					"SELECT " + ThisSummarizer.getColumnName(ThisSummarizer.SUMMARIZERID));
			strQuery.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS");
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(ThisSummarizer.IPADDRESS) + " = ");
			strQuery.append(m_objDBPool.delimitDBColumnValue(objThisSummarizer.getIPInString()));
			SGMSUtil.debugOut("registerSummarizer(): QUERY 3: " + strQuery.toString(), 2);
			rsPKs = query.runQuery(strQuery.toString());
			if ((rsPKs != null) && (rsPKs.next() == true)) {
				String strSummarizerID = rsPKs.getString(1);
				if ((strSummarizerID != null) && (strSummarizerID.trim().length() > 0)) {
					strSummarizerID = strSummarizerID.trim();
				}
				int iSummarizerID = -1;
				try {
					// A null or non-numeric id becomes -1, since Integer.parseInt throws
					// NumberFormatException for both.
					iSummarizerID = Integer.parseInt(strSummarizerID);
				} catch (NumberFormatException e) {
					iSummarizerID = -1;
				}
				objThisSummarizer.setSummarizerID(iSummarizerID);
			}
			loadSummarizerInfo();
		}
		catch (SQLException x) {
			x.printStackTrace();
			ViewpointUtil.logError(x, "SQLException error", "registerSummarizer", "ViewpointManager");
			SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].registerSummarizer(): SQLException error: " + x);
			// Returning here skips nothing further; the finally block still closes the query.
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
	 * Stamps SYNCTIME with the database's current time for this summarizer's id, which
	 * registerSummarizer must have set. Errors are only logged.
	 */
	public void syncSummarizer() {
		ThisSummarizer objThisSummarizer = ThisSummarizer.getInstance();
		queryDatabase query = null;
		try {
			query = new queryDatabase(m_objDBPool);
			StringBuffer strQuery = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix()
					+ "SUMMARIZERS");
			strQuery.append(" SET " + ThisSummarizer.getColumnName(ThisSummarizer.SYNCTIME) + " = ");
			strQuery.append(queryDatabase.getDateStringForDB(DataBaseConnectionPool.getDataBaseType()));
			strQuery.append(" WHERE " + ThisSummarizer.getColumnName(ThisSummarizer.SUMMARIZERID) + " = ");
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

    
    /**
     * Update the SUMMARIZERS table with the passed column values
     * @param columns array of column identifiers
     */
    public void updateSummarizerInfo(int [] columns) {
        if(columns == null || columns.length == 0) {
            return;
        }
                
        ThisSummarizer sum = ThisSummarizer.getInstance();
        com.dalvivik.viewpoint.util.queryDatabase qDB = null;
        
        try {
            qDB = new com.dalvivik.viewpoint.util.queryDatabase(m_objDBPool);
            
            // UPDATE
            StringBuffer query = new StringBuffer("UPDATE " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS");
            query.append(" SET ");
            // Each column id is used twice on ThisSummarizer: once for the column name and once
            // for its current value. Example: ids {a, b} give 'SET nameA = valueA, nameB =
            // valueB'.
            for(int i = 0; i < columns.length; i++) {
                if(i > 0) {
                    query.append(", ");
                }
                
                query.append(ThisSummarizer.getColumnName(columns[i]) + " = ");
                query.append(m_objDBPool.delimitDBColumnValue(sum.getColumnValue(columns[i])));
            }
            // WHERE
            query.append(" WHERE " + ThisSummarizer.getColumnName(ThisSummarizer.SUMMARIZERID) + " = ");
            query.append(m_objDBPool.delimitDBColumnValue(String.valueOf(sum.getSummarizerID())));
            SGMSUtil.debugOut("updateSummarizerInfo(): QUERY: " + query.toString(), 2);
            
            // run the query to update the data
            qDB.updateQuery(query.toString());
        }
        catch(SQLException e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "SQLException error", "updateSummarizerInfo", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateSummarizerInfo(): SQLException error: " + e);
        }
        catch(Exception e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "Exception error", "updateSummarizerInfo", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].updateSummarizerInfo(): Exception error: " + e);
        }
        finally {
            if(qDB != null) {
                qDB.close();
                qDB = null;
            }
        }
    }
    
    /**
     * gets certain columns from the summarizer table
     * and makes the results available in the 
     * ThisSummarizer instance
     */
    public void loadSummarizerInfo() {
        ThisSummarizer sum = ThisSummarizer.getInstance();

        //retrieve the selected fields from the SUMMARIZERS table for this
        //summarizer's record
        com.dalvivik.viewpoint.util.queryDatabase qDB = null;
        ResultSet rs = null;
        
        try {
            qDB = new com.dalvivik.viewpoint.util.queryDatabase(m_objDBPool);
            
            // Only the last and next summary UTC columns are read. Their order here decides which
            // result-set position each is read from below.
            int [] columns = {
                ThisSummarizer.LASTSUMMARYUTC,
                ThisSummarizer.NEXTSUMMARYUTC,
            };
            // SELECT
            StringBuffer query = new StringBuffer("SELECT ");

            for(int i = 0; i < columns.length; i++) {
                if(i > 0) {
                    query.append(", ");
                }
                
                query.append(ThisSummarizer.getColumnName(columns[i]));
            }
            // FROM
            query.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + "SUMMARIZERS");
            // WHERE
            query.append(" WHERE " + ThisSummarizer.getColumnName(ThisSummarizer.SUMMARIZERID) + " = ");
            query.append(m_objDBPool.delimitDBColumnValue(String.valueOf(sum.getSummarizerID())));

            SGMSUtil.debugOut("getSummarizerInfo(): QUERY: " + query.toString(), 2);

            // run the query to get the data
            rs = qDB.runQuery(query.toString());
            if(rs != null && rs.next()) {
                for(int i = 0; i < columns.length; i++) {
                    String column_value = rs.getString(i+1);
                    // Null or empty values are stored as empty strings and other values trimmed.
                    // With no matching row the ThisSummarizer values stay as they were.
                    if(column_value == null || column_value.length() <= 0) {
                        column_value = "";
                    }
                    else {
                        column_value = column_value.trim();
                    }
                    sum.setColumnValue(columns[i], column_value);
                }
            }
        }
        catch(SQLException e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "SQLException error", "loadSummarizerInfo", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].loadSummarizerInfo(): SQLException error: " + e);
        }
        catch(Exception e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "Exception error", "loadSummarizerInfo", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].loadSummarizerInfo(): Exception error: " + e);
        }
        finally {
            if(qDB != null) {
                qDB.closeStatementAndRS(rs);
                qDB.close();
                qDB = null;
            }
        }
    }

    /**
     * upload performance metrics to the database
     * @param totalRunTime total processor runtime
     * @param averageRunTime average processor runtime
     * @param numberOfTimesRun number of times the processor ran
     * @param metricsTableName metrics table name
     * @throws SQLException any database exception
     */
    public void uploadPerformanceMetrics(long totalRunTime, long averageRunTime, long numberOfTimesRun, String metricsTableName) throws SQLException {
        // Passes the figures through to PerformanceStatUtils with this manager's pool.
        PerformanceStatUtils.uploadSummarizerMetrics(totalRunTime, averageRunTime, numberOfTimesRun, metricsTableName, m_objDBPool);
    }

    /**
     * write to logs
     * @param m_strSerialNumber firewall serial number
     * @param reporttype report type
     * @param m_strReportData data
     * @param strIPAddress IP address to log, this summarizer's IP if empty
     * @throws SQLException any SQL error occurred
     */
    public void writeToLogs(String m_strSerialNumber, String reporttype, String m_strReportData, String strIPAddress) throws SQLException {
        Connection conn = null;
        com.dalvivik.viewpoint.util.queryDatabase qDB = null;

        try {
            conn = m_objDBPool.requestConnection();
            qDB = new com.dalvivik.viewpoint.util.queryDatabase(conn);
            String logTable = DataBaseConnectionPool.getTablePrefix() + "LOGS";
    
            String logLevel = "3";
            // Messages containing TERMINATED or SWITCH are logged at level 1, all others at level
            // 3. A null message throws inside the try and is only logged.
            if(m_strReportData.indexOf("TERMINATED") > -1 || m_strReportData.indexOf("SWITCH") > -1) {
                logLevel = "1";
            }
    
            if(strIPAddress == null || strIPAddress.trim().length() == 0) {
                strIPAddress = m_strIPofSummarizer;
            }
    
            StringBuffer query = new StringBuffer("INSERT INTO " + logTable + " (");
            query.append("NODE_ID, USER_ID, MESSAGE, LOG_LEVEL, IP) VALUES (");                
            query.append(m_objDBPool.delimitDBColumnValue(m_strSerialNumber) + ", ");
            query.append(m_objDBPool.delimitDBColumnValue(reporttype) + ", ");
            query.append(m_objDBPool.delimitDBColumnValue(m_strReportData) + ", ");
            query.append(m_objDBPool.delimitDBColumnValue(logLevel) + ", ");
            query.append(m_objDBPool.delimitDBColumnValue(strIPAddress) + ")");
            qDB.updateQuery(query.toString());
        }
        catch(SQLException e) {
            // On a SQL error the connection is freed here and conn is then set to null, so the
            // finally block does not free it a second time.
            if(conn != null) {
                m_objDBPool.freeConnection(conn);
            }
            m_objDBPool.sendError(conn, e);
            conn = null;
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "Exception error", "writeToLogs", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].writeToLogs(): Exception error: " + e);
        }
        finally {
            if(qDB != null) {
                qDB.close();
            }
            if(conn != null) {
                m_objDBPool.freeConnection(conn);
            }
        }
    }

    /**
     * this method will convert the passed UTC time
     * into local time in the timezone id specified and 
     * return the string representation of the converted date
     * @param strEventTimeInUTC a date string in UTC to convert
     * @param strTimezoneID the timezone ID into which the above date is converted
     * @return date string of the converted time, or the passed string if the conversion failed
     */
    public String getEventTimeInLocalTime(String strEventTimeInUTC, String strTimezoneID) {
        String strConvertedDateString = strEventTimeInUTC;

        try {
            // fromStringDate returns null for text that does not parse. Any exception during the
            // conversion is logged, and the input string is returned unchanged.
            java.util.Date dt = fromStringDate(strEventTimeInUTC);

            java.util.Date dateConverted = SGMSUtil.getDateInTimeZone(dt, "Etc/UTC", strTimezoneID);

            // The output uses the same yyyy-MM-dd HH:mm:ss pattern as the input.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strConvertedDateString = fmt.format(dateConverted);
        }
        catch(Exception e) {
            ViewpointUtil.logError(e, "Exception converting time in UTC to timezone [" + strTimezoneID + "]", "getEventTimeInLocalTime", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getEventTimeInLocalTime(): Exception converting time in UTC to timezone [" + strTimezoneID + "]: " + e.getMessage());
        }

        return strConvertedDateString;
    }

    /**
     * Parses a short string date and returns a java.util.Date.
     * @param strDate should come in as: 'yyyy-MM-dd HH:mm:ss'
     * @return java.util.Date or null if the parse failed
     */
    public java.util.Date fromStringDate(String strDate)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date dateValue = null;

        try
        {
            // parse with a ParsePosition returns null on failure instead of throwing, and it
            // ignores any text after the matched date.
            dateValue = fmt.parse(strDate, new ParsePosition(0));
        }
        catch(Exception ex) {
            ViewpointUtil.logError(ex, "Exception occurred while parsing date " + strDate, "fromStringDate", "MonTableManager");
        }

        return dateValue;
    }

    /**
     * Set the status of this summarizer's currently running task.
     * @param status description of status
     * @return <code>boolean</code> true if updated
     */
    public boolean setSummarizationStatus(String status) {
        boolean bRetVal = false;
        Connection conn = null;
        queryDatabase qDB = null;
        try {
            conn = m_objDBPool.requestConnection();
            qDB = new com.dalvivik.viewpoint.util.queryDatabase(conn);
            StringBuffer query = new StringBuffer("UPDATE ").append(DataBaseConnectionPool.getTablePrefix()).append("SUMMARIZERS").append(" SET");
            query.append(" summarization_status = ").append(m_objDBPool.delimitDBColumnValue(status));
            // The row is found by m_strIPofSummarizer, the constructor's IP, not by summarizer id.
            // False means no row matched or an error occurred.
            query.append(" WHERE ipAddress = ").append(m_objDBPool.delimitDBColumnValue(m_strIPofSummarizer));
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setSummarizationStatus: QUERY:\n" + query.toString(), 3);
            int numCommands = qDB.updateQuery(query.toString());
            if (numCommands > 0) {
                bRetVal = true;
            }
        }
        catch (SQLException e) {
            m_objDBPool.sendError(conn, e);
            e.printStackTrace();
            ViewpointUtil.logError(e, "SQLException error", "setSummarizationStatus", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setSummarizationStatus(): SQLException error: " + e);
        }
        catch (Exception e) {
            e.printStackTrace();
            ViewpointUtil.logError(e, "Exception error", "setSummarizationStatus", "ViewpointManager");
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setSummarizationStatus(): Exception error: " + e);
        }
        finally {
            if (qDB != null) {
                qDB.close();
            }
            if (conn != null) {
                m_objDBPool.freeConnection(conn);
            }
        }
        return bRetVal;
    }

    /**
     * Returns the serial numbers of all managed units whose
     * missed reports status is not Provisioned
     * @return Vector of serial numbers
     */
    public Vector getUnitSerialNumberList() {
        Vector vUnitSerialNumbers = new Vector();
        ResultSet rs = null;
        com.dalvivik.viewpoint.util.queryDatabase qDB = null;
        try {
            qDB = new com.dalvivik.viewpoint.util.queryDatabase(m_objDBPool);
            // Get the managed units
            String paramsTable = DataBaseConnectionPool.getTablePrefix() + "PARAMS";
            StringBuffer strQuery = new StringBuffer("SELECT serial FROM ");
            // Units are PARAMS rows with IS_UNIT above 0. Under SQL comparison rules a NULL
            // missedReportsStatus does not satisfy '!=', so such rows are left out.
            strQuery.append(paramsTable).append(" WHERE IS_UNIT > 0").append(" AND ").append("missedReportsStatus");
            strQuery.append(" != ").append(m_objDBPool.delimitDBColumnValue("Provisioned"));
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitSerialNumberList(): QUERY: " + strQuery.toString(), 3);
            rs = qDB.runQuery(strQuery.toString());
            if (rs != null) {
                while (rs.next()) {
                    vUnitSerialNumbers.addElement(rs.getString(1));
                }
            }
        }
        catch (SQLException sqle) {
            // Errors are only logged, and the serials gathered so far are returned.
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitSerialNumberList(): SQLException occured: " + sqle.getMessage());
            sqle.printStackTrace();
        }
        catch (Exception ex) {
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitSerialNumberList(): Exception occured: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            if(qDB != null) {
                qDB.closeStatementAndRS(rs);
                qDB.close();
                qDB = null;
            }
        }

        return vUnitSerialNumbers;
    }

    /**
     * Retrieve a specific column's value for a given SSL-VPN node
     * @param m_strSerialNumber node serial
     * @param column column name
     * @return value from the database
     * @throws SQLException any database error
     */
    public String getSSLVPNData(String m_strSerialNumber, String column) throws SQLException {

        String value = "";
        // Get the column index
        int column_index = -1;
        // The column name is resolved to its index in m_paramsColumns, ignoring case. A null,
        // blank or unknown name returns an empty string without a query.
        for (int i = 0; column != null && column.trim().length() > 0 && i < m_paramsColumns.length; i++) {
            if (column.equalsIgnoreCase(m_paramsColumns[i])) {
                column_index = i;
                break;
            }
        }

        // check to see if we have a valid column
        if (column_index > -1) {
            // check to see if we have the data needed for this SSL-VPN
            if (m_hmApplianceData.containsKey(m_strSerialNumber)) {
                String[] data_array = (String[]) m_hmApplianceData.get(m_strSerialNumber);
                if (data_array != null && data_array.length > column_index) {
                    value = data_array[column_index];
                }
            }
            else {
                // data not available so retrieve it from the database
                com.dalvivik.viewpoint.util.queryDatabase qDB = null;
                Connection conn = null;
                ResultSet rs = null;
    
    			// Defaults are id '', timezone '-1' and slave id ''. They are overwritten column
    			// by column when a row exists. When none exists nothing is cached, so a missing
    			// serial is queried again on every call.
    			String[] new_data_array = { "", "-1", "" };
                try {
                    conn = m_objDBPool.requestConnection();
                    qDB = new com.dalvivik.viewpoint.util.queryDatabase(conn);
                    // SELECT
                    StringBuffer query = new StringBuffer("SELECT ");
    
                    for (int i = 0; i < m_paramsColumns.length; i++) {
                        if (i > 0) {
                            query.append(", ");
                        }
    
                        query.append(m_paramsColumns[i]);
                    }
                    // FROM
                    query.append(" FROM " + DataBaseConnectionPool.getTablePrefix() + "PARAMS");
                    // WHERE
                    query.append(" WHERE LOWER(serial) = " + m_objDBPool.delimitDBColumnValue(m_strSerialNumber.toLowerCase()));
                    SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSSLVPNData(): QUERY: " + query.toString(), 2);

                    // run the query to get the appliance data
                    rs = qDB.runQuery(query.toString());
    
                    if (rs != null && rs.next()) {
    
                        for (int i = 0; i < m_paramsColumns.length; i++) {
                            // A NULL column becomes null in the array and can be returned as null.
                            new_data_array[i] = rs.getString(i + 1);
                        }
    
                        if (column_index < new_data_array.length) {
                            value = new_data_array[column_index];
                        }
                        // add the SSL-VPN data to the hashmap
                        m_hmApplianceData.put(m_strSerialNumber, new_data_array);
                    }
                }
                catch (SQLException sqle) {
                    m_objDBPool.sendError(conn, sqle);
                    throw sqle;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ViewpointUtil.logError(e, "Exception getting data for SSL-VPN [" + m_strSerialNumber + "]", "getSSLVPNData", "ViewpointManager");
                    SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getSSLVPNData(): Exception getting data for SSL-VPN [" + m_strSerialNumber + "] " + e);
                }
                finally {
                    if(qDB != null) {
                        qDB.closeStatementAndRS(rs);
                        qDB.close();
                    }
                    
                    if(conn != null) {
                        m_objDBPool.freeConnection(conn);
                    }                    
                }
            }
        }

        return value;
    }

    /**
     * Clear session data 
     */
    public void clear() {
        // Empties all four lookup caches, so the next lookups read the database again, and resets
        // m_bPerformedInitServices.
        if (m_hmFirewallData != null) {
            m_hmFirewallData.clear();
        }
        if (m_hmApplianceData != null) {
            m_hmApplianceData.clear();
        }
        if (m_hmFirewallVPIDs != null) {
            m_hmFirewallVPIDs.clear();
        }
        if (m_hmFirewallReportIDs != null) {
            m_hmFirewallReportIDs.clear();
        }
        m_bPerformedInitServices = false;
    }

    /**
     * Clear all data 
     */
    public void clearAll() {
        // After clearing, the cache fields are set to null. clear() copes with that, but the
        // lookup methods use the maps without checking, so call this only when the instance will
        // do no more lookups.
        clear();
        if (m_hmFirewallData != null) {
            m_hmFirewallData = null;
        }
        if (m_hmApplianceData != null) {
            m_hmApplianceData = null;
        }
        if (m_hmFirewallVPIDs != null) {
            m_hmFirewallVPIDs = null;
        }
        if (m_hmFirewallReportIDs != null) {
            m_hmFirewallReportIDs = null;
        }
    }
}
