/*
 * Registers a CDP error handler and a CDP summarize service under module id 5, writes two days of
 * CDP XML files into the install's cdp/in folder, and runs the summarizer once before any test.
 * One test runs a real daily PDF schedule through `ECMDataSetTest.runDailyPdfSchedule` and checks
 * tables and chart images. The other builds a two-day data set directly from
 * `VPCDPDataSetFactory`, to check that per-agent sums do not double count.
 */
package com.dalvivik.viewpoint.reportbuilder.cdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;
import com.dalvivik.viewpoint.cdp.model.CDPAgent;
import com.dalvivik.viewpoint.cdp.summarizedata.service.CDPErrorHandler;
import com.dalvivik.viewpoint.cdp.summarizedata.service.CDPSummarizeService;
import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.reportbuilder.ECMDataSetTest;
import com.dalvivik.viewpoint.reportbuilder.IDataSet;
import com.dalvivik.viewpoint.reportbuilder.ReportUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CDP reports of a CDP unit, from the rows the CDP summarizer writes for two days of backup
 * files.
 */
public class CDPReportTest
{
    static final String SERIAL = "CDPRPT000001";

    /**
     * Wraps agents in one report element for SERIAL; ts is in epoch milliseconds and sets the day,
     * and used_capacity is the figure shown beside total_capacity 500000.
     */
    static String file(long ts, long used, String agents)
    {
        return "<CDPReport serial=\"" + SERIAL + "\" name=\"Backup-1\" ts=\"" + ts + "\" total_capacity=\"500000\" used_capacity=\""
            + used + "\">" + agents + "</CDPReport>";
    }

    /**
     * Every agent gets the same quota and the policy "Default", which the expected table rows end
     * with.
     */
    static String agent(String name, String files)
    {
        return "<Agent name=\"" + name + "\" quota=\"10000\" quota_used=\"2000\" policy=\"Default\">" + files + "</Agent>";
    }

    static String backup(String name, long size)
    {
        // All files share one timestamp and one folder; only the name, whose extension gives the
        // file type, and the size differ.
        return "<File ts=\"1707127200000\" folder=\"C:\\data\" name=\"" + name + "\" size=\"" + size + "\" op=\"backup\"/>";
    }

    /** Installs the templates and queries and lets the CDP summarizer take two days of files. */
    @BeforeAll
    static void summarize() throws Exception
    {
        DbTestSupport.pool();
        DbTestSupport.installDir();
        // The appliance_type stored here is what the schedule reads to choose the CDP config
        // provider.
        DbTestSupport.exec("INSERT INTO PARAMS (serial, timezone, appliance_type) VALUES ('" + SERIAL + "', 0, 3)");
        CDPErrorHandler handler = new CDPErrorHandler();
        handler.setModuleID(5);
        // The handler is registered under the same module id as the task before the task runs.
        DefaultErrorHandler.getInstance().registerErrorHandler(handler, 5);
        CDPSummarizeService task = new CDPSummarizeService();
        task.setModuleID(5);
        // load comes first; the files are written afterwards and consumed by call.
        task.load();
        Path in = Path.of(ReportUtils.getInstallDir(), "cdp", "in");
        // pc-02 backs up one byte in one file: its size equals its count.
        Files.writeString(in.resolve("CDP_" + SERIAL + "_02052024_100000.xml"), file(1707127200000L, 1200,
            agent("pc-01", backup("a.doc", 100) + backup("b.pdf", 40)) + agent("pc-02", backup("c.txt", 1))));
        // One day later (86400000 ms more), pc-01 adds d.doc of 60 bytes and used capacity rises
        // to 1300.
        Files.writeString(in.resolve("CDP_" + SERIAL + "_02062024_100000.xml"), file(1707213600000L, 1300,
            agent("pc-01", backup("d.doc", 60))));
        task.call();
    }

    /** A daily PDF schedule's parameters for the unit, as VPScheduleProcess gives them. */
    static Map<String, String> params()
    {
        Map<String, String> p = new HashMap<String, String>();
        p.put("DetailPage", "true");
        p.put("DetailReportIDList", "4011,4012,4021,4022");
        p.put("schedulefwid", SERIAL);
        p.put("schedulelevel", "3");
        p.put("startdate", "2024-02-05");
        return p;
    }

    /**
     * A daily PDF schedule of the CDP unit, run now behind the licence gate: VPScheduleProcess
     * picks VPCDPConfigProvider for the unit's type and archives the PDF to the schedule's folder.
     */
    @Test
    void scheduledPdfOfCdpUnitShowsTopAgentsAndFileTypesWithCharts() throws Exception
    {
        // Only the first day is scheduled, so the rows reflect 1200 used and pc-01's 140 bytes.
        try (PDDocument doc = Loader.loadPDF(ECMDataSetTest.runDailyPdfSchedule(SERIAL, "02/05/2024", 4011, 4012, 4021, 4022)))
        {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("CDP Top Agents") && text.contains("CDP Top File Types") && text.contains("CDP Capacity"), text);
            // pc-01 backed up 140 bytes in two files; pc-02 (one byte, one file) is listed too.
            assertTrue(text.contains("pc-01 140 2 Default"), text);
            assertTrue(text.contains("pc-02 1 1 Default"), text);
            assertTrue(text.contains("doc 100 1") && text.contains("pdf 40 1") && text.contains("txt 1 1"), text);
            assertTrue(text.contains("Backup-1 1200 500000"), text);
            // Images are counted by their COS object, so a JPEG reused on several pages counts
            // once; four distinct charts are expected.
            Set<String> jpegs = new HashSet<String>();
            for (PDPage page : doc.getPages())
            {
                for (COSName name : page.getResources().getXObjectNames())
                {
                    PDImageXObject image = (PDImageXObject) page.getResources().getXObject(name);
                    if (image.getSuffix().equals("jpg")) jpegs.add(String.valueOf(image.getCOSObject().hashCode()));
                }
            }
            assertEquals(4, jpegs.size());
        }
    }

    /** Over two days pc-01's status is stored twice: its sums still count each backup once. */
    @Test
    void topAgentsOverDaysSumEachBackupOnce() throws Exception
    {
        Map<String, String> p = params();
        // The start uses dashes and the end uses slashes, both in month-day-year order, and the
        // factory accepts both.
        p.put("startdate", "02-05-2024");
        p.put("enddate", "02/06/2024");
        IDataSet ds = new VPCDPDataSetFactory(p, new VPCDPConfigProvider(2, null, null)).createDataSet(4021);

        List records = ds.getRecords();
        assertEquals(2, records.size());
        assertEquals("pc-01", ((CDPAgent) records.get(0)).getName());
        // 140 + 60 = 200 bytes and 2 + 1 = 3 files: each backup is counted once although pc-01's
        // status was stored on both days.
        assertEquals(200, ((CDPAgent) records.get(0)).getBackupFileSize());
        assertEquals(3, ((CDPAgent) records.get(0)).getBackupFileCount());
        assertNotNull(((CDPAgent) records.get(1)).getPolicyName());
    }
}
