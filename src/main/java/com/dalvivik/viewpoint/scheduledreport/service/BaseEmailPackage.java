/*
 * Builds and sends one scheduled report mail, and archives a report web page as MHTML. Setters
 * fill the addresses, servers, text and web-server location. createArchiveFile fetches the page,
 * replaces allowed style-sheet links with inline styles, drops all other links, points loaded
 * images at content ids, writes the archive and remembers those images in m_pageImages. The
 * two-argument addAttachedFileInline copies those images into the inline set, so it must be called
 * after createArchiveFile. sendMail then tries each SMTP server in turn and builds a fresh message
 * for each attempt. clearAttachedFile resets only the attachments and the inline body, so the
 * subject and message text carry over to the next mail.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One scheduled mail and the web-page archive of a report: addresses, subject, message and
 * attachments, sent over SMTP; report pages fetched from the web server and saved as MHTML
 * (a multipart/related MIME document holding the page, its allowed style sheets and its images).
 */
public class BaseEmailPackage
{
    private static final int DEFAULT_SMTP_PORT = 25;
    /**
     * The three groups are the tag up to the opening quote, the src value and the closing quote,
     * so a replacement can swap just the value. For <img src="/r/a.png">, group 2 is /r/a.png.
     */
    private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);
    /**
     * Every <link> tag with an href matches, not only style sheets. A link whose href does not end
     * with an allowed path is removed from the page.
     */
    private static final Pattern CSS_LINK = Pattern.compile("<link\\b[^>]*?\\bhref\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * These start as empty arrays so that sendMail's length checks work before any setter has been
     * called.
     */
    private String[] m_toAddress = new String[0];
    private String[] m_fromAddress = new String[0];
    private String[] m_mailServer = new String[0];
    private String m_subject = "";
    /**
     * Text accumulates across addMailMessage calls and is not cleared by clearAttachedFile.
     */
    private StringBuffer m_message = new StringBuffer();
    private StringBuffer m_additionalInfo = new StringBuffer();
    private List<String> m_attachedFiles = new ArrayList<String>();
    private String m_inlineHtml = null;
    private String m_inlineText = null;
    /**
     * Maps content id to image file path. Insertion order is kept, so the image parts follow the
     * order in which images were added.
     */
    private Map<String, String> m_inlineImages = new LinkedHashMap<String, String>();
    /**
     * Slot index to path list. Adding under an index already in use replaces that slot's paths,
     * and isAllowedCSS checks every slot.
     */
    private Map<Integer, String[]> m_allowedCSS = new HashMap<Integer, String[]>();
    /**
     * The protocol, port and web server together form the base URL that createArchiveFile fetches
     * the page from.
     */
    private String m_protocol = "http";
    private int m_port = 80;
    private String m_webServer = "";
    private String m_rootPath = "";
    private String m_archiveFileName = "";
    /**
     * Holds the content ids and temporary files of the most recently archived page. It is cleared
     * at the start of each createArchiveFile call.
     */
    private Map<String, String> m_pageImages = new LinkedHashMap<String, String>();

    /** Style sheet paths (e.g. "/reports/reports.css") that are kept in the archived page, per slot. */
    public void addAllowedCSSLink(String[] cssPaths, int idx)
    {
        // A later call with the same idx replaces the earlier path list.
        m_allowedCSS.put(idx, cssPaths);
    }

    public void setConnectionParameters(String protocol, int port)
    {
        m_protocol = protocol;
        m_port = port;
    }

    public void setWebServer(String ip)
    {
        m_webServer = ip;
    }

    /** Folder of the web application, where page resources are looked up when the server does not give them. */
    public void setRootPath(String dir)
    {
        m_rootPath = dir;
    }

    public void setArchiveFileName(String path)
    {
        m_archiveFileName = path;
    }

    public void clearAttachedFile()
    {
        m_attachedFiles.clear();
        m_inlineHtml = null;
        m_inlineText = null;
        m_inlineImages.clear();
    }

    public void setToAddress(String[] addresses)
    {
        m_toAddress = addresses;
    }

    public void setFromAddress(String[] addresses)
    {
        m_fromAddress = addresses;
    }

    /** SMTP servers as "host" or "host:port" (port 25 when none is given); the first that takes the mail is used. */
    public void setMailServer(String[] servers)
    {
        m_mailServer = servers;
    }

    public void setMailSubject(String subject)
    {
        m_subject = subject;
    }

    public void addMailMessage(String message)
    {
        m_message.append(message);
    }

    /** HTML appended below the message, e.g. the list of reports without data. */
    public void addMailMessageAdditionalInfo(String html)
    {
        m_additionalInfo.append(html);
    }

    public void addAttachedFile(String path)
    {
        m_attachedFiles.add(path);
    }

    /** The page becomes the mail body; the images of the last fetched page go along inline. */
    public void addAttachedFileInline(String html, String text)
    {
        m_inlineHtml = html;
        m_inlineText = text;
        m_inlineImages.putAll(m_pageImages);
    }

    /** The page becomes the mail body; each image file is sent inline under its file name as content id. */
    public void addAttachedFileInline(String html, String text, Vector images)
    {
        addAttachedFileInline(html, text);
        for (int i = 0; images != null && i < images.size(); i++)
        {
            String path = (String) images.elementAt(i);
            m_inlineImages.put(new File(path).getName(), path);
        }
    }

    /** True when the web server answers GET protocol://ip:port+path without a server error (5xx): a missing page (404) still shows it is up. */
    public boolean testWebServerAccess(String protocol, String ip, int port, String path) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(protocol, ip, port, path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try
        {
            int status = conn.getResponseCode();
            SGMSUtil.debugOut("BaseEmailPackage:testWebServerAccess() - " + protocol + "://" + ip + ":" + port + path + " answered " + status + "\n", 2);
            // getResponseCode returns -1 when no valid HTTP status comes back, so the > 0 check
            // rejects that case. A 404 gives true and a 503 gives false.
            return status > 0 && status < 500;
        }
        catch (java.io.IOException e)
        {
            SGMSUtil.debugOut("BaseEmailPackage:testWebServerAccess() - " + protocol + "://" + ip + ":" + port + path + " not reachable: " + e + "\n", 2);
            return false;
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Fetches the page from the web server and saves it, with its allowed style sheets and its
     * images, as MHTML in the archive file. Returns POST_SUCCEEDED ("true"/"false"), POST_MESSAGE,
     * CONTENTS (the page, images pointing at their inline content ids) and IMAGE_LOCATION_LIST
     * (temporary image files to delete after the mail is sent).
     */
    public HashMap createArchiveFile(String urlPath, boolean sendInline, Integer screenId)
    {
        HashMap result = new HashMap();
        Vector<String> tempImages = new Vector<String>();
        result.put("IMAGE_LOCATION_LIST", tempImages);
        // Clearing first stops the previous page's images from going into this archive or a later
        // inline mail.
        m_pageImages.clear();
        try
        {
            URL pageUrl = new URL(m_protocol, m_webServer, m_port, urlPath);
            // fetch returns null for any status of 400 or above, and that produces the failure
            // result below.
            byte[] page = fetch(pageUrl);
            if (page == null)
            {
                result.put("POST_SUCCEEDED", "false");
                result.put("POST_MESSAGE", "Could not fetch the report page " + urlPath + " (screen " + screenId + ")");
                return result;
            }
            // The page is always decoded as UTF-8, whatever charset the server declares.
            String html = new String(page, StandardCharsets.UTF_8);

            // style sheets: only the allowed ones are kept, inline in the page
            Matcher lm = CSS_LINK.matcher(html);
            // appendReplacement and appendTail rebuild the page, and quoteReplacement stops '$' or
            // '\' in the style-sheet text from being read as group references.
            StringBuffer sb = new StringBuffer();
            while (lm.find())
            {
                String href = lm.group(1);
                // The replacement stays empty when the href is not allowed or the style sheet
                // cannot be loaded, so that link tag is removed from the page.
                String replacement = "";
                if (isAllowedCSS(href))
                {
                    byte[] css = getResource(pageUrl, href);
                    if (css != null) replacement = "<style type=\"text/css\">\n" + new String(css, StandardCharsets.UTF_8) + "\n</style>";
                }
                lm.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            lm.appendTail(sb);
            html = sb.toString();

            // images: each one goes into the archive and into a temporary file for inline mail
            Matcher im = IMG_SRC.matcher(html);
            sb = new StringBuffer();
            int n = 0;
            while (im.find())
            {
                String src = im.group(2);
                // Images that are already cid: or data: references, and images that cannot be
                // loaded, keep their original tag untouched.
                byte[] img = src.startsWith("cid:") || src.startsWith("data:") ? null : getResource(pageUrl, src);
                if (img == null)
                {
                    im.appendReplacement(sb, Matcher.quoteReplacement(im.group(0)));
                    continue;
                }
                // n counts only the images that loaded. For example, if the third loaded image is
                // /r/chart.png?v=1, its content id is img2.png.
                String cid = "img" + (n++) + fileSuffix(src);
                // Each temporary file keeps the image's suffix. Its path goes into
                // IMAGE_LOCATION_LIST for later deletion and into m_pageImages for an inline mail.
                File tmp = File.createTempFile("vpimg", fileSuffix(src));
                Files.write(tmp.toPath(), img);
                tempImages.add(tmp.getAbsolutePath());
                m_pageImages.put(cid, tmp.getAbsolutePath());
                im.appendReplacement(sb, Matcher.quoteReplacement(im.group(1) + "cid:" + cid + im.group(3)));
            }
            im.appendTail(sb);
            String contents = sb.toString();
            // The archive gets the rewritten page, which points at the content ids, and uses the
            // mail subject as its own subject.
            writeMHTML(m_archiveFileName, m_subject, contents, m_pageImages);

            result.put("POST_SUCCEEDED", "true");
            result.put("POST_MESSAGE", "Success");
            result.put("CONTENTS", contents);
        }
        catch (Exception e)
        {
            ViewpointUtil.logError(e, e.getMessage(), "createArchiveFile", "BaseEmailPackage");
            result.put("POST_SUCCEEDED", "false");
            result.put("POST_MESSAGE", "Could not create the archive file " + m_archiveFileName + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Sends the mail: the message (plus additional info) and the attachments, or the inline page
     * as the body. Returns a text with "Email Failed" when no server took it.
     */
    public String sendMail(boolean inline) throws Exception
    {
        if (m_toAddress.length == 0 || m_mailServer.length == 0)
        {
            return "Email Failed: no recipient or no mail server";
        }
        String lastError = "";
        for (int s = 0; s < m_mailServer.length; s++)
        {
            // Null and blank server entries are skipped. If every entry is skipped, the method
            // reports failure with an empty error text.
            String server = m_mailServer[s] == null ? "" : m_mailServer[s].trim();
            if (server.length() == 0) continue;
            String host = server;
            int port = DEFAULT_SMTP_PORT;
            // The port is split off at the last colon, and only when the colon is not the first
            // character. "mailhost:2525" gives host mailhost and port 2525, while "mailhost" keeps
            // port 25.
            int colon = server.lastIndexOf(':');
            if (colon > 0)
            {
                host = server.substring(0, colon);
                port = Integer.parseInt(server.substring(colon + 1).trim());
            }
            try
            {
                Properties props = new Properties();
                props.put("mail.smtp.host", host);
                props.put("mail.smtp.port", String.valueOf(port));
                props.put("mail.smtp.connectiontimeout", "30000");
                props.put("mail.smtp.timeout", "60000");
                // A new session is made for each server, so the message is rebuilt each time
                // because it is bound to that session. The connect timeout is 30 s and the read
                // timeout 60 s.
                Session session = Session.getInstance(props);
                Transport.send(buildMessage(session, inline));
                SGMSUtil.debugOut("BaseEmailPackage:sendMail() - mail sent through " + server + "\n", 2);
                return "Email sent successfully.";
            }
            catch (Exception e)
            {
                // Every failure is logged, but only the last server's error text goes into the
                // returned string.
                lastError = e.getMessage();
                ViewpointUtil.logError(e, "Sending mail through " + server + " failed", "sendMail", "BaseEmailPackage");
            }
        }
        return "Email Failed: " + lastError;
    }

    private MimeMessage buildMessage(Session session, boolean inline) throws Exception
    {
        MimeMessage msg = new MimeMessage(session);
        // Only the first from address is used. If there is none, no From header is set here.
        if (m_fromAddress.length > 0 && m_fromAddress[0] != null)
        {
            msg.setFrom(new InternetAddress(m_fromAddress[0]));
        }
        for (int i = 0; i < m_toAddress.length; i++)
        {
            // One to entry may hold several addresses separated by ';' or ','. The semicolons
            // become commas so that parse splits them into separate recipients.
            msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(m_toAddress[i].replace(';', ',')));
        }
        msg.setSubject(m_subject, "UTF-8");

        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart body = new MimeBodyPart();
        // The page becomes the body only when inline is requested and a page has been set.
        // Otherwise the plain message is sent even if inline was asked for.
        if (inline && m_inlineHtml != null)
        {
            String html = m_inlineHtml;
            if (m_inlineText != null && m_inlineText.length() > 0) html = m_inlineText + "<br>\n" + html;
            html += m_additionalInfo.toString();
            body.setContent(related(html, m_inlineImages));
        }
        else
        {
            // The message is sent as HTML, with any additional info after a line break.
            body.setText(m_message.toString() + (m_additionalInfo.length() > 0 ? "<br>\n" + m_additionalInfo : ""), "UTF-8", "html");
        }
        mixed.addBodyPart(body);
        for (String path : m_attachedFiles)
        {
            MimeBodyPart att = new MimeBodyPart();
            // Each attachment is read from its path when the message is written out, so the file
            // must still exist when Transport.send runs.
            att.attachFile(new File(path));
            mixed.addBodyPart(att);
        }
        msg.setContent(mixed);
        return msg;
    }

    /** The page and its images (content id to image file) as one multipart/related part. */
    private static MimeMultipart related(String html, Map<String, String> images) throws Exception
    {
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart htmlPart = new MimeBodyPart();
        htmlPart.setText(html, "UTF-8", "html");
        related.addBodyPart(htmlPart);
        for (Map.Entry<String, String> img : images.entrySet())
        {
            MimeBodyPart imgPart = new MimeBodyPart();
            // FileDataSource takes the part's content type from the file name, so the suffix kept
            // by fileSuffix decides the image type.
            imgPart.setDataHandler(new DataHandler(new FileDataSource(img.getValue())));
            // The content id is wrapped in angle brackets in the header, while the page refers to
            // it without them as cid:img0.png.
            imgPart.setContentID("<" + img.getKey() + ">");
            imgPart.setDisposition(MimeBodyPart.INLINE);
            related.addBodyPart(imgPart);
        }
        return related;
    }

    /** Writes the page and its images (content id to image file) as an MHTML file. */
    public static void writeMHTML(String fileName, String subject, String html, Map<String, String> images) throws Exception
    {
        MimeMessage mhtml = new MimeMessage(Session.getInstance(new Properties()));
        mhtml.setSubject(subject, "UTF-8");
        mhtml.setContent(related(html, images));
        // saveChanges fills in the MIME headers before the message is written. The output file is
        // overwritten if it already exists.
        mhtml.saveChanges();
        try (OutputStream out = new FileOutputStream(fileName))
        {
            mhtml.writeTo(out);
        }
    }

    private boolean isAllowedCSS(String href)
    {
        for (String[] paths : m_allowedCSS.values())
        {
            for (int i = 0; paths != null && i < paths.length; i++)
            {
                // This is a suffix match. The href ../reports/reports.css matches
                // /reports/reports.css, but an href with a query string appended does not.
                if (paths[i] != null && href.endsWith(paths[i])) return true;
            }
        }
        return false;
    }

    /** The resource from the web server, else from the web application folder. */
    private byte[] getResource(URL page, String ref)
    {
        try
        {
            // The reference is resolved against the page URL, so relative and root-relative paths
            // both work.
            byte[] data = fetch(new URL(page, ref));
            if (data != null) return data;
            String path = new URL(page, ref).getPath();
            // "/sgms/" is tried first. For /sgms/img/a.png the file is rootPath/img/a.png; if that
            // file is missing, the "/" prefix then tries rootPath/sgms/img/a.png.
            for (String prefix : new String[] {"/sgms/", "/"})
            {
                if (path.startsWith(prefix))
                {
                    File f = new File(m_rootPath, path.substring(prefix.length()));
                    if (f.isFile()) return Files.readAllBytes(f.toPath());
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged, and the method returns null, so the caller drops the style
            // sheet or keeps the original image tag.
            SGMSUtil.debugOut("BaseEmailPackage:getResource() - " + ref + ": " + e + "\n", 2);
        }
        return null;
    }

    private byte[] fetch(URL url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(120000);
        try
        {
            // Any status of 400 or above gives null instead of an error stream. A successful body
            // is buffered in memory in full, with a read timeout of 120 s.
            if (conn.getResponseCode() >= 400) return null;
            try (InputStream in = conn.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        }
        finally
        {
            conn.disconnect();
        }
    }

    private static String fileSuffix(String src)
    {
        // The query and fragment are removed first, so /r/chart.png?v=1 gives ".png".
        String name = src.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        // A dot counts only if it comes after the last slash and leaves at most four characters
        // after it. For example, "x.jpeg" gives ".jpeg", while "/a.b/c" and "x.backup" give
        // ".img".
        return dot > slash && name.length() - dot <= 5 ? name.substring(dot) : ".img";
    }
}
