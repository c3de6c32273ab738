/*
 * Feeds schedule ids again and again into a LinkedQueue that it shares with the
 * VPScheduleHandlerAgent thread it creates, and that agent hands each id to a worker. doAction
 * makes sure a live agent is attached, sets its operation type and starts a ProcessorThread. That
 * thread calls doProcessing in a loop until the stop flag is set. Each doProcessing call enqueues
 * the ids through performAction, which also starts VPScheduleTimer, and then waits in
 * sleepThreadFor. The wait start in m_lSleepStartTime is kept between calls, so a wait cut short
 * resumes rather than restarts. rescheduleScheduleProcess empties the queue and, after 30 minutes,
 * forces an early wake-up through m_bProcessNow.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.ApplicationLog;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.UtilAction;
import com.dalvivik.sgms.util.UtilTimer;
import com.dalvivik.viewpoint.syslogd.LinkedQueue;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

/**
 Queues schedule ids for processing by VPScheduleHandlerAgent. The processing
 is repeated after every sleep interval (1 hour by default), or earlier when
 m_bProcessNow is set.
 */
public class VPScheduleHandler {

    private static String m_strLogFilePath = ".." + File.separator + "Logs" + File.separator;
    private static String m_strInstallDir = ".";
    public static String m_strStdoutFile = null;
    public static PrintStream m_objDebugStream = null;
    private static String m_strSyslogFilePath = "";

    /**
     * Passed to the agent on each startHandlerAgent call, where setThreadPoolSize clamps it to the
     * range 1 to 20.
     */
    private int m_nThreadPoolSize = VPScheduleHandlerAgent.DEFAULT_THREADPOOL_SIZE;

    /**
     * Shared with every agent created here: performAction puts ids into it, the agent's run loop
     * takes them out, and rescheduleScheduleProcess empties it.
     */
    private LinkedQueue m_objQueueMapRef = null;
    private DataBaseConnectionPool m_objDBPool = null;
    private ApplicationLog m_objServerLog = null;
    private VPScheduleHandlerAgent m_objSHA = null;
    private VPScheduleTimer m_objSchedTimer = null;

    private boolean m_bStopThread = false;

    private SimpleDateFormat m_sdfFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * Set by the reschedule timer action and consumed by sleepThreadFor, which ends its wait on
     * its next one-minute pass.
     */
    protected boolean m_bProcessNow = false;
    private int m_typeOperation;
    private long m_lSleepInterval = 1000 * 60 * 60L; // 1 hour by default
    /**
     * Start time in ms of the current wait, or 0 when no wait is in progress.
     */
    private long m_lSleepStartTime = 0L;

    /**
     * True from rescheduleScheduleProcess until the next doProcessing begins; both of those
     * methods write it while holding m_objLockRS.
     */
    protected boolean m_bRescheduleProcessing = false;

    private Object m_objLockRS = new Object();
    private String dbPrefix = null;

    /**
     * The queue is attached before the agent starts, so the agent's run loop has a queue to take
     * from; the timer is only built here and is started by performAction.
     */
    public VPScheduleHandler(int nThreadPoolSize) {
        SGMSUtil.debugOut("ViewpointSchedulerHandler (VP parent thread) started");
        m_nThreadPoolSize = nThreadPoolSize;
        m_objSHA = new VPScheduleHandlerAgent(this);
        m_objQueueMapRef = new LinkedQueue();
        m_objSHA.setQueueMap(m_objQueueMapRef);
        m_objSchedTimer = new VPScheduleTimer(this);
        startHandlerAgent();
    }

    public VPScheduleHandlerAgent getScheduleHandlerAgent() {
        return m_objSHA;
    }

    /**
     * Calling start twice on one Thread throws IllegalThreadStateException, so this is only
     * reached with an agent that was just constructed.
     */
    private void startHandlerAgent() {

        if (m_objSHA != null) {
            m_objSHA.setThreadPoolSize(m_nThreadPoolSize);
            m_objSHA.stopThread(false);
            m_objSHA.start();
        }
    }

    /**
     * Clears the stop flag so the new ProcessorThread keeps looping; each call starts another
     * ProcessorThread over its own id vector, and the operation type is set on whichever agent is
     * current.
     */
    public void doAction(Vector objScheduleIDVec, int typeOperation) throws InterruptedException {
        SGMSUtil.debugOut("VPScheduleHandler: in doAction " + objScheduleIDVec + typeOperation + "\n", 2);
        boolean bFirstRun = true;
        stopThread(false);
        // An agent thread that has ended cannot start again, so a new one takes the queue.
        if (!m_objSHA.isAlive()) {
            m_objSHA = new VPScheduleHandlerAgent(this);
            m_objSHA.setQueueMap(m_objQueueMapRef);
            startHandlerAgent();
        }
        m_objSHA.setTypeOfOperation(typeOperation);
        ProcessorThread pt = new ProcessorThread(objScheduleIDVec, this, bFirstRun);
        pt.start();
    }

    /**
     * Always returns false, so from its second call on ProcessorThread passes bFirstRun as false,
     * which lets the wake-up message be logged.
     */
    public boolean doProcessing(Vector objScheduleIDVec, boolean bFirstRun) throws InterruptedException {
        String strMessage = "Waking up to doAction after sleeping for ";
        SGMSUtil.debugOut("ViewpointScheduleHandler::ProcessorThread:doProcessing() - begin\n", 2);
        if (needToStopThread() == false) {
            {
                synchronized (m_objLockRS) {
                    // Clearing this before enqueueing turns any pending reschedule timer action
                    // into a no-op and lets a new reschedule be booked.
                    m_bRescheduleProcessing = false;
                }
                performAction(objScheduleIDVec);
            }
            sleepThreadFor(m_lSleepInterval);
            // The sleep timer is left running only when the last wait was cut short by
            // m_bProcessNow before the interval had passed.
            if (false == bFirstRun && isSleepTimeTimerRunning() == false) {
                strMessage += m_lSleepInterval + " ms.";
                SGMSUtil.debugOut("VPScheduleHandler.doAction: " + strMessage);
            }
        }
        return false;
    }

    // Sleeps in one-minute steps until the interval has passed or m_bProcessNow is set.
    private void sleepThreadFor(long lIntervalInMS) throws InterruptedException {
        boolean bFauxInterval = true;
        boolean bShorterInterval = true;
        int nSleepCount = 0;
        long lFauxInterval = 1000 * 60; // 1 min
        // Worked example: with the default hour and no wait in progress, the loop makes about 60
        // one-minute passes. If m_bProcessNow is seen after 40 minutes, the timer is left running,
        // so the next call counts from the same start and waits only about the remaining 20
        // minutes.
        startSleepTimeTimer();
        // With under a minute left at entry, the timer is reset at the end only once the
        // interval has passed.
        if ((lIntervalInMS - getThreadSleepTime()) < lFauxInterval) {
            bShorterInterval = false;
        }
        while (bFauxInterval) {
            // Once the interval is reached, this pass ends the loop without another sleep.
            if ((getThreadSleepTime()) >= lIntervalInMS) {
                bFauxInterval = false;
            }
            // The flag is consumed here, and the timer is left running for the next call unless
            // the interval has passed.
            if (m_bProcessNow) {
                bShorterInterval = false;
                bFauxInterval = false;
                m_bProcessNow = false;
            } else {
                long lInterval = -1;
                if (nSleepCount == 0 || (nSleepCount % 10 == 0)) {
                }
                if (lInterval > -1) {
                    lIntervalInMS = lInterval;
                }
                if (lIntervalInMS == 0) {
                    bFauxInterval = false;
                }
            }
            if (bFauxInterval) {
                // The flag is read once per pass, so it takes effect up to a minute after it is
                // set.
                Thread.sleep(lFauxInterval);
            }
            nSleepCount++;
        }
        // If bShorterInterval is still true, more than a minute remained at entry and no early
        // wake-up happened, so the full interval has passed and the timer is reset for the next
        // wait.
        if (bShorterInterval || getThreadSleepTime() >= lIntervalInMS)
        {
            stopSleepTimeTimer();
        }
    }

    /**
     * Starts the watch timer first; VPScheduleTimer.start returns early if a run is already
     * marked. An empty vector enqueues nothing but still starts the timer.
     */
    public void performAction(Vector objScheduleIDVec) throws InterruptedException {
        SGMSUtil.debugOut("ViewpointScheduleHandler:performAction() - begin\n", 2);
        m_objSchedTimer.start();
        if (objScheduleIDVec.size() > 0) {
            for (int i = 0; i < objScheduleIDVec.size(); i++) {
                // Each element must be an Integer, or the cast throws ClassCastException; each id
                // gets its own ExtDataObj, so the agent hands one id to one process.
                Integer nSchID = (Integer) objScheduleIDVec.elementAt(i);
                ExtDataObj objExtDataObj = new ExtDataObj();
                objExtDataObj.appendToList(nSchID);
                SGMSUtil.debugOut(">>>>>>>>> Putting into queue: " + nSchID);
                m_objQueueMapRef.put(objExtDataObj);
            }
        }
        SGMSUtil.debugOut(">>>>>>>>> Putting object into queue: " + objScheduleIDVec);
    }

    public void stopThread(boolean bStopThread) {
        m_bStopThread = bStopThread;
    }

    private boolean needToStopThread() {
        return m_bStopThread;
    }

    private void startSleepTimeTimer() {
        // An existing start is kept, so a resumed wait counts from the first start.
        if (m_lSleepStartTime == 0L) {
            m_lSleepStartTime = getNow();
        }
    }

    private void stopSleepTimeTimer() {
        if (m_lSleepStartTime > 0L) {
            m_lSleepStartTime = 0L;
        }
    }

    private boolean isSleepTimeTimerRunning() {
        return (m_lSleepStartTime > 0L);
    }

    /**
     * Returns the ms elapsed since the wait began, or -1 when no wait is in progress.
     */
    private long getThreadSleepTime() {
        long lReturn = -1;
        if (m_lSleepStartTime > 0L) {
            lReturn = (getNow() - m_lSleepStartTime);
        }
        return lReturn;
    }

    /**
     * Holds m_objLockRS so that only one reschedule is booked until doProcessing clears the flag;
     * later calls return without touching the queue.
     */
    public void rescheduleScheduleProcess() {
        synchronized (m_objLockRS) {
            if (m_bRescheduleProcessing) {
                return; // Rescheduling already being taken care of.  double bookings not allowed.
            }
            m_bRescheduleProcessing = true;
            try {
                // Pending ids are dropped; an exception from removeAll is printed, and the
                // reschedule still goes ahead.
                m_objQueueMapRef.removeAll();
            } catch(Exception e) {
                e.printStackTrace();
            }
            int nMinutes = 30;
            UtilAction act = new UtilAction() {
                public void performAction() {
                    // Read when the timer fires. If doProcessing has started a run during the 30
                    // minutes, it has already cleared this flag, and no early wake-up is forced.
                    if (m_bRescheduleProcessing) {
                        m_bProcessNow = true;
                    }
                }
            };
            UtilTimer timer = new UtilTimer("Reprocessor", nMinutes * 60 * 1000, act);
            timer.setRepeats(false);
            timer.startTimer();
            String strMessage = "Rescheduled scheduler to process in " + String.valueOf(nMinutes) + " mins.";
            ViewpointUtil.logError(null, strMessage, "rescheduleScheduleProcess", "VPScheduleHandler");
            SGMSUtil.debugOut("SyslogHandler.rescheduleScheduleProcess(): " + strMessage);
            getScheduleHandlerAgent().writeToLogs("", "", strMessage, "");
        }
    }

    private long getNow() {
        return (new Date()).getTime();
    }

    /**
     * Runs doProcessing repeatedly on its own thread, carrying bFirstRun from one call to the
     * next.
     */
    private class ProcessorThread implements Runnable {

        Thread processorThread = null;
        long sleepTime = 10; // ten mili second

        VPScheduleHandler sh = null;
        boolean bFirstRun;
        LinkedList idList = null;
        Vector idVector = null;

        public ProcessorThread(Vector ids, VPScheduleHandler sh, boolean bFirstRun) {

            this.idVector = ids;
            this.sh = sh;
            this.bFirstRun = bFirstRun;
        }

        public void start() {
            // The thread object is created only once, so a second start call on this instance
            // throws IllegalThreadStateException.
            if (processorThread == null) {
                processorThread = new Thread(this);
            }
            processorThread.start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // An interrupt during the short sleep ends the thread at once and skips the
                    // agent stop and timer stop below.
                    return;
                }

                if (needToStopThread()) {
                    break;
                }
                try {
                    // doProcessing returns only after its own long sleep, so this loop goes round
                    // about once per interval; an interrupt inside it is logged and the loop
                    // continues.
                    bFirstRun = sh.doProcessing(idVector, bFirstRun);
                } catch (InterruptedException e) {
                    SGMSUtil.debugOut("VPScheduleHandler:ProcessorThread:run() - InterruptedException caught " + e);
                }
            }
            // Reached only after the stop flag is seen set, so this passes true and arms the
            // agent's one-minute interrupter; m_objSHA is whichever agent is current at exit.
            m_objSHA.stopThread(needToStopThread());
            m_objSchedTimer.stop();
        }
    }

}
