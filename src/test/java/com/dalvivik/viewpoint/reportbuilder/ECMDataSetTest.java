/*
 * Seeds one unit's ECM rows and then runs a daily PDF schedule over them through the scheduler,
 * checking the extracted text for both ECM tables. setUp must call `DbTestSupport.pool()` and
 * `UtilDAO.getInstance()` before inserting anything, so the rows arrive after the scheduler's
 * caches are loaded. Each id the database assigns is read back as a string and spliced into the
 * next SQL statements, so the insert groups have to run in the order shown. `runDailyPdfSchedule`
 * is public and static because `CDPReportTest` reuses it for its own unit.
 */
package com.dalvivik.viewpoint.reportbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;
import com.dalvivik.viewpoint.common.dao.UtilDAO;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A PDF schedule with ECM report ids, over the VPECM_* rows the ECM summarizer (another process)
 * wrote for a unit after the scheduler had started.
 */
public class ECMDataSetTest
{
    /**
     * Serial of this test's PARAMS row; `runDailyPdfSchedule` also uses it as the email profile
     * name and as the suffix of the archive folder.
     */
    static final String SERIAL = "ECMRPT000001";

    @BeforeAll
    static void setUp() throws Exception
    {
        DbTestSupport.pool();
        // The scheduler's UtilDAO caches were loaded before these rows exist.
        UtilDAO.getInstance();
        // The date row is read back by report_date on the next lines rather than from @d, and the
        // service type is inserted only when no AntiVirus row exists yet, so reruns reuse it.
        DbTestSupport.exec("INSERT INTO PARAMS (serial, timezone) VALUES ('" + SERIAL + "', 0)",
            "CALL vp_get_report_date_id_sp('2024-02-07 00:00:00', @d)",
            "INSERT INTO VPECM_SERVICE_TYPES (TYPE) SELECT 'AntiVirus' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM VPECM_SERVICE_TYPES WHERE TYPE = 'AntiVirus')");
        String paramsId = DbTestSupport.value("SELECT id FROM PARAMS WHERE serial = '" + SERIAL + "'");
        String dateId = DbTestSupport.value("SELECT id FROM VP_REPORT_DATES WHERE report_date = '2024-02-07'");
        // MIN(ID) still returns a single id if several AntiVirus rows exist.
        String type = DbTestSupport.value("SELECT MIN(ID) FROM VPECM_SERVICE_TYPES WHERE TYPE = 'AntiVirus'");
        DbTestSupport.exec("INSERT INTO VPECM_APPL_DTS (PARAMS_ID, REPORT_DATE_ID) VALUES ('" + paramsId + "', " + dateId + ")",
            "INSERT INTO VPECM_AGENTS (PARAMS_ID, GUID, HOST_NAME, ECM_VERSION) VALUES ('" + paramsId + "', 'G-1', 'PC-ALICE', '4.2.1'), ('"
                + paramsId + "', 'G-2', 'PC-BOB', '4.3.0')",
            "INSERT INTO VPECM_HAZARDS (SERVICE_TYPE_ID, NAME) VALUES (" + type + ", 'EICAR-Test-File'), (" + type + ", 'Trojan.Fake')");
        String dts = DbTestSupport.value("SELECT ID FROM VPECM_APPL_DTS WHERE PARAMS_ID = '" + paramsId + "'");
        String alice = DbTestSupport.value("SELECT ID FROM VPECM_AGENTS WHERE GUID = 'G-1' AND PARAMS_ID = '" + paramsId + "'");
        String bob = DbTestSupport.value("SELECT ID FROM VPECM_AGENTS WHERE GUID = 'G-2' AND PARAMS_ID = '" + paramsId + "'");
        // MAX(ID) picks the newest hazard of that name, so ids left by earlier runs are not
        // matched.
        String eicar = DbTestSupport.value("SELECT MAX(ID) FROM VPECM_HAZARDS WHERE NAME = 'EICAR-Test-File' AND SERVICE_TYPE_ID = " + type);
        String trojan = DbTestSupport.value("SELECT MAX(ID) FROM VPECM_HAZARDS WHERE NAME = 'Trojan.Fake' AND SERVICE_TYPE_ID = " + type);
        // These LAST_UPDATED_DEF values come back verbatim in the expected PDF rows; the summary
        // totals 3 + 5 match the daily total 8, and Trojan.Fake carries 5 against EICAR's 3.
        DbTestSupport.exec("INSERT INTO VPECM_AGENT_SERVICE (AGENT_ID, SERVICE_TYPE_ID, LAST_UPDATED_DEF) VALUES (" + alice + ", " + type
                + ", '2024-02-06 22:15:00'), (" + bob + ", " + type + ", '2024-02-05 08:00:00')",
            "INSERT INTO VPECM_SUMMARY (APPL_DT_ID, AGENT_ID, SERVICE_TYPE_ID, TOTAL, USERS, TIME) VALUES (" + dts + ", " + alice + ", " + type
                + ", 3, 'alice', '2024-02-07 10:00:00'), (" + dts + ", " + bob + ", " + type + ", 5, 'bob', '2024-02-07 11:00:00')",
            "INSERT INTO VPECM_DAILY_TOTALS (APPL_DT_ID, SERVICE_TYPE_ID, TOTAL) VALUES (" + dts + ", " + type + ", 8)",
            "INSERT INTO VPECM_TOP_HAZARDS (APPL_DT_ID, HAZARD_ID, AGENT_ID, TOTAL) VALUES (" + dts + ", " + eicar + ", " + alice + ", 3), (" + dts
                + ", " + trojan + ", " + bob + ", 5)");
    }

    /**
     * Runs now, behind the licence gate, a daily PDF schedule of the unit with these report ids
     * (one file, archived to a folder of its own) and returns the PDF once the row says Success.
     */
    public static File runDailyPdfSchedule(String serial, String day, int... reportIds) throws Exception
    {
        // One folder per serial, emptied below, so the single PDF this schedule archives is the
        // only file the count checks.
        File folder = DbTestSupport.installDir().resolve("schedule-" + serial).toFile();
        folder.mkdirs();
        for (File f : folder.listFiles()) f.delete();
        // The profile is found again by MAX(id), so no other profile insert may run between these
        // two statements.
        DbTestSupport.exec("INSERT INTO vp_email_profiles (userid, profile_name) VALUES ('admin', '" + serial + "')");
        String profile = DbTestSupport.value("SELECT MAX(id) FROM vp_email_profiles");
        for (int reportId : reportIds)
        {
            // One detail row per report id puts each report into the schedule.
            DbTestSupport.exec("INSERT INTO vp_email_details (profile_id, report_id) VALUES (" + profile + ", " + reportId + ")");
        }
        // doc_format 2 is the same code `ReportBuilderTest` gives `VPConfigProvider` for PDF;
        // last_status starts as InQueue and `dispatch` must turn it into Success.
        DbTestSupport.exec("INSERT INTO vp_email_receivers (type, firewall, sgmsuser, isarchive, filedir, date_of_report, single_file, doc_format, "
            + "reportname, profile_id, domainID, last_status) VALUES (0, '" + serial + "', 'admin', 1, '" + folder.getAbsolutePath() + "', '" + day
            + "', 1, 2, 'Daily', " + profile + ", 'DMN0000000000000000000000001', 'InQueue')");
        int id = Integer.parseInt(DbTestSupport.value("SELECT MAX(id) FROM vp_email_receivers"));

        // The failure message, the row's last_error, is queried before the comparison runs, so it
        // is fetched even when the run succeeds.
        assertEquals("Success", DbTestSupport.dispatch(id), DbTestSupport.value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
        File[] pdfs = folder.listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        return pdfs[0];
    }

    @Test
    void scheduledPdfShowsEcmDailyTotalsAndTopHazards() throws Exception
    {
        // The day "02/07/2024" is in month/day/year order and matches the report date 2024-02-07
        // seeded above.
        try (PDDocument doc = Loader.loadPDF(runDailyPdfSchedule(SERIAL, "02/07/2024", 1101, 1104)))
        {
            // Collapsing all whitespace joins each table row's cells with single spaces, so a
            // whole row can be matched as one string.
            String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
            assertTrue(text.contains("ECM Daily Totals") && text.contains("ECM Top Hazards"), text);
            assertTrue(text.contains("AntiVirus PC-BOB 4.3.0 2024-02-05 08:00:00 5 bob"), text);
            assertTrue(text.contains("AntiVirus PC-ALICE 4.2.1 2024-02-06 22:15:00 3 alice"), text);
            // Trojan.Fake, with total 5, must come before EICAR-Test-File, with total 3.
            assertTrue(text.indexOf("AntiVirus Trojan.Fake 5") < text.indexOf("AntiVirus EICAR-Test-File 3"), text);
        }
    }
}
