package com.dalvivik.viewpoint.cdp.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.model.CDPHourlySummary;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.service.SummaryErrorHandler;
import com.dalvivik.viewpoint.summarizedata.dao.SummarizerDAO;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This DAO stores and performs the actual writes to the database for the cdp
 * hourly summary data
 */
public class CDPHourlySummaryDAO extends SummarizerDAO {
    /**
     * Single shared instance created lazily by getInstance(); every caller adds to the same record
     * buffer.
     */
    private static CDPHourlySummaryDAO instance                                = null;
    private Vector<Record>             records                                 = null;

    private static UtilDAO             utilDAO                                 = null;

    /**
     * Column labels for the error report, in the same order as the three cells produced by
     * formatRecDataForDisplay(1).
     */
    private static final String[] houlry_summary_fields = {"VPCDP_HOURLY_SUMMARY.appl_dts_id", "VPCDP_HOURLY_SUMMARY.appl_hour", "VPCDP_HOURLY_SUMMARY.xmldoc"};

    /**
     * One pending insert: the summary row plus the name of the raw file it came from, which is
     * used to group rows in the error report when a batch fails.
     */
    private class Record {
        CDPHourlySummary summary;

        String           recFileName;

        Record(CDPHourlySummary summary, String recFileName) {
            this.summary = summary;
            this.recFileName = recFileName;
        }

        /**
         * Type 0 gives one " | "-joined line; type 1 gives three cells (date, hour, xml) matching
         * houlry_summary_fields; any other value returns null, and the dump skips null rows.
         */
        public String[] formatRecDataForDisplay(int outputType) {
            String[] display = null;

            if (outputType == 0) {
                String outputLine = "";
                String delimiter = " | ";

                outputLine = summary.getDate().getFormattedEventDate() + delimiter + summary.getApplHour() + delimiter + summary.getXmlDoc();

                display = new String[] { outputLine };

            } else if (outputType == 1) {

                display = new String[] { summary.getDate().getFormattedEventDate(), summary.getApplHour() + "", summary.getXmlDoc() };
            }

            return display;
        }
    }

    /**
     * utilDAO is static, so it is looked up only once however many instances are built.
     */
    private CDPHourlySummaryDAO() {
        records = new Vector<Record>();
        if (utilDAO == null) {
            utilDAO = UtilDAO.getInstance();
        }
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances with separate buffers.
     */
    public synchronized static CDPHourlySummaryDAO getInstance() {
        if (instance == null) {
            instance = new CDPHourlySummaryDAO();
        }
        return instance;
    }

    /**
     * This methodology is used to store all details about a summarized call
     * which needs to be written to a database.
     * 
     * @param summary
     * @param recFileName
     */
    public synchronized void add(CDPHourlySummary summary, String recFileName) {
        // Rows are written in batches of 100: the 100th add triggers flush, which empties the
        // buffer whether the insert succeeds or the rows are sent to the error file.
        records.add(new Record(summary, recFileName));
        if (records.size() >= 100) {
            flush();
        }
    }

    /**
     * Writes whatever is buffered, even fewer than 100 rows, so a partial batch is not left in
     * memory at the end of a run.
     */
    public synchronized void flushAll() {
        flush();
    }

    /**
     * This method is used to commit data to the repository/store once a set
     * amount of summarized calls have been batched together.
     */
    @Override
    public void flush() {
        if (records == null) {
            return;
        }

        SGMSUtil.debugOut("Started in CDPHourlySummaryDAO.flushRecords()",
                3);

        String tablePrefix = DataBaseConnectionPool.getTablePrefix();
        Connection conn = null;
        PreparedStatement statement = null;

        DataBaseConnectionPool db = utilDAO.getDBConnectionPool();

        try {
            conn = db.requestConnection();

            String insertStatement = "INSERT INTO " + tablePrefix + "VPCDP_HOURLY_SUMMARY"
                    + " (APPL_DTS_ID, APPL_HOUR, XMLDOC) VALUES (?, ?, ?)";

            statement = conn.prepareStatement(insertStatement);

            try {
                // Locks the buffer itself, so Vector operations on it from other threads wait
                // until the batch has been sent and cleared.
                synchronized (records) {
                    boolean originalAutoCommit = conn.getAutoCommit();
                    // Auto-commit is turned off so the whole batch commits as one transaction; the
                    // original setting is restored only after a successful commit.
                    conn.setAutoCommit(false);

                    for (Record record : records) {
                        long appl_dts_id = record.summary.getDate().getId();
                        int appl_hour = record.summary.getApplHour();
                        String xmldoc = record.summary.getXmlDoc();

                        statement.setLong(1, appl_dts_id);
                        statement.setInt(2, appl_hour);
                        statement.setString(3, xmldoc);

                        statement.addBatch();

                        SGMSUtil.debugOut("CDPHourlySummaryDAO:flush: \n" + insertStatement, 3);
                        SGMSUtil.debugOut("CDPHourlySummaryDAO:flush appl_dts_id:" + appl_dts_id + " appl_hour:" + appl_hour + " xmlDoc:" + xmldoc, 3);
                    }

                    statement.executeBatch();
                    conn.commit();
                    conn.setAutoCommit(originalAutoCommit);

                    // Cleared only after the commit; on failure the same rows go to the error file
                    // instead.
                    records.clear();
                }
            } catch (SQLException e) {
                e.printStackTrace();

                SGMSUtil.debugOut("CDPHourlySummaryDAO.flushRecords(): SQLException occured when executing: " + e.getMessage());
                db.sendError(conn, e);

                // Nulled so the finally block does not free the connection sendError dropped.
                conn = null;

                // A failed batch is written to an error report and discarded, not retried.
                dumpFailedRecordsToFileAndClear(records, e.getMessage(), "Hourly Summary", houlry_summary_fields);
            }
        } catch (Exception e) {
            e.printStackTrace();

            ViewpointUtil.logError(e, "Exception in ",
                    "flushRecords", "CDPSummaryDAO");
            SGMSUtil.debugOut("CDPSummaryDAO.flushRecords(): Exception - " + e.getMessage());

            dumpFailedRecordsToFileAndClear(records, e.getMessage(), "Hourly Summary", houlry_summary_fields);
        } finally {
            // Close errors are ignored so they cannot replace the outcome of the insert.
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                db.freeConnection(conn);
            }
        }
    }

    /**
     * This method performs the actual writing of the data to a bue file and
     * it's accompanied html file.
     * 
     * Synchronized to make it thread safe when we use multiple threads for
     * writing the file.
     * 
     * 
     * @param failedRecords
     * @param exception
     * @param summaryType
     *            (Eg: 'Hourly Summary')
     */

    public static void dumpFailedRecordsToFileAndClear(Vector<Record> failedRecords, String exception, String summaryType, String[] dbFields) {
        // Holds the vector's lock so no other thread changes it while it is grouped and cleared.
        synchronized (failedRecords) {

            // Create key value mapping for the vector of rows, with
            // filenames as key
            HashMap<String, Vector<String[]>> errorsByFileName = new HashMap<String, Vector<String[]>>();
            Vector<String[]> rowsPerFile = null;
            Vector<String> headerInfo = null;
            int numberOfFiles = 0; // number of unique
                                   // filenames
            String rawFileName = null;
            String[] formattedRow = null;

            // Go through the failed record vector and find the unique
            // file names,
            // and fill the key value mapping for the vector of rows,
            // with
            // filenames as key
            for (int i = 0; i < failedRecords.size(); ++i) {

                Record summaryRecord = failedRecords.get(i); // get
                                                                     // the
                                                                     // raw
                                                                     // filename
                                                                     // for
                                                                     // this
                                                                     // record
                rawFileName = summaryRecord.recFileName;

                // Check if this file already exists in hashtable.
                // Put it if it doesn't.
                rowsPerFile = errorsByFileName.get(rawFileName);

                // The first row seen for a raw file creates its group; numberOfFiles counts
                // distinct raw file names.
                if (rowsPerFile == null) {
                    rowsPerFile = new Vector<String[]>();
                    errorsByFileName.put(rawFileName, rowsPerFile);
                    ++numberOfFiles;
                }

                // Add row to the file's vector
                // (The 2nd value passed tells the function to get the rows
                // in a
                // vector
                // format needed by printSummaryErrorReportTable())
                formattedRow = summaryRecord.formatRecDataForDisplay(1);

                if (formattedRow != null) {
                    rowsPerFile.add(formattedRow);
                }
            }

            // Set header info
            headerInfo = new Vector<String>();
            headerInfo.add(String.valueOf(numberOfFiles)); // First element
                                                           // is the
                                                           // number of
                                                           // files
            headerInfo.add(exception); // Second element is the
                                       // exception
                                       // message

            // Print the debug messages to screen and file(s)
            SimpleDateFormat dateformat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            // Timestamp is in UTC to the second, giving names like
            // CDP_SUM_<summaryType>_yyyyMMdd_HHmmss_<raw file name>.bue.html.
            dateformat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

            // The file that needs to be written to.
            BufferedWriter output = null;
            // Each raw-file group adds its raw file's name to this one.
            String original_filename = "CDP_SUM_"
                    + summaryType + "_"
                    + dateformat.format(new Date());

            String basename = null;

            Vector<String[]> failedRecordsPerFile = null;

            // We need to write an error file per syslog filename
            // because that is how the multi downloader is deciding
            // the file validation
            for (String filename : errorsByFileName.keySet()) {
                failedRecordsPerFile = errorsByFileName.get(filename);

                // Print this file error info to internal debug log
                if (failedRecordsPerFile.size() > 0) {
                    // Add syslog filename to headerinfo
                    headerInfo.addElement(filename);
                    try {

                        basename = original_filename + "_" + new File(filename).getName() + ".bue.html";
                        output = SummaryErrorHandler.getSummaryErrorFileWriter(basename);

                        SummaryErrorHandler.printSummaryErrorReportTable(headerInfo, failedRecordsPerFile, dbFields, ThisSummarizer.getInstance().getIPInString(), output, 1);

                    } catch (Exception e) {
                        SGMSUtil.debugOut("CDPHourlySummaryDAO.dumpFailedRecordsToFileAndClear(): Exception occured when trying to print error report to file for syslog file: " + filename);
                        // On a write error the writer is closed and the remaining groups are still
                        // tried.
                        SummaryErrorHandler.closeErrorFileWriter(output);
                    }
                    // drop this syslog filename, keeping the file count and
                    // exception message for the next file (so we have
                    // valid multi-dl file)
                    headerInfo.setSize(2);
                }
            }

            // Clear the failed row vector for the next
            // batch of failed rows
            failedRecords.clear();
        }
    }

    /**
     * This method is used to release any resources held by the DAO.
     */
    public void cleanUp() {
        UtilDAO.cleanUp();
    }
}
