package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.PerformanceStatUtils;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Vector;

/**
 * Viewpoint specific maintenance/monitoring tasks
 */
public class ViewpointManager {
    /** Processor index for log files when this is running in a thread */
    private int m_ProcessorIndex = -1;
    /** Database connection pool */
    private DataBaseConnectionPool m_objDBPool = null;

    private HashMap m_hmFirewallData = new HashMap();
    /** Stores the viewpoint ID for each firewall - keyed by serial number */
    private HashMap m_hmFirewallVPIDs = new HashMap();
    private HashMap m_hmFirewallReportIDs = new HashMap();
    /** Keep track of whether this is the first time for an instance */
    private boolean m_bPerformedInitServices = false;
    /** Stores the ip address of this summarizer */
    private String m_strIPofSummarizer = "127.0.0.1";
    /** Stores the data for appliances - keyed by serial number */
    private HashMap m_hmApplianceData = new HashMap();
    /** Columns which need to be read from the PARAMS table */
    public static final String [] m_paramsColumns =  { "id","timezone", "slave_id" };
    
    /**
     * Update the SUMMARIZERS table with the passed column values
     * @param columns array of column identifiers
     */
    public void updateSummarizerInfo(int [] columns) {
        // A null or empty list returns before any connection is opened, because an UPDATE with an
        // empty SET clause would not be valid SQL.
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
            // The SET clause is built in the order given, e.g. {6, 7} gives "SET <name of 6> =
            // <value>, <name of 7> = <value>"; all values come from the ThisSummarizer instance.
            for(int i = 0; i < columns.length; i++) {
                if(i > 0) {
                    query.append(", ");
                }
                
                query.append(ThisSummarizer.getColumnName(columns[i]) + " = ");
                query.append(m_objDBPool.delimitDBColumnValue(sum.getColumnValue(columns[i])));
            }
            // WHERE
            query.append(" WHERE " + ThisSummarizer.getColumnName(0) + " = ");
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
            
            int [] columns = {
                6,
                7,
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
            query.append(" WHERE " + ThisSummarizer.getColumnName(0) + " = ");
            query.append(m_objDBPool.delimitDBColumnValue(String.valueOf(sum.getSummarizerID())));

            SGMSUtil.debugOut("getSummarizerInfo(): QUERY: " + query.toString(), 2);

            // run the query to get the data
            rs = qDB.runQuery(query.toString());
            // If no row matches, the ThisSummarizer values are left unchanged.
            if(rs != null && rs.next()) {
                for(int i = 0; i < columns.length; i++) {
                    // JDBC columns are 1-based, and the select list follows the order of the
                    // columns array.
                    String column_value = rs.getString(i+1);
                    // NULL and empty values are stored as ""; other values are trimmed before
                    // storing.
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
                // The result set and statement are closed before the query object releases its
                // connection.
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
            // Reports whose text contains "TERMINATED" or "SWITCH" are logged at level 1;
            // everything else is logged at level 3. A null report makes indexOf throw, and that
            // exception is logged rather than rethrown.
            if(m_strReportData.indexOf("TERMINATED") > -1 || m_strReportData.indexOf("SWITCH") > -1) {
                logLevel = "1";
            }
    
            // A null or blank address falls back to this summarizer's own IP.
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
            if(conn != null) {
                m_objDBPool.freeConnection(conn);
            }
            m_objDBPool.sendError(conn, e);
            // Marking the connection as released keeps the finally block from freeing it a second
            // time; only SQLExceptions reach the caller, every other exception is logged and
            // swallowed.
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
        // The input is returned unchanged if any step fails, so callers always get a string back.
        String strConvertedDateString = strEventTimeInUTC;

        try {
            java.util.Date dt = fromStringDate(strEventTimeInUTC);

            java.util.Date dateConverted = SGMSUtil.getDateInTimeZone(dt, "Etc/UTC", strTimezoneID);

            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The output pattern matches the input pattern that fromStringDate accepts.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strConvertedDate = fmt.format(dateConverted);
            strConvertedDateString = strConvertedDate;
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
            // The ParsePosition overload returns null instead of throwing ParseException when the
            // text does not match, and it ignores any text after the matched part. A null string
            // makes parse throw, and that exception is logged and null is returned.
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
            // The row is chosen by this summarizer's IP address, not by its ID, so every row with
            // that address is updated.
            query.append(" WHERE ipAddress = ").append(m_objDBPool.delimitDBColumnValue(m_strIPofSummarizer));
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].setSummarizationStatus: QUERY:\n" + query.toString(), 3);
            int numCommands = qDB.updateQuery(query.toString());
            // True only when at least one row changed. No matching row, or any error, gives false.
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
            // Only rows with IS_UNIT greater than zero are selected, and rows whose
            // missedReportsStatus is exactly "Provisioned" are left out.
            strQuery.append(paramsTable).append(" WHERE IS_UNIT > 0").append(" AND ").append("missedReportsStatus");
            strQuery.append(" != ").append(m_objDBPool.delimitDBColumnValue("Provisioned"));
            SGMSUtil.debugOut("ViewpointManager[" + m_ProcessorIndex + "].getUnitSerialNumberList(): QUERY: " + strQuery.toString(), 3);
            rs = qDB.runQuery(strQuery.toString());
            // The vector may hold null entries for NULL serials. It is empty when no rows match or
            // when any error occurs, because errors are only logged.
            if (rs != null) {
                while (rs.next()) {
                    vUnitSerialNumbers.addElement(rs.getString(1));
                }
            }
        }
        catch (SQLException sqle) {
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

        // An unknown, null or blank column name leaves column_index at -1 and returns "" without
        // touching the cache or the database.
        String value = "";
        // Get the column index
        int column_index = -1;
        // Names match case-insensitively, so "TimeZone" resolves to index 1.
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
    
                        // Each selected column lands at the same index it has in m_paramsColumns,
                        // so getSSLVPNData(serial, "timezone") reads element 1. Values may be null
                        // when the column is NULL.
                        for (int i = 0; i < m_paramsColumns.length; i++) {
                            String strTemp = rs.getString(i + 1);
                            new_data_array[i] = strTemp;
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
