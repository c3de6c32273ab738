/*
 * Holds all cached syslog event data for one firewall on one event date and drives its
 * summarization. The constructor builds one VPEventDataObj per event table from a fixed column
 * list, keeping each both in a named field and in m_allDataObjects, and getEventDataObj maps a
 * numeric report type to the matching table object. startSummarizing creates the summarizers, runs
 * each on its own thread and polls until all of them report completion, saving the error status
 * file along the way. Report IDs are looked up with the parent VPEventObj's report date ID and the
 * handler's VP manager, and clear or clearAll release the cached data.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.appfw.summarizedata.service.SummarizeAppFirewall;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizeConnectionEvents;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * One instance exists per serial per event date, created by VPEventObj.getFirewallObject, and it
 * is handed to every summarizer it starts.
 */
public class VPFirewallObj
{
    /* To make it simple we are defining data array for all tables here.
       If any more columns need to be cached, simply add them here.
    */
    private final String[] m_astrConcCols = new String[] {"event_time",
                                                          "firewall_id",
                                                          "src_host_id",
                                                          "dst_host_id",
                                                          "src_port",
                                                          "dst_port",
                                                          "src_interface",
                                                          "dst_interface",
                                                          "protocol_id",
                                                          "message_id",
                                                          "event_priority",
                                                          "tx_bytes",
                                                          "rx_bytes",
                                                          "website_category_name",
                                                          "url_args",
                                                          "svc_id",
                                                          "af_policy",
                                                          "src_ip_id",
                                                          "sig_id",
                                                          "event_date",
                                                          "user_id"};

    /**
     * Each column list here is passed with its table name to a VPEventDataObj in the constructor.
     */
    private final String[] m_astrAttackCols = new String[] {"event_time",
                                                            "firewall_id",
                                                            "src_host_id",
                                                            "dst_host_id",
                                                            "message_id"};

    private final String[] m_astrIntrusionCols = new String[] {"event_time",
                                                          "firewall_id",
                                                          "src_host_id",
                                                          "dst_host_id",
                                                          "message_id",
                                                          "sid",
                                                          "ipspri",
                                                          "ipscat"};

    private final String[] m_astrDropCols = new String[] {"event_time",
                                                          "firewall_id",
                                                          "src_host_id"};

    private final String[] m_astrUserCols = new String[] {"event_time",
                                                          "firewall_id",
                                                          "src_host_id",
                                                          "message_id",
                                                          "message_number",
                                                          "user_name"};

    private final String[] m_astrAppFirewallCols = new String[] {"event_date",
                                                          "policy_id",
                                                          "src_host_id",
                                                          "dst_host_id",
                                                          "user_id",
                                                          "event_time",
                                                          "signature_id"};

    private final String[] m_astrBlockCols = new String[] {"event_time",
                                                          "firewall_id",
                                                          "src_host_id",
                                                          "dst_host_id",
                                                          "src_port",
                                                          "dst_port",
                                                          "src_interface",
                                                          "dst_interface",
                                                          "message_id",
                                                          "event_priority",
                                                          "website_category_name"};

    private final String[] m_astrVPNCols =  new String[]  {"event_time",
                                                           "firewall_id",
                                                           "src_host_id",
                                                           "dst_host_id",
                                                           "src_port",
                                                           "dst_port",
                                                           "vpn_src_port",
                                                           "vpn_dst_port",
                                                           "command",
                                                           "message_id",
                                                           "tx_bytes",
                                                           "rx_bytes",
                                                           "protocol_id",
                                                           "policy_name",
                                                           "svc_id",
                                                           "af_policy",
                                                           "src_ip_id",
                                                           "sig_id",
                                                           "event_date",
                                                           "user_id"
                                                          };

    /**
     * Unlike the other tables, up/down status keeps only a time and a status, with no firewall_id
     * column.
     */
    private final String[] m_astrUpDownStatusCols =  new String[]  { "event_time",
                                                                     "status"
                                                                   };

    private final String[] m_astrVirusAttackCols = new String[] {"event_time",
                                                                 "firewall_id",
                                                                 "src_host_id",
                                                                 "dst_host_id",
                                                                 "message_id"};

    private final String[] m_astrSpywareCols = new String[] {"event_time",
                                                                 "firewall_id",
                                                                 "src_host_id",
                                                                 "dst_host_id",
                                                                 "message_id",
                                                                 "sid",
                                                                 "spypri",
                                                                 "spycat"};

    /**
     * Null when the object is built with the one-argument constructor. In that case report ID
     * lookups return their default, and no error status file is saved during summarization.
     */
    private VPEventObj m_objParent = null;
    private String m_strSerial = "Unknown";

    /**
     * Defaults to GMT, and setTimeZoneOffset replaces it only with a non-blank value.
     */
    private String m_fwTimeZone = "GMT";

    /**
     * Set by VPEventObj after construction. It is used as the firewall key in report ID lookups
     * and reset to null by clearAll.
     */
    private String m_strVPFWID= null;

    /**
     * These fields are public and are also returned by the getters. Each is created once in the
     * constructor and kept for the object's life; clear and clearAll only empty its contents.
     */
    public VPEventDataObj m_objConnEvent = null;
    public VPEventDataObj m_objAttackEvent = null;
    public VPEventDataObj m_objIntrusionEvent = null;
    public VPEventDataObj m_objDropEvent = null;
    public VPEventDataObj m_objUserEvent = null;
    public VPEventDataObj m_objBlockEvent = null;
    public VPEventDataObj m_objVPNEvent = null;
    public VPEventDataObj m_objUpDownStatusEvents = null;
    public VPEventDataObj m_objVirusAttackEvent = null;
    public VPEventDataObj m_objSpywareEvent = null;
    public VPEventDataObj m_objAppFirewallEvent = null;


    /**
     * Holds the same eleven data objects in construction order, so clear, clearAll and printAll
     * can walk them without naming each field.
     */
    public Vector m_allDataObjects = new Vector();

    /**
     * Filled by startSummarizing and emptied only by clear or clearAll. runSummarizingThreads
     * starts a thread for every entry, and hasSummarizingCompleted checks every entry, so entries
     * added by an earlier run stay in both.
     */
    LinkedList m_lstSummarizers = new LinkedList();

    /**
     * Delegates to the serial-only constructor, so all data objects exist before the parent and
     * offset are set.
     */
    public VPFirewallObj(String strSerial, String strTimeZoneOffset, VPEventObj objParent)
    {
        this(strSerial);

        m_objParent = objParent;

        setTimeZoneOffset(strTimeZoneOffset);
    }

    /**
     * Each data object gets its column list and table name. A new table needs both a field here
     * and an entry in m_allDataObjects for the clear and print loops to reach it.
     */
    public VPFirewallObj(String strSerial)
    {
        m_strSerial = strSerial;

        m_objConnEvent = new VPEventDataObj(m_astrConcCols, "Conn_Events");
        m_allDataObjects.addElement(m_objConnEvent);

        m_objAttackEvent = new VPEventDataObj(m_astrAttackCols, "Attack_Events");
        m_allDataObjects.addElement(m_objAttackEvent);

        m_objIntrusionEvent = new VPEventDataObj(m_astrIntrusionCols, "Intrusion_Events");
        m_allDataObjects.addElement(m_objIntrusionEvent);

        m_objDropEvent = new VPEventDataObj(m_astrDropCols, "Drop_Events");
        m_allDataObjects.addElement(m_objDropEvent);

        m_objUserEvent = new VPEventDataObj(m_astrUserCols, "User_Events");
        m_allDataObjects.addElement(m_objUserEvent);

        m_objBlockEvent = new VPEventDataObj(m_astrBlockCols, "Block_Events");
        m_allDataObjects.addElement(m_objBlockEvent);

        m_objVPNEvent = new VPEventDataObj(m_astrVPNCols, "VPN_Events");
        m_allDataObjects.addElement(m_objVPNEvent);

        m_objUpDownStatusEvents = new VPEventDataObj(m_astrUpDownStatusCols, "UpDownStatus_Events");
        m_allDataObjects.addElement(m_objUpDownStatusEvents);

        m_objVirusAttackEvent = new VPEventDataObj(m_astrVirusAttackCols, "VirusAttack_Events");
        m_allDataObjects.addElement(m_objVirusAttackEvent);

        m_objSpywareEvent = new VPEventDataObj(m_astrSpywareCols, "Spyware_Events");
        m_allDataObjects.addElement(m_objSpywareEvent);

        m_objAppFirewallEvent = new VPEventDataObj(m_astrAppFirewallCols, "ApplicationFirewall_Events");
        m_allDataObjects.addElement(m_objAppFirewallEvent);

        SGMSUtil.debugOut("VPFirewallObj["+m_strSerial+"].Const(): Object is initialized");
    }

    public VPEventObj getParent()
    {
        return m_objParent;
    }

    public String getSerial()
    {
        return m_strSerial;
    }

    public VPEventDataObj getConnEventsObject()
    {
        return m_objConnEvent;
    }

    public VPEventDataObj getAttackEventsObject()
    {
        return m_objAttackEvent;
    }

    public VPEventDataObj getIntrusionEventsObject()
    {
        return m_objIntrusionEvent;
    }

    public VPEventDataObj getBlockEventsObject()
    {
        return m_objBlockEvent;
    }

    public VPEventDataObj getDropEventsObject()
    {
        return m_objDropEvent;
    }

    public VPEventDataObj getUserEventsObject()
    {
        return m_objUserEvent;
    }

    public VPEventDataObj getAppFirewallEventsObject()
    {
        return m_objAppFirewallEvent;
    }

    public VPEventDataObj getVPNEventsObject()
    {
        return m_objVPNEvent;
    }

    public VPEventDataObj getUpDownStatusEventsObject()
    {
        return m_objUpDownStatusEvents;
    }

    public VPEventDataObj getVirusAttackEventsObject()
    {
        return m_objVirusAttackEvent;
    }

    public VPEventDataObj getSpywareEventsObject()
    {
        return m_objSpywareEvent;
    }

    /**
     * Blocks the caller until every summarizer finishes. The app firewall and connection event
     * report IDs are fetched here before any thread starts, so the parent's report date ID must
     * already be set, otherwise those summarizers receive Unknown.
     */
    public void startSummarizing()
    {
        SummarizeBandwidth objSummarizeBandwidth = null;
        SummarizeService objSummarizeService = null;
        SummarizeWebUsage objSummarizeWebUsage = null;
        SummarizeAttacks objSummarizeAttacks = null;
        SummarizeIntrusions objSummarizeIntrusions = null;
        SummarizeLogin objSummarizeLogin = null;
        SummarizeWebFilter objSummarizeWebFilter = null;
        SummarizeFtp objSummarizeFtp = null;
        SummarizeVPNUsage objSummarizeVPNUsage = null;
        SummarizeMailUsage objSummarizeMailUsage = null;
        SummarizeUpDownStatus objSummarizeUpDownStatus = null;
        SummarizeVirusAttacks objSummarizeVirusAttacks = null;
        SummarizeSpyware objSummarizeSpyware = null;
        SummarizeAppFirewall objAppFirewall = null;

        objSummarizeBandwidth = new SummarizeBandwidth(this);
        objSummarizeService = new SummarizeService(this);
        objSummarizeWebUsage = new SummarizeWebUsage(this);
        objSummarizeAttacks = new SummarizeAttacks(this);
        objSummarizeIntrusions = new SummarizeIntrusions(this);
        objSummarizeLogin = new SummarizeLogin(this);
        objSummarizeWebFilter = new SummarizeWebFilter(this);
        objSummarizeFtp = new SummarizeFtp(this);
        objSummarizeVPNUsage = new SummarizeVPNUsage(this);
        objSummarizeMailUsage = new SummarizeMailUsage(this);
        objSummarizeUpDownStatus = new SummarizeUpDownStatus(this);
        objSummarizeVirusAttacks = new SummarizeVirusAttacks(this);
        objSummarizeSpyware = new SummarizeSpyware(this);
        // report type ids of the app firewall and connection event summaries
        objAppFirewall = new SummarizeAppFirewall(this,
                                                  getFirewallReportID(1085),
                                                  getFirewallReportID(1086),
                                                  getFirewallReportID(1088)
                                                  );
        SummarizeConnectionEvents connEvents = new SummarizeConnectionEvents(this,
                                                                             getFirewallReportID(1089));

        // add each summarizers to the list
        m_lstSummarizers.add(objSummarizeBandwidth);
        m_lstSummarizers.add(objSummarizeService);
        m_lstSummarizers.add(objSummarizeWebUsage);
        m_lstSummarizers.add(objSummarizeAttacks);
        m_lstSummarizers.add(objSummarizeIntrusions);
        m_lstSummarizers.add(objSummarizeLogin);
        m_lstSummarizers.add(objSummarizeWebFilter);
        m_lstSummarizers.add(objSummarizeFtp);
        m_lstSummarizers.add(objSummarizeVPNUsage);
        m_lstSummarizers.add(objSummarizeMailUsage);
        m_lstSummarizers.add(objSummarizeUpDownStatus);
        m_lstSummarizers.add(objSummarizeVirusAttacks);
        m_lstSummarizers.add(objSummarizeSpyware);
        m_lstSummarizers.add(objAppFirewall);
        m_lstSummarizers.add(connEvents);

        VPErrorHandler objVPErrorHandler = null;
        RawSyslogHandler objRawSyslogHandler = null;

        // The error handler is reached through the parent chain. Any missing link leaves it null,
        // which skips both the initial save and the periodic saves.
        if(m_objParent != null)
        {
            objRawSyslogHandler = m_objParent.getParent();
            if(objRawSyslogHandler != null)
                objVPErrorHandler = objRawSyslogHandler.getErrorHandler();
        }

        // Initial save before the threads start; the waiting loop below repeats it.
        if(objVPErrorHandler != null)
            objVPErrorHandler.forceSaveErrorStatusFile();

        runSummarizingThreads();

        // Counts one-second polls between error file saves.
        int nLoopCount = 0;
        // Wait until all summarizers complete their job
        while(hasSummarizingCompleted() == false)
        {
            try
            {
                // An interrupted sleep is swallowed, and the loop simply polls again.
                Thread.sleep(1000);
            }
            catch(Exception e)
            {
            }

            // periodically force save the error status file while waiting
            if(objVPErrorHandler != null && nLoopCount > 9)
            {
                objVPErrorHandler.forceSaveErrorStatusFile();
                // Resetting to -1 lets the increment below bring it back to 0. The check therefore
                // passes when the count reaches 10, which means one save every eleven polls, about
                // every eleven seconds.
                nLoopCount = -1;
            }

            nLoopCount++;
        }
    }

    public String getTimeZoneOffset()
    {
        return m_fwTimeZone;
    }

    /**
     * Null or blank input is ignored, leaving the current value (GMT by default). Any other input
     * is stored trimmed.
     */
    public void setTimeZoneOffset(String strOffset)
    {
        if(strOffset != null && strOffset.trim().length() > 0)
        {
            m_fwTimeZone = strOffset.trim();
        }
    }

    public String getVPFirewallID()
    {
        return m_strVPFWID;
    }

    public void setVPFirewallID(String strVPFWID)
    {
        m_strVPFWID = strVPFWID;
    }

    /**
     * Passing -1 as the sub-report means report types 1 and 16 always resolve to the user events
     * table here.
     */
    public VPEventDataObj getEventDataObj(int nReportId)
    {
        return getEventDataObj(nReportId, -1);
    }

    /**
     * Returns null for any report type not listed below. Several types share a table: 64, 128, 256
     * and 448 all give drop events. Types 1 and 16 give application firewall events only when the
     * sub-report is 793, and user events otherwise; for example (16, 793) gives the app firewall
     * table and (16, -1) the user table.
     */
    public VPEventDataObj getEventDataObj(int nReportId, int nSubReportId)
    {
        VPEventDataObj eventDataObj = null;

        // map the report type to its cached event data
        switch (nReportId)
        {
            case 1024:
            {
                eventDataObj = m_objConnEvent;
                break;
            }
            case 32:
            {
                eventDataObj = m_objAttackEvent;
                break;
            }
            case 33:
            {
                eventDataObj = m_objIntrusionEvent;
                break;
            }
            case 35:
            {
                eventDataObj = m_objSpywareEvent;
                break;
            }
            case 64:
            case 128:
            case 256:
            case 448:
            {
                eventDataObj = m_objDropEvent;
                break;
            }
            case 4:
            {
                eventDataObj = m_objBlockEvent;
                break;
            }
            case 16384:
            {
                eventDataObj = m_objVPNEvent;
                break;
            }
            case 1:
            case 16:
            {
                if(nSubReportId == 793)
                    eventDataObj = m_objAppFirewallEvent;
                else
                    eventDataObj = m_objUserEvent;
                break;
            }
            // Here -1 is a report type selecting the up/down status table; the one-argument
            // overload uses -1 only as the sub-report.
            case -1:
            {
                eventDataObj = m_objUpDownStatusEvents;
                break;
            }
            case 34:
            {
                eventDataObj = m_objVirusAttackEvent;
                break;
            }
        }
        return eventDataObj;
    }

    /**
     * Returns as soon as every thread has been started.
     */
    public void runSummarizingThreads()
    {
        ListIterator listIterator = m_lstSummarizers.listIterator(0);
        while(listIterator.hasNext() == true)
        {
            // Every list entry must be a SummarizeParent (which is a Runnable), or this cast throws
            // ClassCastException. Threads are named after the summary and are never joined;
            // completion is tracked only through hasSummarizingCompleted.
            SummarizeParent objParentThread = (SummarizeParent)listIterator.next();

            // The default is replaced by the summarizer's own name, which becomes the thread name.
            String strThreadName = "Unknown";
            strThreadName = objParentThread.getSummaryName();

            // create a thread object
            Thread objThread = new Thread(objParentThread, strThreadName);

            // start the thread
            objThread.start();
        }
    }

    /**
     * Returns true for an empty list. Otherwise it stops at the first summarizer still running, so
     * the result is true only when every entry reports completion.
     */
    private boolean hasSummarizingCompleted()
    {
        boolean bCompleted = true;

        ListIterator listIterator = m_lstSummarizers.listIterator(0);
        while(listIterator.hasNext() == true)
        {
            SummarizeParent objParentThread = (SummarizeParent)listIterator.next();
            if(objParentThread.hasSummarizingCompleted() == false)
            {
                bCompleted = false;
                break;
            }
        }
        return bCompleted;
    }

    /**
     * Returns Unknown when the report type is 0, when there is no parent, report date ID or
     * handler, when the lookup gives null or blank, or when it throws SQLException, which is
     * logged. The lookup key is this firewall's ViewPoint ID, the parent's report date ID and the
     * report type as a string; for example 1089 is sent as "1089".
     */
    public String getFirewallReportID(int nReportID)
    {
        String strFirewallReportID = "Unknown";
        String strReportDateID = "Unknown";

        if(nReportID == 0)
            return strFirewallReportID;

        if(m_objParent != null)
        {
            strReportDateID = m_objParent.getReportDateID();
            RawSyslogHandler obRawSyslogHandler = m_objParent.getParent();

            if(strReportDateID != null && obRawSyslogHandler != null)
            {
                try
                {
                    String strFoundID = obRawSyslogHandler .getVPManager().getFirewallReportID(this.getVPFirewallID(), strReportDateID, String.valueOf(nReportID));
                    if(strFoundID != null && strFoundID.trim().length() > 0)
                        strFirewallReportID = strFoundID;
                }
                catch(SQLException e)
                {
                    String strError = "Exception getting firewall report id for report type "+nReportID+" for firewall ["+m_strSerial+"] ";
                    ViewpointUtil.logError(e, strError, "getFirewallReportID", "VPFirewallObj");
                    SGMSUtil.debugOut("VPFirewallObj["+m_strSerial+"].getFirewallReportID(): "+strError + e);
                }
            }
        }

        return strFirewallReportID;
    }

    /**
     * Empties every data object and drops the summarizers but keeps the serial, time zone and
     * ViewPoint ID, so the object can collect data and summarize again.
     */
    public void clear()
    {
        VPEventDataObj eventDataObj = null;
        for(int i = 0; i < m_allDataObjects.size(); i++)
        {
            eventDataObj = (VPEventDataObj)m_allDataObjects.elementAt(i);
            if(eventDataObj != null)
            {
                eventDataObj.clear();
            }
            eventDataObj = null;
        }

        m_lstSummarizers.clear();
    }

    /**
     * Like clear, but it also resets the serial, time zone and ViewPoint ID to their defaults. The
     * data objects stay in m_allDataObjects, with their contents released through their own
     * clearAll.
     */
    public void clearAll()
    {
        VPEventDataObj eventDataObj = null;
        for(int i = 0; i < m_allDataObjects.size(); i++)
        {
            eventDataObj = (VPEventDataObj)m_allDataObjects.elementAt(i);
            if(eventDataObj != null)
            {
                eventDataObj.clearAll();
                eventDataObj = null;
            }
        }

        m_lstSummarizers.clear();

        m_fwTimeZone = "GMT";
        m_strSerial = "Unknown";
        m_strVPFWID = null;
    }

    /**
     * Prints one header per data object, showing the parent's event date, the serial and the
     * object's size, followed by that object's own dump. With no parent, the date prints as null.
     */
    public void printAll()
    {
        VPEventDataObj eventDataObj = null;
        for(int i = 0; i < m_allDataObjects.size(); i++)
        {
            eventDataObj = (VPEventDataObj)m_allDataObjects.elementAt(i);
            if(eventDataObj != null)
            {
                SGMSUtil.debugOut("\n\nVPFirewallObj["+(m_objParent != null ? m_objParent.getEventDate() : null)+"_"+m_strSerial+"] Conn Events [size: "+ eventDataObj.getSize()+"]");
                eventDataObj.printAll();
            }
        }
    }
}
