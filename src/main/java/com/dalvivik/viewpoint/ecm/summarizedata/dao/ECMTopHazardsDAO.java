package com.dalvivik.viewpoint.ecm.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.service.SummaryErrorHandler;
import com.dalvivik.viewpoint.ecm.model.ECMTopHazard;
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
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

public class ECMTopHazardsDAO extends SummarizerDAO{
	public static final String VPECM_TOP_HAZARDS_TABLE = "VPECM_TOP_HAZARDS";
	
	private static ECMTopHazardsDAO instance = null;
	private Vector<Record> records = null;
	private static UtilDAO utilDAO = null;
	
	// String array of fields in a top hazard record	
	private static final String[] topHazardsRecordsFields = {
		VPECM_TOP_HAZARDS_TABLE + ".appl_dt_id",
		VPECM_TOP_HAZARDS_TABLE + ".hazard_id",
		VPECM_TOP_HAZARDS_TABLE + ".agent_id",
		VPECM_TOP_HAZARDS_TABLE + ".total"
	};
	
	/**
	 * 	Basic data structure storing the ecm TopHazards and 
	 * 	ecm TopHazards xml data file name.
	 * 
	 * 	String array generation method for storing failed records to a file.
	 * 
	 */
	private class Record {
		ECMTopHazard hazard = null;
		String recFileName = null;
		Record(ECMTopHazard hazard, String recFileName)
		{
			this.hazard = hazard;	
			this.recFileName = recFileName;
		}
		
		/*	 
		 *   String array of the ecm top hazard values to be saved to file:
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
				
				msgOut = hazard.getDate().getFormattedEventDate() + downDelimiter +
						 hazard.getHazard().getEcmService().getType() + downDelimiter +
						 hazard.getHazard().getHazardName() + downDelimiter +
						 hazard.getAgent().getHostName() + downDelimiter +
						 hazard.getTotal();
				
				data = new String[] { msgOut };
			}
			else if (outputType == 1)
			{
				//	create a slot in data[] for each fields
				data = new String[] { 
					hazard.getDate().getFormattedEventDate(),
					hazard.getHazard().getEcmService().getType(),
					hazard.getHazard().getHazardName(),
					hazard.getAgent().getHostName(),
					String.valueOf(hazard.getTotal())
				};
			}
			
			return data;
		}		
	}
	
	/**
	 * This is a lazily created singleton. Synchronizing keeps two threads from each building an
	 * instance.
	 */
	public static synchronized ECMTopHazardsDAO getInstance()
	{
		if (instance == null)
		{
			instance = new ECMTopHazardsDAO();
		}
		return instance;
	}
	
	private ECMTopHazardsDAO()
	{
		records = new Vector<Record>();
		
		// initialize Utility DAO
		if (utilDAO == null)
		{
			utilDAO = UtilDAO.getInstance();
		}
	}
	
	/**
	 * 	Add ecm top hazard to insert into database
	 * 
	 * 
	 * 	@param hazard ecm top hazard
	 * 	@param recFileName data file name
	 */
	public synchronized void add(ECMTopHazard hazard, String recFileName)
	{
		//iterate through records to find hazard
		boolean foundHazard = false;
		// Entries with the same agent id, date id and hazard id are merged by summing their
		// totals. The merged record keeps the recFileName of the first entry. This is a linear
		// scan over at most 1000 buffered records.
		for(Record r: records)
		{
			if(	r.hazard.getAgent().getId() == hazard.getAgent().getId() &&
				r.hazard.getDate().getId() == hazard.getDate().getId() &&
				r.hazard.getHazard().getId() == hazard.getHazard().getId())
			{
				//hazard exists, increment total
				r.hazard.addToTotal(hazard.getTotal());
				
				// found
				foundHazard = true;
				break;
			}
		}
		
		// Only a new record grows the buffer, so the size check runs only on this path. A merge
		// never triggers a flush.
		if(foundHazard == false)
		{
			//record does not exist, add new one
			records.add(new Record(hazard, recFileName));
			
			// check and flush record
			if (records.size() >= 1000) // flush
			{
				flush();
			}
		}
	}
	
	public synchronized void flushAll()
	{
		flush();
	}
	
	@Override
	public void flush()	
	{
		if(records == null)
			return;
		SGMSUtil.debugOut("Started in ECMTopHazardsDAO.flushRecords()", 3);
		
		//	table prefix string		
		String tablePrefix = DataBaseConnectionPool.getTablePrefix();
		
		Connection con = null;
		//	create the statement object
		PreparedStatement insertStmt = null;
		PreparedStatement updateStmt = null;
		//	get a reference to DB connection pool
		DataBaseConnectionPool connPool =  utilDAO.getDBConnectionPool();
		try
		{
			con = connPool.requestConnection();
			
            //	create update prepared statement
            updateStmt = con.prepareStatement("UPDATE " + tablePrefix + VPECM_TOP_HAZARDS_TABLE + " " +
            								"SET TOTAL = TOTAL + ? " + 
                                            "WHERE APPL_DT_ID = ?" +
                                            " AND HAZARD_ID =? AND AGENT_ID = ?");

            //	create insert prepared statement
            insertStmt = con.prepareStatement("INSERT INTO " + tablePrefix + VPECM_TOP_HAZARDS_TABLE + " " +
										"(APPL_DT_ID, HAZARD_ID, AGENT_ID, " +
										"TOTAL) " +
										"VALUES (?, ?, ?, ?)");
			
			try
			{
				// The update and insert batches run in one transaction, so either both commit or
				// neither does.
				synchronized(records)
				{
				
					Record reportRec = null;

					boolean autoCommit = con.getAutoCommit();
					con.setAutoCommit(false);

					// Every record is first tried as an UPDATE that adds its total to an existing
					// row. Rows with no match are inserted afterwards.
					for(Record record: records)
					{
	                    reportRec = record;
	
						updateStmt.setLong(1, reportRec.hazard.getTotal());
						updateStmt.setLong(2, reportRec.hazard.getDate().getId());
						updateStmt.setLong(3, reportRec.hazard.getHazard().getId());
						updateStmt.setLong(4, reportRec.hazard.getAgent().getId());
						
						updateStmt.addBatch();
					
					}
	
					// Update counts come back in batch order, so rvals[i] belongs to
					// records.get(i).
					int[] rvals = updateStmt.executeBatch();
	                    
					for (int i = 0; i < rvals.length; i++)
	                {
	                    // Only an update count of exactly 0 leads to an insert. A driver that
	                    // reports SUCCESS_NO_INFO (-2) is treated as having updated the row.
	                    if (rvals[i] == 0)
	                    {
	                        //
	                        // It was not updated. Therefore record does not exist. Insert it.
	                        //
	                    	reportRec = records.get(i);

							insertStmt.setLong(1, reportRec.hazard.getDate().getId());
	                        insertStmt.setLong(2, reportRec.hazard.getHazard().getId());
	                        insertStmt.setLong(3, reportRec.hazard.getAgent().getId());
	                        insertStmt.setLong(4, reportRec.hazard.getTotal());
	                        insertStmt.addBatch();
	                    }
	                }
					
	                insertStmt.executeBatch();
	                
					con.commit();
					con.setAutoCommit(autoCommit);
					// Totals are added to the stored values, so each record must be written only
					// once. The buffer is cleared only after the commit.
					records.clear();
				}
			}
		catch(SQLException e)
		{
			e.printStackTrace();
			
			// out to debug log
			SGMSUtil.debugOut("ECMTopHazardsDAO.flushRecords(): SQLException occured when executing: " + e.getMessage());
			// out to alert
			connPool.sendError(con,e);
			// Setting con to null after sendError drops the connection keeps the finally block from
			// freeing it.
			con = null;
			// dump failed records to file
			dumpFailedRecordsToFileAndClear(records, e.getMessage(), "ECM Top Hazards", topHazardsRecordsFields);
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			//	log the error into logmessages table
			ViewpointUtil.logError(e, "Exception in ", "flushRecords", "ECMTopHazardsDAO");
			
			// out to debug log
			SGMSUtil.debugOut("ECMTopHazardsDAO.flushRecords(): Exception - " + e.getMessage());
			
			// dump failed records to file
			dumpFailedRecordsToFileAndClear(records, e.getMessage(), "ECM Top Hazards", topHazardsRecordsFields);
						
		}
		finally
		{
			// Both statements are closed separately, so a failure closing one does not skip the
			// other or the connection release.
			if (updateStmt != null)
			{
				try {updateStmt.close();} catch (Exception ign) {}
			}
			if (insertStmt != null)
			{
				try {insertStmt.close();} catch (Exception ign) {}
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
		// Records are grouped by source data file name, one report table per file. Each table goes
		// to a report file named with UTC time to the second and that data file's name.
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
