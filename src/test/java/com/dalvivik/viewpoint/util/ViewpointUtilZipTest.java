/*
 * Zips one temporary report file with ViewpointUtil.zipFilesPasswordProtected, then reopens the
 * archive with zip4j. Extracting under a different password must throw ZipException, and
 * extracting under the zip password must give back the file's exact text.
 */
package com.dalvivik.viewpoint.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.jupiter.api.Test;

/**
 * The scheduler's password zip of report files.
 */
public class ViewpointUtilZipTest
{
    @Test
    void passwordZipOpensWithItsPasswordOnly() throws Exception
    {
        File dir = Files.createTempDirectory("vpzip").toFile();
        File report = new File(dir, "Bandwidth_Summary_DAY2024-03-04_7.pdf");
        Files.writeString(report.toPath(), "report body");
        Vector files = new Vector();
        files.add(report.getPath());
        String zipPath = new File(dir, "UnitDaily.zip").getPath();

        ViewpointUtil.zipFilesPasswordProtected(zipPath, files, "z1p-pass");

        File wrong = new File(dir, "wrong");
        // The failed attempt extracts into its own folder, so anything it leaves behind cannot be
        // mistaken for the correct extraction that is read below.
        assertThrows(ZipException.class, () -> new ZipFile(zipPath, "other".toCharArray()).extractAll(wrong.getPath()));
        File right = new File(dir, "right");
        new ZipFile(zipPath, "z1p-pass".toCharArray()).extractAll(right.getPath());
        // The report is looked up by its bare name directly inside the target folder, so the test
        // also requires that the zip stores the entry without its directory path.
        assertEquals("report body", Files.readString(new File(right, report.getName()).toPath()));
    }
}
