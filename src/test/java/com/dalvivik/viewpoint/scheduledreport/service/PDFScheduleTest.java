/*
 * Checks PDF and XML report schedules end to end, over traffic rows that the summarizer builds
 * from one day of a unit's syslog. The setup runs once and feeds three firewall lines through
 * RawSyslogHandler. pdfSchedule and xmlSchedule then clear the schedule tables and insert one
 * queued receiver row each, and a test dispatches it. Tests then read the mail caught by a local
 * GreenMail server, or the files in the archive folder, and compare the extracted text with the
 * expected sums. The tests share the database, the install folder and the summarized rows, so each
 * helper deletes earlier schedule rows before it inserts its own.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import static com.dalvivik.viewpoint.DbTestSupport.config;
import static com.dalvivik.viewpoint.DbTestSupport.dispatch;
import static com.dalvivik.viewpoint.DbTestSupport.exec;
import static com.dalvivik.viewpoint.DbTestSupport.installDir;
import static com.dalvivik.viewpoint.DbTestSupport.pool;
import static com.dalvivik.viewpoint.DbTestSupport.value;
import static com.dalvivik.viewpoint.DbTestSupport.webServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.summarizedata.service.RawSyslogHandler;
import com.dalvivik.viewpoint.summarizedata.service.SyslogHandler;
import com.dalvivik.viewpoint.summarizedata.service.ThisSummarizer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A daily PDF schedule of a unit, dispatched through VPScheduleHandler (behind the licence gate),
 * over the rows the summarizer wrote from one day of the unit's syslog.
 */
class PDFScheduleTest
{
    /**
     * Serial of the unit. The syslog lines, the PARAMS row and the firewall column of the
     * schedules all carry it, which ties the summarized rows to the schedules.
     */
    static final String SN = "0017C5AB0601";
    /**
     * Temporary install folder that the config points at. The default report folder and the cover
     * logo are read from under it.
     */
    static Path install;

    /**
     * The config the programs are started with (configfile=; the scheduler's own read of it ends at
     * its licence gate, so the summarizer's is used), then one day of the unit's syslog through the
     * summarizer.
     */
    @BeforeAll
    static void summarizeADay() throws Exception
    {
        pool();
        install = Files.createTempDirectory("install");
        // Writes a config for the install folder and loads it through the summarizer's config
        // reader, before installDir and the summarizing that depend on it.
        new SyslogHandler().readConfigFile(new String[] {"configfile=" + config(install)});
        installDir();
        // Registers the unit with timezone 0. Without a PARAMS row, the later schedules would have
        // no unit to report on.
        exec("INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('" + SN + "', 0, '', 1)");
        Path syslog = Files.createTempDirectory("syslog");
        String conn = "pri=6 c=1024 m=537 msg=\"Connection Closed\" dst=93.184.216.34:80:X1 proto=tcp/http";
        // Three connections: two from the first source host in hour 09 and one from the second
        // host in hour 14. The expected 6700 bytes is sent plus rcvd of the two 09 lines
        // (1200+5400+100+0), and 10 is 7+3, so the day totals 6710.
        File input = Files.write(syslog.resolve("ax_20240304_090000_to_20240304_095959"), String.join("\n",
            "id=firewall sn=" + SN + " time=\"2024-03-04 09:10:00\" fw=203.0.113.1 " + conn + " src=192.168.1.10:51432:X0 sent=1200 rcvd=5400",
            "id=firewall sn=" + SN + " time=\"2024-03-04 09:20:00\" fw=203.0.113.1 " + conn + " src=192.168.1.10:51433:X0 sent=100 rcvd=0",
            "id=firewall sn=" + SN + " time=\"2024-03-04 14:00:00\" fw=203.0.113.1 " + conn + " src=192.168.1.11:51434:X0 sent=7 rcvd=3").getBytes()).toFile();
        // Summarizes the file into the database. The archived and bad folders sit beside it in the
        // same temporary folder.
        new RawSyslogHandler(pool(), 9, ThisSummarizer.getInstance().getIPInString(), null, null, null, syslog.resolve("archived").toString(),
            syslog.resolve("bad").toString()).processFile(input);
    }

    /** A daily PDF schedule of a unit for 2024-03-04, reports 10 and 30, mailed to smtp and archived to filedir ("": installDir); more SQL runs before it is sent. */
    static int pdfSchedule(String serial, int singleFile, GreenMail smtp, String filedir, String... more) throws Exception
    {
        // Earlier schedules and their report lists are cleared, so MAX(id) below picks out the
        // rows of this call. A new Traffic profile is added on each call.
        exec("DELETE FROM vp_email_receivers", "DELETE FROM vp_email_summary", "DELETE FROM vp_email_details",
            "INSERT INTO vp_email_profiles (userid, profile_name, report_type) VALUES ('admin', 'Traffic', 0)");
        // The profile just inserted, on the assumption that no other insert runs in between.
        String profile = value("SELECT MAX(id) FROM vp_email_profiles");
        // The profile lists reports 10 and 30. smtpserver carries the GreenMail port after a
        // colon. single_file chooses one PDF for all reports (1) or one file per report (0). The
        // cover title is stored URL-encoded, and the tests expect it decoded in the PDF.
        exec("INSERT INTO vp_email_details (profile_id, report_id) VALUES (" + profile + ", 10), (" + profile + ", 30)",
            "INSERT INTO vp_email_receivers (emailaddr, smtpserver, fromemailaddr, type, firewall, subject, message, sgmsuser, isemail, isarchive, "
                + "filedir, single_file, doc_format, reportname, domainID, profile_id, date_of_report, cover_title, cover_title_fg, cover_title_bg, "
                + "last_status) VALUES ('to@example.com', '127.0.0.1:" + smtp.getSmtp().getPort() + "', 'from@example.com', 0, '" + serial
                + "', 'Daily traffic', 'See%20attached', 'admin', 1, 1, '" + filedir + "', " + singleFile + ", 2, 'Traffic', "
                + "'DMN0000000000000000000000001', " + profile + ", '3/4/2024', 'Unit%20traffic%20report', '000000', 'FFFFFF', 'InQueue')");
        int id = Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));
        // The extra SQL runs after the receiver row exists and before dispatch, so UPDATEs in it
        // reach this schedule.
        exec(more);
        // On any outcome other than Success, the row's last_error becomes the assertion message.
        assertEquals("Success", dispatch(id), value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
        return id;
    }

    /** An XML schedule of the unit for 2024-03-04, screens 30 and 10, archived (zipped or not) to filedir. */
    static int xmlSchedule(Path filedir, int zip) throws Exception
    {
        // Earlier receivers and their screen lists are cleared first. The row has isemail 0 and
        // isarchive 1, so only the archive is checked. zip_reports takes the zip argument.
        exec("DELETE FROM vp_email_receivers", "DELETE FROM vp_email_screens",
            "INSERT INTO vp_email_receivers (emailaddr, type, firewall, subject, message, sgmsuser, isemail, isarchive, filedir, doc_format, "
                + "reportname, domainID, date_of_report, zip_reports, last_status) VALUES ('to@example.com', 0, '" + SN + "', 'Daily', '', 'admin', 0, 1, '"
                + filedir + "', 1, 'Traffic', 'DMN0000000000000000000000001', '3/4/2024', " + zip + ", 'InQueue')");
        int id = Integer.parseInt(value("SELECT MAX(id) FROM vp_email_receivers"));
        // Screens are tied to the receiver by its id, so they can only be inserted after MAX(id)
        // is read.
        exec("INSERT INTO vp_email_screens (receiver_id, screen_id) VALUES (" + id + ", 30), (" + id + ", 10)");
        return id;
    }

    /**
     * Loads a PDF file and returns its extracted text. try-with-resources closes the document even
     * when extraction fails.
     */
    static String text(File pdf) throws Exception
    {
        try (PDDocument doc = Loader.loadPDF(pdf))
        {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void dailyUnitPdfIsMailedAndArchived() throws Exception
    {
        // A dynamic port keeps parallel or leftover servers from clashing. pdfSchedule writes this
        // port into the schedule.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            Path filedir = Files.createTempDirectory("schedule");
            int id = pdfSchedule(SN, 1, smtp, filedir.toString());

            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            // Part 0 of the multipart mail is the body and part 1 is the PDF attachment.
            BodyPart pdfPart = ((Multipart) mails[0].getContent()).getBodyPart(1);
            // The attachment name ends with the report day and the schedule id.
            assertTrue(pdfPart.getFileName().endsWith("_DAY2024-03-04_" + id + ".pdf"), pdfPart.getFileName());
            String text;
            try (PDDocument pdf = Loader.loadPDF(pdfPart.getInputStream().readAllBytes()))
            {
                text = new PDFTextStripper().getText(pdf);
                // cover, then one page per report, each with its chart
                assertEquals(3, pdf.getNumberOfPages());
                // Page index 1 is the first report page after the cover. Any XObject in its
                // resources is taken as the chart image.
                assertTrue(pdf.getPage(1).getResources().getXObjectNames().iterator().hasNext());
            }
            assertTrue(text.contains("Unit traffic report"), text);
            // hour 09: two connections, 6700 bytes; hour 14: one, 10 bytes
            assertTrue(text.matches("(?s).*Bandwidth Summary.*09\\s+2\\s+6700\\s+14\\s+1\\s+10\\s+Total\\s+3\\s+6710.*"), text);
            assertTrue(text.matches("(?s).*Bandwidth Top Users.*192.168.1.10\\s+2\\s+6700\\s+192.168.1.11\\s+1\\s+10.*"), text);
            // The mailed file and the archived file share one name.
            assertTrue(new File(filedir.toFile(), pdfPart.getFileName()).isFile());
        }
        finally
        {
            smtp.stop();
        }
    }

    /** A unit in PARAMS that the summarizer has no rows of: its schedule shows none of another unit's rows. */
    @Test
    void scheduleOfAUnitWithoutRowsSaysNoData() throws Exception
    {
        // A second unit with no summarized rows, so its report can only show rows that leak from
        // the first unit.
        exec("INSERT INTO PARAMS (serial, timezone, slave_id, is_unit) VALUES ('0017C5AB0602', 0, '', 1)");
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            Path filedir = Files.createTempDirectory("schedule");
            pdfSchedule("0017C5AB0602", 1, smtp, filedir.toString());

            // The temporary folder is new, so its only PDF is this schedule's.
            String text = text(filedir.toFile().listFiles((d, n) -> n.endsWith(".pdf"))[0]);
            assertTrue(text.matches("(?s).*Bandwidth Summary.*No data is available.*Bandwidth Top Users.*No data is available.*"), text);
            assertTrue(!text.contains("192.168.1.10"), text);
        }
        finally
        {
            smtp.stop();
        }
    }

    /**
     * One file per report, archived in the default folder (Viewpoint/reports of the installDir of
     * the config the programs were started with): each holds the report it is named for alone.
     */
    @Test
    void oneFilePerReportHoldsItsReportAlone() throws Exception
    {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            // An empty filedir sends the files to the default folder under install.
            pdfSchedule(SN, 0, smtp, "");

            File reports = install.resolve("Viewpoint/reports").toFile();
            // Per-report files are named after their report, with underscores for spaces.
            String summary = text(reports.listFiles((d, n) -> n.startsWith("Bandwidth_Summary_"))[0]);
            String topUsers = text(reports.listFiles((d, n) -> n.startsWith("Bandwidth_Top_Users_"))[0]);
            assertTrue(summary.matches("(?s).*Bandwidth Summary.*Total\\s+3\\s+6710.*") && !summary.contains("Bandwidth Top Users"), summary);
            assertTrue(topUsers.contains("192.168.1.10") && !topUsers.contains("Bandwidth Summary"), topUsers);
        }
        finally
        {
            smtp.stop();
        }
    }

    /** An XML schedule of the same unit and day, a file per screen, archived to its folder; the scheduler first probes the web server. */
    @Test
    void dailyUnitXmlIsArchived() throws Exception
    {
        try (AutoCloseable web = webServer(200))
        {
            Path filedir = Files.createTempDirectory("schedule");
            int id = xmlSchedule(filedir, 0);

            assertEquals("Success", dispatch(id), value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
            // Two screens give two XML files.
            assertEquals(2, filedir.toFile().listFiles((d, n) -> n.endsWith(".xml")).length);
            // Screen 30's file is named after its report, the UnitDaily kind and the unit's
            // serial.
            File[] xml = filedir.toFile().listFiles((d, n) -> n.startsWith("Bandwidth_Top_Users_UnitDaily_" + SN));
            String text = Files.readString(xml[0].toPath());
            // The first host's row carries its two connections and 6700 bytes.
            assertTrue(text.matches("(?s).*<row>\\s*<Name>192.168.1.10</Name>\\s*<Events>2</Events>\\s*<Bytes>6700</Bytes>.*"), text);
            assertTrue(!text.contains("Bandwidth Summary"), text);
        }
    }

    /** The XML schedule zipped: its zip, archived to the folder, holds each screen's file once. */
    @Test
    void zippedXmlScheduleHoldsEachFileOnce() throws Exception
    {
        try (AutoCloseable web = webServer(200))
        {
            Path filedir = Files.createTempDirectory("schedule");
            int id = xmlSchedule(filedir, 1);

            assertEquals("Success", dispatch(id), value("SELECT last_error FROM vp_email_receivers WHERE id = " + id));
            // The folder is new, so the first zip found is this schedule's.
            try (ZipFile zip = new ZipFile(filedir.toFile().listFiles((d, n) -> n.endsWith(".zip"))[0]))
            {
                // Two entries, one per screen. A file added twice would give more.
                assertEquals(2, zip.size());
            }
        }
    }

    /** Logo id 0 while two domains have a default logo: the schedule takes its own domain's, and its settings after it still count (one top user). */
    @Test
    void defaultLogoOfItsDomainKeepsTheSettingsAfterIt() throws Exception
    {
        // The install's cover logo is written as a hex literal for the SQL insert.
        String logo = "0x" + HexFormat.of().formatHex(Files.readAllBytes(install.resolve("Viewpoint/images/cover_logo.gif")));
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            Path filedir = Files.createTempDirectory("schedule");
            // settings_num_items 1 allows a single top user. The extra receiver puts a second
            // domain in the table, and both domains get a default logo.
            pdfSchedule(SN, 1, smtp, filedir.toString(), "UPDATE vp_email_receivers SET settings_num_items = 1",
                "INSERT INTO vp_email_receivers (type, domainID) VALUES (0, 'DMN0000000000000000000000002')",
                "INSERT INTO vp_email_logos (img_data, domainID, isdefault) VALUES (" + logo + ", 'DMN0000000000000000000000001', 1), ("
                    + logo + ", 'DMN0000000000000000000000002', 1)");

            String text = text(filedir.toFile().listFiles((d, n) -> n.endsWith(".pdf"))[0]);
            // Only the first host appears, so the limit of one item still held after the logo was
            // chosen.
            assertTrue(text.contains("192.168.1.10") && !text.contains("192.168.1.11"), text);
        }
        finally
        {
            // Logos are removed even on failure, so later tests see none.
            exec("DELETE FROM vp_email_logos");
            smtp.stop();
        }
    }

    /** A schedule with a cover logo of its own leaves the cover logo of another schedule, still in use, in place. */
    @Test
    void coverLogoOfAnotherScheduleIsLeft() throws Exception
    {
        // A temporary logo file that has to still exist once the schedule has run.
        File other = File.createTempFile("coverLogo", ".jpg");
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            // Adds a logo to the schedule's domain, and its id becomes the schedule's cover_logoid
            // below.
            exec("INSERT INTO vp_email_logos (img_data, domainID) VALUES (0x" + HexFormat.of().formatHex(Files.readAllBytes(install.resolve("Viewpoint/images/cover_logo.gif")))
                + ", 'DMN0000000000000000000000001')");
            pdfSchedule(SN, 1, smtp, Files.createTempDirectory("schedule").toString(), "UPDATE vp_email_receivers SET cover_logoid = " + value("SELECT MAX(id) FROM vp_email_logos"));

            assertTrue(other.isFile());
        }
        finally
        {
            exec("DELETE FROM vp_email_logos");
            // The temporary file is deleted here and not by the code under test.
            other.delete();
            smtp.stop();
        }
    }
}
