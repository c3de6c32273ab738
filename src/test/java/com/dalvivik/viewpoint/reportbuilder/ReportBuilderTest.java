/*
 * Seeds one firewall, one report date and three firewall-report rows (report ids 10, 30 and 60)
 * with summary rows. Each test passes `ReportBuilder.getInstance().generateReport` a parameter map
 * and a `VPConfigProvider` whose first argument picks the output: 2 gives a PDF and 1 an XML file.
 * The PDF is then read back as text through PDFBox, and the XML as a string. The static ids set in
 * setUp feed every `params()` call, so setUp must run first.
 */
package com.dalvivik.viewpoint.reportbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scheduled PDF and XML reports built by ReportBuilder through VPConfigProvider from summary rows
 * of one unit and one day.
 */
public class ReportBuilderTest
{
    /**
     * Set once in setUp and read by every test and by params.
     */
    static String reportsDir;
    static int firewallId;
    static int dateId;

    /** Installs the shipped templates under installDir and seeds one day of summary rows. */
    @BeforeAll
    static void setUp() throws Exception
    {
        DbTestSupport.pool();
        reportsDir = DbTestSupport.installDir() + "/Viewpoint/reports";
        // Delete-then-insert leaves exactly one firewall and one date row, so the two single-value
        // lookups below each return one id.
        DbTestSupport.exec("DELETE FROM VP_FIREWALLS WHERE serial_number = 'RB0017C5A0'",
            "INSERT INTO VP_FIREWALLS (serial_number) VALUES ('RB0017C5A0')",
            "DELETE FROM VP_REPORT_DATES WHERE report_date = '2024-03-04'",
            "INSERT INTO VP_REPORT_DATES (report_date, summary_available) VALUES ('2024-03-04', 1)");
        firewallId = Integer.parseInt(DbTestSupport.value("SELECT id FROM VP_FIREWALLS WHERE serial_number = 'RB0017C5A0'"));
        dateId = Integer.parseInt(DbTestSupport.value("SELECT id FROM VP_REPORT_DATES WHERE report_date = '2024-03-04'"));
        // Reports 240 and 40, used by the tests, get no rows of their own here.
        int hourly = firewallReport(10);
        int top = firewallReport(30);
        int service = firewallReport(60);
        // Hour 08 has two rows, which the report sums to 40 + 1 = 41 events and 700000 + 5 =
        // 700005 bytes; adding hour 09 (2, 31000) gives the totals 43 and 731005.
        DbTestSupport.exec(
            "INSERT INTO VP_HOURLY_SUMMARY (firewall_report_id, host_ip, events, bytes) VALUES (" + hourly + ", '08', 40, 700000), (" + hourly
                + ", '09', 2, 31000), (" + hourly + ", '08', 1, 5)",
            "INSERT INTO VP_TOP_SUMMARY (firewall_report_id, host_ip, events, bytes) VALUES (" + top + ", 'alice', 7, 9100), (" + top
                + ", 'bob', 3, 48000)",
            "INSERT INTO VP_SERVICE_SUMMARY (firewall_report_id, host_ip, events, bytes) VALUES (" + service + ", 'HTTPS', 12, 777), (" + service
                + ", 'DNS', 5, 55)");
    }

    /**
     * Links a report id to the seeded firewall and date and returns the new row's id through
     * MAX(id), so these calls must not interleave with other inserts into that table.
     */
    static int firewallReport(int reportId) throws Exception
    {
        DbTestSupport.exec("INSERT INTO VP_FIREWALL_REPORTS (firewall_id, report_date_id, report_id) VALUES (" + firewallId + ", " + dateId + ", "
            + reportId + ")");
        return Integer.parseInt(DbTestSupport.value("SELECT MAX(id) FROM VP_FIREWALL_REPORTS"));
    }


    /** The parameters VPScheduleProcess.getPDFParameters and getFileSettingsForReport give a daily unit schedule. */
    static Map<String, String> params(String details)
    {
        // Cover page, summary page and detail page are switched on by "true" strings; firewall_id
        // and ReportDateID select the rows seeded in setUp.
        Map<String, String> p = new HashMap<String, String>();
        p.put("CoverPage", "true");
        p.put("CoverPageTitle", "Daily Traffic Report");
        p.put("CoverPageTitleFGColor", "#000000");
        p.put("CoverPageTitleBGColor", "#FFFFFF");
        p.put("CoverPageSubtitle", "Main office");
        p.put("CoverPageLogo", ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "cover_logo.gif");
        p.put("CoverPageFooterLogo", ReportUtils.getInstallDir() + File.separator + IConfigProvider.VP_FULL_IMAGE_PATH + File.separator + "footer_logo.gif");
        p.put("SummaryPage", "true");
        p.put("SummaryReportIDList", "10");
        // Per-report summary keys take the report id as a suffix, so this title and description
        // apply only because 10 is in SummaryReportIDList.
        p.put("SummaryPageTitle10", "Traffic at a glance");
        p.put("SummaryPageDescription10", "Bytes per hour");
        p.put("DetailPage", "true");
        p.put("DetailReportIDList", details);
        p.put("firewall_id", String.valueOf(firewallId));
        p.put("ReportDateID", String.valueOf(dateId));
        p.put("startdate", "2024-03-04");
        p.put("dataInOrigDB", "1");
        return p;
    }

    static String text(File pdf, String password) throws Exception
    {
        // An empty password opens an unencrypted PDF; on an encrypted one it makes PDFBox throw
        // `InvalidPasswordException`.
        try (PDDocument doc = Loader.loadPDF(pdf, password))
        {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void pdfShowsCoverChartsTablesAndNoDataSection() throws Exception
    {
        File out = new File(reportsDir, "daily_unit.pdf");
        // Report 240 has no rows, so its section must show the no-data text checked below.
        String path = ReportBuilder.getInstance().generateReport(params("10,30,60,240"), new VPConfigProvider(2, out.getPath(), null));

        assertEquals(out.getPath(), path);
        String text = text(out, "");
        assertTrue(text.contains("Daily Traffic Report"), text);
        assertTrue(text.contains("Traffic at a glance"), text);
        // hour 08: 40 + 1 events and 700005 bytes; the total row adds hour 09
        assertTrue(text.matches("(?s).*08\\s+41\\s+700005.*"), text);
        assertTrue(text.matches("(?s).*Total\\s+43\\s+731005.*"), text);
        // bob comes before alice, so the rows are ordered by bytes (48000 over 9100), not by
        // events (7 over 3).
        assertTrue(text.matches("(?s).*Bandwidth Top Users.*bob\\s+3\\s+48000.*alice\\s+7\\s+9100.*"), text);
        assertTrue(text.matches("(?s).*Services Summary.*HTTPS\\s+12\\s+777.*"), text);
        assertTrue(text.matches("(?s).*Attacks By Category\\s.*No data is available for this report.*"), text);
        try (PDDocument doc = Loader.loadPDF(out))
        {
            // the detail page of report 10 carries its chart
            assertTrue(doc.getPage(2).getResources().getXObjectNames().iterator().hasNext());
        }
        // A provider built with no output path still reports the chart folder, which must hold at
        // least one JPEG for each charted report.
        File[] charts = new File(new VPConfigProvider(2, null, null).getChartLocation()).listFiles((d, n) -> n.endsWith(".jpg"));
        assertTrue(charts.length >= 3);
    }

    @Test
    void pdfWithUserPasswordIsEncrypted() throws Exception
    {
        File out = new File(reportsDir, "daily_unit_protected.pdf");
        Map<String, String> p = params("10");
        // With userPassword set, opening the file with an empty password fails and opening it with
        // this one succeeds.
        p.put("userPassword", "s3cret");
        ReportBuilder.getInstance().generateReport(p, new VPConfigProvider(2, out.getPath(), null));

        assertThrows(InvalidPasswordException.class, () -> text(out, ""));
        assertTrue(text(out, "s3cret").contains("Bandwidth Summary"));
    }

    /** A PDF or XML file that cannot be written (its folder is missing) fails the report instead of giving back its path. */
    @Test
    void pdfNotWrittenFailsTheReport()
    {
        File out = new File(reportsDir, "missing/daily_unit.pdf");
        // The missing subfolder is never created, so both the PDF (2) and the XML (1) writer throw
        // instead of returning a path.
        assertThrows(IllegalStateException.class, () -> ReportBuilder.getInstance().generateReport(params("10"), new VPConfigProvider(2, out.getPath(), null)));
        assertThrows(IllegalStateException.class, () -> ReportBuilder.getInstance().generateReport(params("10"), new VPConfigProvider(1, out.getPath(), null)));
    }

    @Test
    void xmlReportHoldsTheRows() throws Exception
    {
        // No cover or summary keys: the XML holds only the detail reports 30 and 40.
        Map<String, String> p = new HashMap<String, String>();
        p.put("DetailPage", "true");
        p.put("DetailReportIDList", "30,40");
        p.put("firewall_id", String.valueOf(firewallId));
        p.put("ReportDateID", String.valueOf(dateId));
        p.put("startdate", "2024-03-04");
        // The XML provider is given a folder, not a file; the builder chooses the file name and
        // returns its path.
        String path = ReportBuilder.getInstance().generateReport(p, new VPConfigProvider(1, reportsDir, null));

        assertTrue(path.endsWith(".xml"));
        String xml = Files.readString(Path.of(path));
        assertTrue(xml.matches("(?s).*<name>Bandwidth Top Users</name>.*<row>\\s*<Name>bob</Name>\\s*<Events>3</Events>\\s*<Bytes>48000</Bytes>.*"), xml);
        // the over-time screen 40 reads report 10's rows per day
        assertTrue(xml.matches("(?s).*<name>Bandwidth Over Time</name>.*<Date>2024-03-04</Date>\\s*<Events>43</Events>\\s*<Bytes>731005</Bytes>.*"), xml);
    }
}
