package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.io.File;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reports the current processing statistics of the specified file
 * processing thread.
 *
 */
public class ThreadStatsReporter {

    private String summarizerIp = null;
    private String firewallSn = null;
    private String filename = null;
    private String threadId = null;
    private I18n i18n = null;

    private DataBaseConnectionPool pool = null;

    /**
     * Sets up the stat reporter with summarizer IP and thread number.
     */
    public ThreadStatsReporter(DataBaseConnectionPool pool, String threadId) {

        // The IP is read once here. update and removeStatus read it from ThisSummarizer on every
        // call instead of using this field.
        ThisSummarizer sumry = ThisSummarizer.getInstance();
        i18n = new I18n();
        summarizerIp = sumry.getIPInString();
        this.threadId = threadId;
        // The pool is shared. Each database call below borrows one connection and returns it in
        // its finally block.
        this.pool = pool;
    }

    /**
     * Sets up the status reporter with the filename.  The directory part of
     * the path is removed.  If the filename is in the format of
     * "ax_20050518_190000_to_20050518_195959", the parsed start and end
     * dates are appended after a "&lt;br&gt;" line break.
     */
    public void setFilename(String strFileName){
        // A null name throws inside and is caught, so filename ends up null.
        try{
            // change the path if need be
            int nStartIndex = strFileName.lastIndexOf(File.separator);
            // The path is stripped only when the separator isn't the first character.
            if(nStartIndex > 0){
                strFileName = strFileName.substring((nStartIndex + 1));
            }
            // try to prettify the filename
            nStartIndex = strFileName.indexOf("_to_");
            try{
                if(nStartIndex > 0){
                    Date dateFrom = null;
                    Date dateTo = null;
    
                    String strFromTime = "";
                    String strToTime = strFromTime;
                    // The start follows the two-letter prefix and its underscore.
                    strFromTime = strFileName.substring(3, nStartIndex);
                    // Takes the 15 characters after "_to_", the length of "yyyyMMdd_HHmmss". A
                    // shorter name throws, and the stripped name is kept.
                    strToTime = strFileName.substring((nStartIndex + 4), (nStartIndex + 19));
                    if( (strFromTime != null) && (strToTime != null)){
                        DateFormat dfmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        dateFrom = dfmt.parse(strFromTime);
                        dateTo = dfmt.parse(strToTime);
                        if( (dateFrom != null) && (dateTo != null)){
                            // The dates are shown through Date.toString, and the HTML break puts
                            // them on a second line.
                            strFileName += "<br>\n" + "(" + dateFrom + " -- " + dateTo + ")";
                        }
                    }
                }
            }catch(Exception eee){}
        }catch(Exception e){}
        // now set the filename field
        filename = strFileName;
    }

    /**
     * Sets the name of the Firewall currently processing
     */
    public void setFirewallSn(String sn) {
        firewallSn = sn;
    }

    /**
     * Sets the summarizer IP address
     */
    public void setSummarizerIp(String ip) {
        summarizerIp = ip;
    }

    /**
     * Sets the thread ID.  Note that the thread number and the thread ID aren't
     * necessarily the same thing.  For example, one thread could finish processing
     * some files and start on another, while the thread number remains the same.
     *
     * <p>
     * Assume there are 4 threads:
     * <ul>
     *  <li>Thread 1:  File ID 1_build_000
     *  <li>Thread 2:  File ID 1_build_001
     *  <li>Thread 3:  File ID 1_build_002
     *  <li>Thread 4:  File ID 1_build_003
     * </ul>
     * <p>
     * Now assume Thread3 is finished and a new file needs to be processed up in
     * Thread 3:
     * <ul>
     *  <li>Thread 1:  File ID 1_build_000
     *  <li>Thread 2:  File ID 1_build_001
     *  <li>Thread 3:  File ID 1_build_004
     *  <li>Thread 4:  File ID 1_build_003
     * </ul>
     * <p>
     * Now the 'thread number' is still 3, but the 'thread ID' is now 1_build_004.
     * 
     */
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /** Doubles single quotes so the value can be embedded in a quoted SQL literal */
    private static String escapeSql(String value) {
        // null stays null, and string concatenation then writes it as the text null inside the
        // quotes.
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     *  Sets the current action for the associated thread.
     *
     * <p>Thread statistics are established and maintained.  By these statistics, Viewpoint
     * can receive detailed, up-to-the-minute information about each of VP-Summarizer's threads.
     */
    public void update(String statusKey) {

        // get the status in the specified language
        String status = i18n.getString(statusKey);
        Connection con = null;
        queryDatabase db = null;
        try {
            // Get a connection
            con = pool.requestConnection();
            db = new queryDatabase(con);

            // Build the UPDATE statement
            StringBuffer sb = new StringBuffer("");
            // Both a null serial and the literal text "null" are stored as empty. The field itself
            // is changed, so later calls see the empty value too.
            if ((firewallSn == null) || firewallSn.equals("null")) {
                firewallSn = "";
            }

            // Rows are keyed by the summarizer IP plus the thread ID. The INSERT below must use
            // the same pair, or each call adds a new row.
            sb.append("UPDATE " + DataBaseConnectionPool.getTablePrefix() + "PERF_SUMMARIZER_THREAD SET ");
            sb.append("FIREWALL_SN='" + escapeSql(firewallSn) + "', ");
            sb.append("CURRENT_FILE='" + escapeSql(filename) + "', ");
            sb.append("STATUS='" + escapeSql(status) + "' ");
            sb.append("WHERE ");
            sb.append("SUMMARIZER_ID='" + escapeSql(ThisSummarizer.getInstance().getIPInString()) + "' AND ");
            sb.append("THREAD_ID='" + escapeSql(threadId) + "'");

            // run the query
            SGMSUtil.debugOut( "ThreadStatsReporter.update: QUERY UPDATE: " + sb.toString(), 2 );
            // Update first and insert only when no row matched, so an existing row is reused.
            int rows = db.updateQuery(sb.toString());

            // If no row was updated, there is no existing row with this thread ID -
            // create a new one.
            if (rows < 1) {

                sb = new StringBuffer("");
                sb.append("INSERT INTO " + DataBaseConnectionPool.getTablePrefix() + "PERF_SUMMARIZER_THREAD ");
                sb.append("(SUMMARIZER_ID, THREAD_ID, FIREWALL_SN, CURRENT_FILE, STATUS) ");
                sb.append("VALUES ");
                sb.append("('" + escapeSql((ThisSummarizer.getInstance()).getIPInString()) + "', ");
                sb.append("'" + escapeSql(threadId) + "', ");
                sb.append("'" + escapeSql(firewallSn) + "', ");
                sb.append("'" + escapeSql(filename) + "', ");
                sb.append("'" + escapeSql(status) + "')");
                rows = db.updateQuery(sb.toString());
                // If INSERT fails, just log it
                if (rows < 1) {
                    SGMSUtil.debugOut("Unable to update or insert thread status information");
                }
            }

        } catch ( Exception e ) {

            // Errors are logged and not rethrown, so a failed status write never stops the caller.
            ViewpointUtil.logError( e,
                                    "Exception updating thread status ",
                                    "update",
                                    "ThreadStatsReporter" );

            SGMSUtil.debugOut("Exception updating thread statistics: " + e);
        }
        finally {

            // The query wrapper is closed before its connection goes back to the pool, so nothing
            // uses the connection after release.
            if (db != null) {
                db.close();
            }

            // con is still null if requestConnection threw, and then there is nothing to free.
            if (con != null) {
                pool.freeConnection(con);
            }  // close the DB connection
        }  // close the finally block

    }  // end of method




    /**
     * Removes this thread's status from the appropriate table in the database.
     */
    public void removeStatus() {

        Connection con = null;
        queryDatabase db = null;
        try {

            // Build the DELETE statement
            con = pool.requestConnection();
            db = new queryDatabase(con);
            StringBuffer sb = new StringBuffer("");
            // Removes only the row for this summarizer IP and thread ID. Rows of other threads
            // stay.
            sb.append("DELETE FROM " + DataBaseConnectionPool.getTablePrefix() + "PERF_SUMMARIZER_THREAD ");
            sb.append("WHERE ");
            sb.append("SUMMARIZER_ID='" + escapeSql(ThisSummarizer.getInstance().getIPInString()) + "' AND ");
            sb.append("THREAD_ID='" + escapeSql(threadId) + "'");

            // run the query
            db.updateQuery(sb.toString());

        } catch ( Exception e ) {

            // As in update, failures are logged, not thrown.
            ViewpointUtil.logError( e,
                "Exception removing thread status ",
                "removeStatus",
                "ThreadStatsReporter" );

            SGMSUtil.debugOut("Exception removing thread statistics: " + e);

        } finally {

            if (db != null) {
                db.close();
            }

            if (con != null) {
                pool.freeConnection(con);
            }
        }

    }  // end of method removeStatus

}
