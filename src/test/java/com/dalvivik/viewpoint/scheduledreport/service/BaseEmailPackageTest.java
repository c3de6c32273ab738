/*
 * Sends a mail with a text body, extra info and a PDF attachment through a local GreenMail SMTP
 * server, then checks the subject, recipient, body and attachment name of what arrived. A second
 * test points the package at a closed port and expects the failure to come back in `sendMail`'s
 * result string rather than as an exception.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A scheduled mail with a report attached, sent to a local SMTP server (GreenMail).
 */
public class BaseEmailPackageTest
{
    @Test
    void mailWithAttachmentReachesTheServer() throws Exception
    {
        // A dynamic port avoids clashes; it is passed to the package below as "host:port".
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            File report = File.createTempFile("Bandwidth_Summary", ".pdf");
            Files.writeString(report.toPath(), "%PDF-1.4 report");
            BaseEmailPackage mail = new BaseEmailPackage();
            // Clearing first leaves this report as the only attachment, expected as body part 1.
            mail.clearAttachedFile();
            mail.setToAddress(new String[] {"admin@example.com"});
            mail.setFromAddress(new String[] {"viewpoint@example.com"});
            mail.setMailServer(new String[] {"127.0.0.1:" + smtp.getSmtp().getPort()});
            mail.setMailSubject("Daily report");
            mail.addMailMessage("Your report is attached.");
            // The additional info must appear in the first body part of the received mail.
            mail.addMailMessageAdditionalInfo("No data exists for the following report: Attacks");
            mail.addAttachedFile(report.getPath());

            String result = mail.sendMail(false);

            // Success is the absence of "Email Failed" in the returned text; the text doubles as
            // the failure message.
            assertEquals(-1, result.indexOf("Email Failed"), result);
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Daily report", received[0].getSubject());
            assertEquals("admin@example.com", received[0].getAllRecipients()[0].toString());
            Multipart parts = (Multipart) received[0].getContent();
            assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("No data exists for the following report: Attacks"));
            BodyPart attachment = parts.getBodyPart(1);
            assertEquals(report.getName(), attachment.getFileName());
            report.delete();
        }
        finally
        {
            // Stops the server even when an assertion fails.
            smtp.stop();
        }
    }

    @Test
    void mailWithoutReachableServerFails() throws Exception
    {
        BaseEmailPackage mail = new BaseEmailPackage();
        mail.setToAddress(new String[] {"admin@example.com"});
        // Nothing listens on loopback port 1, so sending fails.
        mail.setMailServer(new String[] {"127.0.0.1:1"});
        assertTrue(mail.sendMail(false).indexOf("Email Failed") >= 0);
    }
}
