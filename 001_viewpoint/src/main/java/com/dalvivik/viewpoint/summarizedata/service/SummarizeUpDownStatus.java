package com.dalvivik.viewpoint.summarizedata.service;

/**
 * The unit up/down reports (655-661) read UNITUPTIMESTATS when the report is built; no summary
 * table holds them, so this summarizer has no report to write and completes at once.
 */
public class SummarizeUpDownStatus extends SummarizeParent
{
    public SummarizeUpDownStatus(VPFirewallObj objParent)
    {
        super(objParent);
        m_strSummaryName = "Summarize Up/Down Status";
    }
}
