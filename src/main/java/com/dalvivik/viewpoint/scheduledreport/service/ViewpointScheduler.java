/*
 * Runs the scheduled-report service. run() loads the config file into the static connection-pool
 * settings, stops the process if the database version check fails, seeds a default type-10
 * subscription schedule, starts the file lifetime manager and a watchdog, and then starts a daily
 * Timer. Each daily VPSchedulerTimerTask pass works out whether weekly and monthly schedules are
 * due, resets their sent flags in vp_email_receivers, and hands the unsent ids to a
 * VPScheduleHandler. A one-shot RescheduleTimerTask 720 minutes later retries rows still unsent.
 * Messages arriving on port 21001 reach handleServiceEvent and trigger send-now, resend, timer
 * restart or stop, while the static currentlyProcessing flag makes send-now requests return early
 * during either timer pass.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.license.GenericLicense;
import com.dalvivik.sgms.manager.LogsManager;
import com.dalvivik.sgms.manager.ParamsManager;
import com.dalvivik.sgms.snmp.GMSTrapMaker;
import com.dalvivik.sgms.util.ApplicationLog;
import com.dalvivik.sgms.util.ConfigFileReader;
import com.dalvivik.sgms.util.ConfigFileReaderUtil;
import com.dalvivik.sgms.util.DataBaseVersionCheck;
import com.dalvivik.sgms.util.ModuleID;
import com.dalvivik.sgms.util.ProductizationUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.ServiceListenerInf;
import com.dalvivik.sgms.util.SharedUtils;
import com.dalvivik.viewpoint.JavaService.SCMEvent;
import com.dalvivik.viewpoint.JavaService.SCMEventListener;
import com.dalvivik.viewpoint.JavaService.SCMEventManager;
import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.util.FileLifetimeManager;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * ViewpointScheduler.java
 * Main controller class for ViewPoint Scheduler Service.
 * This class is responsible for starting the thread pool handler for the scheduled report work of this service. It is also responsible for running a Timer
 * that kicks off the sending/archiving of reports once a day. Times kept in the db are in UTC and converted to local time when read.
 */
public class ViewpointScheduler implements SCMEventListener, ServiceListenerInf, Runnable {

    /**
     * ### PUBLIC STATIC VARIABLES ####
     */
    public static String m_strInstallDir = ".";
    /**
     * Overwritten from vpSchedulerHandlerThreadCount in readConfigFile. A value above 20 becomes
     * 10, and zero, negative or unparsable values leave this default of 10 in place.
     */
    public static int m_nThreadPoolSize = 10;
    /**
     * A relative name, so writeToLog appends to this file in the process working directory rather
     * than under m_strInstallDir.
     */
    private static final String logFile = "VPScheduledReport.log";

    /**
     * ### PRIVATE STATIC CONSTANTS ####
     */
    private static final String TOMCAT_PATH_WINDOWS = "Tomcat\\webapps\\sgms\\";
    private static final String TOMCAT_PATH_OTHERS = "Tomcat/webapps/sgms/";
    public static final String DEFAULT_ARCHIVE_FOLDER = "reports";
    public static final String COMMON_PATH = "/sgms";
    public static final String FILE_EXTENSION = ".mhtml";
    public static final String ZIP_FILE_EXTENSION = ".zip";
    public static final String XML_FILE_EXTENSION = ".xml";
    private static final String CSS_PATH = "/reports/reports.css";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int. It is passed as the period to
     * Timer.schedule(task, Date, long) in both startScheduledReportTask and
     * restartSchedulerTimerTask, so runs are spaced a day apart after each one finishes (fixed
     * delay).
     */
    private static final int TIMER_WAKEUP_INTERVAL = 86400000; // 24 hours in milliseconds
    /**
     * startRescheduleTimer adds this to the current time, and RescheduleTimerTask subtracts it
     * again to back-date its stored time stamps. 720 minutes is 12 hours, so a daily pass at 02:00
     * gets its retry at 14:00.
     */
    private static final int RESCHEDULE_TASK_INTERVAL = 720; // in minutes
    public static final int NUM_DB_CONNECTION_TRY = 3;
    /**
     * Passed to VPScheduleHandler.doAction so it can tell ids from a timer pass (TYPE_SCHEDULED)
     * from ids a user asked to send at once (TYPE_NOW).
     */
    static final int TYPE_SCHEDULED = 1;
    private static final int TYPE_NOW = 2;
    
    //Viewpoint report types
    private static final int DAILY_UNIT 	 = 0;
    /**
     * Values of the type column in vp_email_receivers. resetSentFlag resets the daily codes 0, 3
     * and 6 on every daily pass. It resets the weekly codes 1, 4 and 7 only when the weekly check
     * says they are due, and the monthly codes 2, 5 and 8 only when the monthly check does.
     */
    private static final int WEEKLY_UNIT 	 = 1;
    private static final int MONTHLY_UNIT 	 = 2;
    
    private static final int DAILY_GROUP 	 = 3;
    private static final int WEEKLY_GROUP 	 = 4;
    private static final int MONTHLY_GROUP 	 = 5;
    
    private static final int DAILY_GLOBAL 	 = 6;
    private static final int WEEKLY_GLOBAL 	 = 7;
    private static final int MONTHLY_GLOBAL  = 8;
    
    /**
     * createDefaultServiceSubscriptionSchedule creates the row with this type when none exists.
     * resetSentFlag treats it like a daily schedule, so it is reset on every daily pass.
     */
    private static final int DEFAULT_SRVC_SUBSCRIBE = 10; // default service subscription report
    
    /**
     * Values stored in vp_email_receivers.last_status. sendReportsNow skips ids whose status is
     * InQueue or Progress. resetPendingStatus blanks both of those states when the scheduler
     * starts.
     */
    public static final String STATUS_SUCCESS="Success";
    public static final String STATUS_FAIL="Fail";
    public static final String STATUS_INPROGRESS="Progress";
    public static final String STATUS_INQUEUE="InQueue";
    
    public static final String STATUS_PARTIAL_FAIL="PartialFail";
    
    /**
     * Codes for needToSkipScheduleType only. They are numbered apart from the report type codes
     * above, so a report type must not be passed in here.
     */
    private static final int SCHEDULE_TYPE_DAILY = 0;
    private static final int SCHEDULE_TYPE_WEEKLY = 1;
    private static final int SCHEDULE_TYPE_MONTHLY = 2;
    
    /**
     * ###### PRIVATE VARIABLES ####
     */
    private VPSchedulerTimerTask vpTimerTask = null;
    /**
     * A daemon Timer (new Timer(true)), so it does not keep the JVM running on its own.
     * restartSchedulerTimerTask cancels it and replaces it together with vpTimerTask.
     */
    private Timer vpSchedulerTimer = null; 
    
    /**
     * Created afresh by each daily pass through startRescheduleTimer. RescheduleTimerTask cancels
     * and nulls both of these in its finally block, so each retry timer fires once only.
     */
    private RescheduleTimerTask rescheduleTimerTask = null;
    private Timer rescheduleTimer = null;
    
    private com.dalvivik.sgms.util.ServiceListener listener = null;
    /**
     * Assigned in runBatchFile. writeLog dereferences it, so writeLog only works once runBatchFile
     * has run.
     */
    private static ApplicationLog m_objServerLog = null;
    /**
     * Set in initConfig. writeLogManager and writeWarningMessage call it directly, so they need
     * initConfig to have succeeded first.
     */
    private LogsManager logsManager = null;
    /**
     * Table-name prefix copied in initConfig. Every hand-built query in resetSentFlag,
     * resetPendingStatus, sendReportsNow and both timer tasks prepends it.
     */
    private String dbPrefix = null;
    
    /**
     * Raised for the whole body of both timer tasks and lowered at their end. While it is true,
     * sendReportsNow logs a message and drops the request instead of queueing it.
     */
    private static boolean currentlyProcessing = false;
    /**
     * The moment the most recent reschedule timer was set to fire. It stays null until the first
     * daily pass calls startRescheduleTimer.
     */
    private static Date rescheduleTime = null;
    
    /**
     * Built in run() for the reports folder under the install directory and started there. Each
     * daily pass registers the per-serial xml retention days on it again.
     */
    private FileLifetimeManager mFileLifetimeManager=null;

    /**
     * Becomes true only after DataBaseVersionCheck passes. stopNTService writes the TERMINATED log
     * entry only when it is set.
     */
    private boolean m_dbCheckPerformed = false;
    
    /**
     * Built in run() with an argument of 1, after the config, database and file-manager setup and
     * before the daily timer is scheduled. sendReportsNow and VPSchedulerTimerTask skip the
     * hand-off while it is null.
     */
    private static VPScheduleHandler m_objScheduleHandler = null;
    
    public static boolean threadFailureEmailSent = false;
    
    /**
     * #### PUBLIC STATIC INTEGER VARIABLES ###
     * Message types received by handleServiceEvent()
     */
    public static int sendscheduledreportnow = 5;
    /**
     * Codes compared with the first "$"-separated token in handleServiceEvent. 5 is send now, 12
     * restarts the timer, 15 is resend and 4 stops the service.
     */
    public static int stopservice = 4;
    public static int revmsg = 10;
    public static int sendemailschedulechange = 12;
    public static int resendscheduledreports = 15;

    /**
     * main assigns this before starting the thread. readConfigFile loops over it looking for a
     * configfile= argument, so it must be non-null when run() starts.
     */
    protected String[] args;

    public void run()
    {
        ModuleID.setModuleID(7);
    	Hashtable hashTable 		= SGMSUtil.getGMSConfig();
    	if(hashTable != null && hashTable.size()>0)
    	{
    		String ipAddress = SGMSUtil.getConfigParameter(hashTable, ConfigFileReader.PREFIX_SCHEDULER, "ipAddress", false);
    		if(ipAddress == null || ipAddress.length() == 0)
    		{
    			ipAddress  = "127.0.0.1";
        	    String configFile = ViewpointUtil.getDefaultConfigFile();
        	    try 
        	    {
        	    	InetAddress inetAddress = InetAddress.getLocalHost();
                    ipAddress = inetAddress.getHostAddress();
                } catch (java.net.UnknownHostException uhe) 
                {
                	// ignore;
                }
        	    // A one-row key/value table for modifyConfigFile. The key is the scheduler prefix
        	    // plus "ipAddress", and the value is the address chosen above.
        	    String [][] keyArray = new String[1][2];
        	    keyArray[0][0] = ConfigFileReader.PREFIX_SCHEDULER + "ipAddress"; 
        	    keyArray[0][1] = ipAddress; 
        	    
        	    boolean isSuccess = SGMSUtil.modifyConfigFile(configFile, keyArray, ".");
        	    if(isSuccess)
        	    	SGMSUtil.debugOut("Successfully modified the scheduler ip address in config file");
    		}
    	}
        
        
        // Read in the configuration file first
        this.readConfigFile(args);
        // Do a scheduler install here as well
        this.runBatchFile();
        
        // Set the connection pool source information with the scheduler service identifier
        DataBaseConnectionPool.setServiceName("VPScheduler");

        // Registers for service-control events. handleSCMEvent reacts only to event id 1, by
        // calling stopNTService.
        SCMEventManager.getInstance().addSCMEventListener(this);

        try {
            // Listens on port 21001 and passes each message to handleServiceEvent. If construction
            // throws, the error is only logged and start-up continues with no listener. initConfig
            // publishes the same port number as scheduledVPPort.
            listener = new com.dalvivik.sgms.util.ServiceListener(
                                                 "DalviVik Universal Management Suite - Reports Scheduler", 
                                                 21001, 
                                                 this);
            SGMSUtil.debugOut("ViewpointScheduler:runViewpointScheduler()- ViewPoint Scheduler listening on port 21001\n");
        } catch (Exception e) {
            SGMSUtil.debugOut("ViewpointScheduler:runViewpointScheduler() - Exception: " + e
                );
        }

        /* Verify DB version here before starting Scheduler Service */   
        DataBaseVersionCheck dbVC = new DataBaseVersionCheck();
        // A failed check ends the process with status 2. readConfigFile uses the same status when
        // it refuses to start.
        boolean dbVCOK = dbVC.performCheck();
        if (!dbVCOK) {
            SGMSUtil.logStatus("VIEWPOINT SCHEDULER at "+vpSchedulerIPAddr+" will not start - Database version not in sync with the application", "ViewpointScheduler", "ViewpointScheduler");
            System.exit(2);
        }
        // Set only after the check passes, so stopNTService writes the TERMINATED entry only for a
        // scheduler that got this far.
        m_dbCheckPerformed = true; 
        
        // initialize viewpoint scheduler related config variables here
        initConfig();
        try{
        	// Needs logsManager from initConfig, because it writes through writeLogManager. Any
        	// exception is logged here and start-up goes on without the default schedule.
        	createDefaultServiceSubscriptionSchedule();
        }catch(Exception ex){
        	System.out.println(ex);
        	SGMSUtil.logError(ex, ex.getMessage(), "createDefaultServiceSubscriptionSchedule()", "ViewpointScheduler");
        }

        try
        {
        	// First, create the report folder
            File folder = new File(m_strInstallDir+File.separator+DEFAULT_ARCHIVE_FOLDER);
            // The folder is created before FileLifetimeManager is given the same path.
            // m_strInstallDir already ends with a separator when set from config, so the joined
            // path holds a doubled separator, which the file system accepts.
            if(!folder.exists()){
            	folder.mkdirs();
            }
        	// Initialize the File LifeTime Manager
        	mFileLifetimeManager=new FileLifetimeManager(m_strInstallDir+File.separator+DEFAULT_ARCHIVE_FOLDER);

        	//////////////////////
        	// Register per-file type life times into mFileLifetimeManager data structure to be used for culling when needed
        	//////////////////////
        	int xmlDaysToKeep=0;
        	{
    			// Each serial's retention days are registered under the pattern {unit display
    			// name, "xml"}. If the name lookup fails for one serial, only that serial is
    			// skipped and the others are still registered.
    			DataBaseConnectionPool db = DataBaseConnectionPool.getReference();
        		VpSummarizerSettings logSettings = VpSummarizerSettings.getReference(db);
        		ParamsManager paramsMgr=ParamsManager.getReference(db);

        		HashMap<String,Integer> hmsnDaysToKeep=logSettings.getAllXmlDaysToKeepBySerial();
        		for (Iterator<String> fI=hmsnDaysToKeep.keySet().iterator(); fI.hasNext();)
        		{
        			String serial=fI.next();
        			xmlDaysToKeep = hmsnDaysToKeep.get(serial).intValue();
        			try {
        				String name=paramsMgr.getUnitDisplayNameFromSN(null,serial);
        				mFileLifetimeManager.addFileInfo(
        								new String[] { name, "xml" }
        							, xmlDaysToKeep
        							);
					} catch (SQLException e) {
						SGMSUtil.logError( e, "Error getting display name for serial :"+serial, "ViewpointScheduler()", "ViewpointScheduler" );
					}
        		}
        	}
        	
        	// Start the FileLifetimeManager thread
        	mFileLifetimeManager.start();
        	// Reached only when no FileNotFoundException came from the constructor, addFileInfo or
        	// start. That exception is logged below and start-up continues.
        	SGMSUtil.debugOut("FileLifetimeManager started successfully");
        }
        catch (FileNotFoundException fnfe)
        {
        	SGMSUtil.logError( fnfe, "Error starting up FileLifetimeManager for Scheduled Report management", "ViewpointScheduler()", "ViewpointScheduler" );
        }
        try{
            // The message does not contain "TERMINATED", so writeLogManager records it as an FYI
            // entry rather than an alert.
            writeLogManager("","System","ViewPoint SCHEDULER service "+vpSchedulerIPAddr+" has been STARTED",vpSchedulerIPAddr,"DMN0000000000000000000000001");
        }catch(Exception e){
            SGMSUtil.debugOut("ViewpointScheduler:runViewpointScheduler() - Exception: " + e);
        }
        // Runs WatchdogTask on its own named thread, which starts before the schedule handler and
        // the daily timer are created.
        Thread watchdogThread = new Thread(new com.dalvivik.sgms.daemons.WatchdogTask(), "WatchdogTaskThread");
        watchdogThread.start();

        try {
            // Waits one second before the handler pool and the timer are set up. An interrupt here
            // is only printed.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // initialize handler thread pool here
        m_objScheduleHandler = new VPScheduleHandler(1);
        
        // Starts a daemon timer thread that starts a TimerTask
        // to send email reports periodically
        runViewpointScheduler();
        
        SGMSUtil.debugOut("ViewpointScheduler:main() - Initializing VPScheduleHandler with threadpool size of : "+m_nThreadPoolSize);
    }
    
    /**
     * If a type-10 receiver with a positive id exists, only its message text is brought back to
     * the default and the method returns. Otherwise it inserts a 45-column receiver row, reads
     * back its id, finds or creates the type-10 profile, clears that profile's detail rows, links
     * the receiver to the profile and adds four report ids. The pooled connection is freed in
     * finally on every path. Any exception is logged through writeLogManager and then rethrown to
     * run().
     */
    private void createDefaultServiceSubscriptionSchedule() throws Exception{
        Connection con = DataBaseConnectionPool.getReference().requestConnection();
        ResultSet rs = null;
        PreparedStatement ps = null;
        // A running placeholder index. Each set call uses it and then increments it, so the order
        // of the set calls must match the column list exactly: the 45 calls fill placeholders 1 to
        // 45. A new column needs a name, a "?" and a set call, all at the same position.
        int m=1;
        StringBuffer sb = null;
        SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
        
        try {
            // Check if the default service subscription schedule is already created or not.
            String sql = "SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + "vp_email_receivers WHERE type = ?";
            ps = con.prepareStatement(sql);
            ps.setInt(1, DEFAULT_SRVC_SUBSCRIBE);
            rs = ps.executeQuery();
            // A row whose id is 0 or less counts as missing, so the insert path runs even though a
            // type-10 row exists.
            if(rs.next() && rs.getInt(1) > 0){
            	DataBaseConnectionPool.freeResultSet(rs);
            	// Make sure the existing schedule carries the default message
            	
            		sql = "UPDATE " + DataBaseConnectionPool.getTablePrefix() + "vp_email_receivers SET message = ? WHERE type = ? AND message != ?";
                    ps = con.prepareStatement(sql);
                    ps.setString(1, "SERVICES SUBSCRIPTION REPORT");
                    ps.setInt(2, DEFAULT_SRVC_SUBSCRIBE);
                    ps.setString(3, "SERVICES SUBSCRIPTION REPORT");
                    ps.executeUpdate();
                    
                    ps.close();
                    
                    writeLogManager("","System","The default service subscription schedule already exists.", SGMSUtil.getipAddressFromConfigFile(),"DMN0000000000000000000000001");
                    // An early return still goes through finally, so the connection is freed here
                    // too.
                    return;
            }else{
            	DataBaseConnectionPool.freeResultSet(rs);
                ps.close();
                writeLogManager("","System","Start creating default service subscription schedule", SGMSUtil.getipAddressFromConfigFile(),"DMN0000000000000000000000001");
                sb = new StringBuffer();
                sb.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix()).append("vp_email_receivers").
                   append("(").
                   append("emailaddr, smtpserver, fromemailaddr, type, firewall, ").
                   append("subject, message, sgmsuser, isarchive, filedir, isemail, ").
                   append("issent, zip_reports, date_of_report, report_end_date, template_folder, ").
                   append("single_file, zip_pswd_flag, zip_pswd, doc_format, send_inline, ").
                   append("reportname, report_description, cover_title, cover_title_fg, cover_title_bg, cover_subtitle, cover_subtitle_fg, cover_subtitle_bg, ").
                   append("settings_num_sites, settings_num_users, settings_sites_by_users, ").
                   append("settings_view_type, settings_sites_list, filterlist, settings_num_items, ").
                   append("settings_num_entries_per_item, settings_start_hour, settings_end_hour, settings_chart_type, enablewholenameIPsearch, settings_src_interface, settings_dst_interface, enable_bidirectional, ").
                   append("domainID)").
                   append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                ps = con.prepareStatement(sb.toString());
                // The first three values come from config parameters through getCosmoValue. A
                // missing parameter is stored as an empty string rather than NULL.
                ps.setString(m++, getCosmoValue(sgmsUtil, "adminEmail"));
                ps.setString(m++, getCosmoValue(sgmsUtil, "smtp"));
                ps.setString(m++, getCosmoValue(sgmsUtil, "sender"));
                ps.setInt(m++, DEFAULT_SRVC_SUBSCRIBE);
                ps.setString(m++, "0:");
                ps.setString(m++, "SERVICES SUBSCRIPTION REPORT");
                ps.setString(m++, "SERVICES SUBSCRIPTION REPORT");
                ps.setString(m++, "admin");
                ps.setInt(m++, 0);
                ps.setString(m++, "");
                ps.setInt(m++, 1);
                ps.setInt(m++, 1);
                ps.setInt(m++, 0);
                ps.setString(m++, "");
                ps.setString(m++, "");
                ps.setString(m++, "");
                ps.setInt(m++, 1);
                ps.setInt(m++, 0);
                ps.setString(m++, "");
                ps.setInt(m++, 2);
                ps.setInt(m++, 0);
                ps.setString(m++, "SERVICES SUBSCRIPTION REPORT");
                // The description is resolved through I18n when the row is created, so it stays in
                // the language that was active then until the row is rebuilt.
                ps.setString(m++, I18n.getReference().getString("SCHREP_SETTINGS_SUBSCRIPTION_EXPIRING_DESC"));
                ps.setString(m++, "SERVICES SUBSCRIPTION REPORT");
                ps.setString(m++, "000000");
                ps.setString(m++, "FFFFFF");
                ps.setString(m++, I18n.getReference().getString("SCHREP_SETTINGS_SUBSCRIPTION_EXPIRING_DESC"));
                ps.setString(m++, "000000");
                ps.setString(m++, "FFFFFF");
                ps.setInt(m++, 20);
                ps.setInt(m++, 20);
                ps.setInt(m++, 20);
                ps.setInt(m++, 0);
                ps.setString(m++, "");
                ps.setString(m++, "");
                ps.setInt(m++, 20);
                ps.setInt(m++, 20);
                ps.setInt(m++, 0);
                ps.setInt(m++, 23);
                ps.setString(m++, "BAR:PIE");
                ps.setInt(m++, 0);
                ps.setString(m++, "");
                ps.setString(m++, "");
                ps.setInt(m++, 0);
                ps.setString(m++, "DMN0000000000000000000000001");
                ps.executeUpdate();
                ps.close();
                
                // Get the id of the default service subscription report that we just inserted.
                sb = new StringBuffer();
                // Reads back the generated id by type rather than from the insert. If more than
                // one type-10 row is present, the first row returned is used.
                sb.append("SELECT id FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("vp_email_receivers WHERE type=?");
                int receiverID = -1, profileID = -1;
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, DEFAULT_SRVC_SUBSCRIBE);
                rs = ps.executeQuery();
                if(rs.next()){
                    receiverID = rs.getInt(1);
                }
                // The -1 starting value marks "no row found". The exception thrown here goes to
                // the catch below, which logs it and rethrows it to run().
                if (receiverID == -1) {
                	throw new Exception("Cannot get the ID from vp_email_receiver table for the default service subscription report.\nIt's possible the report was not able to be created");
                }
                DataBaseConnectionPool.freeResultSet(rs);
                
                // Check if the default service subscription profile is already created or not.
                sb = new StringBuffer();
                sb.append("SELECT id FROM ").append(DataBaseConnectionPool.getTablePrefix()).append("vp_email_profiles ").append("WHERE report_type=?");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, DEFAULT_SRVC_SUBSCRIBE);
                rs = ps.executeQuery();
                // When the profile already exists, its detail rows are deleted so that the four
                // inserts below do not pile up beside older entries.
                if (rs.next()) {
                    profileID = rs.getInt(1);
                    
                    // Delete existing profile data
                    sql = "DELETE FROM " + DataBaseConnectionPool.getTablePrefix() + "vp_email_details WHERE profile_id = '" + profileID + "'";
                    sgmsUtil.executeUpdate(sql);
                } else {
                    // Insert one row into the vp_email_profiles table
                    DataBaseConnectionPool.freeResultSet(rs);
                    sql = "INSERT INTO " + DataBaseConnectionPool.getTablePrefix() +
                    "vp_email_profiles (userid, profile_name, report_type) VALUES ('admin', '" + 
                    "SERVICES SUBSCRIPTION REPORT" +
                    "', " + DEFAULT_SRVC_SUBSCRIBE + ")";
                    sgmsUtil.executeUpdate(sql);
                    DataBaseConnectionPool.freeResultSet(rs);
                    // Re-selects the new profile by report_type to learn its id. If no row comes
                    // back, getInt throws, and the catch below logs and rethrows that exception.
                    sql = "SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + "vp_email_profiles WHERE report_type = " + DEFAULT_SRVC_SUBSCRIBE;
                    rs = sgmsUtil.executeQuery(sql);
                    rs.next();
                    profileID = rs.getInt(1);
                }
                DataBaseConnectionPool.freeResultSet(rs);
                
                // Update the vp_email_receivers table with profile info.
                sb = new StringBuffer();
                // Links the new receiver row to the profile, so the schedule picks up the report
                // ids stored for that profile.
                sb.append("UPDATE ").append(DataBaseConnectionPool.getTablePrefix()).append("vp_email_receivers SET profile_id = ? WHERE id = ?");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, profileID);
                ps.setInt(2, receiverID);
                ps.executeUpdate();
                ps.close();
                
                // Insert the services subscription reports into the vp_email_details table (report ids 830, 870, 1030 and 1070)
                sb = new StringBuffer();
                // Each of the four inserts prepares, runs and closes its own statement, and they
                // differ only in report_id. Adding a report means adding another such block with
                // its id.
                sb.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix())
                    .append("vp_email_details (profile_id, report_id) ")
                    .append("VALUES(?,?)");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, profileID);
                ps.setInt(2, 830);
                ps.executeUpdate();
                ps.close();
                
                sb = new StringBuffer();
                sb.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix())
                    .append("vp_email_details (profile_id, report_id) ")
                    .append("VALUES(?,?)");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, profileID);
                ps.setInt(2, 870);
                ps.executeUpdate();
                ps.close();
                
                sb = new StringBuffer();
                sb.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix())
                    .append("vp_email_details (profile_id, report_id) ")
                    .append("VALUES(?,?)");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, profileID);
                ps.setInt(2, 1030);
                ps.executeUpdate();
                ps.close();
                
                sb = new StringBuffer();
                sb.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix())
                    .append("vp_email_details (profile_id, report_id) ")
                    .append("VALUES(?,?)");
                ps = con.prepareStatement(sb.toString());
                ps.setInt(1, profileID);
                ps.setInt(2, 1070);
                ps.executeUpdate();
                ps.close();
                
                writeLogManager("","System","The default service subscription schedule has been created successfully.", SGMSUtil.getipAddressFromConfigFile(),"DMN0000000000000000000000001");
            }
        } catch(Exception e){
        	writeLogManager("","System","There were errors when creating the default service subscription schedule.", SGMSUtil.getipAddressFromConfigFile(),"DMN0000000000000000000000001");
            throw e;
        } finally {
            // Runs after the early return, after success and after a rethrow alike. A failure
            // while closing the statement is only logged, so it never hides the original
            // exception.
            DataBaseConnectionPool.freeResultSet(rs);
            if (con != null) {
                DataBaseConnectionPool.getReference().freeConnection(con);
            }
            
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception cse) {
                    SGMSUtil.debugOut("ViewpointScheduler.createDefaultServiceSubscriptionSchedule(): Exception occured when closing the Statement object's resources.\n");
                }
            }
        }
    }
    
    /**
     * Turns a null config parameter into "", so the receiver insert above never binds null to
     * those text columns.
     */
    private String getCosmoValue(SGMSUtil sgmsUtil, String param){
        String val = sgmsUtil.getCosmoParam(param);
        return (val == null) ? "" : val;
    }
    
    /**
     * getDBPrefix to get prefix of the table name
     *
     * @return String
     */
    private String getDBPrefix() {
        return dbPrefix;
    }

    /**
     * Read and initialize the configurable variables by reading the config
     * file.
     *
     * Configurable variables include the database settings, debug level,
     * installation folder, license path and max number of database connections.
     */
    public void readConfigFile(String[] args)
    {
        // read config file
        int seekParam = -1;
        boolean terminate = false;
        // The built-in default path, used unless an argument below names another file.
        String fileName = ViewpointUtil.getDefaultConfigFile();
        String sArg = null;
        boolean redundantConsole = false;
        
        // Any argument starting with "configfile", in any case, replaces the file name with the
        // text after its first "=". For example, "ConfigFile=/opt/app/app.cfg" gives
        // "/opt/app/app.cfg". If there is no "=", indexOf gives -1 and substring(0) keeps the
        // whole argument. When several arguments match, the last one wins.
        for(int i1 = 0; i1 < args.length; i1++)
        {
            if(args[i1].toLowerCase().startsWith("configfile"))
            {
                sArg = args[i1];
                fileName = sArg.substring(sArg.indexOf('=') + 1);
            }
        }
        
        File f = new File(fileName );
        // A missing file makes this method log and return early. That leaves every pool setting at
        // its default and skips the terminate, redundant-console and licence checks, and run()
        // then carries on.
        if (!f.exists()) {
            String errMsg = "Specified config file path is invalid or the file does not exist [" + fileName + "]" ;
            SGMSUtil.debugOut(errMsg);            
            ViewpointUtil.logError( null, errMsg, "readConfigFile", "ViewpointScheduler",  true );
            return;
        }
        // The file name is registered with ConfigFileReaderUtil before reading, for other code
        // that reads the same file through it.
        ConfigFileReaderUtil.setConfigFile(fileName);

        ConfigFileReader configFileReader = new ConfigFileReader();
        Hashtable cfEntries = new Hashtable();
        HashMap returnMap =  configFileReader.readFile( fileName );
        // readFile returns a map holding a status flag, the entry table and a message. If the
        // status is false, cfEntries stays empty, so no setting is applied, but the exit checks
        // after the loop still run.
        if ( Boolean.parseBoolean( returnMap.get( ConfigFileReaderUtil.STATUS ).toString() ) ) {
            cfEntries = (Hashtable) returnMap.get( ConfigFileReaderUtil.CONFIG_FILE_TABLE );
        } else {
            SGMSUtil.debugOut("ViewPointScheduler.readConfigFile(): " + returnMap.get( ConfigFileReaderUtil.MSG ).toString() );
        }

        // keys given with the scheduler prefix take precedence over the unprefixed ones
        HashMap dupMap = new HashMap();
        int findvp= -1;
        // A key containing the scheduler prefix is cut down to the text after the prefix, and that
        // name is recorded in dupMap. A plain key is skipped only if its prefixed twin was met
        // earlier in this enumeration. For example, if the prefixed dbhost comes first, a later
        // plain dbhost is ignored.
        for(Enumeration ec = cfEntries.keys(); ec.hasMoreElements(); )
        {
            boolean proceed = true ;
            String key = (String) ec.nextElement();
            String value = (String) cfEntries.get(key);
            findvp= key.indexOf( ConfigFileReader.PREFIX_VPSCHEDULER  );
            if ( findvp!= -1){
               // Anything in front of the prefix is dropped along with the prefix itself, so "x" +
               // prefix + "dbhost" is handled as "dbhost".
               key = key.substring( findvp + ConfigFileReader.PREFIX_VPSCHEDULER.length(),key.length()) ;
               dupMap.put(key,new String()) ;
            } else {
                if ( dupMap.containsKey(key) ) {
                    proceed= false ;
                }
            }
            if ( !proceed ) {
                continue ;
            }
            if ( value != null ) {
                value = value.trim();
            }
            if(key.equalsIgnoreCase("dbuser"))
            {
                // The user, password, owner and database name are passed through SGMSUtil.decrypt
                // before they reach the pool. The host, port, driver, URL and data source are
                // stored as written.
                DataBaseConnectionPool.setUser(SGMSUtil.decrypt(value));
            } else if(key.equalsIgnoreCase("dbhost")) {
                DataBaseConnectionPool.setHost(value);
            } else if(key.equalsIgnoreCase("dbport")) {
                DataBaseConnectionPool.setPort(value);
            } else if(key.equalsIgnoreCase("dbpassword")) {
                DataBaseConnectionPool.setPassWord(SGMSUtil.decrypt(value));
            } else if(key.equalsIgnoreCase("dbdriver")) {
                DataBaseConnectionPool.setDataBaseDriver(value);
            } else if(key.equalsIgnoreCase("dbowner")) {
                DataBaseConnectionPool.setDataBaseOwner (SGMSUtil.decrypt(value));
            } else if ( key.equalsIgnoreCase("dburl") ) {
                DataBaseConnectionPool.setDataBaseURL(value);
            } else if(key.equalsIgnoreCase("dbname")){
                DataBaseConnectionPool.setDataBase (SGMSUtil.decrypt(value));
                
            } else if(key.equalsIgnoreCase("datasource")) {                
                DataBaseConnectionPool.setDataSource(value);                   
            } else if(key.equalsIgnoreCase("debug")) {
                // A debug value that is not a number sets debug mode 0.
                int debugLevel = 0;
                try {
                    debugLevel = Integer.parseInt(value.trim());
                } catch (NumberFormatException nfe) {
                    debugLevel = 0;
                    SGMSUtil.debugOut("ViewpointScheduler: readConfigFile: "+nfe.getMessage());
                }
                SGMSUtil.setDebugMode(debugLevel);
            } else if(key.equalsIgnoreCase("installDir")) {
                value = value.trim(); 
                if(!value.equals("")){
                    if (value.endsWith("/") || value.endsWith("\\")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    m_strInstallDir = value+File.separator;
                    SharedUtils.INSTALL_PATH=m_strInstallDir;
                }
            } else if(key.equalsIgnoreCase("licensePath")) {
                value = value.trim();
                // One trailing separator is removed here too, but none is added back before the
                // path is handed to GenericLicense.
                if(!value.equals("")){
                    //handle the extra slash if present at the end
                    if (value.endsWith("/") || value.endsWith("\\")) {
                        value = value.substring(0, value.length() - 1);
                    }                    
                    GenericLicense.setPath(value);
                }
            } else if ( key.equalsIgnoreCase("redundantConsole") ) {
                // Only the exact text "1" marks a redundant console. Any other value, or none,
                // leaves it false.
                redundantConsole=  ( value != null ) && ( value.equals("1") )? true : false;
            } else if(key.equalsIgnoreCase("dbtype")) {
                // Names are matched without regard to case. SYBASE and INFORMIX map to the literal
                // codes 3 and 4, and an unrecognised name passes 0 to setDataBaseType.
                int dbType = 0;
                if(value.equalsIgnoreCase("MS_DB"))
                {
                    dbType = DataBaseConnectionPool.MS_DB;
                } else if(value.equalsIgnoreCase("ORACLE")) {
                    dbType = DataBaseConnectionPool.ORACLE;
                } else if(value.equalsIgnoreCase("SYBASE")) {
                    dbType = 3;
                } else if(value.equalsIgnoreCase("INFORMIX")) {
                    dbType = 4;
                } else if(value.equalsIgnoreCase("MYSQL")) {
                    dbType = DataBaseConnectionPool.MYSQL;
                }

                DataBaseConnectionPool.setDataBaseType((byte) dbType);
            } else if(key.equalsIgnoreCase("dbconnections")) {
                // The value is capped at 50, so 80 becomes 50, and an unparsable value becomes 5.
                // Zero or negative numbers are passed on unchanged.
                int maxConnections= 5;
                try {
                    maxConnections= Integer.parseInt(value.trim());
                    if (maxConnections>  50) {
                            maxConnections=50;
                    }
                } catch (NumberFormatException nfe) {
                    maxConnections= 5;
                    SGMSUtil.debugOut("ViewpointScheduler: readConfigFile: "+nfe.getMessage());
                }
                DataBaseConnectionPool.setMaxConnections(maxConnections);
            } else if (key.equalsIgnoreCase("terminate")) { 
                // Only takes effect after the loop, where a true value ends the process with
                // status 2.
                if ((value != null) && (value.trim().equalsIgnoreCase("true"))) {
                    terminate = true;
                }
            } else if (key.equalsIgnoreCase("vpSchedulerHandlerThreadCount")) {
                SGMSUtil.debugOut("ViewpointScheduler:readConfigFile() - Value set for vpSchedulerHandlerThreadCount: "+value.trim());
                // Values above 20 fall back to 10, so 25 gives 10 and 15 gives 15. Zero, negative
                // numbers and text that is not a number leave m_nThreadPoolSize as it was.
                int threadCount = -1;
                try {
                	threadCount = Integer.parseInt(value.trim());
                	if(threadCount > 20)
                		threadCount = 10;
                } catch (NumberFormatException nfe) {
                	threadCount = -1;
                }
                if(threadCount > 0 )
                	m_nThreadPoolSize = threadCount;                	
            } else if(key.equalsIgnoreCase("applianceRole")) {
                value = value.trim(); 
                // Any role that starts with "VP" marks the start-up role through
                // ProductizationUtil. The licence check below reads it through isVPS().
                if (value != null && value.startsWith("VP")) {
                    ProductizationUtil.setStartUpRoleAsVPS(true);
                }
            }
        }
        dupMap.clear();
        dupMap= null;
        // The address is read once the loop has applied the config. The exit messages below, run()
        // and initConfig all use this value.
        vpSchedulerIPAddr = SGMSUtil.getipAddressFromConfigFile(); 
        // Both conditions end the process with status 2. When both hold, the redundant-console
        // message replaces the terminate message.
        if (terminate || redundantConsole) {
            String logErrMsg =   "VIEWPOINT SCHEDULER at "+vpSchedulerIPAddr+" will not start as config file has true for param name ["+ConfigFileReader.PREFIX_VPSCHEDULER+"terminate]"; 
            if (redundantConsole) {
                logErrMsg = "VIEWPOINT SCHEDULER at "+vpSchedulerIPAddr+" will not start as this is a Redundant Console system";
            }
            SGMSUtil.logStatus(logErrMsg,  "readConfigFile", "ViewpointScheduler");
            System.exit(2);
        }
        
        // The process exits only when reporting is not licensed and the appliance is not in the
        // VPS role. Either one is enough to go on.
        if (!ProductizationUtil.getInstance().isReportingEnabled() && !(ProductizationUtil.getInstance().isVPS() )) {
            String logErrMsg = "VIEWPOINT SCHEDULER at "+vpSchedulerIPAddr+" will not start - Not licensed to run this service" ;
            SGMSUtil.logStatus(logErrMsg,  "readConfigFile", "ViewpointScheduler");
            System.exit(2);
        }
	}

    /**
     * Turns a colon-separated list such as "NAME=a:IP=b" into "NAME='a' AND IP='b'". The first
     * loop joins the parts with AND and appends a closing quote after each part, giving "NAME=a'
     * AND IP=b'". The second loop walks back from the end and puts an opening quote right after
     * each "=", trimming spaces that follow it. Null and "0" both give "".
     */
    private String getAndClauseForNode(String nodeStr)
    {
        String str = "";
        
        if (nodeStr == null) return "";
        if ( nodeStr.equals("0")){//no node should be analyzed if this arg is 0
            return str;
        }    
        int start=0;
        int end=0;
        String subStr = "";
        // join the ":"-separated node conditions with AND
		while (start>=0){
           end = nodeStr.indexOf(":",start);
           if (end>start){
               if (start==0){
		   str = nodeStr.substring(start, end);
               }else{
		   str += " AND " + nodeStr.substring(start, end);
               }
               start = end+1;
           }else{
               // last (or only) node of the string
               if (start==0){
                   str = nodeStr.substring(start);
               }else{
                   str += " AND " + nodeStr.substring(start);
               }
                start = -1; //end loop;
           }
           if (str!=null){
		   		str = str.trim() + "'";
           }
        }
        // put an opening quote after every "="
		subStr = str;
		int ePos = subStr.length();
		while ( ePos >= 0 ) {
			ePos= subStr.lastIndexOf("=", ePos);
			if (ePos >= 0){
				String tail = subStr.substring(ePos + 1, subStr.length());
				String head = subStr.substring(0, ePos + 1);
				if (tail!=null){
					tail = "'"+ tail.trim();
				}
				subStr = head + tail;
			}
			ePos--;
		}
        return subStr;
    }
    //collapse NAME=nameHere into something suitable in the mail header.
	public String getNodeName( String nodeStr ){
		if (nodeStr == null) return null;
		// start with the value after the last "=" and prepend the earlier node values, joined with "_"
		int ePos = nodeStr.lastIndexOf("=", nodeStr.length());
		String result;
		if (ePos >= 0) {
			result = nodeStr.substring(ePos + 1);
		} else {
			result = nodeStr;
		}
		int cPos;
		while (ePos >= 0 && (cPos = nodeStr.lastIndexOf(":", ePos)) >= 0) {
			ePos = nodeStr.lastIndexOf("=", cPos);
			if (ePos < cPos) {
				if (ePos >= 0) {
					result += "_" + nodeStr.substring(ePos + 1, cPos);
					continue;
				}
				result += "_" + nodeStr.substring(0, cPos);
			}
		}
        return result.trim();
    }
       
    /**
     * Filled in by readConfigFile. It is used in the start and stop log messages, published as
     * scheduledVPIPAddress and passed to GMSTrapMaker.
     */
    private String vpSchedulerIPAddr = null;
    
    /*
     * Initialize and populate some config variables
     * 
     */
    private void initConfig() {
        try {
            
            // Sets logsManager and dbPrefix, which later methods depend on, then publishes the
            // scheduler address and port 21001 as config parameters. Any exception is only logged,
            // so those fields can stay null.
            DataBaseConnectionPool m_conFactory = DataBaseConnectionPool.getReference();
            logsManager = LogsManager.getReference(m_conFactory);
            dbPrefix = DataBaseConnectionPool.getTablePrefix();
            
            //---- Add/Update Scheduler's port/IP address in SGMS_CONFIG table
            SGMSUtil sgmsUtil = new SGMSUtil(m_conFactory);
            sgmsUtil.setCosmoParam("scheduledVPIPAddress", vpSchedulerIPAddr);
            sgmsUtil.setCosmoParam("scheduledVPPort", String.valueOf(21001));
            
        } catch (Exception e) {
            SGMSUtil.debugOut("ViewpointScheduler:initConfig() - Exception updating some parameters: " + e.getMessage());
        }
    }
    
    
	/**
	 * On the first call ever, when vpEmailArchiveSkipTSUTC is empty, it stores the current UTC
	 * time and returns true for every type. After that, daily gives false. For weekly, both the
	 * stored time and now are moved to the first day of their week; for monthly, to the 1st of the
	 * month; it returns true when the two land on the same date. For example, a monthly stamp of
	 * the 10th and a now of the 25th of the same month both become the 1st, so the result is true.
	 * In the next month it is false.
	 */
	private boolean needToSkipScheduleType(int type)
	{
		SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
		// first time the scheduled report runs, skip the schedule type if needed.
        String reportRunTSStr = sgmsUtil.getCosmoParam("vpEmailArchiveSkipTSUTC");
        if(reportRunTSStr == null || reportRunTSStr.equals(""))
        {
			java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
           	java.util.Date nowDt = SGMSUtil.getDateInTimeZone(new java.util.Date(), null, "UTC");   
            
            sgmsUtil.setCosmoParam("vpEmailArchiveSkipTSUTC", 
            				sqlSimpleDateFormatter.format(nowDt));
            return true;
        }
		java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
       	java.util.Date lastRunDt = sqlSimpleDateFormatter.parse(reportRunTSStr, new ParsePosition(0));
        
       	java.util.Calendar	lastRunTime = Calendar.getInstance(), nowTime = Calendar.getInstance();
       	lastRunTime.setTime(lastRunDt);
       	nowTime.setTime(new java.util.Date());

       	if(type == SCHEDULE_TYPE_DAILY)
       	{
       		return false;
       	}
       	
       	if(type == SCHEDULE_TYPE_WEEKLY)
       	{
       		lastRunTime.set(Calendar.DAY_OF_WEEK, lastRunTime.getFirstDayOfWeek());
       		nowTime.set(Calendar.DAY_OF_WEEK, nowTime.getFirstDayOfWeek());
       	}
       	else if(type == SCHEDULE_TYPE_MONTHLY)
       	{
       		lastRunTime.set(java.util.Calendar.DAY_OF_MONTH, 1);
       		nowTime.set(java.util.Calendar.DAY_OF_MONTH, 1);	
    	}
    	
       	if((lastRunTime.get(java.util.Calendar.YEAR) == nowTime.get(java.util.Calendar.YEAR)) 
       	   && (lastRunTime.get(java.util.Calendar.MONTH) == nowTime.get(java.util.Calendar.MONTH)) 
        	   && (lastRunTime.get(java.util.Calendar.DAY_OF_MONTH) == nowTime.get(java.util.Calendar.DAY_OF_MONTH)))
       	{
       		return true;
       	}
       	
       	return false;
	}
	
	/** Decides whether the weekly reports are due, based on the
		last weekly report time stamp and the configured report day 
	*/
    private boolean checkWeeklyReportTimeStamp() {
        // If vpLastWeeklyReportDate is empty, needToSkipScheduleType decides: true means not due,
        // and false falls through to the final else, which marks it due. With a stamp stored, the
        // weekly reports are due on the configured weekday, when the stamp is more than a week
        // old, or when the stamp cannot be parsed in either format. For example, with Monday
        // configured and the last run nine days ago on a Wednesday, a Friday check returns true.
        SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
        java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        java.util.Date lastEmailDt = null, nowDt = null;
        boolean retVal = false;
        
        nowDt = new java.util.Date();
        java.util.Calendar nowTime = java.util.Calendar.getInstance();
        nowTime.setTime(nowDt);
        VpSummarizerSettings vpSumSetting = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference());
        String reportRunTSStr = sgmsUtil.getCosmoParam("vpLastWeeklyReportDate");
        if(reportRunTSStr == null || reportRunTSStr.equals(""))
        {
        	retVal = needToSkipScheduleType(SCHEDULE_TYPE_WEEKLY);
        }
        if(retVal)	return false;
        
        if((reportRunTSStr != null) && !reportRunTSStr.equals(""))
        {
        	// Monday is the default, and any day text other than the seven exact English names
        	// leaves it in place.
        	int dayOfWeek = Calendar.MONDAY;
        	String reportDay = vpSumSetting.getWeeklyReportDayForDomain(null);
        	if(reportDay.equals("Sunday")) {
                dayOfWeek = Calendar.SUNDAY;
        	} else if(reportDay.equals("Monday")) {
                dayOfWeek = Calendar.MONDAY;
        	} else if(reportDay.equals("Tuesday")) {
                dayOfWeek = Calendar.TUESDAY;
        	} else if(reportDay.equals("Wednesday")) {
                dayOfWeek = Calendar.WEDNESDAY;
        	} else if(reportDay.equals("Thursday")) {
                dayOfWeek = Calendar.THURSDAY;
        	} else if(reportDay.equals("Friday")) {
                dayOfWeek = Calendar.FRIDAY;
        	} else if(reportDay.equals("Saturday")) {
                dayOfWeek = Calendar.SATURDAY;
        	}
        	SGMSUtil.debugOut("Weekly Reports set to be sent every: " + reportDay);
        	
        	// check if current day is dayOfWeek, if so return true;
        	if (nowTime.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
        		return true;
        	}
           	// last time weekly report was emailed/generated.
           	lastEmailDt = sqlSimpleDateFormatter.parse(reportRunTSStr, new ParsePosition(0));
           	if (lastEmailDt == null) {
           		// try in old style for backward compatibility
           		try {
           			Long lastEmailLong = Long.parseLong(reportRunTSStr);
           			lastEmailDt = new Date(lastEmailLong.longValue());
           		}
           		catch (NumberFormatException nfe) {
           			return true;
           		}
			}

           	if (lastEmailDt == null) {
           		return true;
            }
            
            // 60*60*24*1000*7 = 604,800,000 ms, which is well inside the int range. The gap must
            // be strictly greater, so exactly seven days is not yet due.
            int diffMSEC=60*60*24*1000*7; // one week in msec
            long lastEmailLong = lastEmailDt.getTime();
            long nowEmailLong = nowDt.getTime();
            if ( ( nowEmailLong - lastEmailLong ) >  diffMSEC ) {
            	retVal = true;
			}
		} else {
			retVal = true;
		}
		return retVal;
    }
    
    /** Decides whether the monthly reports are due, based on the
    	last monthly report time stamp and the configured report day 
    */
    private boolean checkMonthlyReportTimeStamp() {
        // The first-run handling is the same as the weekly check, using the monthly schedule type.
        // With a stamp stored, the reports are due on the configured day of the month. They are
        // also due on the last day of a month too short to have that day. Otherwise the UTC stamp
        // is converted to local time, and when ViewpointUtil.daysBetween reports more than 31
        // days, the reports are due once the whole days elapsed reach the length of the stamp's
        // month.
        SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
        java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        java.util.Date lastEmailDt = null, nowDt = null;
        boolean retVal = false;

        nowDt = new java.util.Date();
        java.util.Calendar nowTime = java.util.Calendar.getInstance();
        nowTime.setTime(nowDt);
        VpSummarizerSettings vpSumSetting = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference());
        String reportRunTSStr = sgmsUtil.getCosmoParam("vpLastMonthlyReportDate");
        if(reportRunTSStr == null || reportRunTSStr.equals(""))
        {
        	retVal = needToSkipScheduleType(SCHEDULE_TYPE_MONTHLY);
        }
        if(retVal)	return false;
        
        if((reportRunTSStr != null) && !reportRunTSStr.equals(""))
        {
        	int dayOfMonth = 1;
        	dayOfMonth = vpSumSetting.getMonthlyReportDayForDomain(null);
        	SGMSUtil.debugOut("Monthly Reports set to be sent every: " + dayOfMonth);
        	        	
        // due on the configured day of the month
        		if(nowTime.get(
        				java.util.Calendar.DAY_OF_MONTH) == dayOfMonth) {
        			return true;
        		}
        		// months shorter than the configured day count as due on their last day
        		int currentMonth = nowTime.get(Calendar.MONTH);
        		boolean isLastDay = nowTime.get(Calendar.DAY_OF_MONTH) == nowTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        		// getActualMaximum gives 28 or 29 for February. So with day 30 configured, the
        		// reports go out on February 28 in a common year and on February 29 in a leap
        		// year.
        		if(dayOfMonth > 28 && nowTime.get(Calendar.MONTH) == Calendar.FEBRUARY && isLastDay)
        		{	// day of Month is greater than 28 and current month is February			
        			return true;
        		}
        		else if(dayOfMonth > 30 && isLastDay && (currentMonth == Calendar.APRIL || currentMonth == Calendar.JUNE
        										|| currentMonth == Calendar.SEPTEMBER || currentMonth == Calendar.NOVEMBER))
        		{	// day of month is 31, current month is 30 days long (i.e., April, June, September, or November)
        			return true;
        		}
           	// last time monthly report was emailed/generated, stored in UTC
			lastEmailDt = sqlSimpleDateFormatter.parse(reportRunTSStr, new ParsePosition(0));
           	if (lastEmailDt == null) {
           		// try in old style for backward compatibility
           		try {
           			Long lastEmailLong = Long.parseLong(reportRunTSStr);
           			lastEmailDt = new Date(lastEmailLong.longValue());
           		}
           		catch (NumberFormatException nfe) {
           			return true;
               	}
    		}

           	if (lastEmailDt == null) {
           		return true;
			}
			
			// convert last run time to local time.
			lastEmailDt = SGMSUtil.getDateInTimeZone(lastEmailDt, "UTC", null);   
            
			java.util.Calendar lastEmailTime = java.util.Calendar.getInstance();
           	lastEmailTime.setTime(lastEmailDt);
           	
           
        // if one or more calendar month has passed, run the summarizer/email
           	
           	if(ViewpointUtil.daysBetween(lastEmailTime, nowTime) > 31){
           		// February counts as 28 days here in every year. For example, a stamp in June
           		// needs 30 whole days, while one in July needs 31.
           		int m = lastEmailTime.get(Calendar.MONTH), daysInMonth = 31;
           		if(m == Calendar.APRIL || m == Calendar.JUNE || m == Calendar.SEPTEMBER
           								|| m == Calendar.NOVEMBER)
           		{	// month is April, June, September or November
           			daysInMonth = 30;
           		}
           		else if(m == Calendar.FEBRUARY)
           		{	// month is February
           			daysInMonth = 28;
           		}
           		long lastEmailDtLong = lastEmailDt.getTime();
           		long nowTimeLong = nowTime.getTime().getTime();
           		SGMSUtil.debugOut("Monthly Reports last emailed/archived " + ((nowTimeLong - lastEmailDtLong )/86400000) + " days ago.");
           		// Whole days come from integer division by 86,400,000, so 35.6 elapsed days count
           		// as 35.
           		if(( (nowTimeLong - lastEmailDtLong )/86400000) >= daysInMonth){	
           			return true;
           		}
           	}
        } else {
			retVal = true;
		}
		return retVal;		
    }
    

    public void writeLogManager(String sgmsUser, String category, String message, String remoteIP, String domainID  )
    {
        // A message containing "TERMINATED" is recorded as an alert and anything else as an FYI
        // entry. stopNTService's shutdown message depends on this to be raised as an alert.
        if(message.indexOf("TERMINATED") > -1)
        {
        	logsManager.addNewLogAlert(sgmsUser, category, message, remoteIP, domainID);
        }
       	else
       	{
       		logsManager.addNewLogFYI(sgmsUser, category, message, remoteIP, domainID);
       	}
    }

    public void writeWarningMessage(String sgmsUser, String category, String message, String remoteIP, String domainID  )
    {
        logsManager.addNewLogWarning(sgmsUser, category, message, remoteIP, domainID);
    }

    public void writeLog(String sgmsUser, String category, String message )
    {
        // Needs m_objServerLog, which is set only once runBatchFile has run.
        m_objServerLog.log(sgmsUser, category, message );
    }
    
    // Method to write to log file synchronously 
    private static synchronized void writeToLog (String message) {
        java.util.Date nowDt = new java.util.Date();
		
		try {
			// The FileWriter appends, and the PrintWriter flushes on println. The static
			// synchronized method lets only one caller write at a time, so lines from different
			// threads do not mix. Failures are only printed.
			PrintWriter pw = new PrintWriter(new FileWriter(logFile, true), true);
            pw.println("[" + nowDt.toString() + "] " + message);
            pw.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Called by the JavaService Class to notify this class about the event
     */
    public void handleSCMEvent(SCMEvent event){
        if(event.getID() == 1){
            // Unlike stopService, this path does not call System.exit. It only stops the listener,
            // logs the stop and releases the pool.
            stopNTService();
        }
    }

    /**
     * This method is called  to handle service related events
     * @return always true
     */
    public boolean handleServiceEvent(Object obj){
	// A message has the form "<type>$<content>". For example, "5$ids=12,14" gives type 5 and
	// content "ids=12,14", which goes to sendReportsNow. Only the first two tokens are read. If
	// there is no content it stays "none", and a first token that is not a number throws
	// NumberFormatException to the caller.
	if (obj!=null){
            int type=-1;
            String msgcontent = "none";
            String theString = (String) obj;
            StringTokenizer st = new StringTokenizer(theString,"$");
            if (st.hasMoreTokens()) {
               type = Integer.valueOf(st.nextToken()).intValue();
            }
            if (st.hasMoreTokens()) {
               msgcontent = st.nextToken();
            }
            SGMSUtil.debugOut("ViewpointScheduler:run() - type="+type+", msgcontent="+msgcontent);
            if (msgcontent==null) {
                SGMSUtil.debugOut("ViewpointScheduler: type="+String.valueOf(type));
            } else {
                SGMSUtil.debugOut("ViewpointScheduler: type="+String.valueOf(type)+" msg="+msgcontent);
            }

            if(type == sendscheduledreportnow) {
            	SGMSUtil.debugOut("ViewpointScheduler: performing a send now operation");
                sendReportsNow(msgcontent);
            }else if(type == sendemailschedulechange){
                SGMSUtil.debugOut("ViewpointScheduler: Restarting ViewPoint Scheduler Timer");
                restartSchedulerTimerTask();
            }else if(type == resendscheduledreports){
            	SGMSUtil.debugOut("ViewpointScheduler: performing a resend operation");
                resendReports(msgcontent);
            }else if(type == stopservice){
            	SGMSUtil.debugOut("ViewpointScheduler: Stopping ViewPoint Scheduler service...");
                stopService();
            }
        }
        return true;
    }

    /**
     * Stops the listener, writes the TERMINATED alert once the database check has passed, and
     * releases the connection pool. The timers are left scheduled.
     */
    public void stopNTService(){
           // Stop the Service Listener before exiting the program
           if (listener != null) {
                listener.stopListener();
                listener = null;
           }
           if (m_dbCheckPerformed) {
               writeLogManager("","System","VIEWPOINT SCHEDULER service "+vpSchedulerIPAddr+" has been TERMINATED",vpSchedulerIPAddr, "DMN0000000000000000000000001");
           }
           
           DataBaseConnectionPool.getReference().releaseConnectionPool();
    }
    
    
        /**
         * Stop ViewPoint thread, logger and exit from the application
         */
        public void stopService(){
           stopNTService();
           // Ends the JVM with status 0 after the cleanup above, which also stops the daemon
           // timer.
           System.exit(0);
        }

    /**
     * resetSentFlag
     *
     * @param bWeekly boolean
     * @param bMonthly boolean
     */
    private void resetSentFlag(boolean bWeekly, boolean bMonthly) {
        queryDatabase qDBMObj = null;
        ResultSet rs = null;
        int nCount = 0;
        int timeZoneOffset = 0;
        Vector vResetIDs =  null;

        vResetIDs =  new Vector();
        // Looks at every enabled receiver. Daily types and type 10 are always reset, weekly types
        // only when bWeekly is true, and monthly types only when bMonthly is true. For example,
        // with bWeekly true and bMonthly false, types 0, 1, 3, 4, 6, 7 and 10 are reset while 2, 5
        // and 8 keep their sent flag.
        try {
            qDBMObj = new queryDatabase(DataBaseConnectionPool.getReference());
            String query = "SELECT id, type from "+dbPrefix+"vp_email_receivers where is_disabled = 0";
            rs = qDBMObj.runQuery(query);
            while (rs.next()) {
              int id = rs.getInt(1);
              int type = rs.getInt(2);
              boolean bAdd = false;

              if((type == ViewpointScheduler.DAILY_UNIT) || (type == ViewpointScheduler.DAILY_GROUP)||
                            (type == ViewpointScheduler.DAILY_GLOBAL) || (type == ViewpointScheduler.DEFAULT_SRVC_SUBSCRIBE))
                  bAdd = true;

              if(bWeekly && ((type == ViewpointScheduler.WEEKLY_UNIT) || (type == ViewpointScheduler.WEEKLY_GROUP) ||
                            (type == ViewpointScheduler.WEEKLY_GLOBAL)))
                  bAdd = true;

              if(bMonthly && ((type == ViewpointScheduler.MONTHLY_UNIT) || (type == ViewpointScheduler.MONTHLY_GROUP)||
                            (type == ViewpointScheduler.MONTHLY_GLOBAL)))
                  bAdd = true;

              if(bAdd){
                  vResetIDs.addElement(new Integer(id).toString());
              }
              bAdd = false;
            }
            
            // now update profiles to be not sent.
            if (vResetIDs.size() > 0) {
                
                for(int i=0; i<vResetIDs.size(); i++){
                    // Clearing both issent and inprocess makes the row match the selection in
                    // VPSchedulerTimerTask, which picks rows where both are 0. Each id gets its
                    // own UPDATE, and the UTC time goes into last_updated.
                    String basequery = "UPDATE "+dbPrefix+"vp_email_receivers SET issent = 0, inprocess = 0, last_status='"+ViewpointScheduler.STATUS_INQUEUE+"', last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr();
                    query = basequery + " WHERE id = "+(String)vResetIDs.elementAt(i);
                    SGMSUtil.debugOut("ViewpointScheduler:resetSentFlag() - reset Query "+query+"\n",2);
                    qDBMObj.updateQuery(query);
                }
            }
            
        }catch(SQLException sqle){
            sqle.printStackTrace();
        }catch(Exception e){
        } finally {
            if(qDBMObj != null){
                qDBMObj.closeStatementAndRS( rs );
                qDBMObj.close();
            }
        }
    }
    
    
    /**
     * resetPendingStatus
     * Reset the status for all records that have InQueue or Progress status. 
     */
    private void resetPendingStatus(){
        
        queryDatabase qDBMObj = null;
        
        try {
            // A single UPDATE blanks last_status on every row that shows InQueue or Progress. The
            // issent and inprocess flags are left alone, so this changes only the status that is
            // displayed.
            qDBMObj = new queryDatabase(DataBaseConnectionPool.getReference());
            String query;
            
                    String basequery = "UPDATE "+dbPrefix+"vp_email_receivers SET last_status='', last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr();  
                    query = basequery + " WHERE last_status = '"+ViewpointScheduler.STATUS_INQUEUE+"' OR last_status = '"+ViewpointScheduler.STATUS_INPROGRESS+"'";
                    SGMSUtil.debugOut("ViewpointScheduler:resetPendingStatus() - reset status Query "+query+"\n",2);
                    qDBMObj.updateQuery(query);                
            
        }catch(SQLException sqle){
            sqle.printStackTrace();
        }catch(Exception e){
        } finally {
            if(qDBMObj != null){
                qDBMObj.close();
            }
        }
    }
    

    /**
     * runViewpointScheduler()
     */
    public void runViewpointScheduler(){
        try{
                    // The timer is scheduled before the pending statuses are cleared. An exception
                    // in any step skips the steps after it and is only logged.
                    startScheduledReportTask();
                    resetPendingStatus();
                    GMSTrapMaker.getReference(vpSchedulerIPAddr, 5, DataBaseConnectionPool.getReference()); 
        }catch(Exception e){
            SGMSUtil.debugOut("ViewpointScheduler:runViewpointScheduler() - Exception: " + e);
        }
   }

    /**
     * startScheduledReportTask() Sets up the Timer to call the VPSchedulerTimerTask every 24 hrs starting from the first scheduled time which is
     * stored as the next email/archive schedule time
     */
    public void startScheduledReportTask() {
        // The first run time is taken from the stored next schedule, converted from UTC to local
        // time. If nothing is stored, the value cannot be parsed, or it is more than 365 days old,
        // a new time is built for tomorrow at the first-summary hour plus 2 and its minute. A
        // stored time that has already passed is moved forward by one day only.
        vpSchedulerTimer = new Timer(true);
        vpTimerTask = new VPSchedulerTimerTask(); 

        // Set up the timer to run once a day starting from the time in the table which is in GMT
        Date nextEmailTime = null;
            VpSummarizerSettings vpSumSetting = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference()); 
            SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
        try {
                String rptTS = vpSumSetting.getNextEmailArchiveScheduleForDomain(null);
                if (rptTS != null && !rptTS.equals("")) {
                java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                nextEmailTime = sqlSimpleDateFormatter.parse(rptTS, new ParsePosition(0));
                nextEmailTime = SGMSUtil.getDateInTimeZone(nextEmailTime, "UTC", null);   
                }
                // no stored time, or one older than a year
                if (nextEmailTime == null || nextEmailTime.getTime() < (new Date()).getTime() - 365L*24* 60 * 60 * 1000) {
                    // pick a time based on the first summarizer run
                    Date vpFirstSummaryUTC = null;
                    String reportRunTSStr = sgmsUtil.getCosmoParam("vpFirstSummaryUTC");
                    if (reportRunTSStr != null && !reportRunTSStr.equals("")) {
                        java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        vpFirstSummaryUTC = sqlSimpleDateFormatter.parse(reportRunTSStr, new ParsePosition(0));
                        vpFirstSummaryUTC = SGMSUtil.getDateInTimeZone(vpFirstSummaryUTC, "UTC", null);
                    }
                    // With no vpFirstSummaryUTC stored, the current time supplies the hour and
                    // minute.
                    if (vpFirstSummaryUTC == null) {
                        vpFirstSummaryUTC = new Date();
                        }
					    
					    java.util.Calendar firstSumTime = java.util.Calendar.getInstance();
					    firstSumTime.setTime(vpFirstSummaryUTC);
					    
                    // Set up time in Calendar form
                    java.util.Calendar runTime = java.util.Calendar.getInstance();
                    runTime.setTime(new Date()); 
                    // Set time to 2 hours after first run summarizer run time
                    runTime.set(java.util.Calendar.DAY_OF_MONTH, runTime.get(java.util.Calendar.DAY_OF_MONTH) + 1); //start next day
                    runTime.set(java.util.Calendar.HOUR_OF_DAY, firstSumTime.get(java.util.Calendar.HOUR_OF_DAY) + 2);
                    runTime.set(java.util.Calendar.MINUTE, firstSumTime.get(java.util.Calendar.MINUTE) );

                    nextEmailTime = runTime.getTime();
                } else {
                    // Only one day is added, so a time three days old is still in the past
                    // afterwards, and Timer.schedule then runs the task at once.
                    if (new Date().after(nextEmailTime)){
                        // move the time one day ahead
                        Calendar cal=Calendar.getInstance();
                        cal.setTime(nextEmailTime);
                        cal.add(Calendar.DATE, 1);
                        nextEmailTime=cal.getTime();
                    }
                }
        } catch (Exception e) {
            SGMSUtil.debugOut("ViewpointScheduler:startScheduledReportTask() - "
                                    +"Exception retrieving the nextEmailTime, setting this time to the current date by default "+e);
            // After a failure the start time is now, so the first pass runs at once.
            nextEmailTime = new Date();
        }

        SGMSUtil.debugOut("ViewpointScheduler:startScheduledReportTask() - "
                                + "Timer's Start Time set to "+nextEmailTime.toString()+"\n");
        vpSchedulerTimer.schedule(vpTimerTask,nextEmailTime, TIMER_WAKEUP_INTERVAL); //wake up every 24 hours to check if it's time to email the reports
          //set to UTC for writing into database
          Date nextEmailTimeGMT = SGMSUtil.getDateInTimeZone(nextEmailTime, null, "UTC");  
            // The chosen start is written back in UTC, so a later restart reads the same time.
            vpSumSetting.setNextEmailArchiveTimeForDomain(null, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(nextEmailTimeGMT));         

    }

    /**
     * restartSchedulerTimerTask() Restarts the VPSchedulerTimerTask. Obtains the next email time from the settings and starts a new timer
     */
    public void restartSchedulerTimerTask() {

        // Cancel the old timer and timertask
        if(vpTimerTask != null){
            // The old task and timer are cancelled before new ones are made. Cancelling does not
            // interrupt a pass that is already running.
            vpTimerTask.cancel();
            vpTimerTask= null;
        }

        if(vpSchedulerTimer != null){
            vpSchedulerTimer.cancel();
            vpSchedulerTimer = null;
        }

        Date newEmailTime = null;
        try {
            SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
            // Unlike startScheduledReportTask, the stored time is used as it is: there is no age
            // check, no move to the next day and no write-back. A time in the past, or a missing
            // one that defaults to now, makes the new task run at once.
            String rptTS = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference()).getNextEmailArchiveScheduleForDomain(null);
            if (rptTS != null && ! (rptTS.equals(""))){
                java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                newEmailTime = sqlSimpleDateFormatter.parse(rptTS, new ParsePosition(0));
                newEmailTime = SGMSUtil.getDateInTimeZone(newEmailTime, "UTC", null);                   
            }
            
        }catch(Exception e){
            SGMSUtil.debugOut("ViewpointScheduler:restartSchedulerTimerTask() - Exception " +
                    "retrieving the nextEmailTime, setting this time to " +
                    "the current date by default "+e);
        }

        //default start time is the current date
        if(newEmailTime == null ){
            newEmailTime = new Date();
        }

        vpSchedulerTimer = new Timer(true);
        vpTimerTask = new VPSchedulerTimerTask();
        vpSchedulerTimer.schedule(vpTimerTask,newEmailTime,TIMER_WAKEUP_INTERVAL);

        SGMSUtil.debugOut("ViewpointScheduler:restartSchedulerTimerTask()() - "
                                + "Timer Restarted. Next Email/Archive/XMLGeneration Time is "+newEmailTime.toString()+"\n");
    }


    /**
     * startRescheduleTimer() Starts a one-shot timer that fires after RESCHEDULE_TASK_INTERVAL minutes and then reattempts the missed tasks
     */
    public void startRescheduleTimer(){

        // A non-daemon timer holding one task. Called at 02:00, it fires at 14:00, after
        // RESCHEDULE_TASK_INTERVAL minutes.
        rescheduleTimer = new Timer();
        rescheduleTimerTask = new RescheduleTimerTask();

        Calendar rescTimeCal = Calendar.getInstance();
        rescTimeCal.setTime(new Date());
        rescTimeCal.add(Calendar.MINUTE, RESCHEDULE_TASK_INTERVAL);
        rescheduleTime = rescTimeCal.getTime();
        rescheduleTimer.schedule(rescheduleTimerTask, rescheduleTime);
        SGMSUtil.debugOut("ViewpointScheduler:startRescheduleTimer() - RESCHEDULE TIMER STARTED: Any missed tasks " +
                    "will be reattempted again at "+rescheduleTime.toString());
    }

    public static Date getRescheduleTime(){
        // Null until the first daily pass has started a reschedule timer.
        return rescheduleTime;
    }


    /**
     * sendReportsNow() In case when reports need to be send immediately after user pressed sendReportNow button Called from handleServiceEvent()
     * 
     */
    // synchronized to avoid concurrent send now operations
    public synchronized void sendReportsNow(String msg){

    	int scheduleID = 0;

        // Only the text after the first "=" is kept. For example, "ids=3,7" becomes "3,7", which
        // then splits on commas and line breaks into the ids 3 and 7.
        if(msg!=null){
            int eqPos=msg.indexOf("=");
            if (eqPos>=0){
                msg=msg.substring(eqPos+1);
            }
            msg = msg.trim();
        }

		StringTokenizer st = new StringTokenizer(msg, ",\n\r");
    	int size = st.countTokens();

            SGMSUtil.debugOut("ViewpointScheduler:sendReportsNow() - Starting immediate send/archive/xmlgeneration operation...");
            
            // A request that arrives during a timer pass is dropped, not queued; the caller has to
            // send it again.
            if(currentlyProcessing){
                SGMSUtil.debugOut("SCHEDULED OPERATION IN PROGRESS! RETURNING WITHOUT PROCESSING IMMEDIATE SEND...");
                return;
            }        

            ResultSet rs = null;
            Vector idvector =  new Vector();
            queryDatabase qDBMObj = null;
            try{
            	qDBMObj = new queryDatabase(DataBaseConnectionPool.getReference());

                String id = "";
                String lastEmailStatus = "";
                
                if (msg != null && !msg.equals("")){
                	while(st.hasMoreTokens()){
                		id = st.nextToken();
                		// A token that is not a number throws NumberFormatException, and the catch
                		// below returns without queueing anything. Updates already made for
                		// earlier ids in the message are kept.
                		Integer sID = new Integer(id);
                		lastEmailStatus = "";
						
                		// check the status before resetting
                		String statusQuery = "SELECT last_status FROM "+dbPrefix+"vp_email_receivers WHERE is_disabled = 0 and id = "+ sID;
                		rs = qDBMObj.runQuery( statusQuery);
                		if (rs != null && rs.next()){
                			lastEmailStatus = rs.getString(1);
                		}
                		rs = qDBMObj.closeStatementAndRS(rs);
                		// Only InQueue and Progress block an id. An id that is already queued or
                		// being worked on is left alone so it is not queued twice.
                		if (lastEmailStatus != null && !lastEmailStatus.equals("") && 
                				( lastEmailStatus.equals(ViewpointScheduler.STATUS_INPROGRESS) || lastEmailStatus.equals(ViewpointScheduler.STATUS_INQUEUE) ))
                		{
                			continue;
                		}

                		// reset inprocess
                		String basequery = "UPDATE "+dbPrefix+"vp_email_receivers SET inprocess = 0, last_status='"+ViewpointScheduler.STATUS_INQUEUE+"', last_updated = "+ViewpointUtil.getSQLCurrentUTCTimeStampStr();  
                		String query = basequery + " WHERE id = "+sID;
                		SGMSUtil.debugOut( "ViewpointScheduler:resetProcessFlag - reset Query "+query+"\n",2);
                		qDBMObj.updateQuery(query);
                		idvector.addElement(sID);
                	} // while
                }

            } catch(Exception e){
                SGMSUtil.debugOut("Could not obtain the right id for the schedule, returning from the send now operation "+e);
                return;
            }
            finally
            {
                if (qDBMObj != null){
                    qDBMObj.closeStatementAndRS(rs);
                    qDBMObj.close();
                }
            }

            SGMSUtil.debugOut("ViewpointScheduler:sendReportsNow() - ScheduleID to be processed: "+scheduleID+"\n");

            try {
                // hand the collected schedule ids to the thread pool
                if (m_objScheduleHandler != null) {
                        // Only the ids that passed the status check are handed over, marked
                        // TYPE_NOW.
                        m_objScheduleHandler.doAction(idvector, TYPE_NOW);
                }
            } catch (java.lang.InterruptedException e1) {
                e1.printStackTrace();
            } 
            catch (java.lang.Exception e) {             
				e.printStackTrace();
            }

    }
    
    /**
     * resendReports() In case when reports need to be resent immediately after user pressed resend button
     * Called from handleServiceEvent()
     */
    public synchronized void resendReports(String msg){
        // Has the same effect as send now. Both methods are synchronized on this object, so a
        // resend and a send-now cannot run at the same time.
        sendReportsNow(msg);
    }
    
    /**
     * Executes the application initiation batch file from the top
     * 
     */
    private void runBatchFile()
    {
    	// Runs after readConfigFile, so the batch path is built from the configured install
    	// directory: <installDir>/etc/sgmsInitVpScheduler.bat. The file runs only if it exists and
    	// is not empty, through "cmd /c" on Windows and "/bin/sh" elsewhere. The result is only
    	// logged.
    	m_objServerLog = ApplicationLog.getReference();
    	
    	String dir = m_strInstallDir;
    	if(!dir.endsWith(File.separator)) dir+=File.separator;
    	String batFilePath = dir+"etc"+File.separator+"sgmsInitVpScheduler.bat";
		File batFile = new File(batFilePath);
		if(batFile.exists() && batFile.length()>0)
		{	
	    	m_objServerLog.log("ViewpointScheduler", "runBatchFile", "Executing batch file ["+batFilePath+"]");

			String cmd = "cmd /c "+batFilePath;
			
			if(!SGMSUtil.isWindows())
			{
				cmd = "/bin/sh "+batFilePath;
			}
			m_objServerLog.log("ViewpointScheduler", "runBatchFile", "Command: "+cmd);
			
			if(SGMSUtil.execShellCommand(cmd))
			{
				m_objServerLog.log("ViewpointScheduler", "runBatchFile", "Batch file executed successfully");
			}
			else
			{
				m_objServerLog.log("ViewpointScheduler", "runBatchFile", "Batch file executed with errors");
			}
		}
		else
		{
            m_objServerLog.log("ViewpointScheduler", "runBatchFile", "Batch file ["+batFilePath+"] does not exist or is empty");
		}
    }


    /**
     * 
     * Main method
     * 
     */
    public static void main (String args[]) {
        // run the Viewpoint Scheduler from within its own thread
        com.dalvivik.sgms.util.ModuleID.setModuleID(7);
        // args must be set before the thread starts, because run() reads it first thing. The new
        // thread is not a daemon, so the JVM keeps running after main returns.
        ViewpointScheduler thread = new ViewpointScheduler();
        thread.args = args;
        Thread schedulerThread = new Thread(thread, "ViewPointScheduler.main.thread");
        schedulerThread.start();
    }

    /**
     * This inner class extends TimerTask and runs once a day to queue the scheduled reports that are due
     */
    public class VPSchedulerTimerTask extends TimerTask{

        /**
         * One daily pass. It starts the retry timer, works out whether weekly and monthly
         * schedules are due, and resets sent flags to match. It then refreshes file lifetimes and
         * stores tomorrow's run time. Finally it queues every enabled row that is unsent and not
         * in process, then stamps the weekly and monthly run dates.
         */
        public void run(){

            SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());

            // Raised first, so a send-now request that arrives during the pass returns early
            // instead of competing with it.
            currentlyProcessing = true;

            startRescheduleTimer();

            //Check last weekly/monthly report sent time stamps from SGMS_CONFIG
            boolean bWeekly = checkWeeklyReportTimeStamp();
            // Both checks read the stored stamps before this pass rewrites them at the end, so
            // each decides against the previous run.
            boolean bMonthly = checkMonthlyReportTimeStamp();

            SGMSUtil.debugOut("SchedulerTimer:SchedulerTimer() - Is it time for Weelky Report? "+bWeekly+"\n");
            SGMSUtil.debugOut("SchedulerTimer:SchedulerTimer() - Is it time for Monthly Report? "+bMonthly+"\n");

            //Reset the sent flag for applicable recurrence types
            resetSentFlag(bWeekly, bMonthly);
            SGMSUtil.debugOut("SchedulerTimer:SchedulerTimer() - Reset the sent flag for the applicable schedules \n");

            ResultSet rs = null;
            queryDatabase qDBMObj = null;
            int id = 0;
                        
            VpSummarizerSettings vpSumSetting = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference());
            ParamsManager paramsMgr = ParamsManager.getReference(DataBaseConnectionPool.getReference());

            // Settings are reloaded so retention days changed since start-up take effect. The xml
            // lifetimes are then registered with FileLifetimeManager again.
            vpSumSetting.reloadAllSettings();
            HashMap serialXmlDays = vpSumSetting.getAllXmlDaysToKeepBySerial();
            for (Iterator sI = serialXmlDays.keySet().iterator(); sI.hasNext(); )
            {
                    String serial = (String)sI.next();
                    int daysToKeep = ( (Integer)serialXmlDays.get(serial)).intValue();
                    String name = "";
                    try {
                            name = paramsMgr.getUnitDisplayNameFromSN(null, serial);
                            mFileLifetimeManager.addFileInfo(
                                                            new String[] { name, "xml" }
                                                    , daysToKeep
                                                    );
                    } catch (SQLException e) {
                            SGMSUtil.logError( e, "Error getting display name for serial :"+serial, "ViewpointScheduler()", "ViewpointScheduler" );
                    }
            }
            
              try {    
                //convert to GMT for writing into database
                   Date nextEmailTimeGMT = null;
                   // Stores now plus 24 hours in UTC, which matches the timer period. A pass that
                   // runs at 02:00 local time stores 02:00 of the next day, converted to UTC.
                   Date today = new Date();
                   java.util.Calendar rightNowCal = java.util.Calendar.getInstance();
                   rightNowCal.setTime(today);
                   rightNowCal.add(java.util.Calendar.HOUR_OF_DAY, 24);

                   today = rightNowCal.getTime();

                   nextEmailTimeGMT = SGMSUtil.getDateInTimeZone(today, null, "UTC");  
                   vpSumSetting.setNextEmailArchiveTimeForDomain(null, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(nextEmailTimeGMT));
                   SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Updated the nextEmailTime field successfully");

              } catch(Exception e) {
                   SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Exception caught while trying to update the next email time timestamp "+e);            
              }

            try{
            	qDBMObj = new queryDatabase(DataBaseConnectionPool.getReference());
                // Get all reports which have not been sent, are not in process and are not disabled.
                String basequery = "SELECT distinct id FROM "+dbPrefix+"vp_email_receivers";
                // Only rows that are enabled, unsent and not in process are queued.
                String query = basequery + " WHERE is_disabled = 0 and issent = 0 and inprocess = 0";
                SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Printing query "+query+"\n",2);

                rs = qDBMObj.runQuery(query);
                Vector idvector = new Vector();

           		while(rs!=null && rs.next())
            	{
					id = rs.getInt(1);
                    	idvector.addElement(new Integer(id));
            	}

                try{
                	if(idvector != null && idvector.size()>0) {
                		SGMSUtil.debugOut("ViewpointSchedule::VPSchedulerTimerTask:run() - idVector: "+idvector+"\n",2);
                        // Nothing is handed over when no rows match.
                        if (m_objScheduleHandler != null) m_objScheduleHandler.doAction(idvector, TYPE_SCHEDULED);
                	}
                } catch (InterruptedException e) {
                	e.printStackTrace();
                } catch (Exception e) {
                	e.printStackTrace();
                	System.out.println("ViewpointScheduler:  "+e);
                }

                // The stamps are written in UTC after the hand-off, even when doAction threw,
                // because those exceptions are caught above.
                java.util.Calendar rightNowCal = java.util.Calendar.getInstance();
                java.util.Date rightNow = rightNowCal.getTime();
                java.util.Date now = SGMSUtil.getDateInTimeZone(rightNow, null, "UTC");

                java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                String nowString = sqlSimpleDateFormatter.format(now);

                if(bWeekly) {

                        sgmsUtil.setCosmoParam("vpLastWeeklyReportDate", nowString);
                        SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Updated the vpLastWeeklyReportDate field successfully in SGMS_CONFIG table \n");
                }

                if(bMonthly) {

                        sgmsUtil.setCosmoParam("vpLastMonthlyReportDate", nowString);
                        SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Updated the vpLastMonthlyReportDate field successfully in SGMS_CONFIG table \n");
                }
            } catch(SQLException sqle){
                sqle.printStackTrace();
            }catch(Exception e){
                SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Exception getting list of schedule ids and iterating through them "+e);
            } finally {
                if(qDBMObj != null){
                    qDBMObj.closeStatementAndRS( rs );
                    qDBMObj.close();
                }
            }
            currentlyProcessing = false;
        }
    }



    /**
     * This inner class extends TimerTask and runs once, RESCHEDULE_TASK_INTERVAL minutes after the scheduler TimerTask, to reattempt any missed tasks
     */
    public class RescheduleTimerTask extends TimerTask {

        /**
         * Retries every row still unsent and then cancels itself and its timer, so each retry
         * fires once. When missed rows exist, it checks again whether weekly and monthly are due
         * and writes those stamps back-dated to when the retry was scheduled.
         */
        public void run(){

            ResultSet rs = null;
            queryDatabase qDBMObj = null;
            int id = 0;
            boolean theres_missed_items = false;
            currentlyProcessing = true;
            try{
            	qDBMObj = new queryDatabase(DataBaseConnectionPool.getReference());
                // Any record which has issent=0 still needs to be sent.
                String basequery = "SELECT distinct id FROM "+dbPrefix+"vp_email_receivers";
                // Selects every unsent row whatever its disabled or in-process flags, which is
                // wider than the daily pass's selection.
                String query = basequery + " WHERE issent = 0";
                SGMSUtil.debugOut("ViewpointScheduler:RescheduleTimerTask:run() - Printing query "+query+"\n",2);

                rs = qDBMObj.runQuery(query, true);
                Vector idvector =  new Vector();

                if(rs.next())
                {  // there are rows
                	theres_missed_items = true;
            		// beforeFirst needs a result set that can move back. That is why runQuery is
            		// called with its second argument set to true here.
            		rs.beforeFirst(); // back to the start
                	while(rs.next())
                	{
                		idvector.addElement(new Integer(rs.getInt(1)));
                	}
                }

                try{
                    SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Printing rs in try loop "+rs.getMetaData()+"\n",2);
                    // Called even when idvector is empty.
                    m_objScheduleHandler.doAction(idvector,TYPE_SCHEDULED);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                    System.out.println("ViewpointScheduler:  "+e);
                }

                if(!theres_missed_items){
                    SGMSUtil.debugOut("ViewpointScheduler:RescheduleTimerTask:run() - No missed tasks exist, cancelling timer");
                }

                if ( theres_missed_items ) {
                    java.util.Date nowDt = new java.util.Date();

                    java.util.Calendar presentTimeCal = java.util.Calendar.getInstance();
                    presentTimeCal.setTime(nowDt);
                    // Subtracting 720 minutes takes the stamp back to when the daily pass started
                    // this timer. A retry firing at 14:00 records 02:00, formatted from the local
                    // clock.
                    presentTimeCal.add(Calendar.MINUTE, -1*RESCHEDULE_TASK_INTERVAL );
                    java.util.Date ts= presentTimeCal.getTime();

                    //Check last weekly/monthly report sent time stamps from SGMS_CONFIG
                    boolean bWeekly = checkWeeklyReportTimeStamp();
                    // Evaluated again at retry time, so they decide whether the weekly and monthly
                    // stamps are advanced too.
                    boolean bMonthly = checkMonthlyReportTimeStamp();

                    // Only update the time stamps when there has been a missed schedule report
                    SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
                    java.text.SimpleDateFormat sqlSimpleDateFormatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    String nowString = sqlSimpleDateFormatter.format(ts);

                    if(bWeekly) {

                            sgmsUtil.setCosmoParam("vpLastWeeklyReportDate", nowString);
                            SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Updated the vpLastWeeklyReportDate field successfully in SGMS_CONFIG table \n");
                    }

                    if(bMonthly) {

                            sgmsUtil.setCosmoParam("vpLastMonthlyReportDate", nowString);
                            SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Updated the vpLastMonthlyReportDate field successfully in SGMS_CONFIG table \n");
                    }
                }

            } catch(SQLException sqle){
            	
                sqle.printStackTrace();
            }catch(Exception e){
                SGMSUtil.debugOut("ViewpointScheduler:SchedulerTimer:run() - Exception getting list of schedule ids and iterating through them "+e);
            } finally {
                if(qDBMObj != null){
                    qDBMObj.closeStatementAndRS( rs );
                    qDBMObj.close();
                }
                // Cancelling inside its own run lets the current run finish. Nulling the fields
                // lets the next daily pass create a fresh timer.
                if (rescheduleTimerTask != null){
                   rescheduleTimerTask.cancel();
                   rescheduleTimerTask = null;
                }
                if (rescheduleTimer != null) {
                    rescheduleTimer.cancel();
                    rescheduleTimer = null;
                }
                // Cleared in finally, so send-now requests are accepted again even after a failed
                // retry.
                currentlyProcessing = false;
            }

        }

    }

}
