/*
 * Holds the four strings that identify one report summarizer; they are set once in the constructor
 * and read back only through getFirewallReportID and toString.
 */
package com.dalvivik.viewpoint.summarizedata.service;

/**
 * What one report summarizer of a SummarizeParent works on: its key, firewall report id
 * ("Unknown" when there is none, and the summarizer is then skipped), display and class name.
 */
public class SummarizeRunParameters
{
    private String m_strReportKey = null;
    private String m_strFirewallReportID = null;
    private String m_strDisplayName = null;
    private String m_strClassName = null;

    public SummarizeRunParameters(String strReportKey, String strFirewallReportID, String strDisplayName, String strClassName)
    {
        m_strReportKey = strReportKey;
        m_strFirewallReportID = strFirewallReportID;
        m_strDisplayName = strDisplayName;
        m_strClassName = strClassName;
    }

    public String getFirewallReportID()
    {
        return m_strFirewallReportID;
    }

    public String toString()
    {
        // Builds a log label: a class S with key k, display name D and report id 60 gives S[k, D,
        // 60], and a null field prints as null.
        return m_strClassName + "[" + m_strReportKey + ", " + m_strDisplayName + ", " + m_strFirewallReportID + "]";
    }
}
