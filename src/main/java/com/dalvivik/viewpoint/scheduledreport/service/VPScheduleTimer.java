/*
 * Watches one scheduling run. start, called from performAction, reads the alert threshold in
 * minutes and starts a 60-second UtilTimer that runs TimerAction, unless a run is already marked.
 * The action marks the run as done once the id queue is empty and the workers are idle on two
 * ticks in a row. It also counts ticks spent on the same current schedule id and raises one log
 * alert when that count reaches the threshold, guarded by
 * ViewpointScheduler.threadFailureEmailSent. Either outcome clears m_bRunning and stops the timer,
 * so the next start builds a new timer and a new TimerAction.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.LogsManager;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.UtilAction;
import com.dalvivik.sgms.util.UtilTimer;

public class VPScheduleTimer {

    private final int TIMER_INTERVAL = 1000*60; // 60 seconds.

    private VPScheduleHandler m_objScheduleHandler = null;
    private UtilTimer m_Timer = null;
    /**
     * True from start until TimerAction sees the run finish or raises the alert; while true, start
     * only logs and returns.
     */
    private boolean m_bRunning = false;
    /**
     * Ticks counted on the current schedule id; it is not reset by start itself.
     */
    private int elapsedTime = 0;
    private int thresholdTime = 30; // 30 minutes as set in Cosmo Params table (default)


    public VPScheduleTimer(VPScheduleHandler objScheduleHandler) {

        m_objScheduleHandler = objScheduleHandler;
    }

    public void start() {
        
        if(m_bRunning)
        {
            String strMessage = "The ViewPoint Scheduler is currently performing the previous schedule id request. Schedule ids have been queued for processing.";
            m_objScheduleHandler.getScheduleHandlerAgent().writeToLogs("", "", strMessage, "");
            SGMSUtil.debugOut("VPScheduleTimer.start(): " + strMessage); 
            return;
        }
        else
        {
            String strMessage = "Schedule ID processing started. The schedule ids have been queued for processing.";
            m_objScheduleHandler.getScheduleHandlerAgent().writeToLogs("", "", strMessage, "");
            SGMSUtil.debugOut("VPSCheduleTimer.start(): " + strMessage); 

        }

        m_bRunning = true;

        try {
            String strThreshold = "30";

            // Get the running threshold time.
            SGMSUtil sgmsUtil = new SGMSUtil(DataBaseConnectionPool.getReference());
            // The stored value wins over the default of "30"; if it is not a whole number, the
            // NumberFormatException is ignored and thresholdTime keeps its previous value.
            strThreshold = sgmsUtil.getCosmoParam("vpSchedFailThresholdMins", "30");

            SGMSUtil.debugOut("VPScheduleTimer- performAction() - Schedule Alert Message Threshold (vpSchedFailThresholdMins): "+strThreshold);
                
            thresholdTime = (new Integer(strThreshold)).intValue();
               
        } catch (NumberFormatException nfe) {}

        // A new TimerAction each start resets its state and previous id for the new run.
        m_Timer = new UtilTimer("VPScheduleTimer",TIMER_INTERVAL,new TimerAction());
        m_Timer.startTimer();

    }

    /**
     * Stops whichever timer was created by the most recent start.
     */
    public void stop() {
        
        m_Timer.stopTimer();
    }


    private class TimerAction implements UtilAction {

        VPScheduleHandlerAgent sha = null;
        /**
         * -1 means no tick yet; 1 means the queue is empty and the workers are idle, and 0 means
         * otherwise.
         */
        int nPreviousState = -1;
        int nPreviousScheduleID = 0;

        public void performAction() {

            if(sha == null && m_objScheduleHandler!=null) sha = m_objScheduleHandler.getScheduleHandlerAgent();

            if (sha != null) {

                int nCurState = sha.isScheduleIDQueueMapEmpty() && sha.areWorkerThreadsIdle() ? 1 : 0;
                // Needs two idle ticks in a row: for example, tick one is idle with no earlier
                // state and does nothing, and tick two is idle again, so the run ends. The id
                // check below still runs on that tick, but with m_bRunning false no alert follows.
                if (nPreviousState != -1 && nCurState == 1 && nPreviousState == nCurState)
                {
                    String strMessage = "Scheduled Reports data generated.";
                    m_objScheduleHandler.getScheduleHandlerAgent().writeToLogs("", "", strMessage, "");
                    SGMSUtil.debugOut("VPScheduleTimer.start(): " + strMessage); 
                    m_bRunning = false;

                    elapsedTime = 0;

                    m_Timer.stopTimer();
                }

                // Check for failure threshold time.

                int nCurScheduleID = m_objScheduleHandler.getScheduleHandlerAgent().getCurrentScheduleID();

                // elapsedTime counts ticks on the same id. With 60-second ticks and a threshold of
                // 30, the alert comes after about 30 minutes on one id.
                if (nCurScheduleID == nPreviousScheduleID) {
                    // Worked example: id 42 first seen resets the count to 0, and 30 more ticks on
                    // 42 raise it to 30, which meets the default threshold.
                    elapsedTime++;
                } else {
                    nPreviousScheduleID = nCurScheduleID;
                    elapsedTime = 0;
                }

                SGMSUtil.debugOut("TimerAction:performAction() - " +
                        "\n nPreviousScheduleID: " + nPreviousScheduleID +
                        "\n nCurScheduleID: " + nCurScheduleID +
                        "\n startTime: " + elapsedTime +
                        "\n thresholdTime: " + thresholdTime);

                if (m_bRunning && elapsedTime >= thresholdTime &&
                        ViewpointScheduler.threadFailureEmailSent == false) {

                    // The same schedule has been processing past the threshold.
                    nCurScheduleID = m_objScheduleHandler.getScheduleHandlerAgent().getCurrentScheduleID();
                    SGMSUtil.debugOut("ALERT!! TIMEOUT OR EXCEPTION OCCURED WHILE PROCESSING SCHEDULE " + nCurScheduleID + " - PROBABLY WILL RUN OUT OF MEMORY IF NOT ALREADY SO, LOGGING APPROPRIATE ALERT...");
                    LogsManager.getReference(DataBaseConnectionPool.getReference()).addNewLogAlert("", "System", "The ViewPoint Scheduler has been processing schedule ID " + nCurScheduleID + " for over " + thresholdTime + " minutes.", "", "DMN0000000000000000000000001");

                    // While this shared flag stays true, later ticks and later runs skip the
                    // alert.
                    ViewpointScheduler.threadFailureEmailSent = true;

                    m_bRunning = false;
                    elapsedTime = 0;
                    m_Timer.stopTimer();

                }

                // Saved last, so the next tick compares against this tick's state.
                nPreviousState = nCurState;
            }
        }
    }
}
