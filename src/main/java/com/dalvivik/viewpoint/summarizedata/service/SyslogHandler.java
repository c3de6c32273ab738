/*
 * Runs the summarizer process. main reads the config, then start builds the database pool and
 * several scheduled pieces: worker threads that take files from a shared queue, a timer that
 * starts a pass every summarizeInterval minutes, a daily retention task and a fixed-delay call of
 * the module manager. Each pass queues the ax_ files in name order and adds their number to
 * m_nPendingFiles. It then waits until the workers have called fileDone for each file and the
 * queue is empty, summarizes status rows and writes the pass times. readConfigFile must run before
 * start, because the pool settings, thread count and interval are taken from it.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.ConfigFileReader;
import com.dalvivik.sgms.util.ConfigFileReaderUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.SharedUtils;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskManager;
import com.dalvivik.viewpoint.syslogd.LinkedQueue;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The summarizer service. Every summarize interval a pass hands the syslog files of the input
 * folder (installDir/syslog, names "ax_...") through a LinkedQueue to the RawSyslogHandler workers
 * and keeps SUMMARIZERS current; once a day it deletes old summary and raw data. The CDP/ECM
 * modules of SUMMARIZER_MODULES run through SummarizerTaskManager in step with the passes.
 */
public class SyslogHandler
{
    /** Time between the checks that end a pass: the pass ends on two idle checks in a row. */
    private static final long TICK = 5000;
    /**
     * One day in milliseconds, 86,400,000, the period of the retention task.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Static so the static isMetricsCaptureEnabled can read it; set once in start from
     * DEV_CAPTURE_METRICS.
     */
    private static boolean m_bMetricsCaptureEnabled = false;
    /**
     * Stays empty until start finds this host's scheduler id; a lookup that returns -1 or throws
     * leaves it empty.
     */
    private static String m_strSchedulerID = "";

    /**
     * Always ends with a separator so that folder names can be appended directly; readConfigFile
     * replaces it when installDir is set.
     */
    private String m_strInstallDir = "." + File.separator;
    /**
     * Number of worker threads, 1 to 20 when taken from summarizerThreadCount.
     */
    private int m_nThreadPoolSize = 2;
    /**
     * Minutes between passes, also used to compute nextSummaryUTC.
     */
    private long m_lSummarizeInterval = 5;
    private boolean m_bTerminate = false;

    private DataBaseConnectionPool m_objDBPool = null;
    private ViewpointManager m_objVPManager = null;
    private SummarizerTaskManager m_objTaskManager = null;
    private SummarizerTimer m_objSummarizerTimer = new SummarizerTimer();
    /**
     * Shared by the timer thread, which puts files, and the workers, which take them; at shutdown
     * the string stop is put once per worker.
     */
    private LinkedQueue m_objQueue = new LinkedQueue();
    private Thread[] m_arrWorkers = null;
    /** The worker that also summarizes the up/down status rows of each pass, once its files are done. */
    private RawSyslogHandler m_objStatusHandler = null;
    private Timer m_objTimer = null;
    private ScheduledExecutorService m_objTaskScheduler = null;
    private VPErrorHandler m_objErrorHandler = null;
    /**
     * These two are volatile because the timer thread writes them while other threads read them
     * through the getters.
     */
    private volatile boolean m_bDataDeletionRunning = false;
    private volatile long m_lStartTime = 0;
    /**
     * Files queued but not yet reported done, read and changed only under this object's lock.
     */
    private int m_nPendingFiles = 0;

    public static void main(String[] args)
    {
        SyslogHandler handler = new SyslogHandler();
        // Config comes first; terminate=true ends the process with exit code 2 before any thread
        // starts.
        handler.readConfigFile(args);
        if(handler.m_bTerminate)
        {
            SGMSUtil.logStatus("VIEWPOINT SUMMARIZER will not start as config file has true for param name [terminate]", "main", "SyslogHandler");
            System.exit(2);
        }
        handler.start();
    }

    public static boolean isMetricsCaptureEnabled()
    {
        return m_bMetricsCaptureEnabled;
    }

    /** True when this host is a registered scheduler, so that units are summarized only by their own scheduler. */
    public static boolean needAssociateScheduler()
    {
        return m_strSchedulerID.length() > 0;
    }

    /** SCHEDULERS.id of this host, or "" when it has none. */
    public static String getSchedulerID()
    {
        return m_strSchedulerID;
    }

    public SummarizerTimer getSummarizerTimer()
    {
        return m_objSummarizerTimer;
    }

    public boolean isDataDeletionRunning()
    {
        return m_bDataDeletionRunning;
    }

    /** Epoch ms when the current (or last) pass started. */
    public long getStartTime()
    {
        return m_lStartTime;
    }

    public String getInputFolder()
    {
        return m_strInstallDir + "syslog";
    }

    /**
     * Reads the config file given as configfile=<path> (default ViewpointUtil.getDefaultConfigFile()):
     * the database keys as the report scheduler reads them, plus summarizerThreadCount and
     * summarizeInterval (minutes). Keys prefixed "vpscheduler." belong to the scheduler and are skipped.
     */
    public void readConfigFile(String[] args)
    {
        String fileName = ViewpointUtil.getDefaultConfigFile();
        // The last configfile argument wins, and the path is whatever follows the first =; an
        // argument without = yields the whole argument, since indexOf gives -1 and substring(0) is
        // the full string.
        for(int i = 0; i < args.length; i++)
        {
            if(args[i].toLowerCase().startsWith("configfile"))
                fileName = args[i].substring(args[i].indexOf('=') + 1);
        }
        // A missing file returns with every default in place, and main still calls start.
        if(!new File(fileName).exists())
        {
            String errMsg = "Specified config file path is invalid or the file does not exist [" + fileName + "]";
            SGMSUtil.debugOut(errMsg);
            ViewpointUtil.logError(null, errMsg, "readConfigFile", "SyslogHandler", true);
            return;
        }
        ConfigFileReaderUtil.setConfigFile(fileName);
        HashMap returnMap = new ConfigFileReader().readFile(fileName);
        Hashtable cfEntries = new Hashtable();
        // On a failed read the table stays empty, so the loop below sets nothing and all defaults
        // hold.
        if(Boolean.parseBoolean(returnMap.get(ConfigFileReaderUtil.STATUS).toString()))
            cfEntries = (Hashtable)returnMap.get(ConfigFileReaderUtil.CONFIG_FILE_TABLE);
        else
            SGMSUtil.debugOut("SyslogHandler.readConfigFile(): " + returnMap.get(ConfigFileReaderUtil.MSG));

        for(Enumeration e = cfEntries.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            String value = ((String)cfEntries.get(key)).trim();
            if(key.startsWith(ConfigFileReader.PREFIX_VPSCHEDULER))
                continue;
            // Keys match case-insensitively, and the user, password, owner and database name are
            // decrypted before use.
            if(key.equalsIgnoreCase("dbuser"))
                DataBaseConnectionPool.setUser(SGMSUtil.decrypt(value));
            else if(key.equalsIgnoreCase("dbhost"))
                DataBaseConnectionPool.setHost(value);
            else if(key.equalsIgnoreCase("dbport"))
                DataBaseConnectionPool.setPort(value);
            else if(key.equalsIgnoreCase("dbpassword"))
                DataBaseConnectionPool.setPassWord(SGMSUtil.decrypt(value));
            else if(key.equalsIgnoreCase("dbdriver"))
                DataBaseConnectionPool.setDataBaseDriver(value);
            else if(key.equalsIgnoreCase("dbowner"))
                DataBaseConnectionPool.setDataBaseOwner(SGMSUtil.decrypt(value));
            else if(key.equalsIgnoreCase("dburl"))
                DataBaseConnectionPool.setDataBaseURL(value);
            else if(key.equalsIgnoreCase("dbname"))
                DataBaseConnectionPool.setDataBase(SGMSUtil.decrypt(value));
            else if(key.equalsIgnoreCase("datasource"))
                DataBaseConnectionPool.setDataSource(value);
            else if(key.equalsIgnoreCase("debug"))
                SGMSUtil.setDebugMode(parseInt(value, 0));
            else if(key.equalsIgnoreCase("installDir") && value.length() > 0)
            {
                // One trailing slash or backslash is cut before the platform separator is added,
                // so /opt/vp/ and /opt/vp give the same install path.
                if(value.endsWith("/") || value.endsWith("\\"))
                    value = value.substring(0, value.length() - 1);
                m_strInstallDir = value + File.separator;
                SharedUtils.INSTALL_PATH = m_strInstallDir;
            }
            else if(key.equalsIgnoreCase("dbtype"))
            {
                String[] astrTypes = {"", "MS_DB", "ORACLE", "SYBASE", "INFORMIX", "MYSQL"};
                // The type is the name's position in this list, so MYSQL gives 5 and ORACLE gives
                // 2; an unknown name gives -1, which Math.max raises to 0, the same as the empty
                // first entry.
                DataBaseConnectionPool.setDataBaseType((byte)Math.max(0, Arrays.asList(astrTypes).indexOf(value.toUpperCase())));
            }
            else if(key.equalsIgnoreCase("dbconnections"))
                DataBaseConnectionPool.setMaxConnections(Math.min(50, parseInt(value, 5)));
            else if(key.equalsIgnoreCase("terminate"))
                m_bTerminate = value.equalsIgnoreCase("true");
            else if(key.equalsIgnoreCase("summarizerThreadCount") && parseInt(value, -1) > 0)
                m_nThreadPoolSize = Math.min(20, parseInt(value, -1));
            else if(key.equalsIgnoreCase("summarizeInterval") && parseInt(value, -1) > 0)
                m_lSummarizeInterval = parseInt(value, -1);
        }
    }

    /**
     * Returns nDefault for anything Integer.parseInt rejects after trimming, such as 5x or an
     * empty value.
     */
    private static int parseInt(String value, int nDefault)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch(NumberFormatException nfe)
        {
            return nDefault;
        }
    }

    /** Registers the summarizer and starts the workers, the summarizer timer, the retention and the module manager. */
    public void start()
    {
        DataBaseConnectionPool.setServiceName("VPSummarizer");
        m_objDBPool = DataBaseConnectionPool.getReference();
        String strIP = ThisSummarizer.getInstance().getIPInString();
        m_objVPManager = new ViewpointManager(m_objDBPool, 0, strIP);
        try
        {
            String strID = m_objVPManager.getSchedulerID(strIP);
            // A lookup result of -1 means no scheduler for this IP; it becomes the empty id, so
            // needAssociateScheduler returns false.
            m_strSchedulerID = "-1".equals(strID) ? "" : strID;
            m_objVPManager.writeToLogs("", "System", "ViewPoint SUMMARIZER service " + strIP + " has been STARTED", strIP);
        }
        catch(Exception e)
        {
            ViewpointUtil.logError(e, "Exception reading this host's scheduler", "start", "SyslogHandler");
        }
        // Read outside the try, so a failed scheduler lookup does not stop this setting.
        m_bMetricsCaptureEnabled = Boolean.parseBoolean(m_objVPManager.getConfigValueFor("DEV_CAPTURE_METRICS", "false"));

        File inputFolder = new File(getInputFolder());
        // Created so that the first pass finds the folder; mkdirs does nothing when it already
        // exists.
        inputFolder.mkdirs();
        m_objErrorHandler = new VPErrorHandler(m_strInstallDir + "Logs" + File.separator + "summarizer_error_status.txt");
        m_arrWorkers = new Thread[m_nThreadPoolSize];
        for(int i = 0; i < m_nThreadPoolSize; i++)
        {
            // Each worker gets a 1-based number, the shared queue, this handler and the paths of
            // the archived and bad subfolders of the input folder.
            RawSyslogHandler worker = new RawSyslogHandler(m_objDBPool, i + 1, strIP, m_objErrorHandler, m_objQueue, this,
                                                           getInputFolder() + File.separator + "archived", getInputFolder() + File.separator + "bad");
            m_arrWorkers[i] = new Thread(worker, "RawSyslogHandler-" + (i + 1));
            // Overwritten on every loop, so status summaries always go to the last worker created.
            m_objStatusHandler = worker;
            m_arrWorkers[i].start();
        }

        m_objTimer = new Timer("SummarizerTimer");
        // The first pass starts at once, then repeats every interval (5 minutes is 300,000 ms). A
        // Timer runs its tasks on one thread, so a long pass delays both later passes and
        // retention.
        m_objTimer.schedule(m_objSummarizerTimer, 0, m_lSummarizeInterval * 60 * 1000);
        // Retention first runs one minute after start and then daily, on the same timer thread, so
        // it cannot overlap a pass that this timer started.
        m_objTimer.schedule(new TimerTask() {
            public void run()
            {
                runRetention();
            }
        }, 60 * 1000, DAY);

        m_objTaskManager = new SummarizerTaskManager(m_objDBPool, m_objVPManager);
        m_objTaskManager.setSyslogHandler(this);
        try
        {
            m_objTaskManager.load();
        }
        catch(Exception e)
        {
            // newFixedThreadPool(0) refuses when SUMMARIZER_MODULES has no rows: nothing to run then.
            SGMSUtil.debugOut("SyslogHandler.start(): no summarizer modules loaded: " + e);
        }
        // A daemon thread, so the module schedule alone does not keep the JVM alive.
        m_objTaskScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "SummarizerTaskManager");
            thread.setDaemon(true);
            return thread;
        });
        // Starts at once with a fixed delay between runs, and a non-positive interval from the
        // manager becomes 1 in the manager's unit. Exceptions are caught so that later runs are
        // not cancelled.
        m_objTaskScheduler.scheduleWithFixedDelay(new Runnable() {
            public void run()
            {
                try
                {
                    m_objTaskManager.call();
                }
                catch(Exception e)
                {
                    ViewpointUtil.logError(e, "Exception running the summarizer modules", "run", "SyslogHandler");
                }
            }
        }, 0, m_objTaskManager.getTimeInterval() > 0 ? m_objTaskManager.getTimeInterval() : 1, m_objTaskManager.getIntervalUnit());

        // The hook runs stop when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run()
            {
                stop();
            }
        }, "SyslogHandlerShutdown"));
        SGMSUtil.debugOut("SyslogHandler.start(): summarizer started, " + m_nThreadPoolSize + " workers, input folder " + inputFolder.getAbsolutePath()
                          + ", every " + m_lSummarizeInterval + " min");
    }

    /**
     * Cancels both schedules and the module manager, puts one stop marker per worker thread and
     * marks summarization as not running. Timer.cancel does not interrupt a pass already in
     * progress.
     */
    public void stop()
    {
        if(m_objTimer != null)
            m_objTimer.cancel();
        if(m_objTaskScheduler != null)
            m_objTaskScheduler.shutdownNow();
        if(m_objTaskManager != null)
        {
            m_objTaskManager.stop();
            m_objTaskManager.unload();
        }
        try
        {
            for(int i = 0; m_arrWorkers != null && i < m_arrWorkers.length; i++)
                m_objQueue.put("stop");
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if(m_objVPManager != null)
            m_objVPManager.setSummarizationStatus("not running");
    }

    /** Called by a worker when it is done with a file of the current pass. */
    public synchronized void fileDone()
    {
        // The wait in summarize treats any value of zero or less as done.
        m_nPendingFiles--;
    }

    private synchronized int getPendingFiles()
    {
        return m_nPendingFiles;
    }

    /**
     * One summarization pass: queues the input files, waits until the workers are done, summarizes
     * the up/down status rows since the last pass, then records lastSummaryUTC/nextSummaryUTC. Returns the number of files queued.
     */
    public int summarize()
    {
        // Takes only regular files whose names start with ax_; listFiles returns null when the
        // folder is missing or unreadable, and that case is replaced by an empty array below.
        File[] files = new File(getInputFolder()).listFiles((dir, name) -> name.startsWith("ax_") && new File(dir, name).isFile());
        if(files == null)
            files = new File[0];
        // File order compares path names, so files reach the queue in name order.
        Arrays.sort(files);
        m_objVPManager.setSummarizationStatus("running");
        // The count is raised before any file is queued, so a worker that finishes early cannot
        // drive it to zero while files remain.
        synchronized(this)
        {
            m_nPendingFiles += files.length;
        }
        try
        {
            for(File file : files)
                m_objQueue.put(file);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        // Like the report scheduler's timer: the pass is over after two checks in a row find no
        // file left.
        int nIdleChecks = 0;
        // With TICK at 5000 even a pass with no files takes at least 10 seconds, two sleeps that
        // both see zero pending and an empty queue. A busy check resets the count, so the pass
        // ends only after two idle checks in a row.
        while(nIdleChecks < 2)
        {
            try
            {
                Thread.sleep(TICK);
            }
            catch(InterruptedException e)
            {
                // An interrupt ends the wait early, and the pass still records its times below.
                break;
            }
            nIdleChecks = (getPendingFiles() <= 0 && m_objQueue.isEmpty()) ? nIdleChecks + 1 : 0;
        }

        // Taken before the status rows are read, so a row written while they are summarized comes
        // in the next pass.
        long lNow = System.currentTimeMillis();
        // This runs on the timer thread after the wait, not on a worker thread.
        if(m_objStatusHandler != null)
            m_objStatusHandler.summarizeUpDownStatus();
        // Both times are formatted in UTC as month/day/year with 24-hour time.
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        ThisSummarizer objThis = ThisSummarizer.getInstance();
        objThis.setColumnValue(ThisSummarizer.LASTSUMMARYUTC, fmt.format(new Date(lNow)));
        // The next time counts from the pass start, not its end: a pass started at 10:00:00 with a
        // 5 minute interval reports 10:05:00 even if it ran longer.
        objThis.setColumnValue(ThisSummarizer.NEXTSUMMARYUTC, fmt.format(new Date(m_lStartTime + m_lSummarizeInterval * 60 * 1000)));
        // Only these two columns are written back.
        m_objVPManager.updateSummarizerInfo(new int[] {ThisSummarizer.LASTSUMMARYUTC, ThisSummarizer.NEXTSUMMARYUTC});
        m_objVPManager.setSummarizationStatus("not running");
        m_objVPManager.syncSummarizer();
        if(m_objErrorHandler != null)
            m_objErrorHandler.forceSaveErrorStatusFile();
        SGMSUtil.debugOut("SyslogHandler.summarize(): pass done, " + files.length + " files");
        return files.length;
    }

    /** The daily retention: old summary rows and raw databases go, per the units' settings. */
    public void runRetention()
    {
        // Raised before any deletion and cleared in finally, so isDataDeletionRunning becomes
        // false again even when deletion throws.
        m_bDataDeletionRunning = true;
        try
        {
            m_objVPManager.setSummarizationStatus("deleting old data");
            m_objVPManager.deleteSummaryData(null);
            m_objVPManager.deleteRawDatabase();
        }
        catch(Exception e)
        {
            ViewpointUtil.logError(e, "Exception deleting old data", "runRetention", "SyslogHandler");
        }
        finally
        {
            m_objVPManager.setSummarizationStatus("not running");
            m_bDataDeletionRunning = false;
        }
    }

    /** The pass timer: isRunning() is true while a pass is in progress. */
    public class SummarizerTimer extends TimerTask
    {
        /**
         * volatile so that threads other than the timer thread see the current value.
         */
        private volatile boolean m_bRunning = false;

        public boolean isRunning()
        {
            return m_bRunning;
        }

        public void run()
        {
            // Stored before summarize runs, because summarize uses it for nextSummaryUTC.
            m_lStartTime = System.currentTimeMillis();
            m_bRunning = true;
            try
            {
                summarize();
            }
            catch(Exception e)
            {
                ViewpointUtil.logError(e, "Exception in summarization pass", "run", "SyslogHandler");
            }
            finally
            {
                // Cleared in finally, and exceptions are caught above, so a failing pass neither
                // leaves isRunning true nor cancels the Timer.
                m_bRunning = false;
            }
        }
    }
}
