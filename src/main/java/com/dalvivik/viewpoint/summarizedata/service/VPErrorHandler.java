/*
 * Keeps a bounded list of time-stamped error lines in memory and writes the whole list to one
 * status file. addError appends a line and marks the list as changed. forceSaveErrorStatusFile
 * rewrites the file only when something changed since the last save. Both methods lock on the
 * handler, so worker threads can add errors while another thread saves.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Keeps the file-processing errors of the syslog workers and saves them to the error status file.
 */
public class VPErrorHandler
{
    /**
     * Cap on the kept lines: adding the 101st error drops the oldest, so the file never holds more
     * than 100 lines.
     */
    private static final int MAX_ERRORS = 100;

    private String m_strStatusFile = null;
    private LinkedList m_lstErrors = new LinkedList();
    /**
     * Set by addError and cleared only after the file was opened for writing, so a save that fails
     * is tried again on the next call.
     */
    private boolean m_bChanged = false;

    public VPErrorHandler(String strStatusFile)
    {
        m_strStatusFile = strStatusFile;
    }

    /** Records an error of the named file; the oldest go once there are more than MAX_ERRORS. */
    public synchronized void addError(String strFileName, String strError)
    {
        // The time stamp is the local time of the call, not the time the error happened in the
        // file.
        m_lstErrors.addLast(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + strFileName + ": " + strError);
        if(m_lstErrors.size() > MAX_ERRORS)
            m_lstErrors.removeFirst();
        m_bChanged = true;
    }

    /** Writes the recorded errors to the status file when they changed since the last save. */
    public synchronized void forceSaveErrorStatusFile()
    {
        if(!m_bChanged)
            return;
        File file = new File(m_strStatusFile);
        // getParentFile is null for a bare file name, which is written in the working directory.
        if(file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // FileWriter truncates, so the file always mirrors the current list instead of growing.
        try(PrintWriter out = new PrintWriter(new FileWriter(file)))
        {
            for(Object strLine : m_lstErrors)
                out.println(strLine);
            m_bChanged = false;
        }
        catch(IOException e)
        {
            ViewpointUtil.logError(e, "Exception saving error status file " + m_strStatusFile, "forceSaveErrorStatusFile", "VPErrorHandler");
            SGMSUtil.debugOut("VPErrorHandler.forceSaveErrorStatusFile(): " + e);
        }
    }
}
