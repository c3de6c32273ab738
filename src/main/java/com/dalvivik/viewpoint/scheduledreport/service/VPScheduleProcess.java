/*
 * Processes one email/archive report schedule, a row of the vp_email_receivers table, on a worker
 * thread that puts itself back into its handler agent's queue when done. run() takes the
 * connection pool, table prefix and logs manager; doProcessing() checks the row is eligible, marks
 * it in process, and performEmailAndArchiveTasks() loads its columns into a map.
 * emailAndArchiveReports() then builds each report through a web-server URL, the ReportBuilder API
 * or MonitorReportHandler, optionally zips, archives and mails the files, and records the result
 * on the row and in the logs. Afterwards the temporary reports, charts and cover logo are deleted,
 * the sent flag is set for scheduled runs, and the stored report dates are cleared. The static
 * m_nChartUsers counter, guarded by the class lock, keeps one processor from emptying the shared
 * charts folder while another is still generating.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.LogsManager;
import com.dalvivik.sgms.util.ConfigFileReaderUtil;
import com.dalvivik.sgms.util.ProductizationUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.SharedUtils;
import com.dalvivik.viewpoint.reportbuilder.IConfigProvider;
import com.dalvivik.viewpoint.reportbuilder.ReportBuilder;
import com.dalvivik.viewpoint.reportbuilder.ReportUtils;
import com.dalvivik.viewpoint.reportbuilder.VPConfigProvider;
import com.dalvivik.viewpoint.reportbuilder.cdp.VPCDPConfigProvider;
import com.dalvivik.viewpoint.reportbuilder.sslvpn.VPSSLConfigProvider;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**

This class processes a single ViewPoint scheduled email/archive report.

Once you get the reference of the process, you can execute the following methods.<BR><BR>
   <b>setScheduleID(intScheduleID)</b><br>
      This call will set the scheduleID to be executed.<br>
<br>
*/

public class VPScheduleProcess implements Runnable
{
   /**
    * Index assigned by the creator of this processor; it is only used to tag log lines and is
    * returned by getProcessorIndex().
    */
   private int                      m_ProcessorIndex     = -1;
   /**
    * Supplies the operation type (scheduled or run now) read in doProcessing() and the queue run()
    * puts this processor back into.
    */
   private VPScheduleHandlerAgent	m_objHandlerAgent    = null;

   /**
    * Id of the vp_email_receivers row to process; 0 means none has been set, since setScheduleID()
    * ignores values that are not positive.
    */
   private int                      m_intScheduleID      = 0;


   /**
    * Set for each schedule in performEmailAndArchiveTasks() when DOC_FORMAT is "2", before any
    * other step; getAttachmentFileNames() and emailAndArchiveReports() read it, so it has to be
    * set before they run.
    */
   private boolean					m_isPDF				 = false;

   // Processes now building a report whose charts go into the shared charts folder.
   private static int				m_nChartUsers		 = 0;

   /**
    * Both stay null until run() fills them, so every query method here works only once the thread
    * has started; dbPrefix is prepended to each table name in the SQL.
    */
   private DataBaseConnectionPool dbpool = null;
   private String dbPrefix = null;

   /**
    * Writes the warning and informational log entries made by writeWarningMessage() and
    * writeLogManager().
    */
   private LogsManager logsManager = null;

   /* Log file path */
   private static String m_strLogFilePath  = ".."+File.separator+"Logs"+File.separator;
   public static String              m_strStdoutFile = null;
   public static PrintStream         m_objDebugStream = null;
   /* NAME OF THE LOG FILE */
   private static final String 		logFile="VPScheduledReport.log";
    /* Certain constants that are used in the process class */

   public static final String   DEF_NETMONITOR_RTM_NAME             = "NetMonitor";

    /**
     * Registered with each email package under allowed CSS link slots 0, 1 and 2 in
     * initEmailPackage().
     */
    private static final String CSS_PATH = "/reports/reports.css";
    private static final String VP_SRC_PATH = "Viewpoint";
    /**
     * Built once when the class loads, from the installDir setting, and ends with a separator, so
     * file names are simply appended. Every report is first written here; archiveReports() copies
     * from here when a custom folder is set, and verifyArchiveFolder() creates the folder if it is
     * missing.
     */
    public static final String DEFAULT_ARCHIVE_FOLDER = ConfigFileReaderUtil.getConfigValue("installDir")+
                      File.separator+"Viewpoint"+File.separator+"reports"+File.separator;


    /**
     * Creates a processor bound to its handler agent; the schedule id is given later through
     * setScheduleID().
     */
    public VPScheduleProcess(int index, VPScheduleHandlerAgent objHandlerAgent)
    {
       m_ProcessorIndex = index;
       m_objHandlerAgent = objHandlerAgent;
    }

    /**
     * Sets the index and, when positive, the schedule id; no handler agent is attached here, while
     * run() reads both the operation type and the return queue from that agent.
     */
    public VPScheduleProcess(int schedID, int index)
    {
       m_ProcessorIndex = index;
       setScheduleID(schedID);
    }

    /**
       It returns the index at which this scheduler processor was created
    */
    public int getProcessorIndex()
    {
       return m_ProcessorIndex;
    }

	/**
		Sets the schedule id to be processed.
	*/
	public void setScheduleID(int scheduleID)
	{
		// Zero and negative ids are ignored and the previous value is kept, so a fresh processor
		// stays at 0.
		if (scheduleID > 0)
		{
			m_intScheduleID = scheduleID;
		}
	}

	/**
		Gets the handler of this thread pool
	*/
	public VPScheduleHandlerAgent getScheduleHandlerAgent()
	{
			return m_objHandlerAgent;
	}

/**
		This is the run method that overrides the one in Runnable interface. Whenever
		a thread of this class starts, it will run the code written in here
	*/
    @Override
    public void run()
    {
       /* Get a reference of the connection pool and the table prefix */
       dbpool = DataBaseConnectionPool.getReference();
       // The pool, prefix and logs manager are fetched again on every run, before doProcessing()
       // issues any query.
       dbPrefix = DataBaseConnectionPool.getTablePrefix();
       logsManager = LogsManager.getReference(dbpool);

		// Any exception from processing is only logged, so control always reaches the step that
		// returns this processor to the queue.
		try
		{
			doProcessing();
		}
        catch (Exception e)
        {
           SGMSUtil.debugOut("VPScheduleProcessor["+m_ProcessorIndex+"].doProcessing() exception happened: "+e);
        }


		// Putting the processor back into the handler queue is what makes it available for the
		// next schedule; both an interruption and any other failure are only logged.
		try
		{
			//return this processor to the handler queue
			m_objHandlerAgent.getHandlerQueue().put(this);
			SGMSUtil.debugOut("VPScheduleProcessor["+m_ProcessorIndex+"].run(): --------- PUT ITSELF IN QUEUE",2);
		}
        catch (InterruptedException e)
        {
            e.printStackTrace();
            SGMSUtil.debugOut("VPScheduleProcessor["+m_ProcessorIndex+"].run(): Failed to put this thread in the thread pool queue map: "+e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SGMSUtil.debugOut("VPScheduleProcessor["+m_ProcessorIndex+"].run(): Failed to put this thread in the thread pool queue map: "+e);
        }
    }

	/**
	 * Decides whether the schedule may run. A matching row marked disabled is skipped; a matching
	 * row that is not disabled is flagged in process and processed; no match does nothing.
	 * Example: a scheduled run finds id 42 with issent 0, inprocess 0 and disabled 0, so inprocess
	 * becomes 1 and the reports are built.
	 */
	private void doProcessing()
		throws Exception
	{
		SGMSUtil.debugOut("VPScheduleProcess:doProcessing() - PROCESSING OF SCHEDULE ID: "+m_intScheduleID+" BEGIN");
		long profileStart = System.currentTimeMillis(); //for profiling
		long profileEnd = 0;
		String query = null;
		ResultSet rs=null;
		queryDatabase qryDB = null;
		boolean disabledFlag = false;
		boolean isScheduleIDInDB = false;

		// The id is read into a local once, so the rest of this run uses the same value.
		int theScheduleID = m_intScheduleID;

		try
		{
			qryDB = new queryDatabase(dbpool);

			//check for disabled flag to ensure that an email could be sent
			if (m_objHandlerAgent.m_typeOfOperation == ViewpointScheduler.TYPE_SCHEDULED)
			{
				// Scheduled runs also require issent = 0, so a schedule already sent is not picked
				// up again; both queries require inprocess = 0, so a row another processor has
				// marked returns nothing here.
				query = "SELECT id, disabled FROM "+dbPrefix+"vp_email_receivers";
				query += " WHERE is_disabled = 0 AND issent = 0 AND inprocess = 0 AND id = "+theScheduleID;

				SGMSUtil.debugOut("VPScheduleProcess:SchedulerTimer:run() TYPE_SCHEDULED - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query);
				// Any returned row proves the id exists and is enabled (is_disabled = 0); the
				// separate disabled column set to 1 then marks it to be skipped.
				while (rs.next())
				{
					int n = 1; //index for getInt()
					@SuppressWarnings("unused")
					int recID = rs.getInt(n++);
					int isDisabled = rs.getInt(n++);
					isScheduleIDInDB = true;
					if (isDisabled == 1)
					{
						disabledFlag = true;
					}
				}
			}
			else
			{
				// Run-now requests leave out the issent test, so a schedule that was already sent
				// can still be produced on demand.
				query = "SELECT id, disabled FROM "+dbPrefix+"vp_email_receivers";
				query += " WHERE is_disabled = 0 AND inprocess = 0 AND id = "+theScheduleID;

				SGMSUtil.debugOut("VPScheduleProcess:SchedulerTimer:run() TYPE_NOW - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query);
				while (rs.next())
				{
					int n = 1; //index for getInt()
					@SuppressWarnings("unused")
					int recID = rs.getInt(n++);
					int isDisabled = rs.getInt(n++);
					isScheduleIDInDB = true;
					if (isDisabled == 1)
					{
						disabledFlag = true;
					}
				}
			}
		}
		catch(SQLException se)
		{
			// A query failure is only logged; both flags stay false, so neither branch below runs
			// and nothing is processed.
			SGMSUtil.debugOut("VPScheduleProcess:doProcessing() - SQLException: "+se+"\n");
		}
		finally
		{
			// Closes the result set, its statement and the connection whether the query succeeded
			// or not.
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}

		//schedule is disabled, so skip it
		if (disabledFlag)
		{
			SGMSUtil.debugOut("VPScheduleProcess:doProcessing() - SCHEDULE ID "+m_intScheduleID+" IS IN PROCESS, SO SKIPPING IT");
		}
		else if (isScheduleIDInDB)
		{
			//schedule is not in process yet, so set the flag to indicate that it is picking it up and continue processing
			SGMSUtil.debugOut("VPScheduleProcess:doProcessing() - SCHEDULE ID "+m_intScheduleID+" IS NOT IN PROCESS, SO PICKING IT UP");
			// inprocess is set to 1 before any report is built, so the inprocess = 0 filter above
			// keeps other processors off this row while it is being worked on; if the update
			// throws, processing does not start.
			updateInProcessFlag(theScheduleID);
			//perform required email and archive tasks
			performEmailAndArchiveTasks(theScheduleID, m_objHandlerAgent.m_typeOfOperation);
		}

		// Elapsed time covers the check, the flag update and all email and archive work.
		profileEnd = System.currentTimeMillis();
		SGMSUtil.debugOut("PROCESSING TIME FOR SCHEDULE ID "+theScheduleID+": "+(profileEnd - profileStart)+" msecs");
	}

	/**
	 * Sets inprocess = 1, last_status 'Progress', clears last_error and stamps last_updated in
	 * UTC. Failures are rethrown, so doProcessing() stops before performEmailAndArchiveTasks() and
	 * run() logs the exception.
	 */
	private void updateInProcessFlag(int theScheduleId)
		throws Exception
	{
		SGMSUtil.debugOut("VPScheduleProcess:updateInProcessFlag() - FOR SCHEDULE ID: "+theScheduleId+" BEGIN");
		String sql = null;
		queryDatabase qryDB = null;
		try
		{
			//update inprocess=1 of the id in table
			qryDB = new queryDatabase(dbpool);
			sql = "UPDATE "+dbPrefix+"vp_email_receivers SET inprocess=1, last_status='" +"Progress"+ "', ";
			sql += "last_error='', "+"last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr()+" WHERE id = "+theScheduleId;
			SGMSUtil.debugOut("VPScheduleProcess:updateInProcessFlag() - printing query "+sql+"\n", 2);
			qryDB.updateQuery(sql);
		}
		catch(SQLException en)
    	{
			en.printStackTrace();
			throw en;
    	}
		catch(Exception e)
		{
	         SGMSUtil.debugOut("VPScheduleProcessor:updateInProcessFlag() - Exception caught while attempting to update the inprocess flag "+e+" Query\n "+sql);
			 throw e;
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.close();
			}
		}
		SGMSUtil.debugOut("VPScheduleProcess:updateInProcessFlag() - FOR SCHEDULE ID: "+theScheduleId+" END");

	}

	/**
	 * Loads the schedule row and the PDF or XML settings, decides which outputs are requested,
	 * generates and delivers the reports, then removes temporary files and updates the row. It
	 * returns early, leaving the sent flag and dates untouched, when the report type cannot be
	 * read or when no email, archive or XML output is requested.
	 */
	private void performEmailAndArchiveTasks(int theScheduleId, int typeOfOperation)
		throws Exception
	{
		SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - FOR SCHEDULE ID: "+theScheduleId+" BEGIN");

		// The debug level is refreshed from the debugLevel setting (default "0") for each
		// schedule; a value that is not a number throws here and run() logs it, after the row is
		// already marked in process.
		SGMSUtil.setDebugMode(Integer.parseInt((new SGMSUtil(dbpool)).getCosmoParam("debugLevel", "0")));

		//get all general information
		HashMap receiverDBParams = getScheduleParameters(theScheduleId);

		//get information for PDF generation
		String strDocFormat = (String)receiverDBParams.get("DOC_FORMAT");
		// DOC_FORMAT "2" selects PDF output; "1" is XML (see isXMLFlagSet()), and any other value
		// gives .mhtml files in getFileSettingsForReport().
		if (strDocFormat != null && strDocFormat.trim().equals("2"))
		{
			m_isPDF = true;
		}
		else
		{
			m_isPDF = false;
		}


		// After this block pdfParameters is never null: PDF gets cover, summary, detail and user
		// settings; XML gets only the screen list; other formats get an empty map. The cleanup
		// further down reads it in every case.
		Map<String,String> pdfParameters = null;

		if (m_isPDF)
		{
			pdfParameters = getPDFParameters(theScheduleId, false);
		}
		else
		// XML reports also need the report parameters
		if (strDocFormat != null && "1".equals(strDocFormat.trim()))
		{
			pdfParameters = getPDFParameters(theScheduleId, true);
		}
		else
		{
			pdfParameters = new HashMap<String,String>();
		}

		// An empty parameter map (no enabled row) or a non-numeric TYPE both give -1 and end
		// processing here.
		int typeOfReport = getTypeOfReport(receiverDBParams);
		if (typeOfReport == -1)
		{
			SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - Valid Type Of Report could not be obtained, returning from method.");
			return;
		}

		boolean isEmailFlagSet = isSendEmailFlagSet(receiverDBParams);
		boolean isArchiveFlagSet = isArchiveFlagSet(receiverDBParams);
		boolean isXMLReport = isXMLFlagSet(receiverDBParams);

		// With none of the three outputs requested nothing is generated, no status is written and
		// the row keeps inprocess = 1.
		if (isEmailFlagSet || isArchiveFlagSet || isXMLReport)
		{
			SGMSUtil.debugOut("=======================================================================");

			SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - FOR SCHEDULE ID: "+theScheduleId+" BEGIN\n");

			// A null result means emailAndArchiveReports() stopped early (NetMonitor disabled, no
			// email package, missing license, unreachable web server or a report that failed to
			// build), in which case no generated files are deleted here.
			Vector generatedFiles = emailAndArchiveReports(receiverDBParams, pdfParameters, typeOfOperation, isEmailFlagSet, isArchiveFlagSet, isXMLReport);

			SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - FOR SCHEDULE ID: "+theScheduleId+" processed successfully.\n");

			//delete generated report files
			if (generatedFiles != null)
			{
				// Deletes the reports, zip and chart images listed for removal; reports kept as
				// the default-folder archive were left off that list.
				deleteAllFiles(generatedFiles);
				SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - Files created for schedule "+theScheduleId+" deleted successfully. \n");
			}

			//delete chart files
			deleteTemporaryCharts();

			//delete cover page logo files
			String pdfSourcePath = "";
			// Holds the path of the temporary logo written by getPDFParameters(), or "" when no
			// logo row was found; the entry is removed so it does not remain in the parameters.
			String strCoverLogoPath = pdfParameters.get("TempCoverPageLogo");
			pdfParameters.remove("TempCoverPageLogo");
			// Example: a temp logo at /tmp/coverLogo12345.jpg gives the directory /tmp, and only
			// the file named coverLogo12345.jpg in it is deleted.
			if (strCoverLogoPath != null && strCoverLogoPath.length() > 1)
			{
				// Deletes this schedule's "coverLogo*" file in the temp file's directory, not
				// the ones written by other schedules.
				pdfSourcePath = strCoverLogoPath.substring(0,strCoverLogoPath.lastIndexOf(File.separatorChar));
				deleteTemporaryCoverLogos(pdfSourcePath, strCoverLogoPath);
			}

			// The id is taken from the SCHEDULE_ID column that was read back, not from the field;
			// an unreadable value gives 0.
			int intReceiverID = getScheduleID(receiverDBParams);


			// Only scheduled runs set issent, which makes the scheduled eligibility query skip the
			// row from then on; run-now requests leave issent unchanged.
			if (typeOfOperation == ViewpointScheduler.TYPE_SCHEDULED)
			{
				//set the isSent flag so that the schedule will not be sent again
				updateSentFlag(intReceiverID);
				SGMSUtil.debugOut("VPScheduleProcess:performEmailAndArchiveTasks() - Sent flag updated successfully \n");
			}

			// Runs for both operation types and clears date_of_report and report_end_date, so a
			// later run starts without the dates stored for this one.
			resetDates(intReceiverID);

			SGMSUtil.debugOut("===============================================================");
		}
	}

	/**
	 * Reads one enabled row into a map keyed by names such as EMAIL_TO_ADDRESS or DOC_FORMAT, with
	 * every value kept as a string. If no row matches, the map is returned empty; any failure is
	 * rethrown wrapped in an Exception with its cause.
	 */
	private HashMap getScheduleParameters(int theScheduleID)
		throws Exception
	{
		HashMap receiverDBParams = new HashMap();
		ResultSet rs=null;
		queryDatabase qryDB = null;

		try
		{
			qryDB = new queryDatabase(dbpool);

			//pick up the email which has to be sent
			String query = "SELECT id, emailaddr, smtpserver, fromemailaddr,";
			query += "type, firewall, subject, message, sgmsuser, isarchive, filedir, isemail, ";
			query += "issent, date_of_report, zip_reports, template_folder, report_end_date, single_file, ";
			query += "zip_pswd_flag, zip_pswd, doc_format, send_inline, reportname, filterlist, netMonitorType, netMonitorRTMType, domainID FROM "+dbPrefix+"vp_email_receivers";
			query += " WHERE is_disabled = 0 AND id = "+theScheduleID;

			SGMSUtil.debugOut("VPScheduleProcess:getScheduleParameters() - Printing query "+query+"\n", 2);
			rs = qryDB.runQuery(query);
			if (rs.next())
			{
				int i = 1; //index for getString()
				receiverDBParams.put("SCHEDULE_ID",rs.getString(i++));
				receiverDBParams.put("EMAIL_TO_ADDRESS",rs.getString(i++));
				receiverDBParams.put("SMTP_SERVER",rs.getString(i++));
				receiverDBParams.put("EMAIL_FROM_ADDRESS",rs.getString(i++));
				receiverDBParams.put("TYPE",rs.getString(i++));
				receiverDBParams.put("FIREWALL",rs.getString(i++));
				receiverDBParams.put("EMAIL_SUBJECT",rs.getString(i++));
				receiverDBParams.put("EMAIL_MESSAGE",rs.getString(i++));
				receiverDBParams.put("SGMS_USER_ID",rs.getString(i++));
				receiverDBParams.put("IS_ARCHIVE_FLAG",rs.getString(i++));
				receiverDBParams.put("FILE_LOCATION",rs.getString(i++));
				receiverDBParams.put("IS_EMAIL_FLAG",rs.getString(i++));
				receiverDBParams.put("IS_SENT_FLAG",rs.getString(i++));
				receiverDBParams.put("REPORT_DATE",rs.getString(i++));
				receiverDBParams.put("ZIP_FLAG",rs.getString(i++));
				receiverDBParams.put("TEMPLATE_FOLDER",rs.getString(i++));
				receiverDBParams.put("REPORT_END_DATE",rs.getString(i++));
				receiverDBParams.put("REPORTS_SINGLE_FILE",rs.getString(i++));
				receiverDBParams.put("ZIP_PSWD_FLAG",rs.getString(i++));
				receiverDBParams.put("ZIP_PSWD",rs.getString(i++));
				receiverDBParams.put("DOC_FORMAT",rs.getString(i++));
				receiverDBParams.put("SEND_INLINE",rs.getString(i++));
				receiverDBParams.put("REPORT_NAME",rs.getString(i++));
				receiverDBParams.put("FILTER_LIST", rs.getString(i++));
				// The NetMonitor type is read before EMAIL_MESSAGE is decoded because it decides
				// whether the message is decoded one extra time.
				String monitorType = rs.getString(i++);
				receiverDBParams.put("NET_MONITOR_TYPE", monitorType); //net monitor type
				// NetMonitor messages go through SGMSUtil.urlDecode() twice in total (here and
				// below), others once; a null message is replaced by a single space before
				// decoding.
				if (monitorType != null && monitorType.equals("1")) //this is a net monitor report
				{
					receiverDBParams.put("EMAIL_MESSAGE", SGMSUtil.urlDecode((String)receiverDBParams.get("EMAIL_MESSAGE")));
				}
				String strMessage = (String)receiverDBParams.get("EMAIL_MESSAGE");
				if(strMessage == null)
					strMessage = " ";
				receiverDBParams.put("EMAIL_MESSAGE", SGMSUtil.urlDecode(strMessage));
				// The last two columns are read after the message handling, still in select order,
				// so the index stays aligned.
				receiverDBParams.put("NET_MONITOR_RTM_TYPE", rs.getString(i++)); //net monitor rtm type
                receiverDBParams.put("SGMS_USER_DOMAIN",  rs.getString(i++));
			}
		}
		catch(SQLException se)
		{
			// A SQLException is caught by this first handler; any other failure is wrapped by the
			// next one, so callers always get a plain Exception with the cause attached.
			throw new Exception("VPScheduleProcess:getScheduleParameters() failed on the SQLException", se);
		}
		catch(Exception ex)
		{
			throw new Exception("VPScheduleProcess:getScheduleParameters() failed on the Exception", ex);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}

		return receiverDBParams;
	}

	/**
	 * Builds the report-builder parameter map from up to five queries for PDF (cover page, summary
	 * pages, detail ids, cover logo, user settings) or one for XML (screen ids). Failures are only
	 * logged, so the map returned may be partly filled; DetailPage is always present.
	 */
	private Map<String,String> getPDFParameters(int theScheduleID, boolean isXMLReport)
	{
		Map<String,String> pdfParameters = new HashMap<String,String>();
		ResultSet rs=null;
		queryDatabase qryDB = null;

		try
		{
			qryDB = new queryDatabase(dbpool);

			StringBuffer query = new StringBuffer();

			//the report always contains detail pages
			pdfParameters.put("DetailPage","true");

			if (!isXMLReport)
			{
				// Both stay -1 when no cover row is found; the detail query then looks for
				// profile_id = -1, and the logo query for id -1.
				int profileID = -1;
				int intCoverLogoID = -1;

				pdfParameters.put("CoverPage","true");
				query.append("SELECT profile_id, cover_logoid, cover_title, cover_title_fg, cover_title_bg, ");
				query.append("cover_subtitle, cover_subtitle_fg, cover_subtitle_bg ");
				query.append("FROM "+dbPrefix+"vp_email_receivers ");
				query.append("WHERE is_disabled = 0 AND id = "+theScheduleID);
				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():CoverPage - Printing query " + query + "\n", 2);

				rs = qryDB.runQuery(query.toString());
				String strEmpty = "";
				if (rs.next())
				{
					int i = 1; //index for getXXX() methods
					profileID = rs.getInt(i++);
					intCoverLogoID = rs.getInt(i++);
					strEmpty = "";
					// Each getString(i++) == null test moves the index on, so getString(i-1)
					// re-reads the same column for decoding; a null title or subtitle becomes an
					// empty string, while color columns are prefixed with "#".
					pdfParameters.put("CoverPageTitle", rs.getString(i++) == null ? strEmpty : URLDecoder.decode(rs.getString(i-1),"UTF-8"));
					pdfParameters.put("CoverPageTitleFGColor", "#"+rs.getString(i++));
					pdfParameters.put("CoverPageTitleBGColor", "#"+rs.getString(i++));
					pdfParameters.put("CoverPageSubtitle", rs.getString(i++) == null ? strEmpty : URLDecoder.decode(rs.getString(i-1),"UTF-8"));
					pdfParameters.put("CoverPageSubtitleFGColor", "#"+rs.getString(i++));
					pdfParameters.put("CoverPageSubtitleBGColor", "#"+rs.getString(i++));
				}
				// The buffer is emptied and the previous result set closed before each new query,
				// because the same StringBuffer and queryDatabase are reused.
				query.setLength(0);//reset

				//summary page
				rs = qryDB.closeStatementAndRS(rs);
				// Summary rows come back in order_id order, and each key is suffixed with its
				// report id, so report 30 yields SummaryPageTitle30, SummaryPageTitleFGColor30 and
				// so on.
				query.append("SELECT report_id, summary_title, summary_title_fg, summary_title_bg, ");
				query.append("summary_desc, summary_desc_fg, summary_desc_bg ");
				query.append("FROM "+dbPrefix+"vp_email_summary ");
				query.append("WHERE receiver_id = "+theScheduleID+" ");
				query.append("ORDER BY order_id");
				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():SummaryPage - Printing query " + query + "\n", 2);
				rs = qryDB.runQuery(query.toString());
				strEmpty = "";
				List<Integer> reportIDs = new ArrayList<Integer>();
				while (rs.next())
				{
					int i = 1;	//starting index for getXXX() methods
					int reportID = rs.getInt(i++);
					reportIDs.add(reportID);
					pdfParameters.put("SummaryPageTitle"+reportID, rs.getString(i++)== null ? strEmpty : URLDecoder.decode(rs.getString(i-1),"UTF-8"));
					pdfParameters.put("SummaryPageTitleFGColor"+reportID, "#"+rs.getString(i++));
					pdfParameters.put("SummaryPageTitleBGColor"+reportID, "#"+rs.getString(i++));
					pdfParameters.put("SummaryPageDescription"+reportID, rs.getString(i++)== null ? strEmpty : URLDecoder.decode(rs.getString(i-1),"UTF-8"));
					pdfParameters.put("SummaryPageDescriptionFGColor"+reportID, "#"+rs.getString(i++));
					pdfParameters.put("SummaryPageDescriptionBGColor"+reportID, "#"+rs.getString(i++));
				}
				// Example: summary rows for reports 30 and 80 give SummaryReportIDList "30,80" and
				// SummaryPage "true"; no rows give an empty list and "false".
				pdfParameters.put("SummaryReportIDList",ReportUtils.convertListToString(reportIDs,","));
				if (reportIDs.size()>0)
				{
					pdfParameters.put("SummaryPage","true");
				}
				else
				{
					pdfParameters.put("SummaryPage","false");
				}
				query.setLength(0);		//reset

				rs = qryDB.closeStatementAndRS(rs);
				// Detail page ids come from the profile linked to the schedule, read with the
				// cover query above.
				query.append("SELECT report_id FROM "+dbPrefix+"vp_email_details ");
				query.append("WHERE profile_id="+profileID);
				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():DetailPage - Printing query " + query+ "\n", 2);

				rs = qryDB.runQuery(query.toString());
				StringBuffer detailIDList = new StringBuffer();
				while (rs.next())
				{
					int i = 1;	//starting index for getXXX() methods
					int reportID = rs.getInt(i++);
					detailIDList.append(reportID+",");
				}
				// Drops the trailing comma left by the loop, turning "10,30," into "10,30"; an
				// empty list stays "".
				if (detailIDList.length()>0)
				{
					detailIDList.deleteCharAt(detailIDList.length()-1); //Get rid of the last "," character
				}
				pdfParameters.put("DetailReportIDList",detailIDList.toString());

				query.setLength(0);		//reset
				detailIDList.setLength(0);
				rs = qryDB.closeStatementAndRS(rs);
				FileOutputStream output = null;
				String strImageName = "";
				// A non-zero cover_logoid picks that logo; 0 picks the logo marked isdefault = 1
				// for the schedule's domain through the subquery.
				if (intCoverLogoID != 0)
				{
					query.append("SELECT img_data FROM "+dbPrefix+"vp_email_logos WHERE id="+intCoverLogoID);
				}
				else
				{
					query.append("SELECT img_data FROM "+dbPrefix+"vp_email_logos where id =");
					query.append("(SELECT distinct l.id FROM "+dbPrefix+"vp_email_logos l, "+dbPrefix+"vp_email_receivers r ");
					query.append("WHERE l.domainID=r.domainID AND l.isdefault=1 AND r.id="+theScheduleID+")");
				}

				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():Cover Logo - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query.toString());
				if (rs != null)
				{
					if (rs.next())
					{
						//a unique temp file per run so that logos of parallel schedules are not overwritten
						File logoFile = File.createTempFile("coverLogo",".jpg");
						output = new FileOutputStream(logoFile);
						strImageName = logoFile.getAbsolutePath();
						byte[] imageData = rs.getBytes(1);
						if (output!=null)
						{
							output.write(imageData);
							output.close();
						}
					}
				}
				query.setLength(0);		//reset
				rs = qryDB.closeStatementAndRS(rs);
				// The temp path (or "") is kept under TempCoverPageLogo so
				// performEmailAndArchiveTasks() can delete the file afterwards; CoverPageLogo
				// falls back to cover_logo.gif in the install image folder when no logo was
				// written.
				pdfParameters.put("TempCoverPageLogo", strImageName);
				//fall back to the default cover logo
				if (strImageName == null || strImageName.length() == 0)
				{
					strImageName = ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "cover_logo.gif";
				}
				pdfParameters.put("CoverPageLogo", strImageName);
				// The footer logo is always the fixed footer_logo.gif from the install image
				// folder.
				pdfParameters.put("CoverPageFooterLogo", ReportUtils.getInstallDir()
						+ File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "footer_logo.gif");

				//get user settings for the parameters
				query.append("SELECT settings_num_sites, settings_num_users, settings_sites_by_users, settings_view_type, ");
				query.append("settings_chart_type, settings_sites_list, settings_num_items, settings_num_entries_per_item, ");
				query.append("settings_start_hour, settings_end_hour, enableWholenameIPSearch, filterlist, settings_src_interface, ");
				query.append("settings_dst_interface, enable_bidirectional ");
				query.append("FROM ");
				query.append(dbPrefix+"vp_email_receivers ");
				query.append("WHERE is_disabled = 0 AND id = "+theScheduleID);
				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():User settings - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query.toString());
				// The fifteen settings columns are mapped by position onto the user_setting_*
				// keys; if no enabled row matches, none of these keys are added.
				if (rs.next())
				{
					pdfParameters.put("user_setting_num_topsites", rs.getString(1));
					pdfParameters.put("user_setting_num_topusers", rs.getString(2));
					pdfParameters.put("user_setting_num_sitesbyusers", rs.getString(3));
					pdfParameters.put("user_setting_displayType", rs.getString(4));
					pdfParameters.put("user_setting_chartType", rs.getString(5));
					pdfParameters.put("user_setting_siteFilter", rs.getString(6));
					pdfParameters.put("user_setting_num_items", rs.getString(7));
					pdfParameters.put("user_setting_num_entriesperitem", rs.getString(8));
					pdfParameters.put("user_setting_startHour", rs.getString(9));
					pdfParameters.put("user_setting_endHour", rs.getString(10));
                    pdfParameters.put("user_setting_enableWholeSearch", rs.getString(11));
                    pdfParameters.put("user_setting_userFilter", rs.getString(12));
                    pdfParameters.put("user_setting_srcInterface",rs.getString(13));
                    pdfParameters.put("user_setting_dstInterface",rs.getString(14));
                    pdfParameters.put("user_setting_enableBidrectional",rs.getString(15));
				}
			}
			//xml type
			else
			{
				// XML reports take no cover or summary pages; the schedule's screen ids become
				// DetailReportIDList, e.g. screens 10 and 70 give "10,70".
				query.append("SELECT screen_id FROM "+dbPrefix+"vp_email_screens ");
				query.append("WHERE receiver_id= "+theScheduleID);
				SGMSUtil.debugOut("VPScheduleProcess:getPDFParameters():XML report - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query.toString());
				StringBuffer detailIDList = new StringBuffer("");
				while (rs.next())
				{
					detailIDList = detailIDList.append(rs.getInt(1)+",");
				}
				if (detailIDList.length()>0)
				{
					detailIDList.deleteCharAt(detailIDList.length()-1); //Get rid of the last "," character
				}
				pdfParameters.put("DetailReportIDList",detailIDList.toString());

				detailIDList = new StringBuffer();
				rs = qryDB.closeStatementAndRS(rs);
			}

		}
		catch(SQLException se)
		{
			// Database failures are only printed; the caller receives whatever entries were added
			// before the failure.
			se.printStackTrace();
		}
		catch(Exception ex)
		{
             SGMSUtil.debugOut("VPScheduleProcess:getTypeOfReportFromID() - Exception caught while trying to read type from vp_email_receivers "+ex);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}
		return pdfParameters;
	}
	/**
		It returns the type of report from a hash map of parameters returned by reading a table.
		This value can be between 0-8. If no value is obtained, then -1 is returned.
	*/
	public static int getTypeOfReport(HashMap params)
	{
		// Example: TYPE "4" gives 4; TYPE "10" is turned into 6, which files it as GlobalDaily and
		// sends it through the daily branch of getFileSettingsForReport(); a missing or
		// non-numeric TYPE gives -1.
		int typeOfReport = -1;
		if ((String)params.get("TYPE") != null)
		{
			String strType = (String)params.get("TYPE");
			try
			{
				typeOfReport = new Integer(strType);
				if (typeOfReport == 10)  typeOfReport = 6;
			}
			catch (Exception e)
			{
				typeOfReport = -1;
			}
		}

		return typeOfReport;
	}


	/**
	 * True only when IS_EMAIL_FLAG parses to exactly 1; a missing value, any other number or text
	 * that is not a number gives false.
	 */
	private boolean isSendEmailFlagSet(HashMap params)
	{
		boolean isEmailFlagSet = false;

		if ((String)params.get("IS_EMAIL_FLAG") != null)
		{
			String strEMailFlag = (String)params.get("IS_EMAIL_FLAG");
			try
			{
				int intFlagVal = new Integer(strEMailFlag).intValue();
				if (intFlagVal == 1)
				{
					isEmailFlagSet = true;
				}
			}
			catch (Exception e)
			{
				isEmailFlagSet = false;
			}
		}

		return isEmailFlagSet;
	}

	/**
	 * Same rule as the email flag, applied to IS_ARCHIVE_FLAG: only the integer 1 counts as set.
	 */
	private boolean isArchiveFlagSet(HashMap params)
	{
		boolean isArchiveFlagSet = false;

		if ((String)params.get("IS_ARCHIVE_FLAG") != null)
		{
			String strArchiveFlag = (String)params.get("IS_ARCHIVE_FLAG");
			try
			{
				int intFlagVal = new Integer(strArchiveFlag).intValue();
				if (intFlagVal == 1)
				{
					isArchiveFlagSet = true;
				}
			}
			catch (Exception e)
			{
				isArchiveFlagSet = false;
			}
		}

		return isArchiveFlagSet;
	}

	/**
	 * XML output is requested only when DOC_FORMAT parses to 1; unlike the PDF test in
	 * performEmailAndArchiveTasks(), the value is not trimmed first.
	 */
	private boolean isXMLFlagSet(HashMap params)
	{
		boolean isXMLFlagSet = false;

		if ((String)params.get("DOC_FORMAT") != null)
		{
			String strDocFormat = (String)params.get("DOC_FORMAT");
			try
			{
				int docFormat = new Integer(strDocFormat).intValue();
				if (docFormat == 1)
				{
					isXMLFlagSet = true;
				}
			}
			catch (Exception e)
			{
				isXMLFlagSet = false;
			}
		}

		return isXMLFlagSet;
	}

	/**
	 * Generates every report of the schedule and delivers it, returning the paths to delete
	 * afterwards, or null when processing stopped before or during generation. Steps: read flags
	 * and dates, check license and web server, list attachments, build each file, then zip,
	 * archive, mail and log. Any exception after the setup is logged as a failure and the files
	 * gathered so far are still returned.
	 */
	private Vector emailAndArchiveReports(HashMap receiverDBParams, Map<String,String> pdfParameters, int type, boolean isEMailFlagSet,
											boolean isArchiveFlagSet, boolean isXMLReport)
		throws Exception
	{
		Vector generatedFiles = new Vector();
		Vector filesToBeZipped = new Vector();
		HashMap generatedFileParams = null;
		int typeOfReport=0;
		String firewall = "";
		String userID = "";
		String domain = "";
		String viewID = "";
        boolean isSendInline = false;
		String fileLocation = "";
		String fileName = "";
		String scheduleDate = "";
		String templFolder = "";
		String finalMsg = "";
		Date reportDate = null;
		Date singleReportEndDate = null;
		int isZipFlag = 0;
		int isZipPswdFlag = 0;
		String zipPswd = "";
		String zipAttachment = "";
		String strReportName = "";
		String zipFileName = "";

        //NetMonitor report flag
        String vpNetMonitor = (String)receiverDBParams.get("NET_MONITOR_TYPE");
        // NET_MONITOR_TYPE "1" routes every report through MonitorReportHandler instead of the
        // screen URLs and the report builder.
        boolean isVPNetMonitor = (vpNetMonitor != null && vpNetMonitor.equals("1"));

		//do not process if NetMonitor type configuration is disabled
		if (isVPNetMonitor && !ProductizationUtil.getInstance().isMonitoringEnabled()) return null;

		int intReceiverID = getScheduleID(receiverDBParams);
		typeOfReport = getTypeOfReport(receiverDBParams);
		if ((String)receiverDBParams.get("FIREWALL")!=null)
		{
			firewall = (String)receiverDBParams.get("FIREWALL");
		}
		if ((String)receiverDBParams.get("SGMS_USER_ID")!=null)
		{
			userID = (String)receiverDBParams.get("SGMS_USER_ID");
		}
        if ((String)receiverDBParams.get("SGMS_USER_DOMAIN")!=null)
		{
            domain = (String)receiverDBParams.get("SGMS_USER_DOMAIN");
        }
		if ((String)receiverDBParams.get("FILE_LOCATION")!=null)
		{
			fileLocation = (String)receiverDBParams.get("FILE_LOCATION");
		}
		if ((String)receiverDBParams.get("ZIP_FLAG")!=null)
		{
			String strZipFlag = (String)receiverDBParams.get("ZIP_FLAG");
			// Only ZIP_FLAG "1" turns zipping on; any other value sends or archives the files one
			// by one.
			if (strZipFlag != null && strZipFlag.equals("1"))
			{
				isZipFlag = 1;
			}
		}
		// The monitor handler is obtained for every schedule but is only used when the schedule is
		// a NetMonitor one.
		MonitorReportHandler netMonRepHandler = MonitorReportHandler.getReference();

		//reload the summarizer values in memory
		(VpSummarizerSettings.getReference(dbpool)).reloadAllSettings();

		//for PDF the password protects the document instead of a zip file
		if ((String)receiverDBParams.get("ZIP_PSWD_FLAG")!=null)
        	{
            		String strZipPswdFlag = (String)receiverDBParams.get("ZIP_PSWD_FLAG");
    			if (strZipPswdFlag != null && strZipPswdFlag.equals("1"))
    			{
    			    // This unbraced if covers only the next statement: zip password protection is
    			    // switched on for non-PDF output only, while a PDF receives the password as
    			    // userPassword in pdfParameters and any zip of it stays unprotected.
    			    if(!m_isPDF)
    				isZipPswdFlag = 1;

    				if ((String)receiverDBParams.get("ZIP_PSWD")!=null)
    				{
    					zipPswd = (String)receiverDBParams.get("ZIP_PSWD");
    					if(m_isPDF)
    					{
    					    pdfParameters.put("userPassword", zipPswd);
    					}
    				}

    			}
        }

        if ((String)receiverDBParams.get("TEMPLATE_FOLDER")!=null)
		{
			templFolder = (String)receiverDBParams.get("TEMPLATE_FOLDER");
			// A template folder of a single space is stored to mean none and is treated as empty.
			if (templFolder.equals(" "))
			    templFolder="";
		}
		boolean isSingleFile = false;
		if ((String)receiverDBParams.get("REPORTS_SINGLE_FILE")!=null)
		{
			String strSingleFile = (String)receiverDBParams.get("REPORTS_SINGLE_FILE");
			if (strSingleFile != null && strSingleFile.equals("1"))
			{
				isSingleFile = true;
			}
		}

		if ((String)receiverDBParams.get("SEND_INLINE")!=null)
		{
			// Example: SEND_INLINE "1" with HTML output and single file gives inline mail; the
			// same flag with PDF output, or with separate files per screen, is turned off below.
			String strSendInline = (String)receiverDBParams.get("SEND_INLINE");
			if (strSendInline != null && strSendInline.equals("1"))
			{
				isSendInline = true;
			}
			isSendInline = isSendInline && !m_isPDF;
		}

		if (!isSingleFile)
		{
			isSendInline = false;
		}

		if ((String)receiverDBParams.get("REPORT_DATE")!=null)
		{
			scheduleDate = (String)receiverDBParams.get("REPORT_DATE");
		}
		// Dates are parsed from month/day/year text by getDateObject(); empty or unparsable values
		// leave null for the date helpers to work from.
		if (scheduleDate != null && !scheduleDate.equals("")){
			reportDate = getDateObject(scheduleDate);
		}
		String strSingleReportEndDate = "";
		if ((String)receiverDBParams.get("REPORT_END_DATE")!=null)
		{
			strSingleReportEndDate = (String)receiverDBParams.get("REPORT_END_DATE");
		}
		if (strSingleReportEndDate != null && !strSingleReportEndDate.equals("")){
			singleReportEndDate = getDateObject(strSingleReportEndDate);
		}


		//verify to check if the path is a valid path, if not set the filepath to empty string
		verifyArchiveFolder(DEFAULT_ARCHIVE_FOLDER, true);
		// The default folder is created if missing; a custom folder that does not exist or is not
		// a directory is replaced by "", meaning the default folder.
		if (!verifyArchiveFolder(fileLocation, false))
		{
			fileLocation = "";
		}

		//On appliances only the default archive folder is used
		if (SharedUtils.isAppliance())
		{
			// On an appliance any custom folder is dropped, so archiving always uses the default
			// folder.
			fileLocation = "";
		}

		strReportName = (String)receiverDBParams.get("REPORT_NAME");

		Vector attachmentFiles = null;
		String URLCompletePath = "";

		String archiveFileName = "";
		boolean isArchived = false;
		String scheduleInfo = "";
		String zipPath = "";
		// Prefix for the warnings written when a screen is skipped for lack of data.
		scheduleInfo = "Email/Archive Schedule ID "+intReceiverID+": ";

		try
		{
			//setting generalparameters
			BaseEmailPackage bEmailPkg = setEmailGeneralParameters(receiverDBParams);
			SGMSUtil.debugOut("VPScheduleProcess:emailAdArchiveReports() - setEmailGeneralParameters() done!!\n", 2);

			// setEmailGeneralParameters() always returns the package it creates, so this check
			// stops processing only if that package is null.
			if (bEmailPkg == null)
			{
				SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - emailPackage is null, stopping processing of this id "+intReceiverID+"\n");
				return null;
			}

			//check for license key for VPS unit
			if (ProductizationUtil.getInstance().isVPS() && (typeOfReport == 0 || typeOfReport == 1 || typeOfReport == 2 ))
			{
				//check for a valid VP license key
				if (!ViewpointUtil.isLicensedForVPS(firewall))
				{
					// Unit reports (types 0 to 2) on a VPS unit need a valid license; without one
					// the failure is written to the row and nothing is generated.
					logEmailArchiveXMLActions(intReceiverID, strReportName, type, false, "No Vaild ViewPoint License for unit.", false, false, false, false, "", "");
					return null;
				}
			}

			//check for the accessiblity of the web-server as a connection precaution
			if (!isVPNetMonitor && !m_isPDF)
			{
				// Checked only for non-NetMonitor, non-PDF schedules, which includes XML. The port
				// setting has no default here, so a value that is not a number throws and ends in
				// the catch at the end of this method.
				String r_script_name = "/sgms/login.jsp";
				String webServerIP = (new SGMSUtil(dbpool)).getCosmoParam("webserverIP", "127.0.0.1").trim();
				String wbPort = (new SGMSUtil(dbpool)).getCosmoParam("webserverPort").trim();
				String protocol = (new SGMSUtil(dbpool)).getCosmoParam("webserverProtocol").trim();
                                if (!bEmailPkg.testWebServerAccess(protocol, webServerIP, Integer.parseInt(wbPort), r_script_name))
				{
					//web server is not accessible - stop the rest of the processing
					SGMSUtil.debugOut("VPScheduleProcess:emailAdArchiveReports() - Cannot access Web Server!!\n", 2);
					logEmailArchiveXMLActions(intReceiverID, strReportName, type, false, "The ViewPoint Scheduler process could not access the Web Server. (" + webServerIP + ", " + protocol +":" + wbPort +"). Please restart the services to resolve this issue", false, false, false, false, "", "");
					return null;
				}
			}

			//get view id for the user
			String encodedFirewall = URLEncoder.encode(firewall,"UTF-8");
			// The view id is "" when the user row is not found; it is passed on in the report URL
			// and in pdfParameters.
			viewID = getViewID(userID, domain);

			//Each element of the vector is an array of size two: the first item is the filename,
			//the second is the screen id.
			attachmentFiles = new Vector();
			// Each entry holds a file name base and an id: screen or report ids for per-screen
			// files, and a single entry with "0" (or the schedule id for NetMonitor) when all
			// screens go into one file.
			if (isSingleFile)
			{
				attachmentFiles = getAttachmentFileNameSingleFile(receiverDBParams, isVPNetMonitor);
			}
			else
			{
				attachmentFiles = getAttachmentFileNames(receiverDBParams, isVPNetMonitor, isXMLReport);
			}


			// One pass per attachment entry; a screen without data is skipped, but a failed
			// generation ends the whole schedule.
			for (int attachmentIndex =0; attachmentIndex < attachmentFiles.size(); attachmentIndex++)
			{
				String[] fileNameScreenID = (String[]) attachmentFiles.elementAt(attachmentIndex);
				String archiveFileNameTmp = fileNameScreenID[0];
				String tmpScrID = fileNameScreenID[1];
				Integer scrID = null;

				if (isVPNetMonitor)
				{
					//for real time monitor types get the parameters
					generatedFileParams = netMonRepHandler.getMonitorTypeFileSettingsForReport(receiverDBParams, pdfParameters, intReceiverID, type, typeOfReport, tmpScrID, encodedFirewall, archiveFileNameTmp, templFolder, reportDate, singleReportEndDate, isSingleFile,isXMLReport);
				}
				else
				{
					//For Normal screens
					scrID = new Integer(tmpScrID);
					// Returns the file name, URL path and XML name and path, or null when the
					// daily report has no data or a step throws.
					generatedFileParams = getFileSettingsForReport(receiverDBParams, pdfParameters, intReceiverID, type, typeOfReport, scrID, encodedFirewall, archiveFileNameTmp, templFolder, reportDate, singleReportEndDate, isSingleFile, isXMLReport);
				}

				SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - getFileSettingsForreport() done!!\n", 2);

				// A missing result, name or path is treated as "no data": a warning is logged, a
				// note is added to the mail text and the loop goes on with the next screen.
				if (generatedFileParams == null || (String)generatedFileParams.get("FILE_NAME")== null ||
					((String)generatedFileParams.get("FILE_NAME")).equals("") ||
					(String)generatedFileParams.get("FILE_PATH")== null ||
					((String)generatedFileParams.get("FILE_PATH")).equals(""))
				{
					//the report was skipped due to there being no data to report on.
					String titleData = "";
					if (isVPNetMonitor)	titleData = DEF_NETMONITOR_RTM_NAME;
					else 				titleData = getScreenName(scrID.intValue());
          // Example: screen 10 reads as "Bandwidth Summary" in the warning and in the note added
          // to the mail.
          titleData = titleData.replace('_',' ');
          String logMessage = "Skipping report [" + titleData + "] as no data exists for it.";
					String displayMessage = logMessage + " Either the data is not yet summarized or there is no activity for the day(s).";

					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Processing of ID "+intReceiverID+". "+displayMessage);

					writeWarningMessage("", "System",scheduleInfo+displayMessage,"", "DMN0000000000000000000000001");
					finalMsg += "<br>\n";
					finalMsg += "No data exists for the following report: "+titleData;

					continue;
				}

				fileName 				= (String)generatedFileParams.get("FILE_NAME");
				String filePath 		= (String)generatedFileParams.get("FILE_PATH");
				// Every report is generated under the default archive folder, and the email
				// package is given that path as its archive file name.
				archiveFileName = DEFAULT_ARCHIVE_FOLDER+fileName;
				SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Filepath of the report attachment " + archiveFileName + "\n", 2);
				bEmailPkg.setArchiveFileName(archiveFileName);

				// XML files are added in the XML branch below, once generated.
				if (isZipFlag != 0 && !isXMLReport)
				{
					filesToBeZipped.addElement(archiveFileName);
				}

				//email files
				if (isVPNetMonitor)
				{
					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - CompletePath " + filePath + "\n", 1);
					// NetMonitor PDF reports go through handlePDFReportsForMonitor(), other
					// NetMonitor formats through generateMonitorReport(); both return the
					// parameter map checked below.
					String monitorType = (String)receiverDBParams.get("NET_MONITOR_RTM_TYPE");
					if (m_isPDF)
					{
						generatedFileParams = netMonRepHandler.handlePDFReportsForMonitor(archiveFileName, tmpScrID, userID, domain, isSingleFile, false, monitorType, templFolder);
					}
					else
					{
						generatedFileParams = netMonRepHandler.generateMonitorReport(archiveFileName, tmpScrID,strReportName, userID, domain, monitorType, isSingleFile, isSendInline, false, m_isPDF);
					}
				}
				else
				{
					// The schedule's user, domain, view, firewall and id are appended as query
					// parameters to the report page path from getFileSettingsForReport(), for the
					// web server to render.
					URLCompletePath = filePath + "&scheduleuserid=" + userID + "&scheduledomainid=" + domain + "&scheduleviewid=" + viewID + "&schedulefwid=" + encodedFirewall;
					URLCompletePath += "&scheduleid="+intReceiverID;
					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - CompletePath " + URLCompletePath + "\n", 1);
                    // HTML reports are fetched from that URL by the email package; PDF and XML go
                    // to createPDFFile() after the same identity values are stored in
                    // pdfParameters, overwriting the ones from the previous screen.
                    if(!m_isPDF && !isXMLReport)
    					generatedFileParams = bEmailPkg.createArchiveFile(URLCompletePath, isSendInline, scrID);
    				else
					{
						pdfParameters.put("scheduleid", ""+intReceiverID);
						pdfParameters.put("schedulefwid",encodedFirewall);
						pdfParameters.put("scheduleuserid", userID);
						pdfParameters.put("scheduledomainid", domain);
						pdfParameters.put("scheduleviewid", viewID);
						pdfParameters.put("reportType", (String)receiverDBParams.get("TYPE"));
						generatedFileParams = createPDFFile(archiveFileName,pdfParameters,isXMLReport);
					}
				}

				String postSucceeded = "";
				if (generatedFileParams != null) postSucceeded = (String)(generatedFileParams.get("POST_SUCCEEDED"));

				// POST_SUCCEEDED must be present and neither "" nor "false". Otherwise the failure
				// is written to the row and null is returned, so performEmailAndArchiveTasks()
				// deletes none of the files made for earlier screens.
				if (generatedFileParams == null || postSucceeded == null || postSucceeded.equals("") || postSucceeded.equals("false"))
				{
					//cannot do anything but to stop processing and resume later
					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Could not generate report, returning...");
					String postMessage = (generatedFileParams == null) ? null : (String)(generatedFileParams.get("POST_MESSAGE"));
					if (postMessage == null) postMessage = "";
					logEmailArchiveXMLActions(intReceiverID, strReportName, type, false, postMessage, false, false, false, false, "", "");
					return null;
				}

				// XML files are added to the zip list here, after generation; NetMonitor XML is
				// completed by handleXMLReportsForMonitor().
				if (isXMLReport)
				{

					SGMSUtil.debugOut("VPScheduleProcess:generateXMLReports() - Filepath of the XML report  " + archiveFileName + "\n", 2);
					bEmailPkg.setArchiveFileName(archiveFileName);
					if (isZipFlag != 0)
					{
						filesToBeZipped.addElement(archiveFileName);
					}

					if (isVPNetMonitor)
					{
						String monitorType = (String)receiverDBParams.get("NET_MONITOR_RTM_TYPE");
						netMonRepHandler.handleXMLReportsForMonitor(userID,domain,tmpScrID,archiveFileName,m_isPDF,isSingleFile,monitorType);
					}

					// Deletion rule: with archiving to the default folder, the file is kept as the
					// archive unless it was zipped; in every other case it is queued for deletion
					// after sending or copying. Example: archive on, no custom folder, no zip
					// leaves the file in the default folder.
					if (isArchiveFlagSet && fileLocation.equals(""))
					{
						//archived in the default folder; delete it only when it has been zipped
						if (isZipFlag == 1)
						{
							generatedFiles.addElement(archiveFileName);
						}
					}
					else
					{
						//add this to delete vector if it is not being archived or needs to be mailed
						generatedFiles.addElement(archiveFileName);
					}

					//archive files
					if (isArchiveFlagSet && isZipFlag == 0)
					{
						if (fileLocation != null && !fileLocation.equals(""))
						{
							//Archive the files only if it has a valid filepath other than the installdir/Viewpoint/reports
							isArchived = archiveReports(fileName, DEFAULT_ARCHIVE_FOLDER, fileLocation);
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+archiveFileName+" archived successfully? "+isArchived+"\n");
						}
						else if (fileLocation != null && fileLocation.equals(""))
						{
							//file location is not given, so assuming default and this report is successfully saved
							isArchived = true;
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+archiveFileName+" archived successfully (to default folder)? "+isArchived+"\n");
						}
					}

					//Attach file if there are no zip files
					if (isZipFlag == 0)
					{
						bEmailPkg.addAttachedFile(archiveFileName);
					}
				}

				// Same deletion and archive rules as for XML above, plus the choice between an
				// inline body and an attachment.
				if (!isXMLReport)
				{
					if (isArchiveFlagSet && fileLocation.equals(""))
					{
						//archived in the default folder; delete it only when it has been zipped
						if (isZipFlag == 1)
						{
							generatedFiles.addElement(archiveFileName);
						}
					}
					else
					{
						//add this to delete vector if it is not being archived or needs to be mailed
						generatedFiles.addElement(archiveFileName);
					}

					//archive files
					if (isArchiveFlagSet && isZipFlag == 0)
					{
						if (fileLocation != null && !fileLocation.equals(""))
						{
							//Archive the files only if it has a valid filepath other than the installdir/Viewpoint/reports
							isArchived = archiveReports(fileName, DEFAULT_ARCHIVE_FOLDER, fileLocation);
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+fileName+" archived successfully? "+isArchived+"\n");
						}
						else if (fileLocation != null && fileLocation.equals(""))
						{
							//file location is not given, so assuming default and this report is successfully saved
							isArchived = true;
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+fileName+" archived successfully (to default folder)? "+isArchived+"\n");
						}
					}

					//Attach file if there are no zip files
					if (isZipFlag == 0)
					{
						// Inline mail puts the generated page CONTENTS into the message body
						// together with the schedule's text; NetMonitor pages also pass their
						// IMAGE_LIST so the images can be embedded.
						if (isSendInline)
						{
							String textMessage  = "";
							String pageContents = "";
							if ((String)receiverDBParams.get("EMAIL_MESSAGE")!=null)
							{
								textMessage = (String)receiverDBParams.get("EMAIL_MESSAGE");
							}
							if ((String)generatedFileParams.get("CONTENTS")!=null)
							{
								pageContents = (String)generatedFileParams.get("CONTENTS");
							}

							if (isVPNetMonitor)
							{
								Vector vectImageList = null;
								if ((Vector)generatedFileParams.get("IMAGE_LIST") !=null)
								{
									vectImageList = (Vector)generatedFileParams.get("IMAGE_LIST");
								}
								bEmailPkg.addAttachedFileInline(pageContents, textMessage, vectImageList);
							}
							else
							{
								bEmailPkg.addAttachedFileInline(pageContents, textMessage);
							}
						}
						else
						{
							bEmailPkg.addAttachedFile(archiveFileName);
						}
					}
				}

				//add chart images to the delete list
				if (generatedFileParams != null)
				{
					// Chart images listed by the generator are queued for deletion together with
					// the reports.
					Vector tempImageLocationList = (Vector)generatedFileParams.get("IMAGE_LOCATION_LIST");
					for (int i = 0; tempImageLocationList != null && i < tempImageLocationList.size(); i++)
					{
						generatedFiles.addElement((String)tempImageLocationList.elementAt(i));
					}
				}
			}//end for through all reports in the selected screens

			// Stays true unless the unprotected zip call reports failure; the password-protected
			// call returns no result, so it is assumed to succeed.
			boolean isZipCreated = true;

			if (isZipFlag != 0)
			{
				//get filename, get filepath, set attachment, add attachment to delete
				zipFileName = getZipFileName(typeOfReport, firewall, userID, isVPNetMonitor, domain);
				zipAttachment = zipFileName;
				zipPath = DEFAULT_ARCHIVE_FOLDER+zipAttachment;

				//password protect zipped files
				if (isZipPswdFlag != 0)
				{
					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Password protecting zip file for schedule");
					ViewpointUtil.zipFilesPasswordProtected(zipPath, filesToBeZipped,zipPswd);
				}
				else
				{
					isZipCreated = ViewpointUtil.zipFiles(zipPath, filesToBeZipped, true);
				}

				if (isZipCreated)
				{
					if (isArchiveFlagSet)
					{
						if (fileLocation != null && !fileLocation.equals(""))
						{
							//Archive the files only if it has a valid filepath other than the installdir/Viewpoint/reports
							isArchived = archiveReports(zipFileName, DEFAULT_ARCHIVE_FOLDER, fileLocation);
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+zipFileName+" archived successfully? "+isArchived+"\n");
						}
						else if (fileLocation != null && fileLocation.equals(""))
						{
							//file location is not given, so assuming default and this report is successfully saved
							isArchived = true;
							SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports - Report "+zipFileName+" archived successfully (to default folder)? "+isArchived+"\n");
						}
					}

					// The zip is deleted afterwards unless it is the archive kept in the default
					// folder.
					if (!isArchiveFlagSet || !fileLocation.equals(""))
					{
						//add this to delete since it is not kept in the default archive folder
						generatedFiles.addElement(zipPath);
					}
				}
			}

			String sendMailMsg = "";
			String archiveReportMsg = "";
			boolean isEmailed = false;

			if (isZipCreated)
			{
				if (isEMailFlagSet)
				{
					if (isZipFlag != 0)
					{
						bEmailPkg.setArchiveFileName(zipPath);
						bEmailPkg.addAttachedFile(zipPath);
					}

					// The notes about screens skipped for lack of data are appended to the mail
					// text.
					if (!finalMsg.equals(""))
					{
						bEmailPkg.addMailMessageAdditionalInfo(finalMsg);
					}


					//perform send mail and check exceptions in the mail message
					sendMailMsg = bEmailPkg.sendMail(isSendInline);
					SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Message returned by the SendMail method "+sendMailMsg+"\n");
					// The mail counts as sent unless the returned message contains "Email Failed".
					if (sendMailMsg.indexOf("Email Failed") == -1)
					{
						isEmailed = true;
					}
				}

				// isArchived stays false when archiving was requested but no file was archived,
				// including when every screen was skipped.
				if (isArchiveFlagSet)
				{
					if (isArchived)
					{
						archiveReportMsg = "Reports archived successfully.";
					}
					else
					{
						archiveReportMsg = "Reports could not be archived to the specified folder.";
					}
				}

				// The overall status is recomputed by logEmailArchiveXMLActions(), which turns it
				// into a failure when a requested email or archive did not happen.
				logEmailArchiveXMLActions(intReceiverID, strReportName, type, true, "", isEMailFlagSet, isArchiveFlagSet, isEmailed, isArchived, sendMailMsg, archiveReportMsg);
			}//end isZipCreated

			else
			{
				// Reached only when an unprotected zip could not be created; both requested
				// outputs are logged as failed.
				logEmailArchiveXMLActions(intReceiverID, strReportName, type, false, "", isEMailFlagSet, isArchiveFlagSet, isEmailed, isArchived, "Reports could not be emailed either due to problems creating a reports zipped file or there were no report files to be emailed.", "Reports could not be archived either due to problems creating a reports zipped file or there were no report files to be archived.");
			}
		} catch(Exception e)
		{
			// The failure is recorded, and the files created so far are still returned, so they
			// get deleted.
			SGMSUtil.debugOut("VPScheduleProcess:emailAndArchiveReports() - Exception caught, printing exception "+e);
			e.printStackTrace();
			logEmailArchiveXMLActions(intReceiverID, strReportName, type, false, e.toString(), false, false, false, false, "", "");
		}

		return generatedFiles;
	}

	/**
	 * calls report builder API to create PDF
	 * @param pdfTarget			location of the saved PDF file
	 * @param pdfParameters		map of PDF parameters
	 * @param isXML				true to generate XML instead of PDF
	 * @return map with POST_SUCCEEDED and POST_MESSAGE entries
	 */
	private HashMap createPDFFile(String pdfTarget,Map<String,String> pdfParameters,boolean isXML)
	{
		// Holds POST_SUCCEEDED and POST_MESSAGE, the keys emailAndArchiveReports() tests after
		// each report.
		HashMap pdfReponseParams = new HashMap();

		try
		{
			// Only with the Gen2 summarizer is a file built; otherwise nothing is generated and
			// the result below reports Gen 1 as unsupported.
			if (ViewpointUtil.isSummarizerGen2()) {
        // The appliance type is derived from the firewall serial stored under schedulefwid and
        // chooses the configuration provider: 2 and 4 SSL, 3 CDP, anything else the standard one.
        int type = ReportUtils.getApplianceTypeFromSerial(pdfParameters.get("schedulefwid"));
        IConfigProvider configProvider;
        // Target type 1 produces XML and 2 produces PDF at the pdfTarget path.
        int targetType = isXML ? 1 : 2;
        // appliance types 2 and 4 use the SSL provider, 3 the CDP provider
        switch (type) {
        case 2:
        case 4:
          configProvider = new VPSSLConfigProvider(targetType, pdfTarget, null);
          break;
        case 3:
          configProvider = new VPCDPConfigProvider(targetType, pdfTarget, null);
          break;
        default:
          configProvider = new VPConfigProvider(targetType, pdfTarget, null);
          break;
      }
        pdfParameters.put("TypeOfUnit", String.valueOf(type));
        // The counter is changed under the class lock, the same monitor the static synchronized
        // deleteTemporaryCharts() holds, so the charts folder is not emptied while this report is
        // being built; the finally block lowers it even when generation throws.
        synchronized (VPScheduleProcess.class) { m_nChartUsers++; }
        try {
			  ReportBuilder.getInstance().generateReport(pdfParameters, configProvider);
        } finally {
          synchronized (VPScheduleProcess.class) { m_nChartUsers--; }
        }
			}
		}
		catch (Exception exc){
      // A generation failure is reported as POST_SUCCEEDED "false" with a message naming XML or
      // PDF, which makes the caller stop the schedule.
      SGMSUtil.debugOut("\n====> VPScheduleProcess: createPDFFile("+pdfTarget+") - Exception: "+exc+"\n",3);
			SGMSUtil.printStackTrace(exc);
      exc.printStackTrace();
      pdfReponseParams.put("POST_SUCCEEDED", "false");
      pdfReponseParams.put("POST_MESSAGE", "Failed to generate " + (isXML ? "XML" : "PDF") + " file");
      return pdfReponseParams;
    }


		if (ViewpointUtil.isSummarizerGen2()){
      pdfReponseParams.put("POST_SUCCEEDED", "true");
      pdfReponseParams.put("POST_MESSAGE", "Success");
    }else{
      pdfReponseParams.put("POST_SUCCEEDED", "false");
      pdfReponseParams.put("POST_MESSAGE", "PDF report does not support Gen 1 mode.");
    }
    return pdfReponseParams;
  }

	/**
	 * Trims each path, deletes the file if it exists and ignores the delete result; a null list
	 * returns at once.
	 */
	private void deleteAllFiles(Vector filesToBeDeleted)
	{
		SGMSUtil.debugOut("VPScheduleProcess:deleteAllFiles() - BEGIN\n");
		String strFilePath = "";
		File objFile = null;
		if (filesToBeDeleted == null) return;

		//loop thru a vector containing report paths and delete them
		for (int i = 0; i < filesToBeDeleted.size(); i++)
		{
			strFilePath = ((String) filesToBeDeleted.elementAt(i)).trim();
			objFile = new File(strFilePath);
			if (objFile.exists())
			{
				objFile.delete();
				SGMSUtil.debugOut("VPScheduleProcess:deleteAllFiles() - File "+strFilePath+" has been deleted\n", 3);
			}
			objFile = null;
		}
		SGMSUtil.debugOut("VPScheduleProcess:deleteAllFiles() - END\n");
	}

	/**
	 * Empties the entire charts folder, not only this schedule's charts, but only while no other
	 * process is building a report; the last one to finish empties it.
	 */
	private static synchronized void deleteTemporaryCharts()
	{
		SGMSUtil.debugOut("VPScheduleProcess:deleteTemporaryCharts() - BEGIN\n");
		// Uses the shared charts path under the install directory, not a folder owned by this
		// schedule.
		File objFile = new File(ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_CHARTS_PATH);
		// Files are removed only when no process is inside report generation; the counter is read
		// while holding the lock it is updated under.
		if (objFile.exists() && m_nChartUsers == 0)
		{
			File[] listFiles = objFile.listFiles();

			for (int i = 0; i < listFiles.length; i++)
			{
				listFiles[i].delete();
			}
		}
		SGMSUtil.debugOut("VPScheduleProcess:deleteTemporaryCharts() - END\n");
	}


	/**
	 * Deletes only the file in the given directory that starts with "coverLogo" and has the same
	 * name as the temp logo, leaving the logos written by other schedules in place.
	 */
	private static void deleteTemporaryCoverLogos(String strCoverPageLogoPath, String strTempLogoPath)
	{
		SGMSUtil.debugOut("VPScheduleProcess:deleteTemporaryCoverLogos() - BEGIN\n");
		File objFile = new File(strCoverPageLogoPath);
		if (objFile.exists())
		{
			File[] listFiles = objFile.listFiles();
			for (int i = 0; i < listFiles.length; i++)
			{
				if (listFiles[i].isFile() && listFiles[i].getName().startsWith("coverLogo") && listFiles[i].getName().equals(new File(strTempLogoPath).getName()))
				{
					listFiles[i].delete();
				}
			}
		}
		SGMSUtil.debugOut("VPScheduleProcess:deleteTemporaryCoverLogos() - END\n");
	}

	/**
	 * Returns 0 when SCHEDULE_ID is missing or not a number; callers then update or name nothing
	 * under a real id.
	 */
	public static int getScheduleID(HashMap params)
	{
		int scheduleID = 0;

		if ((String)params.get("SCHEDULE_ID") != null)
		{
			String strScheduleID = (String)params.get("SCHEDULE_ID");
			try
			{
				scheduleID = new Integer(strScheduleID);
			}
			catch (Exception e)
			{
				scheduleID = 0;
			}
		}

		return scheduleID;
	}

	/**
	 * Sets issent = 1 and stamps last_updated in UTC; failures are only logged, so processing
	 * carries on and the row may still match later scheduled checks.
	 */
	private void updateSentFlag(int theScheduleID)
	{
		String sql = null;
		queryDatabase qryDB = null;
		try
		{
			qryDB = new queryDatabase(dbpool);
			sql = "UPDATE "+dbPrefix+"vp_email_receivers SET issent=1, last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr()+" WHERE id = "+theScheduleID;
			SGMSUtil.debugOut("VPScheduleProcess:updateSentFlag - printing query "+sql+"\n", 2);
			qryDB.updateQuery(sql);
			qryDB.close();
		}
		catch(SQLException en)
    	{
			en.printStackTrace();
    	}
		catch(Exception e)
		{
         SGMSUtil.debugOut("VPScheduleProcess:updateSentFlag - Exception caught while attempting to update the issent flag "+e+" Query\n "+sql);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.close();
			}
		}
	}

	/**
	 * Clears both stored report dates and stamps last_updated; errors are only logged.
	 */
	private void resetDates(int theScheduleID)
	{
		String sql = null;
		queryDatabase qryDB = null;
		try
		{
			qryDB = new queryDatabase(dbpool);
			sql = "UPDATE "+dbPrefix+"vp_email_receivers SET date_of_report='', report_end_date='', last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr()+" WHERE id = "+theScheduleID;
			SGMSUtil.debugOut("VPScheduleProcess:resetDates() - printing query "+sql+"\n", 2);
			qryDB.updateQuery(sql);
		}
		catch(SQLException en)
    	{
			en.printStackTrace();
    	}
		catch(Exception e)
		{
         SGMSUtil.debugOut("VPScheduleProcess:resetDates() - Exception caught while attempting to reset dates "+e+" Query\n "+sql);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.close();
			}
		}
	}

	/**
	 * Parses month/day/year text such as "MM/DD/YYYY" into a Date at local midnight. Text shorter
	 * than eight characters, without two slashes or with parts that are not numbers gives null.
	 */
	private Date getDateObject(String strDate)
	{
		Date dtReportDate = null;
		if (strDate != null && !strDate.equals("") && strDate.length() >= 8)
		{
			try
			{
				int startIndex = 0;
				int endIndex = strDate.indexOf("/");
				String strMonth = strDate.substring(startIndex,endIndex);
				strDate = strDate.substring(endIndex+1,strDate.length());
				endIndex = strDate.indexOf("/");
				String strDay = strDate.substring(startIndex,endIndex);
				startIndex = endIndex+1;
				String strYear = strDate.substring(startIndex,strDate.length());
				// Calendar months start at 0, so month text "3" becomes 2.
				GregorianCalendar objCal = new GregorianCalendar(new Integer(strYear).intValue(), new Integer(strMonth).intValue()-1, new Integer(strDay).intValue());
				dtReportDate = objCal.getTime();
			}
			catch(Exception e)
			{
				dtReportDate = null;
				SGMSUtil.debugOut("VPScheduleProcess:getDateObject()-Exception converting string to a Date object "+e);
			}
		}
		return dtReportDate;

	}

	/**
	 * Returns true for an existing directory. Otherwise, with createDir the last path level is
	 * created and true is returned whatever mkdir does; without it, false.
	 */
	public static boolean verifyArchiveFolder(String strArchiveFolder, boolean createDir)
	{
		//return true if it can be used, false otherwise.
		SGMSUtil.debugOut("VPScheduleProcess:verifyArchiveFolder() - begin\n", 2);
		boolean canUseFolder = true;
		File objFile = new File(strArchiveFolder);
		if (!objFile.exists() || !objFile.isDirectory())
		{
			if (createDir)
			{
				objFile.mkdir();
			}
			else
			{
				canUseFolder = false;
			}
		}

		return canUseFolder;
	}


	/**
	 * Fills a fresh email package from the schedule: one recipient, one sender, one SMTP server,
	 * subject and message. The to and from addresses are set only when they are non-empty; the
	 * SMTP server is set whenever present.
	 */
	private BaseEmailPackage setEmailGeneralParameters(HashMap params)
	{
		BaseEmailPackage bEmailPkg = initEmailPackage();
		bEmailPkg.clearAttachedFile();

		if ((String)params.get("EMAIL_TO_ADDRESS")!=null)
		{
			String strAddress = (String)params.get("EMAIL_TO_ADDRESS");
			if (strAddress != null && !strAddress.equals(""))
			{
				String[] addresses = new String[1];
				addresses[0] = strAddress;
				bEmailPkg.setToAddress(addresses);
			}
		}
		if ((String)params.get("EMAIL_FROM_ADDRESS")!=null)
		{
			String strAddress = (String)params.get("EMAIL_FROM_ADDRESS");
			if (strAddress != null && !strAddress.equals(""))
			{
				String[] addresses = new String[1];
				addresses[0] = strAddress;
				bEmailPkg.setFromAddress(addresses);
			}
		}
		if ((String)params.get("SMTP_SERVER")!=null)
		{
			String strSMTPServer = (String)params.get("SMTP_SERVER");
			String[] smtpServers = new String[1];
			smtpServers[0] = strSMTPServer;
			bEmailPkg.setMailServer(smtpServers);
		}
		if ((String)params.get("EMAIL_SUBJECT")!=null)
		{
			bEmailPkg.setMailSubject((String)params.get("EMAIL_SUBJECT"));
		}
		if ((String)params.get("EMAIL_MESSAGE")!=null)
		{

			bEmailPkg.addMailMessage((String)params.get("EMAIL_MESSAGE"));
		}
		return bEmailPkg;
	}

	/**
	 * Looks up the user's view id by user id and domain, with quotes doubled; "" when no row
	 * matches or the query fails.
	 */
	private String getViewID(String strID, String domainID)
	{
		queryDatabase qryDB = null;
		ResultSet rs = null;
		String strViewID = "";
		try
		{
			qryDB = new queryDatabase(dbpool);
			String query = "SELECT VIEW_ID FROM "+dbPrefix+"USERS WHERE ";
			query += "ID='"+escapeQuotes(strID)+"' AND domainID = '" + escapeQuotes(domainID)+ "'";
			SGMSUtil.debugOut("VPScheduleProcess:getViewID - Printing query " + query+"\n", 2);
			rs = qryDB.runQuery(query);
			if (rs.next())
			{
				strViewID = rs.getString(1);
			}
		}
		catch (SQLException en)
		{
			en.printStackTrace();
		}
		catch (Exception e)
		{
			SGMSUtil.debugOut("VPScheduleProcess:getViewID - Exception getting the view id "+e);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}

		}

		return strViewID;

	}
	/**
		It tries to archive in destination if it already exists in srcfilepath.
		Returns true if the source file exists or no destination is given.
	*/
	private boolean archiveReports(String srcfileName, String srcfilePath, String destinationPath)
	{
		// No destination counts as archived, since the file already sits in the default folder.
		if (destinationPath == null || destinationPath.equals("")) return true; //destination path not specified

		boolean isFileArchived = false;
		File objFile = new File(srcfilePath+srcfileName);
		File objNewFile = null;
		if (objFile.exists())
		{
			//originalFile exists, so archive it
			isFileArchived = true;
			if (destinationPath != null)
			{
				// Forward slashes are converted to the platform separator so stored paths work on
				// Windows as well.
				destinationPath = destinationPath.trim().replace('/',File.separatorChar);

				File objDestFolder = new File(destinationPath);

				SGMSUtil.debugOut("VPScheduleProcess:archiveReports() - Absolute Path of the existing file " + objFile.getAbsolutePath() + "\n", 2);

				//if it is a directory the file can be copied
				if (objDestFolder.isDirectory())
				{
					//if folderpath does not end with a separator then add it.
					if (destinationPath.lastIndexOf(File.separator) == (destinationPath.length() - 1))
					{
						destinationPath=destinationPath+srcfileName;
					}
					else
					{
						destinationPath=destinationPath+File.separator+srcfileName;
					}

					// The copy happens only when the destination is a directory; the result stays
					// true as long as the source exists, even if the copy itself fails.
					objNewFile = null;
					objNewFile = new File(destinationPath);
					copy(objFile, objNewFile);
				}
				SGMSUtil.debugOut("VPScheduleProcess:archiveReports() - Absolute Path of the file in the new archive folder " + destinationPath + "\n", 2);
			}
		}
		objNewFile = null;
		objFile = null;
		return isFileArchived;
	}

	/**
	 * Lists the attachments of a per-screen schedule. PDF takes the union of the profile's detail
	 * report ids and the summary report ids; other formats take the screen ids, or
	 * realTimeMonitorID for NetMonitor. Example: screen 10 on a unit daily schedule gives
	 * Bandwidth_Summary_UnitDaily_<unit>_<timestamp> with id "10".
	 */
	private Vector getAttachmentFileNames(HashMap receiverDBParams, boolean isVPNetMonitor, boolean xmlReport)
	{
		Vector attachments = new Vector();
		ResultSet rs = null;
		String fileNameTemp = "";
		queryDatabase qryDB = null;
		int scheduleID = getScheduleID(receiverDBParams);
		int typeOfReport = getTypeOfReport(receiverDBParams);
		String firewall = "";
		String userID = "";
		String strDomain = "";
		if ((String)receiverDBParams.get("FIREWALL")!=null)
		{
			firewall = (String)receiverDBParams.get("FIREWALL");
		}
		if ((String)receiverDBParams.get("SGMS_USER_ID")!=null)
		{
			userID = (String)receiverDBParams.get("SGMS_USER_ID");
		}
        if ((String)receiverDBParams.get("SGMS_USER_DOMAIN")!=null)
		{
            strDomain = (String)receiverDBParams.get("SGMS_USER_DOMAIN");
        }

		try
		{
			qryDB = new queryDatabase(dbpool);
			String query = "";
			if (m_isPDF && !isVPNetMonitor)
			{
				query = "SELECT d.report_id FROM "+dbPrefix+"vp_email_details d, "+dbPrefix+"vp_email_receivers r, "+dbPrefix+"vp_email_profiles p ";
				query += "WHERE p.id = r.profile_id AND d.profile_id = p.id AND r.id = "+scheduleID;
				query += " UNION \n";
				query += "SELECT s.report_id FROM "+dbPrefix+"vp_email_summary s, "+dbPrefix+"vp_email_receivers r ";
				query += "WHERE s.receiver_id = r.id and r.id = "+scheduleID;
			}
			else
			{
				query = "SELECT ";
				if (isVPNetMonitor)
				{
					query += "realTimeMonitorID";
				}
				else
				{
					query += "screen_id";
				}
				query += " FROM "+dbPrefix+"vp_email_screens WHERE receiver_id = "+scheduleID;
			}
			rs = qryDB.runQuery(query);
			while (rs.next())
			{
				int reportID = 0;
				String screenName = "";
				String strReportID = rs.getString(1);
				if (isVPNetMonitor)
				{
					screenName = "NetMonitor_" + strReportID; //reportID will be realtimemonitor id
				}
				else
				{
					try
					{
						// An id that is not a number leaves 0, which is named No_Screen_Found.
						reportID = Integer.parseInt(strReportID);
					}
					catch (NumberFormatException ne)
					{

					}
					screenName = getScreenName(reportID);
				}

				fileNameTemp = (screenName+"_" + constructAttachmentFileName(firewall, userID, typeOfReport, isVPNetMonitor,strDomain)).trim();

				String[] fileNameScreenID = new String[2];
				fileNameScreenID[0] = fileNameTemp;
				fileNameScreenID[1] = strReportID;
				attachments.addElement(fileNameScreenID);
			}
		}
		catch (SQLException en)
		{
			en.printStackTrace();
		}
		catch (Exception e)
		{
			SGMSUtil.debugOut("VPScheduleProcess:getAttachmentFileNames() - Exception caught "+e);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}

		return attachments;
	}

    /**
     * A single-file schedule yields exactly one entry: "ServicesSubscriptionReport" when TYPE is
     * "10", otherwise "singleReport_" plus the attachment name. Its id is "0", which the path
     * builders map to singleReport.jsp, or the schedule id for NetMonitor.
     */
    public static  Vector<String[]> getAttachmentFileNameSingleFile(HashMap receiverDBParams, boolean isVPNetMonitor)
	{
		Vector<String[]> attachments = new Vector<String[]>();
		String fileNameTemp = "";
		int scheduleID = getScheduleID(receiverDBParams);
		int typeOfReport = getTypeOfReport(receiverDBParams);
		String firewall = "";
		if ((String)receiverDBParams.get("FIREWALL")!=null)
		{
			firewall = (String)receiverDBParams.get("FIREWALL");
		}
		String userID = "";
		String reportType = "";
		String strDomain = "";
		if ((String)receiverDBParams.get("TYPE")!=null)
		{
			reportType = (String)receiverDBParams.get("TYPE");
		}
		if ((String)receiverDBParams.get("SGMS_USER_ID")!=null)
		{
			userID = (String)receiverDBParams.get("SGMS_USER_ID");
		}
        if ((String)receiverDBParams.get("SGMS_USER_DOMAIN")!=null)
		{
            strDomain = (String)receiverDBParams.get("SGMS_USER_DOMAIN");
        }

		String fileNamePrefix = "singleReport";
		if (reportType.equals(Integer.toString(10)))
		{
			fileNameTemp = "ServicesSubscriptionReport";
		}
		else
		{
			fileNameTemp = (fileNamePrefix+"_"+ constructAttachmentFileName(firewall, userID, typeOfReport, isVPNetMonitor,strDomain)).trim();
		}
		String[] fileNameScreenID = new String[2];
		fileNameScreenID[0] = fileNameTemp;
		fileNameScreenID[1] = isVPNetMonitor ? String.valueOf(scheduleID):String.valueOf(0);
		attachments.addElement(fileNameScreenID);
		return attachments;
	}

	/**
	 * Maps a screen id to the fixed name used in file names and in skip messages; any id not
	 * listed, including 0, gives No_Screen_Found.
	 */
	private String getScreenName(int screenID)
	{
		String strValue = "No_Screen_Found";

		switch (screenID)
		{
		case 10:
			strValue = "Bandwidth_Summary";
			break;
		case 30:
			strValue = "Bandwidth_Top_Users";
			break;
		case 40:
			strValue = "Bandwidth_Over_Time";
			break;
		case 60:
			strValue = "Services_Summary";
			break;
		case 70:
			strValue = "Web_Usage_Summary";
			break;
		case 80:
			strValue = "Web_Usage_Top_Sites";
			break;
		case 90:
			strValue = "Web_Usage_Top_Users";
			break;
		case 100:
			strValue = "Web_Usage_Sites_By_User";
			break;
		case 103:
			strValue = "Web_Usage_Users_By_Site";
			break;
		case 105:
			strValue = "Web_Usage_Sites_By_Category";
			break;
		case 110:
			strValue = "Web_Usage_Over_Time";
			break;
		case 120:
			strValue = "Web_Filter_Summary";
			break;
		case 130:
			strValue = "Web_Filter_Top_Sites";
			break;
		case 140:
			strValue = "Web_Filter_Top_Users";
			break;
		case 150:
			strValue = "Web_Filter_Sites_By_User";
			break;
		case 153:
			strValue = "Web_Filter_Users_By_Site";
			break;
		case 155:
			strValue = "Web_Filter_Sites_By_Category";
			break;
		case 160:
			strValue = "Web_Filter_Over_Time";
			break;
		case 170:
			strValue = "FTP_Usage_Summary";
			break;
		case 180:
			strValue = "FTP_Usage_Top_Users";
			break;
		case 190:
			strValue = "FTP_Usage_Over_Time";
			break;
		case 200:
			strValue = "Mail_Usage_Summary";
			break;
		case 210:
			strValue = "Mail_Usage_Top_Users";
			break;
		case 220:
			strValue = "Mail_Usage_Over_Time";
			break;
		case 230:
			strValue = "Attacks_Summary";
			break;
		case 240:
			strValue = "Attacks_By_Category";
			break;
		case 260:
			strValue = "Attacks_Exceptions";
			break;
		case 270:
			strValue = "Attacks_Over_Time";
			break;
		case 280:
			strValue = "Attacks_Exceptions_Over_Time";
			break;
		case 290:
			strValue = "Authentication_User_Logins";
			break;
		case 300:
			strValue = "Authentication_Admin_Logins";
			break;
		case 310:
			strValue = "Authentication_Failed_Logins";
			break;
		case 320:
			strValue = "VPN_Usage_Summary";
			break;
		case 330:
			strValue = "VPN_Usage_Top_Users";
			break;
		case 340:
			strValue = "VPN_Usage_Over_Time";
			break;
		case 350:
			strValue = "Bandwidth_TopUsers_Over_Time";
			break;
		case 360:
			strValue = "Web_Usage_Top_Sites_Over_Time";
			break;
		case 370:
			strValue = "Web_Usage_Top_Users_Over_Time";
			break;
		case 380:
			strValue = "Web_Usage_By_users_Over_Time";
			break;
		case 385:
			strValue = "Web_Usage_Sites_By_Category_Over_Time";
			break;
		case 390:
			strValue = "Web_Filter_Top_Sites_Over_Time";
			break;
		case 400:
			strValue = "Web_Filter_Top_Users_Over_Time";
			break;
		case 410:
			strValue = "Web_Filter_By_Users_Over_Time";
			break;
		case 415:
			strValue = "Web_Filter_Sites_By_Category_Over_Time";
			break;
		case 420:
			strValue = "FTP_Usage_Top_Users_Over_Time";
			break;
		case 430:
			strValue = "Mail_Usage_Top_Users_Over_Time";
			break;
		case 440:
			strValue = "VPN_Usage_Top_Users_Over_Time";
			break;
		case 450:
			strValue = "Attacks_ByCategory_Over_Time";
			break;
		case 500:
			strValue = "VPN_Usage_By_Policy";
			break;
		case 505:
			strValue = "VPN_Usage_By_Policy_Over_Time";
			break;
		case 510:
			strValue = "VPN_Hourly_Usage_By_Policy";
			break;
		case 515:
			strValue = "VPN_Usage_By_Service";
			break;
		case 610:
			strValue = "Intrusion_Summary";
			break;
		case 620:
			strValue = "Intrusions_By_Category";
			break;
		case 630:
			strValue = "Intrusions_ByCategory_Over_Time";
			break;
		case 635:
			strValue = "Intrusions_Over_Time";
			break;

		case 655:
			strValue = "Up_Down_Status_Summary";
			break;
		case 657:
			strValue = "Up_Down_Status_Over_Time";
			break;

		case 659:
			strValue = "Down_Status_Summary";
			break;
		case 661:
			strValue = "Down_Status_Over_Time";
			break;

		case 950:
			strValue = "Virus_Attacks_Summary";
			break;
		case 955:
			strValue = "Virus_Attacks_Top_Viruses";
			break;
		case 965:
			strValue = "Virus_Attacks_Over_Time";
			break;
		case 970:
			strValue = "Virus_Attacks_Top_Viruses_Over_Time";
			break;

		case 980:
			strValue = "Spyware_Summary";
			break;
		case 985:
			strValue = "Spyware_Top_Categories";
			break;
		case 995:
			strValue = "Spyware_Over_Time";
			break;
		case 1000:
			strValue = "Spyware_Top_Categories_Over_Time";
			break;

		default:
			strValue = "No_Screen_Found";
		}

		return strValue;
	}

    private BaseEmailPackage initEmailPackage()
	{
		BaseEmailPackage emailPackage = new BaseEmailPackage();
		String[] csspath = new String[1];
		csspath[0] = CSS_PATH;
		emailPackage.addAllowedCSSLink(csspath, 0);
		emailPackage.addAllowedCSSLink(csspath, 1);
	    	emailPackage.addAllowedCSSLink(csspath, 2);

	    	String webServIP = (new SGMSUtil(dbpool)).getCosmoParam("webserverIP", "127.0.0.1").trim();
	    	//Default to port number 80 if the port is not a number
		int DEFAULT_PORT = 80;
	    	String webServPort = (new SGMSUtil(dbpool)).getCosmoParam("webserverPort", "80").trim();
	    	int nPort  = DEFAULT_PORT;
	    	try{
	    	    nPort  = Integer.parseInt(webServPort);
	    	    }catch(NumberFormatException nfE){
	    		nPort=DEFAULT_PORT;
	    	    }
                String webServProtocol = (new SGMSUtil(dbpool)).getCosmoParam("webserverProtocol", "http").trim();
                SGMSUtil.debugOut("VPScheduleProcess:initEmailPackage() - WebServerIP, WebServerPort & WebServerProtocol " + webServIP + ":" + nPort +":" + webServProtocol + "\n");

                emailPackage.setConnectionParameters(webServProtocol, nPort);
	    	emailPackage.setWebServer(webServIP);

			if(SGMSUtil.isWindows())
				emailPackage.setRootPath(ViewpointScheduler.m_strInstallDir+"Tomcat\\webapps\\sgms\\");
			else
				emailPackage.setRootPath(ViewpointScheduler.m_strInstallDir+"Tomcat/webapps/sgms/");

		return emailPackage;
	}

    /**
     * The zip name is the attachment name with ".zip" added, so it carries the same type, unit and
     * timestamp parts.
     */
    private String getZipFileName(int typeOfReport, String firewall, String userID, boolean isVPNetMonitor, String domain)
	{
		String fileName = constructAttachmentFileName(firewall, userID, typeOfReport, isVPNetMonitor,domain);
		fileName += ".zip";
		return fileName;
	}

    /**
     * Same naming as the zip file with the extension ".xml".
     */
    private String getZipXMLFileName(int typeOfReport, String firewall, String userID, boolean isVPNetMonitor,String domain)
    {
        String fileName = constructAttachmentFileName(firewall, userID, typeOfReport, isVPNetMonitor,domain);
        fileName += ".xml";
        return fileName;
    }
	/**
	 * Builds <type>_<unit or node or view>_MM_DD_YYYY_HH_MM_SS from the current local time.
	 * Example: type 1 for a unit named "Main Office" at 09:05:03 on day 7 of month 3 gives
	 * UnitWeekly_Main_Office_03_07_<year>_09_05_03; types outside 0 to 8 give Unknown.
	 */
	public static String constructAttachmentFileName(String firewall, String userID, int typeOfReport, boolean isVPNetMonitor, String domain)
	{
		String fileName = "";

		if (typeOfReport == 0)
		{
			fileName += "UnitDaily";
		}
		else if (typeOfReport == 1)
		{
			fileName += "UnitWeekly";
		}
		else if (typeOfReport == 2)
		{
			fileName += "UnitMonthly";
		}
		else if (typeOfReport == 3)
		{
			fileName += "GroupDaily";
		}
		else if (typeOfReport == 4)
		{
			fileName += "GroupWeekly";
		}
		else if (typeOfReport == 5)
		{
			fileName += "GroupMonthly";
		}
		else if (typeOfReport == 6)
		{
			fileName += "GlobalDaily";
		}
		else if (typeOfReport == 7)
		{
			fileName += "GlobalWeekly";
		}
		else if (typeOfReport == 8)
		{
			fileName += "GlobalMonthly";
		}
		else
		{
			fileName += "Unknown";
		}


		// Text after the last colon is dropped first; "0" stands for the user's view and is
		// replaced by its name, group and global types use getNodeName(), and unit types use the
		// unit name with spaces and slashes turned into underscores.
		if (firewall != null && firewall.length() > 0)
		{
			String firewalName = firewall;
			if (firewall.lastIndexOf(":") != -1)
			{
				firewalName = firewall.substring(0, firewall.lastIndexOf(":"));
			}

			if (firewalName.equals("0"))
				firewalName = getViewName(userID,domain);
			else
				if (typeOfReport > 2)
			{
					if (!firewalName.equals("0")){
						firewalName = getNodeName(firewalName);
					}
			}
				else if(typeOfReport == 0 || typeOfReport == 1 || typeOfReport == 2)
			{
				firewalName = (ViewpointUtil.getUnitName(firewalName)).replace(' ', '_').replace('\\', '_').replace('/', '_');
			}

			fileName += "_" + firewalName;
		}

		Date processDate = new Date();
		Calendar objCal = Calendar.getInstance();
		objCal.setTime(processDate);

		String month = new Integer(objCal.get(Calendar.MONTH)+1).toString();
		String day = new Integer(objCal.get(Calendar.DAY_OF_MONTH)).toString();
		String year = new Integer(objCal.get(Calendar.YEAR)).toString();
		String hour = new Integer(objCal.get(Calendar.HOUR_OF_DAY)).toString();
		String minute = new Integer(objCal.get(Calendar.MINUTE)).toString();
		String second = new Integer(objCal.get(Calendar.SECOND)).toString();

		// Each part is padded to two digits so names sort and compare by time.
		if (month.length() < 2) month = "0" + month;
		if (day.length() < 2) day = "0" + day;
		if (hour.length() < 2) hour = "0" + hour;
		if (minute.length() < 2) minute = "0" + minute;
		if (second.length() < 2) second = "0" + second;

		fileName += "_" + month + "_" + day + "_" + year;

		fileName += "_" + hour + "_" + minute + "_" + second;


		return fileName;
	}

	/**
	 * Works out the output file name and report page path for one screen and one period, and
	 * stores the values the report builder needs in pdfParameters: dates, report ids, schedule
	 * level, archive location and firewall id. It returns null when a unit or group daily report
	 * has no data and is not single file, or when any step throws.
	 */
	private HashMap getFileSettingsForReport(HashMap params, Map<String,String> pdfParameters, int id, int type, int typeOfReport, int screenid, String firewall, String fileNameBase, String templFolder, Date reportDate, Date singleReportEndDate, boolean isSingleFile, boolean isxmlreport)
	{
    		String filePath 		= "";
    		String fileName 		= fileNameBase;
    		String xmlFilePath 		= "";
    		String xmlFileName 		= fileNameBase;
				String dataLoc = "O";
				HashMap fileParams = null;

        try
        {
            String strReportDate = null;
            String 	fileExtension = ".mhtml";
				String docFormat = (String)params.get("DOC_FORMAT");
				// A DOC_FORMAT that is not a number throws here, the catch returns null, and the
				// caller then reports the screen as having no data.
				switch(docFormat == null ? 0 : new Integer(docFormat).intValue())
				{
					case 1  : //XML
						fileExtension = ".xml";
						break;
					case 2  : //PDF
						fileExtension = ".pdf";
						break;
					default :
						fileExtension = ".mhtml";
				}

            // Types 0, 3 and 6 are the unit, group and global daily reports.
            if((typeOfReport == 0) || (typeOfReport == 3) || (typeOfReport == 6))
            {
                Date dailyReportDate = ViewpointUtil.getDailyReportDateInDateFormat(type,reportDate);
    				int curRepID = ViewpointUtil.getReportDateIDForDailyReports(type, dailyReportDate);
            	pdfParameters.put("ReportDateID",""+curRepID);
                strReportDate = ViewpointUtil.getDailyReportDate(type,dailyReportDate);

                String strType = "";
                if ((String)params.get("TYPE")!=null)
       		    {
           		    strType = (String)params.get("TYPE");
       		    }

                // The raw TYPE "10" (stored as type 6) gives "_<date>" without the "_DAY" prefix.
                if (strType.equals(Integer.toString(10)))
                {
          			fileName += "_" + strReportDate;
                }
                else
                {
          			fileName += "_DAY" + strReportDate;
                }

          		// Example: base name, "_DAY", the report date, then "_42.pdf" for schedule 42 in
          		// PDF format.
          		fileName += "_" + id + fileExtension;
          		String idstr = "0";
				String repIDListWithSep = "";

          		String wuBySiteRepSummFlag = null;
          		//Get the firewall report id
          		if (typeOfReport == 0){
                                Calendar objCal = Calendar.getInstance();
				objCal.setTime(dailyReportDate);
                                // The date is built as year-month-day without zero padding and is
                                // used to look up the users-by-site report ids.
                                String dateString = objCal.get(Calendar.YEAR)+"-"+ (objCal.get(Calendar.MONTH)+1)+"-"+objCal.get(Calendar.DAY_OF_MONTH);
                                boolean summarizerGen2 = ViewpointUtil.isSummarizerGen2();
                                boolean hasUsersBySite = false;
		      		// For one file covering all screens, the ids are joined as screen-ids groups
		      		// ended by ":". Example with Gen2: screen 10 returning ["A5","6"] and screen
		      		// 30 returning ["O7"] gives "10-5,6:30-7:"; dataLoc ends as "O" from the last
		      		// screen, and idstr as "7".
		      		if (isSingleFile){
		      		  	Vector attachmentFiles = getAttachmentFileNames(params, false, isxmlreport);
		      		  	for (int j = 0; j < attachmentFiles.size(); j++){

		      		  		String tmpScrID = ((String[]) attachmentFiles.elementAt(j))[1];
		      		  		int tmpScreenId = new Integer(tmpScrID);
		      		  		String[] fwReportIDs = getFWReportID(ViewpointUtil.getFirewallIDFromSerialNumber(firewall), dateString,curRepID, tmpScreenId);

		      		  		if (fwReportIDs != null){
		      		  			repIDListWithSep = repIDListWithSep+tmpScreenId+"-";
		      		  		}
		      		  		for (int intCtr = 0; intCtr < fwReportIDs.length; intCtr++){
		      		  			if (intCtr == 0) {
                                                                    idstr = fwReportIDs[intCtr];
                                                                    //first id is prefixed with the data location ('A' archive, 'O' original)
                                                                    if(summarizerGen2 && (idstr.length() > 1) )
                                                                    {
                                                                        dataLoc = String.valueOf( idstr.charAt( 0 ) );
                                                                        idstr = idstr.substring(1);
                                                                    }
		      		  				repIDListWithSep = repIDListWithSep+idstr;
		      		  			}else{
		      		  				repIDListWithSep = repIDListWithSep+","+ fwReportIDs[intCtr];
		      		  			}
		      		  		}//end for loop

		      		  		// getFWReportID() always returns at least {"0"}, so every screen gets
		      		  		// a group, with "0" when it has no reports.
		      		  		if (fwReportIDs != null)	repIDListWithSep = repIDListWithSep+":";

		      		  		if (tmpScreenId == 103){
		      		  			hasUsersBySite = true;
		      		  		}

		      		  	}//end for loop
		      		}else{
		      			// A single screen gives a plain comma list, e.g. ["A5","6"] gives "5,6"
		      			// with dataLoc "A".
		      			String[] firewallRepIDArr = getFWReportID(ViewpointUtil.getFirewallIDFromSerialNumber(firewall), dateString,curRepID, screenid);
		      			for (int intCtr = 0; intCtr < firewallRepIDArr.length; intCtr++){
		      		  		if (intCtr == 0) {
                                                        idstr = firewallRepIDArr[intCtr];
                                                        if(summarizerGen2 && (idstr.length() > 1) )
                                                        {
                                                            dataLoc = String.valueOf( idstr.charAt( 0 ) );
                                                            idstr = idstr.substring(1);
                                                        }
		      		  			repIDListWithSep = repIDListWithSep+idstr;

		      		  		}else{
		      		  			repIDListWithSep = repIDListWithSep+","+ firewallRepIDArr[intCtr];
		      		  		}
		      			}
		      		  		if (screenid == 103){
		      		  			hasUsersBySite = true;
		      		  		}
		      		}//end if isSingleFile

		      		// The users-by-site screen 103 adds a flag telling the page which summary data
		      		// to read: "1" with Gen2, "0" otherwise.
		      		if (hasUsersBySite){
		      			if (ViewpointUtil.isSummarizerGen2())
		      			{
		      				wuBySiteRepSummFlag = "1";
		      			}
		      			else
		      			{
		      				wuBySiteRepSummFlag = "0";
		      			}
		      			pdfParameters.put("useWebUsgBySiteRepSummData",wuBySiteRepSummFlag);
		      		}
          		}else{

	          		 // Group and global daily reports are addressed by the report date id itself
	          		 // rather than by firewall report ids.
	          		 idstr = String.valueOf(curRepID);
	          		 repIDListWithSep = String.valueOf(curRepID);
	          	}
          	pdfParameters.put("fireall_reports_idstr",repIDListWithSep);
          	// Example: a unit daily screen with no firewall reports gets {"0"}, so idstr is "0"
          	// and null is returned; single-file schedules carry on even without data.
          	if  (Integer.parseInt(idstr) <= 0 && !isSingleFile)
                {
                	return null;
                }

               // Unit daily paths also carry firewall_id and the optional users-by-site flag;
               // every daily path gets startdate and an empty enddate and is prefixed with
               // "/sgms".
               filePath = createFilePathDailyReports(repIDListWithSep, screenid, typeOfReport, templFolder, pdfParameters);
			if (typeOfReport == 0){
				filePath = filePath+"&firewall_id="+(ViewpointUtil.getFirewallIDFromSerialNumber(firewall));
				if(wuBySiteRepSummFlag!=null)
				{
					filePath = filePath+"&useWebUsgBySiteSummData="+wuBySiteRepSummFlag;
				}
			}

                    filePath = filePath+"&startdate="+strReportDate;
                    filePath = filePath+"&enddate=";
					pdfParameters.put("startdate", strReportDate);
				filePath = "/sgms"+filePath;
	     	    		// The XML path uses the same ids through sched_xmlReport.jsp and ignores
	     	    		// the template folder.
	     	    		if(isxmlreport){
	     	    			xmlFilePath = createFilePathDailyReportsXML(repIDListWithSep, screenid, typeOfReport, templFolder);
	     	    			if (typeOfReport == 0){
		     	    		xmlFilePath = xmlFilePath+"&firewall_id="+(ViewpointUtil.getFirewallIDFromSerialNumber(firewall));
		     	    		}
	     	    			xmlFilePath = xmlFilePath+"&startdate="+strReportDate;
		     	    	    xmlFilePath = xmlFilePath+"&enddate=";
        	    			xmlFilePath = "/sgms"+xmlFilePath;
					xmlFileName += fileExtension;
	     	    		}
            }//end of case for daily reports
            else if((typeOfReport == 1) || (typeOfReport == 4) || (typeOfReport == 7))
            {
    		// Types 1, 4 and 7 are weekly; the start and end dates come from the schedule's type
    		// and its stored dates.
    		String weekStartDate = ViewpointUtil.getWeekStartDate(type,reportDate, singleReportEndDate);
              	String endDate = ViewpointUtil.getWeekEndDate(type,reportDate, singleReportEndDate);
              String startDateStr = weekStartDate.replace('/','-');
              // Slashes in the start date become hyphens for the file name and the startdate
              // parameter.
              fileName += "_START" + startDateStr;

              fileName += "_" + id + fileExtension;
		  		String startDate 		= "startdate=" + startDateStr;
		  		startDate 		= startDate + "&enddate=" + endDate;

                	pdfParameters.put("startdate", startDateStr);
                	pdfParameters.put("enddate", endDate);

              	// Only the unit weekly report adds firewall_id to the query string.
              	if (typeOfReport == 1)
              	{
              		startDate = startDate+"&firewall_id="+(ViewpointUtil.getFirewallIDFromSerialNumber(firewall));
                }
                filePath = createFilePathMultiDayReports(startDate, screenid, typeOfReport, templFolder, pdfParameters);
             	filePath =  "/sgms"+filePath;

		      if(isxmlreport)
		      {
       			xmlFilePath = createFilePathMultiDayReportsXML(startDate, screenid, typeOfReport, templFolder);
       			xmlFilePath =  "/sgms"+xmlFilePath;
				xmlFileName += fileExtension;
       		  }

            }//end of case for weekly reports
            else if((typeOfReport == 2) || (typeOfReport == 5) || (typeOfReport == 8))
            {
	                // Types 2, 5 and 8 are monthly and follow the weekly pattern; only the unit
	                // monthly report adds firewall_id.
	                String monthStartDate = ViewpointUtil.getMonthStartDate(type, reportDate, singleReportEndDate);
	             	String endDate = ViewpointUtil.getMonthEndDate(type,reportDate, singleReportEndDate);

                    String startDateStr = monthStartDate.replace('/','-');
	        	    fileName += "_START" + startDateStr;
	            	fileName += "_" + id + fileExtension;
	            	String startDate = "startdate=" + startDateStr;
				startDate = startDate + "&enddate=" + endDate;
					pdfParameters.put("startdate", startDateStr);
					pdfParameters.put("enddate", endDate);

	            	if (typeOfReport == 2)
	            	{
				startDate = startDate+"&firewall_id="+(ViewpointUtil.getFirewallIDFromSerialNumber(firewall));
	            	}
				filePath = createFilePathMultiDayReports(startDate, screenid, typeOfReport, templFolder, pdfParameters);
  		        filePath =  "/sgms"+filePath;

		        if(isxmlreport)
		        {
            		xmlFilePath = createFilePathMultiDayReportsXML(startDate, screenid, typeOfReport, templFolder);
    	       		xmlFilePath =  "/sgms"+xmlFilePath;
            		xmlFileName += fileExtension;
                }
            }//end of case for monthly reports

				// Group and global daily reports look up whether their date is held in the archive
				// database; unit daily reports took dataLoc from the first report id, and weekly
				// and monthly ones stay "O".
				if(typeOfReport == 3 || typeOfReport == 6) {
			            dataLoc = checkForDataInArchiveForRepDate(strReportDate);
		        }

            // dataLoc "A" adds dataInOrigDB=0 so the page reads the archive database; anything
            // else adds 1.
            if (dataLoc.equals("A")){
              filePath = filePath + "&dataInOrigDB=0";
				pdfParameters.put("dataInOrigDB", "0");

			}else{
              filePath = filePath + "&dataInOrigDB=1";
				pdfParameters.put("dataInOrigDB", "1");

			}

			pdfParameters.put("firewall_id", ""+ViewpointUtil.getFirewallIDFromSerialNumber(firewall));

			fileParams = new HashMap();

			fileParams.put("FILE_NAME", fileName);
			fileParams.put("FILE_PATH", filePath);
			fileParams.put("XML_FILE_NAME", xmlFileName);
			fileParams.put("XML_FILE_PATH", xmlFilePath);
        }
        catch(Exception e)
        {
            // Any exception in the steps above is reported to the caller as null.
            fileParams = null;
        }
        return fileParams;
    }

    //returns the firewall report ids
    private String[] getFWReportID(int firewallID, String reportDate, int reportDateID, int screenID){
    	queryDatabase qryDB = null;
			ResultSet rs = null;
    	// Returned unchanged when no row matches or the query fails, so callers always get an
    	// array whose first element is "0" in that case.
    	String[] firewallReportIDs = {"0"};

    	Vector firewallReportIDVect = new Vector();
    	String scrn = "0";
    	String reportID = "";
    	String repIDIfWUBySite = String.valueOf(103);
    	// Screen 103 takes report ids that depend on the date; every other screen, including 0,
    	// takes its associated ids, which are inserted as the IN list below.
    	if (screenID == 0){
    		scrn = "0";
    	}else{
 			scrn = String.valueOf(screenID);
    	}

        	if(scrn!=null && scrn.equals(repIDIfWUBySite)){
        		reportID = ViewpointUtil.fetchAssociatedRepIDForWUBySite(scrn, reportDate);
        	}else{
    	  		reportID = ViewpointUtil.fetchAssociatedRepIDs(scrn);
        	}
    			try
    			{
				boolean summarizerGen2 = ViewpointUtil.isSummarizerGen2();
				qryDB = new queryDatabase(dbpool);
        String query = "SELECT fr.id, rd.report_data_dbname FROM "+dbPrefix+"vp_firewall_reports fr,";
				query += " "+dbPrefix+"vp_report_dates rd WHERE";
				query += " fr.report_date_id = rd.id AND";
				query += " firewall_id = "+firewallID;
        query += " AND report_date_id = "+reportDateID;
				query += " AND report_id IN ("+reportID+")";
				query += " ORDER BY report_id";

        SGMSUtil.debugOut("VPScheduleProcess:getFWReportID - Printing query "+query+"\n", 2);
				rs = qryDB.runQuery(query);

				String gen2SummarizedIdx = "O";
				// With Gen2 only the first id is prefixed, "A" when its data database is the
				// archive one and "O" otherwise; the rest are plain ids, matching the way
				// getFileSettingsForReport() strips the first character.
				if (summarizerGen2)
				{
					if ( rs != null && rs.next() )
					{
						String dbname = rs.getString(2);
						if ( dbname != null && dbname.equalsIgnoreCase( ReportDataManagementUtil.getArchiveDBName() ) )
							gen2SummarizedIdx = "A";
						firewallReportIDVect.addElement( gen2SummarizedIdx + rs.getInt(1));
						while(rs.next())
						{
							firewallReportIDVect.addElement(rs.getString(1));
						}
					}
				} else
				{
					while(rs.next())
        				{
            				firewallReportIDVect.addElement(rs.getString(1));
        				}
				}
    			}
    			catch(SQLException se)
    			{
        	 	se.printStackTrace();
    			}
    			catch(Exception e)
    			{
            SGMSUtil.debugOut("VPScheduleProcess:getFWReportID - Exception getting the firewall report id "+e);
    			}
    			finally
    			{
				if (qryDB != null)
				{
					qryDB.closeStatementAndRS(rs);
					qryDB.close();
				}
    			}

    			if(firewallReportIDVect.size() > 0)
    			{
        			firewallReportIDs = new String [firewallReportIDVect.size()];
    			}

    			for(int i = 0;i < firewallReportIDVect.size();i++)
    			{
        			firewallReportIDs[i] = (String)firewallReportIDVect.elementAt(i);
    			}
    			return firewallReportIDs;
	}

    /**
     * Turns a node path into child-first names. Example: "a=1:b=2:c=3" starts with "3" after the
     * last "=", then moves left through each ":" and "=" pair to give "3_2_1"; "x:b=2" gives
     * "2_x"; text without "=" is returned trimmed.
     */
    public static String getNodeName(String firewall){
    	String childNode = "";

    	if (firewall == null){
    		return null;
    	}

    	//node path for ex. top=NJ:NY:LA ; start with the part after the last '='
    	int eqIndex = firewall.lastIndexOf("=",firewall.length());
    	if(eqIndex >= 0){
    		childNode = firewall.substring(eqIndex+1);
    	}else{
    		childNode = firewall;
    	}

    	//loop from last to first and append the individual parent elements
    	int colonIndex;
    	while(eqIndex >= 0 && (colonIndex = firewall.lastIndexOf(":",eqIndex)) >= 0)
    	{
            	eqIndex = firewall.lastIndexOf("=",colonIndex);
            	if(eqIndex < colonIndex)
            	{
            		if(eqIndex>=0){
            			childNode = childNode+"_"+firewall.substring(eqIndex+1, colonIndex);
            			continue;
            		}
            		childNode = childNode+"_"+firewall.substring(0, colonIndex);
            	}
    	}//end while

    	return childNode.trim();

    }
    /**
     * Static lookup of the user's view name, so it fetches the pool and prefix itself; "" when
     * nothing matches or the query fails.
     */
    private static String getViewName(String strID, String domainID)
	{
		queryDatabase qryDB = null;
		ResultSet rs = null;
		String strViewName = "";
		try
			{
	         qryDB = new queryDatabase(DataBaseConnectionPool.getReference());
	         String query = "SELECT VIEW_NAME FROM "+DataBaseConnectionPool.getTablePrefix()+"SGMS_VIEWS WHERE ID IN";
	         query += " (SELECT VIEW_ID FROM "+DataBaseConnectionPool.getTablePrefix()+"USERS WHERE ID = '"+escapeQuotes(strID)+"' AND domainID = '" + escapeQuotes(domainID)+ "')";
	   			SGMSUtil.debugOut("VPScheduleProcess:getViewName - Printing query " + query+"\n", 2);
	         rs = qryDB.runQuery(query);
	         if (rs.next())
	         {
	            strViewName = rs.getString(1);
	         }
	   		}
   		catch(SQLException en)
   		{
      		en.printStackTrace();
   		}
		catch(Exception e)
		{
         SGMSUtil.debugOut("VPScheduleProcess:getViewName - Exception getting the view name "+e);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}

		return strViewName;
 }

    //doubles single quotes so the value stays inside its SQL string literal
    private static String escapeQuotes(String value)
    {
        // Example: a'b becomes a''b; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    //returns "A" when the data of the report date is in the archive database, "O" otherwise
    private String checkForDataInArchiveForRepDate(String reportDate){
			// Starts at "O" and becomes "A" only when the report date row names the archive
			// database; Oracle compares through TO_DATE with YYYY-MM-DD, other databases compare
			// the text directly.
			String strStorage = "O";
			if(reportDate != null)
			{
				String sql = null;
				if(DataBaseConnectionPool.isOracle())
					sql = "SELECT report_data_dbname FROM "+DataBaseConnectionPool.getTablePrefix()+"vp_report_dates"
					+" WHERE report_date = TO_DATE('"+reportDate+"','YYYY-MM-DD') ";
				else
					sql = "SELECT report_data_dbname FROM "+DataBaseConnectionPool.getTablePrefix()+"vp_report_dates"
								+" WHERE report_date = '"+reportDate+"'";
				ResultSet rs = null;
				queryDatabase cdb=null;
				try
				{
					cdb=new queryDatabase(dbpool);
                    SGMSUtil.debugOut("VPScheduleProcess:checkForDataInArchiveForRepDate() - query "+ sql + "\n", 3);
					rs = cdb.runQuery(sql);
					if (rs != null && rs.next())
					{
						String sDBName = rs.getString(1);
						if(sDBName != null && sDBName.equalsIgnoreCase( ReportDataManagementUtil.getArchiveDBName() ))
							strStorage = "A";
					}

				}
				catch(Exception e)
				{
					SGMSUtil.debugOut("VPScheduleProcess:checkForDataInArchiveForRepDate - Exception occured: " + e.getMessage());
					e.printStackTrace();
				}
				finally
				{
				    	if(cdb!=null)
				    	{
				        	cdb.closeStatementAndRS(rs);
				    		cdb.close();
				    	}
				}
			}
			return strStorage;

    }//end of method checkForDataInArchiveForRepDate()


  	/**
  	 * Messages containing "TERMINATED" are raised as alerts, all others as informational entries.
  	 */
  	public void writeLogManager(String domain, String source, String message, String user, String domainid)
	{
    	if(message.indexOf("TERMINATED") > -1){
      	logsManager.addNewLogAlert(domain,source, message,user,domainid);
    	}else{
      	logsManager.addNewLogFYI(domain,source, message,user,domainid);
		}
	}

    /**
     * Used for failed schedules and for screens skipped for lack of data.
     */
    public void writeWarningMessage(String domain, String source, String message, String user, String domainid)
	{
		logsManager.addNewLogWarning(domain,source, message,user,domainid);
	}

	/**
	 * Sizes one buffer from available() and copies it in one read and one write; an empty source
	 * gives an empty destination file, and any exception is only logged.
	 */
	private void copy(File inputFile, File outputFile)
	{
    		BufferedInputStream in = null;
    		FileOutputStream out = null;
    		int available =0;
    		byte[] buf = null ;
    		//copy the content from one file to the other
    		try {
       		in = new BufferedInputStream(new FileInputStream(inputFile));
        	out = new FileOutputStream(outputFile);
        	available = in.available();
        	if (available > 0) {
            	buf = new byte[available];
        	in.read(buf, 0, available);
        	out.write(buf);
        	}
        	in.close();
        	out.close();
        	in= null;
        	out = null;
    		} catch (Exception e) {
       		SGMSUtil.debugOut("VPScheduleProcess:copy() - Exception while copying files " + e.getMessage());
    	}
	}

    /**
     * Builds the daily report page path: /reports/scheduledreports, plus the template folder when
     * it exists on disk, plus the page chosen by screen id. Screen ids not listed get no page. The
     * level follows the type: 0 gives 3, 1 to 3 give 2, higher types 1, so unit, group and global
     * daily map to 3, 2 and 1.
     */
    private String createFilePathDailyReports(String repIDListWithSep, int screenid, int type, String templFolder, Map<String,String> pdfParameters)
    {
        String filePath 		= "";
	    String strCompleteFilePath = "";
        strCompleteFilePath = filePath+"/"+"reports/scheduledreports";

    		String baseFilePath = strCompleteFilePath;
        if(templFolder != null && !templFolder.equals(""))
        {
    			if(templFolder.indexOf(" ") != -1)
    			{
       			templFolder = ViewpointUtil.encodeSpaces(templFolder);
    			}
    			strCompleteFilePath = strCompleteFilePath+"/"+templFolder;

    			String strAbsoluteTemplFolder = "";
    			if(SGMSUtil.isWindows()){
				strAbsoluteTemplFolder = ViewpointScheduler.m_strInstallDir+"Tomcat\\webapps\\sgms\\"+strCompleteFilePath ;
			}else{
				strAbsoluteTemplFolder = ViewpointScheduler.m_strInstallDir+"Tomcat/webapps/sgms/"+strCompleteFilePath ;
			}
    		   File objFile = new File(strAbsoluteTemplFolder);

    		   if(!objFile.exists()){
        	   	strCompleteFilePath = baseFilePath;
    		   }
    	    }

        if(screenid == 0)
        {
            strCompleteFilePath = strCompleteFilePath+"/singleReport.jsp?firewall_reports_id="+repIDListWithSep;
        }
        else if((screenid == 260) || (screenid ==  230) || (screenid == 610) ||
	(screenid == 10) || (screenid == 170) || (screenid == 200) || (screenid == 320) ||
	(screenid == 120) || (screenid == 70) || (screenid == 655) || (screenid == 659) ||
	(screenid == 950) || (screenid == 980))
        {
            strCompleteFilePath = strCompleteFilePath+"/sched_summaryReport.jsp?firewall_reports_id="+repIDListWithSep;
        }
        else if((screenid == 240) || (screenid ==  620) || (screenid == 30) ||
            (screenid == 180) || (screenid == 210) || (screenid == 330) || (screenid == 500) || (screenid == 130) ||
            (screenid == 140) || (screenid == 155) || (screenid == 80) || (screenid == 90) || (screenid == 105) || (screenid ==  955) || (screenid ==  985))
        {
            strCompleteFilePath = strCompleteFilePath+"/sched_topTenReport.jsp?firewall_reports_id="+repIDListWithSep;
        }
        else if((screenid == 290) || (screenid ==  300) || (screenid == 310))
        {
            strCompleteFilePath = strCompleteFilePath+"/sched_loginReport.jsp?firewall_reports_id="+repIDListWithSep;
        }
        else if((screenid == 60) || (screenid == 515))
        {
            strCompleteFilePath = strCompleteFilePath+"/sched_servicesReport.jsp?firewall_reports_id="+repIDListWithSep;
        }
        else if((screenid == 100) || (screenid ==  150))
	    {
		    	strCompleteFilePath = strCompleteFilePath+"/sched_sitesByUserReport.jsp?firewall_reports_id="+repIDListWithSep;
	    }
        else if((screenid == 103) || (screenid ==  153))
	    {
            strCompleteFilePath = strCompleteFilePath+"/sched_usersBySiteReport.jsp?firewall_reports_id="+repIDListWithSep;
	    }
	    else if((screenid == 510))//VPN hourly sched_categoryHourlyReport.jsp
	    {
            strCompleteFilePath = strCompleteFilePath+"/sched_categoryHourlyReport.jsp?firewall_reports_id="+repIDListWithSep;
		}


	String repCompFilePath = strCompleteFilePath.trim();

	if(type <= 0)
	{
	    	repCompFilePath = repCompFilePath+"&schedulelevel=3";
		pdfParameters.put("schedulelevel", "3");

	}
	else if(type <= 3)
	{
		repCompFilePath = repCompFilePath+"&schedulelevel=2";
		pdfParameters.put("schedulelevel", "2");

        }
        else
        {
        repCompFilePath = repCompFilePath+"&schedulelevel=1";
		pdfParameters.put("schedulelevel", "1");

        }

	repCompFilePath = repCompFilePath+"&scrnID="+screenid;

    	return repCompFilePath;
    }
    /**
     * The XML variant always uses sched_xmlReport.jsp under the base folder and uses the same
     * level thresholds as the daily HTML path.
     */
    private String createFilePathDailyReportsXML(String repIDListWithSep, int screenid, int type, String templFolder)
    {
        String filePath 		= "";
	    String strCompleteFilePath = "";

        strCompleteFilePath = filePath+ "/reports/scheduledreports/sched_xmlReport.jsp?firewall_reports_id="+repIDListWithSep;

	    if(type <= 0)
	    {
	    	strCompleteFilePath = strCompleteFilePath+"&schedulelevel=3";

	    }
	    else if(type <= 3)
	    {
	    	strCompleteFilePath = strCompleteFilePath+"&schedulelevel=2";

        }
        else
        {
        	strCompleteFilePath = strCompleteFilePath+"&schedulelevel=1";
        }
        strCompleteFilePath = strCompleteFilePath+"&scrnID="+screenid;

	    return strCompleteFilePath.trim();
    }

    /**
     * Weekly and monthly types are grouped by these thresholds: 1 and 2 give level 3, 4 and 5 give
     * 2, 7 and 8 give 1.
     */
    private String createFilePathMultiDayReportsXML(String startDate, int screenid, int type, String templFolder)
    {
        String filePath 		= "";
	String strCompleteFilePath = filePath+"/reports/scheduledreports/sched_xmlReport.jsp?"+startDate.trim();

	if(type <= 2)
	{
		strCompleteFilePath = strCompleteFilePath+"&schedulelevel=3";

	}
	else if(type <= 5)
 	{
		strCompleteFilePath = strCompleteFilePath+"&schedulelevel=2";

 	}
 	else
 	{
		strCompleteFilePath = strCompleteFilePath+"&schedulelevel=1";

 	}
    strCompleteFilePath = strCompleteFilePath+"&scrnID="+screenid;

	return strCompleteFilePath.trim();
    }

    /**
     * Same folder and template rules as the daily builder, with the over-time pages and the date
     * range already in startDate; 0 gives singleReport.jsp and unlisted screens get no page.
     */
    private String createFilePathMultiDayReports(String startDate, int screenid, int type, String templFolder, Map<String,String> pdfParameters)
    {
        String filePath 		= "";
	    String strCompleteFilePath = "";

      strCompleteFilePath = filePath+ "/reports/scheduledreports";

 		String baseFilePath = strCompleteFilePath;
        if(templFolder != null && !templFolder.equals(""))
        {
        	if(templFolder.indexOf(" ") != -1)
    	{
        	templFolder = ViewpointUtil.encodeSpaces(templFolder);
    	}
    	strCompleteFilePath = strCompleteFilePath+"/"+templFolder;
    	String strAbsoluteTemplFolder = "";
    	if(SGMSUtil.isWindows()){
    		strAbsoluteTemplFolder = ViewpointScheduler.m_strInstallDir+"Tomcat\\webapps\\sgms\\"+strCompleteFilePath ;
    	}else{
    		strAbsoluteTemplFolder = ViewpointScheduler.m_strInstallDir+"Tomcat/webapps/sgms/"+strCompleteFilePath ;
    	}
    	File objFile = new File(strAbsoluteTemplFolder);
    	if(!objFile.exists())
    	{
        	strCompleteFilePath = baseFilePath;
    	}
       }

        if(screenid == 0)
	  {
            strCompleteFilePath = strCompleteFilePath+"/singleReport.jsp?"+startDate.trim();
	  }
        else if((screenid == 40) || (screenid ==  110) || (screenid == 160)
            || (screenid == 190) || (screenid == 220) || (screenid == 270) || (screenid == 280) || (screenid == 635)
            || (screenid == 340) || (screenid == 657) || (screenid == 661) || (screenid == 965) || (screenid == 995))

        {
            strCompleteFilePath = strCompleteFilePath+"/sched_overTimeReport.jsp?"+startDate.trim();
        }
        else if ((screenid == 450) || (screenid ==  630) || (screenid == 350)
		 || (screenid == 420) || (screenid == 430)
		 || (screenid == 440) || (screenid == 505)
		 || (screenid == 390) || (screenid == 400)
		 || (screenid == 415) || (screenid == 360)
		 || (screenid == 370) || (screenid == 385)
		 || (screenid == 970) || (screenid == 1000))

        {
            strCompleteFilePath = strCompleteFilePath+"/sched_topOverTimeReport.jsp?"+startDate.trim();
        }
        else if((screenid == 380) || (screenid == 410))
        {
            strCompleteFilePath = strCompleteFilePath+"/sched_sitesByUserOverTimeReport.jsp?"+startDate.trim();
        }

	String repCompFilePath = strCompleteFilePath.trim();

        if(type <= 2)
        {
			repCompFilePath = repCompFilePath+"&schedulelevel=3";
			pdfParameters.put("schedulelevel", "3");

        }
        else if(type <= 5)
        {
			repCompFilePath = repCompFilePath+"&schedulelevel=2";
			pdfParameters.put("schedulelevel", "2");

        }
        else
        {
				repCompFilePath = repCompFilePath+"&schedulelevel=1";
				pdfParameters.put("schedulelevel", "1");

        }
        repCompFilePath = repCompFilePath+"&scrnID="+screenid;

	return repCompFilePath.trim();
    }

    /**
     * Writes the outcome to the receiver row and to the logs. Success is cleared when a requested
     * email or archive did not happen. A success keeps any earlier error and is stored as
     * 'PartialFail'; a failure is stored as 'Fail' with the earlier error placed before the new
     * message. Example: a previous error "X" followed by a failed mail stores "X. Schedule failed.
     * Reason: ...".
     */
    private void logEmailArchiveXMLActions(int id, String reportName, int type, boolean success, String errorMsg, boolean isEmailFlagSet, boolean isArchiveFlagSet, boolean isEMailed, boolean isArchived, String emailMsg, String archiveMsg)
    {
		ResultSet rs 					  = null;
		queryDatabase qryDB  			  = null;
		boolean actionSucceeded			  = success;
		String scheduleInfo = "Email/Archive Schedule ID "+id;
		if (reportName != null && !reportName.equals(""))
		{
			scheduleInfo += " ["+reportName+"]";
		}
		scheduleInfo += ": ";
		String message = "";

		String lastError = "";
		if (isEmailFlagSet && !isEMailed)
		{
			//the email failed
			actionSucceeded = false;
		}
		if (isArchiveFlagSet && !isArchived)
		{
			//the archiving failed
          	actionSucceeded = false;
		}

		if (actionSucceeded)
		{
			message = "Schedule processed successfully. ";
		}
		else
		{
			message = "Schedule failed. Reason: ";
		}

		message += errorMsg;
		if (emailMsg != null && !emailMsg.equals(""))
		{
			message += emailMsg+" ";
		}
		if (archiveMsg != null && !archiveMsg.equals(""))
		{
			message += archiveMsg+" ";
		}

		// Failed scheduled runs tell the reader when the scheduler will try again.
		if (!actionSucceeded && type == ViewpointScheduler.TYPE_SCHEDULED)
		{
			message += " (Schedule will be reattempted at - "+SGMSUtil.getFormattedDateForDisplay(ViewpointScheduler.getRescheduleTime())+")";
		}

		String query = null;

		try
		{
			qryDB = new queryDatabase(dbpool);
			query = "SELECT last_error FROM "+dbPrefix+"vp_email_receivers WHERE id = "+id;

			rs = qryDB.runQuery(query);
			if (rs != null && rs.next())
			{
				lastError = rs.getString(1);
			}
			// An earlier error of one character or less is treated as none.
			if (lastError == null || lastError.length() <= 1)
			{
				lastError = "";
			}


			query = "UPDATE "+dbPrefix+"vp_email_receivers SET last_status=";
			if (actionSucceeded)
			{
				if (lastError.equals(""))
				{
					query += "'Success', ";
					query += "last_error='"+lastError.replace("'", "''")+"', ";
				}
				//If there is already an error and this schedule is successful for that time then it is PartialFail
				else
				{
					query += "'PartialFail', ";
					query += "last_error='"+lastError.replace("'", "''")+"', ";
				}
			}
			else
			{
				query += "'Fail', ";
				if (!lastError.equals(""))
				{
					message = lastError+". "+message;
				}
				query += "last_error='"+message.replace("'", "''")+"', ";
			}
			query += "last_run = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr()+", ";
			query += "last_run_type = "+type+", ";
			query += "last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr()+" ";
			query += "WHERE id = "+id;

			SGMSUtil.debugOut("VPScheduleProcess:logEmailArchiveXMLActions - Query \n"+query,2);
			qryDB.updateQuery(query);
		}
		catch(SQLException en)
    	{
			en.printStackTrace();
    	}
		catch(Exception e)
		{
		         SGMSUtil.debugOut("VPScheduleProcess:updateSentFlag - Exception caught while attempting to update the issent flag "+e+" Query\n "+query);
		}
		finally
		{
			if (qryDB != null)
			{
				qryDB.closeStatementAndRS(rs);
				qryDB.close();
			}
		}

		message = scheduleInfo+message;
		if (actionSucceeded)
		{
			writeLogManager("", "System", message, "", "DMN0000000000000000000000001");
		}
		else
		{
			writeWarningMessage("", "System", message, "", "DMN0000000000000000000000001");
		}

	}

	/**
	 * Clears the schedule id so the processor can be handed a new one.
	 */
	private void resetToDefaults()
	{
		this.m_intScheduleID = 0;
	}

	/**
	 * Resets the processor's per-schedule state through resetToDefaults().
	 */
	public void clearAll()
	{
		resetToDefaults();
	}
}
