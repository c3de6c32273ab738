/*
 * Runs as a thread that takes ExtDataObj requests from the shared queue and runs each schedule id
 * on a VPScheduleProcess in a new thread of its own. Processes are created on demand up to the
 * pool size. After that, handleRequest takes a process from m_objHandlerQueue, waiting there when
 * none is free, and areWorkerThreadsIdle compares that queue's size with the number of processes
 * created. The queue map must be set before start, and m_objHandlerQueue exists only once run has
 * begun. stopThread(true) sets the stop flag and arms a one-shot one-minute timer. If run has not
 * ended by then, the timer interrupts the thread and resets its state through clearAll.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.sgms.util.UtilAction;
import com.dalvivik.sgms.util.UtilTimer;
import com.dalvivik.viewpoint.syslogd.LinkedQueue;
import com.dalvivik.viewpoint.util.ViewpointUtil;

public class VPScheduleHandlerAgent extends Thread {

    public static final String THIS_THREAD_NAME = "VPSchedule Handler Agent";
    public static final String SCHEDULEPROCESS_THREAD_NAME = "VPScheduleProcess Thread";
    /**
     * The pool size always lies between 1 and MAXIMUM_THREADPOOL_SIZE after setThreadPoolSize.
     */
    public static final int DEFAULT_THREADPOOL_SIZE = 10;
    public static final int MAXIMUM_THREADPOOL_SIZE = 20;

    private int m_nThreadPoolSize = DEFAULT_THREADPOOL_SIZE;
    /**
     * Number of VPScheduleProcess objects created since run began; it also serves as the index
     * given to the newest one.
     */
    private int m_nCurHandlerSize = 0;
    private LinkedQueue m_objHandlerQueue = null;
    private LinkedQueue m_objQueueMapRef = null;
    private VPScheduleHandler m_objVPScheduleHandler = null;
    private boolean m_bStopThread = false;
    /**
     * Starts true and is set false in run's finally block, so the interrupter timer acts only
     * while run has not ended.
     */
    private boolean m_bThreadStillRunning = true;
    private UtilTimer m_tmrInterrupter = null;
    /**
     * Set only by the interrupter timer; run passes its negation to logError, so a forced stop is
     * logged differently.
     */
    protected boolean m_bForcedInterrupt = false;
    public int m_typeOfOperation;
    /**
     * Id most recently dispatched, or 0 before any; VPScheduleTimer polls it to detect a schedule
     * that runs too long.
     */
    private int m_nCurScheduleID = 0;
    
    public VPScheduleHandlerAgent(VPScheduleHandler vpScheduleHandler, int nWorkerThreadCount) {
        this(vpScheduleHandler);
        setThreadPoolSize(nWorkerThreadCount);
    }

    public VPScheduleHandlerAgent(VPScheduleHandler vpScheduleHandler) {

        setName(THIS_THREAD_NAME);
        m_objVPScheduleHandler = vpScheduleHandler;
    }
    
    public int getCurrentScheduleID() {
        return m_nCurScheduleID;
    }

    /**
     * Clamps the count: 0 or a negative value becomes 1, 25 becomes 20, and 7 stays 7.
     */
    public void setThreadPoolSize(int nThreadCount) {

        if (nThreadCount <= 0) {
            m_nThreadPoolSize = 1;
        } else {
            m_nThreadPoolSize = (nThreadCount > MAXIMUM_THREADPOOL_SIZE) ? MAXIMUM_THREADPOOL_SIZE : nThreadCount;
        }

        SGMSUtil.debugOut("VPScheduleHandlerAgent:setThreadPoolSize() - THREAD POOL COUNT SET TO: " + m_nThreadPoolSize);
    }
    
    public void setTypeOfOperation(int typeOperation) {
        m_typeOfOperation = typeOperation;
    }

    public void setQueueMap(LinkedQueue objQueueMapRef) {
        
        m_objQueueMapRef = objQueueMapRef;
    }

    public boolean isScheduleIDQueueMapEmpty() {
        
        return m_objQueueMapRef.isEmpty();
    }

    public LinkedQueue getHandlerQueue() {

        return m_objHandlerQueue;
    }

    public boolean areWorkerThreadsIdle() {

        // True when every process created is back in the handler queue; with none created, both
        // sides are 0, so it is true.
        return m_objHandlerQueue.size() == m_nCurHandlerSize;
    }
    public VPScheduleHandler getScheduleHandler() {
        return m_objVPScheduleHandler;
    }
    

    @Override
    public void run() {

        // Each start resets these, and a fresh handler queue means processes from an earlier agent
        // are not reused.
        m_bThreadStillRunning = true;
        m_bForcedInterrupt = false;

        m_objHandlerQueue = new LinkedQueue();
        m_nCurHandlerSize = 0;
        ExtDataObj objReq = null;
        
        try {

            // The stop flag is read only between requests.
            while (needToStopThread() == false) {

                objReq = (ExtDataObj) m_objQueueMapRef.take();
                if (objReq != null) {
                    handleRequest(objReq);
                } else {
                    // A null request is skipped with a yield and no dispatch.
                    this.yield();
                }
            }
        } catch (InterruptedException exc) {
            exc.printStackTrace();
            String strError = exc.getMessage();
            if(strError==null) {
                strError = "Thread Interrupted";
            }
            strError = "Viewpoint Schedule Handler Agent is terminating: " + strError;
            SGMSUtil.debugOut("VPScheduleHandlerAgent.run(): " + strError);
            ViewpointUtil.logError(exc, strError, "run", "VPScheduleHandlerAgent", !m_bForcedInterrupt);
        } catch (Exception exc) {
            exc.printStackTrace();
            String strError = "VPSchedule Handler Agent is terminating: " + exc.getMessage();
            SGMSUtil.debugOut("VPScheduleHandlerAgent.run(): " + strError);
            ViewpointUtil.logError(exc, strError, "run", "VPScheduleHandlerAgent", !m_bForcedInterrupt);
        } finally {
            // Marks the thread as ended even on an exception, so a later interrupter tick does
            // nothing.
            m_bThreadStillRunning = false;
        }
    }

    protected void handleRequest(ExtDataObj objReq) throws InterruptedException {
        
        SGMSUtil.debugOut("ViewpointScheduleHandlerAgent:handleRequest() - begin\n", 2);

        if(needToStopThread()) {
            return;
        }

        long lSize = m_objHandlerQueue.size();

        SGMSUtil.debugOut("ViewpointScheduleHandlerAgent:handleRequest() - m_objHandlerQueue size: " + lSize + "\n", 2);

        boolean bWaitForSessionThread = false;
        VPScheduleProcess objProcess = null;

        // Cases: with no idle process and the pool not full, a new one is made, so with a pool of
        // 10 and 3 created the next is made with index 4. With no idle process and the pool full,
        // it waits for one. With an idle process, that one is reused.
        if (lSize == 0) // nothin in the handler queue
        {
            if (m_nCurHandlerSize < m_nThreadPoolSize) // can create more thread
            {
                m_nCurHandlerSize++;
                SGMSUtil.debugOut("+++++++++ Creating a new scheduleprocess for use");
                objProcess = new VPScheduleProcess(m_nCurHandlerSize, this);
            } else // CANNOT create more thread so wait
            {
                bWaitForSessionThread = true;
            }
        } else // something in the handler queue
        {
            bWaitForSessionThread = true;
        }

        if (bWaitForSessionThread) {
            SGMSUtil.debugOut("========= Waiting indefinitely for the VPScheduleProcess to return");
            // Blocks this agent and so stops further requests from being taken until a process is
            // available in the handler queue.
            objProcess = (VPScheduleProcess) m_objHandlerQueue.take();
        }

        // Checked again because stopThread may have been called during the wait.
        if (needToStopThread()) {
            return;
        }

        if (objProcess != null) {
            // The first element of the request must be an Integer, or the cast throws
            // ClassCastException.
            Integer nSchID = (Integer)objReq.get(0);
            objProcess.setScheduleID(nSchID);
            m_nCurScheduleID = nSchID.intValue();
            
            SGMSUtil.debugOut("<<<<<<<<< Setting into object: " + nSchID.toString());
            SGMSUtil.debugOut("<<<<<<<<< Executing object: " + objProcess.toString());

            // A new thread is used for each request, even when the process object is reused; its
            // name carries the process index.
            Thread schedProcessThread = new Thread(objProcess);
            schedProcessThread.setName(SCHEDULEPROCESS_THREAD_NAME + " " + objProcess.getProcessorIndex());
            schedProcessThread.start();
        } else {
            String strMessage = "Failed to get a Process the schedule  thread in VPScheduleHandlerAgent";
            ViewpointUtil.logError(null, strMessage, "handleRequest", "VPScheduleHandlerAgent");
            SGMSUtil.debugOut("VPScheduleHandlerAgent.handleRequest(): Failed to get a process  thread in VPScheduleHandlerAgent");
        }
    }

    // When stopping, interrupts the thread after one minute if it is still running.
    public void stopThread(boolean bStopThread) {

        m_bStopThread = bStopThread;
        if(m_bStopThread) {
            int nIntervalInMS = 1000*60;
            UtilAction actionInterrupter = new UtilAction() {
                public void performAction() {
                    if(m_bThreadStillRunning) {
                        m_bForcedInterrupt = true;
                        VPScheduleHandlerAgent.this.interrupt();
                        ViewpointUtil.logError(null, "VPSchedulerHandlerAgent forced to terminate by interrupting"
                            , "stopThread", "VPScgeduleHandlerAgent");
                        SGMSUtil.debugOut("VPSchedulerHandlerAgent.stopThread(): VPSchedulerHandlerAgent forced to terminate by interrupting");
                        clearAll();
                    }
                }
            };
            m_tmrInterrupter = new UtilTimer("VPSchedulerHandlerAgent Interrupter", nIntervalInMS, actionInterrupter);
            m_tmrInterrupter.setRepeats(false);
            m_tmrInterrupter.startTimer();
        }
    }

    private boolean needToStopThread() {
        return m_bStopThread;
    }

    public void writeToLogs(String strDeviceID, String strPriority, String strMessage, String strCategory) {
    }

    /**
     * Resets the agent so it could run again: it clears the stop flag, stops the interrupter and
     * drains the handler queue. Reached from the interrupter action, so m_tmrInterrupter is set at
     * that point.
     */
    public void clearAll() {
        
        m_bStopThread = false;
        m_bThreadStillRunning = true;
        m_tmrInterrupter.stopTimer();
        m_tmrInterrupter = null;
        
        if(m_objHandlerQueue!=null) {
            VPScheduleProcess obj;
            long size = m_objHandlerQueue.size();
            // Re-reads the size after each take; an exception from take or from a process's
            // clearAll is ignored, and draining goes on.
            while(size>0) {
                try {
                    obj = (VPScheduleProcess)m_objHandlerQueue.take();
                    obj.clearAll();
                    obj = null;
                } catch(Exception exc) {
                }
                size = m_objHandlerQueue.size();
            }
        }
        // Dropping the queue and the count means a later run starts creating processes again from
        // index 1.
        m_objHandlerQueue = null;
        m_nCurHandlerSize = 0;
    }
}
