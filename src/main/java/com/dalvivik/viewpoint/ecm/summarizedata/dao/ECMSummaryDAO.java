package com.dalvivik.viewpoint.ecm.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.service.SummaryErrorHandler;
import com.dalvivik.viewpoint.ecm.model.ECMSummary;
import com.dalvivik.viewpoint.summarizedata.dao.SummarizerDAO;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 
 *	Data access object for
 * 		VPECM_SUMMARY table
 *
 */
public class ECMSummaryDAO extends SummarizerDAO {
	public static final String VPECM_SUMMARY_TABLE = "VPECM_SUMMARY";
	
	private static ECMSummaryDAO	instance		= null;
	private Vector<Record>			records			= null;
	private static UtilDAO utilDAO = null;
	
	// String array of fields in a summary record	
	private static final String[] summaryRecordFields = {
		VPECM_SUMMARY_TABLE + ".appl_dt_id",
		VPECM_SUMMARY_TABLE + ".agent_id",
		VPECM_SUMMARY_TABLE + ".service_type_id",
		VPECM_SUMMARY_TABLE + ".total",
		VPECM_SUMMARY_TABLE + ".users",
		VPECM_SUMMARY_TABLE + ".xmldoc",
	};

	/**
	 * 	Basic data structure storing the ECMSummary and 
	 * 	ECMSummary xml data file name.
	 * 
	 * 	String array generation method for storing failed records to a file.
	 * 
	 */
	private class Record {
		ECMSummary summary = null;
		String recFileName = null;
		Record(ECMSummary summary, String recFileName)
		{
			this.summary = summary;	
			this.recFileName = recFileName;
		}
		
		/*	 
		 *   String array of the ECMSummary values to be saved to file:
		 *   0 gives one delimited line, 1 gives one slot per value.
		 */
		public String[] formatRecDataForDisplay(int outputType)
		{
			String[] data = null;
			
			// Any value other than 0 or 1 returns null. The dump skips null results.
			if (outputType == 0)
			{
				String msgOut = "";
				String downDelimiter = " | ";
				
				msgOut = summary.getDate().getFormattedEventDate() + downDelimiter +
						 summary.getServiceType().getType() + downDelimiter +
						 summary.getAgentService().getAgent().getHostName() + downDelimiter +
						 summary.getTotal() + downDelimiter +
						 summary.getUsersAsString() + downDelimiter +
						 summary.getFormattedReportTimestamp() + downDelimiter + 
						 summary.getXml();
				
				data = new String[] { msgOut };
			}
			else if (outputType == 1)
			{
				//	create a slot in data[] for each fields
				data = new String[] { 
					summary.getDate().getFormattedEventDate(),
					summary.getServiceType().getType(),
					summary.getAgentService().getAgent().getHostName(),
					String.valueOf(summary.getTotal()),
					summary.getUsersAsString(),
					summary.getFormattedReportTimestamp(),
					summary.getXml()
				};
			}
			
			return data;
		}		
	}
	
	/**
	 * This is a lazily created singleton. Synchronizing keeps two threads from each building an
	 * instance.
	 */
	public static synchronized ECMSummaryDAO getInstance()
	{
		if (instance == null)
		{
			instance = new ECMSummaryDAO();
		}
		return instance;
	}
	
	private ECMSummaryDAO()
	{
		records = new Vector<Record>();
		
		// initialize Utility DAO
		if (utilDAO == null)
		{
			utilDAO = UtilDAO.getInstance();
		}
	}
	
	/**
	 * 	Add ecm summary to insert into database
	 * 
	 * 
	 * 	@param summary ecm summary
	 * 	@param recFileName data file name
	 */
	public synchronized void add(ECMSummary summary, String recFileName)
	{
		records.add(new Record(summary, recFileName));
		
		// Records are buffered and written in batches of up to 1000. add() and flushAll() both
		// hold the instance lock, so the size check and the flush cannot interleave with another
		// add.
		if (records.size() >= 1000) // flush
		{
			flush();
		}
	}
	
	public synchronized void flushAll()
	{
		flush();
	}
	
	@Override
	public void flush()	
	{
		// With no buffer there is nothing to write.
		if(records == null)
			return;
		SGMSUtil.debugOut("Started in ECMSummaryDAO.flushRecords()", 3);
		
		//	table prefix string		
		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		
		Connection con = null;
		//	create the statement object
		PreparedStatement stmt = null;
		//	get a reference to DB connection pool
		DataBaseConnectionPool connPool =  utilDAO.getDBConnectionPool();
		try
		{
			con = connPool.requestConnection();
			stmt = con.prepareStatement("INSERT INTO " + tablePrefix + VPECM_SUMMARY_TABLE + " " +
										"(APPL_DT_ID, AGENT_ID, SERVICE_TYPE_ID, " +
										"TOTAL, USERS, XMLDOC,TIME) " +
										"VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			try
			{
				// This is the same Vector lock that dumpFailedRecordsToFileAndClear takes, so a
				// dump cannot run while a batch is being built.
				synchronized(records)
				{
				
					Record reportRec = null;

					boolean autoCommit = con.getAutoCommit();
					// Auto-commit is turned off so the whole batch commits as one transaction. The
					// caller's setting is put back only after a successful commit.
					con.setAutoCommit(false);

					for(Record record: records)
					{
						reportRec = record;
	
						stmt.setLong(1, reportRec.summary.getDate().getId());
						stmt.setLong(2, reportRec.summary.getAgentService().getAgent().getId());
						stmt.setLong(3, reportRec.summary.getServiceType().getId());
	
						stmt.setLong(4, reportRec.summary.getTotal());
						// The users text is limited to 200 through truncateString before it is
						// bound.
						stmt.setString(5, truncateString(reportRec.summary.getUsersAsString(), 200));
						stmt.setString(6, reportRec.summary.getXml());
						// The report timestamp is converted through its millisecond value into a
						// SQL Timestamp.
						stmt.setTimestamp(7,new Timestamp(reportRec.summary.getReportTimestamp().getTime()));
	
						stmt.addBatch();
					
					}
	
					stmt.executeBatch();
					con.commit();
					con.setAutoCommit(autoCommit);
					// The buffer is cleared only after the commit. On failure, the records stay in
					// place for the dump in the catch blocks.
					records.clear();
				}
			}
		catch(SQLException e)
		{
			e.printStackTrace();
			
			// out to debug log
			SGMSUtil.debugOut("ECMSummaryDAO.flushRecords(): SQLException occured when executing: " + e.getMessage());
			// out to alert
			connPool.sendError(con,e);
			// Setting con to null after sendError drops the connection keeps the finally block from
			// freeing it.
			con = null;
			// dump failed records to file
			dumpFailedRecordsToFileAndClear(records, e.getMessage(), "ECM Summary", summaryRecordFields);
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			//	log the error into logmessages table
			ViewpointUtil.logError(e, "Exception in ", "flushRecords", "ECMSummaryDAO");
			
			// out to debug log
			SGMSUtil.debugOut("ECMSummaryDAO.flushRecords(): Exception - " + e.getMessage());
			
			// dump failed records to file
			dumpFailedRecordsToFileAndClear(records, e.getMessage(), "ECM Summary", summaryRecordFields);
						
		}
		finally
		{
			if (stmt != null)
			{
				try {stmt.close();} catch (Exception ign) {}
			}
			if (con != null)
			{
				connPool.freeConnection(con);
			}
		}
	}
	
	/**
	 * 	Dump reports from the Vector<Record> to a BUE html file
	 * 	and clear it when it's done.
	 * 
	 * 	@param records Vector<Record> of failed records.
	 * 	@param errorMsg database error message for failed records.
	 * 	@param viewpointTable viewpoint table header name.
	 * 	@param reportRecordFields viewpoint reporter fields.
	 */
	public static void dumpFailedRecordsToFileAndClear(Vector<Record> records, String errorMsg, String viewpointTable, String[] reportRecordFields)
	{
		// Records are grouped by source data file name. Each file name gets its own table in the
		// report.
		synchronized(records)
		{
		
			//	Hashtable: key = report record file name; value = array list of string array of report records
			HashMap<String, Vector<String[]>> hashtable = new HashMap<String, Vector<String[]>>();
			
			// initially null
			Vector<String[]> reportRecData = null;
			String reportRecFileName = null;
			Record tmpRecord = null;
			int totalfileCount = 0;
			
			//	create hashtable with report record file names as key and reporter data as value
			for (int c = 0; c < records.size(); c++)
			{
				tmpRecord = records.get(c);				
				reportRecFileName = tmpRecord.recFileName;
				reportRecData = hashtable.get(reportRecFileName);
				if (reportRecData == null)
				{
					reportRecData = new Vector<String[]>();
					hashtable.put(reportRecFileName, reportRecData);
					totalfileCount++;
				}
				String[] data = tmpRecord.formatRecDataForDisplay(1);
				if (data != null)
				{				
					reportRecData.addElement(data);
				}
			}
			
			//	show report file header data before printing out the table data
			Vector<String> reportInfo = new Vector<String>();		
			//	first line is to display the total count of report files
			reportInfo.add(String.valueOf(totalfileCount));
			//	second line is to display the exception message from the report SQL exception
			reportInfo.add(errorMsg);
			
			//	report file outputting stuff
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// The report file name uses UTC time to the second and, per group, the name of its
			// data file, so each data file gets its own report file.
			fmt.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
			BufferedWriter out = null;
			String reportFileName = "ECM_SUM_" + viewpointTable + "_" +
									fmt.format(new Date());

			//	loop through each report file records
			Iterator<String> iter = hashtable.keySet().iterator();
			String key;
			while (iter.hasNext())
			{
				key = iter.next();
				reportRecData = hashtable.get(key);
				if (reportRecData.size() > 0)
				{
					reportInfo.addElement(key);
					try
					{
						out = SummaryErrorHandler.getSummaryErrorFileWriter(reportFileName + "_" + new File(key).getName() + ".bue.html");
						SummaryErrorHandler.printSummaryErrorReportTable(reportInfo, reportRecData, reportRecordFields, ThisSummarizer.getInstance().getIPInString(), out, 1);
					}
					catch (Exception e)
					{
						// out to debug log
						SGMSUtil.debugOut("ECMSummaryDAO.dumpFailedRecordsToFileAndClear(): Exception occured when trying to print error report to file for syslog file: " + key);
						SummaryErrorHandler.closeErrorFileWriter(out);
					}
					reportInfo.setSize(2);
				} //	end if		
			} //	end while
			
			//	clear the records file records
			records.clear();
		
		} //	end synchronized(records)
	}

	public void cleanUp()
	{
		UtilDAO.cleanUp();
	}

}
