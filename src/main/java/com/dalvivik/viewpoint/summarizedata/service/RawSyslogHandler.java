/*
 * A worker thread that drains a queue of syslog files. For each file, parseLine turns each line
 * into a row of a VPFirewallObj event table, grouped by local report date in m_hmEventObjs, and
 * buffers the raw line in the uploader. summarize then starts every date's summarizers, the
 * uploader writes the raw lines, clear drops all per-file state, and the file is moved to the
 * archived or bad folder. summarizeUpDownStatus fills and clears the same map and manager cache,
 * so its calls must not overlap with processFile on one handler.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.syslogd.LinkedQueue;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A syslog worker: takes files from the queue, parses their key=value lines into one VPEventObj per
 * event date, summarizes them, keeps the raw copy and moves the file to the archived (or bad) folder.
 */
public class RawSyslogHandler implements Runnable
{
    /** key=value or key="value with spaces" */
    private static final Pattern FIELD = Pattern.compile("([A-Za-z_]+)=(\"([^\"]*)\"|\\S*)");

    private int m_nIndex = 0;
    private ViewpointManager m_objVPManager = null;
    private VPErrorHandler m_objErrorHandler = null;
    private ThreadStatsReporter m_objStats = null;
    private RawSyslogDataUploader m_objUploader = null;
    private LinkedQueue m_objQueue = null;
    private SyslogHandler m_objSyslogHandler = null;
    private String m_strArchivedDir = null;
    private String m_strBadDir = null;
    /**
     * Maps report date "yyyy_MM_dd" to its VPEventObj, in first-seen order. getFirewallObject
     * fills it and clear empties it after each file or status pass.
     */
    private HashMap m_hmEventObjs = new LinkedHashMap();

    public RawSyslogHandler(DataBaseConnectionPool pool, int nIndex, String strIP, VPErrorHandler objErrorHandler,
                            LinkedQueue objQueue, SyslogHandler objSyslogHandler, String strArchivedDir, String strBadDir)
    {
        m_nIndex = nIndex;
        // Each handler has its own ViewpointManager, stats reporter and uploader on the shared
        // pool. The index names the handler in its stats and debug output.
        m_objVPManager = new ViewpointManager(pool, nIndex, strIP);
        m_objErrorHandler = objErrorHandler;
        m_objStats = new ThreadStatsReporter(pool, String.valueOf(nIndex));
        m_objUploader = new RawSyslogDataUploader(pool);
        m_objQueue = objQueue;
        m_objSyslogHandler = objSyslogHandler;
        m_strArchivedDir = strArchivedDir;
        m_strBadDir = strBadDir;
    }

    public ViewpointManager getVPManager()
    {
        return m_objVPManager;
    }

    public VPErrorHandler getErrorHandler()
    {
        return m_objErrorHandler;
    }

    /**
     * Time-zone ID of the unit, or "-1" when it is not managed here: no PARAMS row, or bound to
     * another scheduler than this host's.
     */
    public String getTimeZoneOffset(String strSerial) throws SQLException
    {
        // When scheduler association is on, field 2 of the unit's firewall data must equal this
        // host's scheduler id. Callers treat the "-1" result as "keep the UTC time", and any other
        // value as the zone given to getEventTimeInLocalTime.
        if(SyslogHandler.needAssociateScheduler() && !m_objVPManager.getFirewallData(strSerial, 2).trim().equals(SyslogHandler.getSchedulerID()))
            return "-1";
        return m_objVPManager.getFirewallData(strSerial, 0).trim();
    }

    /** Takes files from the queue until a non-file element arrives. */
    public void run()
    {
        m_objStats.update("summarizer.status.idle");
        while(true)
        {
            Object obj = null;
            try
            {
                // Blocks until an element arrives. An interrupt ends the loop the same way a
                // non-file element does.
                obj = m_objQueue.take();
            }
            catch(InterruptedException e)
            {
                break;
            }
            // Any element that is not a File ends the worker, so a sender stops it by queuing such
            // an element.
            if(!(obj instanceof File))
                break;
            try
            {
                processFile((File)obj);
            }
            finally
            {
                // fileDone is called for every file taken, even when processFile throws.
                if(m_objSyslogHandler != null)
                    m_objSyslogHandler.fileDone();
            }
        }
        m_objStats.removeStatus();
    }

    /** Parses, summarizes and copies one file, then moves it out of the input folder. */
    public void processFile(File file)
    {
        // Any exception while reading, summarizing or uploading marks the file bad. The rows
        // already parsed are still cleared.
        boolean bSuccess = true;
        m_objStats.setFilename(file.getPath());
        m_objStats.update("summarizer.status.parsing");
        try(BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            String strLine;
            while((strLine = in.readLine()) != null)
            {
                // Blank lines are skipped. parseLine drops lines it cannot place without raising
                // an error, so they do not make the file bad.
                if(strLine.trim().length() > 0)
                    parseLine(strLine);
            }

            // Summaries are written before the raw upload. If the upload fails, the file goes to
            // the bad folder even though its summaries were already written.
            summarize();
            m_objStats.update("summarizer.status.uploading");
            m_objUploader.upload();
        }
        catch(Exception e)
        {
            bSuccess = false;
            ViewpointUtil.logError(e, "Exception processing syslog file " + file, "processFile", "RawSyslogHandler");
            if(m_objErrorHandler != null)
                m_objErrorHandler.addError(file.getName(), e.toString());
        }
        finally
        {
            // Always runs, so the next file starts with an empty date map and a cleared manager.
            clear();
        }
        // When the folder for the outcome is null, the file is left where it is.
        String strDir = bSuccess ? m_strArchivedDir : m_strBadDir;
        if(strDir != null)
        {
            new File(strDir).mkdirs();
            // A failed move is only logged, and the file stays in its input folder.
            if(!file.renameTo(new File(strDir, file.getName())))
                SGMSUtil.debugOut("RawSyslogHandler[" + m_nIndex + "].processFile(): could not move " + file + " to " + strDir);
        }
        // The stats are reset so the idle status shows no firewall or file from the previous run.
        m_objStats.setFirewallSn("");
        m_objStats.setFilename("");
        m_objStats.update("summarizer.status.idle");
    }

    /**
     * Once a pass: the units' UNITUPTIMESTATS rows since the last pass (serial, UTC event time,
     * status) go into their unit's UpDownStatus_Events of their local date, and those units are
     * summarized as a file's are.
     */
    public void summarizeUpDownStatus()
    {
        try
        {
            for(Iterator it = m_objVPManager.getUnitUpDownStatusData("", 1).iterator(); it.hasNext();)
            {
                String[] astrRow = (String[])it.next();
                String strTZ = getTimeZoneOffset(astrRow[0]);
                // A unit that is not managed here keeps its UTC time. getFirewallObject then
                // returns null for it, and the row is skipped.
                String strTime = strTZ.equals("-1") ? astrRow[1] : m_objVPManager.getEventTimeInLocalTime(astrRow[1], strTZ);
                VPFirewallObj objFirewall = getFirewallObject(astrRow[0], strTime, "");
                if(objFirewall != null)
                    objFirewall.getUpDownStatusEventsObject().addRow(new String[] {strTime, astrRow[2]});
            }
            // All dates collected in this pass are summarized together. An exception part-way
            // through is logged, and finally still clears the state.
            summarize();
        }
        catch(Exception e)
        {
            ViewpointUtil.logError(e, "Exception summarizing the up/down status", "summarizeUpDownStatus", "RawSyslogHandler");
        }
        finally
        {
            clear();
        }
        m_objStats.update("summarizer.status.idle");
    }

    private void summarize()
    {
        // Starts each date's VPEventObj in first-seen order.
        m_objStats.update("summarizer.status.summarizing");
        for(Iterator it = m_hmEventObjs.values().iterator(); it.hasNext();)
            ((VPEventObj)it.next()).startSummarizing();
    }

    private void clear()
    {
        // Each VPEventObj clears its own data before the map drops it, and the manager's cache is
        // cleared last.
        for(Iterator it = m_hmEventObjs.values().iterator(); it.hasNext();)
            ((VPEventObj)it.next()).clear();
        m_hmEventObjs.clear();
        m_objVPManager.clear();
    }

    /** The unit's firewall object of the date of a local event time; null when the unit is not managed here. */
    private VPFirewallObj getFirewallObject(String strSerial, String strTime, String gmsId) throws SQLException
    {
        // The key is the first ten characters of the local time "yyyy-MM-dd HH:mm:ss" with '-'
        // replaced by '_', for example "yyyy_MM_dd".
        String strDate = strTime.substring(0, 10).replace('-', '_');
        VPEventObj objEvent = (VPEventObj)m_hmEventObjs.get(strDate);
        // The date's VPEventObj is created and kept before the unit is checked, so the map can
        // hold a date for which every unit returned null.
        if(objEvent == null)
        {
            objEvent = new VPEventObj(strDate, this);
            m_hmEventObjs.put(strDate, objEvent);
        }
        VPFirewallObj objFirewall = objEvent.getFirewallObject(strSerial, gmsId);
        // The report date id is looked up only once per date, when the first managed unit of that
        // date is seen, using the "yyyy-MM-dd" part of the local time.
        if(objFirewall != null && objEvent.getReportDateID() == null)
            objEvent.setReportDateID(m_objVPManager.getReportDateID(strTime.substring(0, 10)));
        return objFirewall;
    }

    /** Splits a line into its key=value fields. */
    static HashMap parseFields(String strLine)
    {
        HashMap hmFields = new HashMap();
        // find scans the whole line, so text between pairs is ignored. A repeated key keeps its
        // last value.
        Matcher m = FIELD.matcher(strLine);
        while(m.find())
            hmFields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return hmFields;
    }

    private static String get(HashMap hmFields, String strKey, String strDefault)
    {
        String strValue = (String)hmFields.get(strKey);
        // Missing and empty values both give the default, so pri= is read as "0".
        return (strValue == null || strValue.length() == 0) ? strDefault : strValue;
    }

    /** Parts of "ip:port:interface[:name]". */
    private static String[] splitAddress(String strAddress)
    {
        // Parts that are missing stay "". For example, "a:b:c" gives {"a", "b", "c", ""}.
        String[] astrParts = new String[] {"", "", "", ""};
        String[] astrSplit = strAddress.split(":", 4);
        // The split limit of 4 keeps any further colons in the name part: "a:b:c:d:e" gives the
        // name "d:e".
        System.arraycopy(astrSplit, 0, astrParts, 0, astrSplit.length);
        return astrParts;
    }

    /** Turns one line into a row of its firewall's event table for the line's local date. */
    void parseLine(String strLine) throws SQLException
    {
        HashMap hmFields = parseFields(strLine);
        String strSerial = get(hmFields, "sn", null);
        String strTimeUTC = get(hmFields, "time", null);
        // A line without a serial, or with a time shorter than "yyyy-MM-dd HH:mm:ss", is dropped
        // without a raw copy.
        if(strSerial == null || strTimeUTC == null || strTimeUTC.length() < 19)
            return;
        m_objStats.setFirewallSn(strSerial);

        // The time zone is looked up for every line. An unmanaged unit keeps its UTC time, and
        // getFirewallObject returns null for it.
        String strTZ = getTimeZoneOffset(strSerial);
        String strTime = strTZ.equals("-1") ? strTimeUTC : m_objVPManager.getEventTimeInLocalTime(strTimeUTC, strTZ);
        String strDate = strTime.substring(0, 10).replace('-', '_');
        VPFirewallObj objFirewall = getFirewallObject(strSerial, strTime, get(hmFields, "fw", ""));
        if(objFirewall == null)
            return;
        VPEventObj objEvent = objFirewall.getParent();

        // The "c" and "m" fields pick the event table. Non-numeric values become 0 through toLong.
        int nMessage = (int)SummarizeParent.toLong(get(hmFields, "m", "0"));
        VPEventDataObj objData = objFirewall.getEventDataObj((int)SummarizeParent.toLong(get(hmFields, "c", "0")), nMessage);
        // A line with no table for its pair of numbers is dropped before the raw copy is buffered.
        // Only lines that reach the end are uploaded.
        if(objData == null)
            return;

        String[] astrSrc = splitAddress(get(hmFields, "src", ""));
        String[] astrDst = splitAddress(get(hmFields, "dst", ""));
        String strProto = get(hmFields, "proto", "");
        String strMsg = get(hmFields, "msg", "");
        String strCategory = get(hmFields, "Category", "");
        String strUser = get(hmFields, "usr", "");

        // Holds the plain column values by column name. The ports are stored twice so that tables
        // using the VPN column names get them too.
        HashMap hmValues = new HashMap();
        hmValues.put("event_time", strTime);
        hmValues.put("event_date", strDate);
        hmValues.put("firewall_id", objFirewall.getVPFirewallID());
        hmValues.put("src_port", astrSrc[1]);
        hmValues.put("dst_port", astrDst[1]);
        hmValues.put("vpn_src_port", astrSrc[1]);
        hmValues.put("vpn_dst_port", astrDst[1]);
        hmValues.put("src_interface", astrSrc[2]);
        hmValues.put("dst_interface", astrDst[2]);
        hmValues.put("event_priority", get(hmFields, "pri", "0"));
        hmValues.put("tx_bytes", get(hmFields, "sent", "0"));
        hmValues.put("rx_bytes", get(hmFields, "rcvd", "0"));
        hmValues.put("website_category_name", strCategory);
        hmValues.put("url_args", get(hmFields, "arg", ""));
        hmValues.put("message_number", String.valueOf(nMessage));
        hmValues.put("user_name", strUser);
        hmValues.put("sid", get(hmFields, "sid", "0"));
        hmValues.put("sig_id", get(hmFields, "sigid", "0"));
        hmValues.put("signature_id", get(hmFields, "sigid", "0"));
        hmValues.put("ipspri", get(hmFields, "ipspri", "0"));
        hmValues.put("ipscat", get(hmFields, "ipscat", ""));
        hmValues.put("spypri", get(hmFields, "spypri", "0"));
        hmValues.put("spycat", get(hmFields, "spycat", ""));
        hmValues.put("command", get(hmFields, "cmd", ""));
        hmValues.put("policy_name", get(hmFields, "vpnpolicy", ""));
        hmValues.put("status", get(hmFields, "status", ""));

        // The row follows the table's own column order. A column found neither in hmValues nor
        // among the id columns gets "".
        String[] astrColumns = objData.getColumns();
        String[] astrRow = new String[astrColumns.length];
        for(int i = 0; i < astrColumns.length; i++)
        {
            String strColumn = astrColumns[i];
            String strValue = (String)hmValues.get(strColumn);
            // Id columns take their values from the VPEventObj's insert methods. For the
            // destination, the name defaults to the address's fourth part and an empty category to
            // "N/A". A line without a user gets user id "0" without any insert. Policy columns
            // take the ids from getAppFwPolicies.
            if(strColumn.equals("src_host_id"))
                strValue = String.valueOf(objEvent.insertSrcHostsTable(astrSrc[0]));
            else if(strColumn.equals("dst_host_id"))
                strValue = String.valueOf(objEvent.insertDestHostTable(astrDst[0], get(hmFields, "dstname", astrDst[3]), astrDst[2],
                                                                       strCategory.length() == 0 ? "N/A" : strCategory, true));
            else if(strColumn.equals("src_ip_id"))
                strValue = String.valueOf(objEvent.insertSrcIpsTable(astrSrc[0], astrSrc[3], astrSrc[2]));
            else if(strColumn.equals("protocol_id"))
                strValue = String.valueOf(objEvent.insertProtocolTable(strProto));
            else if(strColumn.equals("svc_id"))
                strValue = String.valueOf(objEvent.insertServiceTable(strProto, strSerial));
            else if(strColumn.equals("message_id"))
                strValue = String.valueOf(objEvent.insertMessageTable(nMessage, strMsg));
            else if(strColumn.equals("user_id"))
                strValue = strUser.length() == 0 ? "0" : String.valueOf(objEvent.insertUserNameTable(strUser, get(hmFields, "domain", ""), true));
            else if(strColumn.equals("af_policy") || strColumn.equals("policy_id"))
                strValue = getAppFwPolicies(objEvent, hmFields, strSerial, strProto);
            astrRow[i] = strValue == null ? "" : strValue;
        }
        // The raw line is buffered under the local date, with the local time as its event time.
        objData.addRow(astrRow);
        m_objUploader.addLine(strSerial, strDate, strTime, strLine);
    }

    /**
     * The VPAPPFW_POLICIES row ids of the line's app-firewall policy ids (af_polid, a comma list);
     * a line that also names the policy (af_polname) registers it first.
     */
    private String getAppFwPolicies(VPEventObj objEvent, HashMap hmFields, String strSerial, String strProto)
    {
        // Without policy ids the column gets "".
        String strIDs = get(hmFields, "af_polid", "");
        if(strIDs.length() == 0)
            return "";
        String strName = get(hmFields, "af_polname", null);
        // The single name can only be tied to an id when exactly one id is given, so a list with a
        // comma registers nothing.
        if(strName != null && strIDs.indexOf(',') < 0)
            objEvent.insertAppFwPoliciesTable(strSerial, SummarizeParent.toLong(strIDs), strName, strProto,
                                              get(hmFields, "af_type", ""), get(hmFields, "af_action", ""), get(hmFields, "af_object", ""));
        return objEvent.translateAppFwPolicies(strIDs, strSerial);
    }
}
