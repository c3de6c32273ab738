/*
 * Declares the single call a report summarizer answers: write its summary rows through the given
 * ViewpointManager and return whether that worked.
 */
package com.dalvivik.viewpoint.summarizedata.service;

import java.sql.SQLException;

/**
 * Writes the summary rows of one report of a firewall and date.
 */
public interface SummarizeReportsInf
{
    public boolean startSummarizingReports(ViewpointManager vpManager) throws SQLException;
}
