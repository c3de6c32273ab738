/*
 * Starts a loopback `HttpServer` on a free port that serves a report page, two style sheets and a
 * GIF from memory, and returns 404 for any other path. A `BaseEmailPackage`, set up with one
 * allowed CSS link and the server's scheme, host and port, fetches the page and writes it as an
 * MHTML archive. The archive is then parsed with Jakarta Mail to check that the allowed sheet is
 * inlined, the other sheet is dropped, and the image travels as a cid-referenced part.
 */
package com.dalvivik.viewpoint.scheduledreport.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A report page fetched from a loopback web server and saved with its style sheet and images as one MHTML file. */
class BaseEmailPackageMhtmlTest {
	/**
	 * These bytes are served as the logo and must come back unchanged from the image part.
	 */
	static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
	/**
	 * From this page's folder, the img path ../../images/logo.gif resolves to
	 * /sgms/images/logo.gif, which the server serves below.
	 */
	static final String PAGE = "/sgms/reports/scheduledreports/sched_sitesByUserOverTimeReport.jsp";
	static HttpServer server;

	@BeforeAll
	static void serve() throws Exception {
		Map<String, byte[]> files = new HashMap<>();
		files.put(PAGE, ("<html><head><link rel=\"stylesheet\" href=\"/sgms/reports/reports.css\"><link rel=\"stylesheet\" href=\"/sgms/other.css\"></head>"
				+ "<body><img src=\"../../images/logo.gif\"><table class=\"reportTable\"><tr><td>alice</td><td>video.example.org</td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8));
		files.put("/sgms/reports/reports.css", "th.reportHeading { color: #ffffff; }".getBytes(StandardCharsets.UTF_8));
		// This sheet is not in the allowed list, so its rule must not appear in the archived HTML.
		files.put("/sgms/other.css", "body { display: none; }".getBytes(StandardCharsets.UTF_8));
		files.put("/sgms/images/logo.gif", GIF);
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A length of -1 sends no body, so unknown paths get an empty 404.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void pageStyleSheetAndImagesInOneMhtml() throws Exception {
		File archive = File.createTempFile("Web_Usage_By_users_Over_Time", ".mhtml");
		BaseEmailPackage pkg = new BaseEmailPackage();
		// The allowed entry lacks the /sgms prefix that the page's link carries, yet that sheet is
		// the one kept.
		pkg.addAllowedCSSLink(new String[] {"/reports/reports.css"}, 0);
		pkg.setConnectionParameters("http", server.getAddress().getPort());
		pkg.setWebServer("127.0.0.1");
		pkg.setRootPath(archive.getParent());
		pkg.setArchiveFileName(archive.getPath());
		// Checks that the package can reach the page before any archive is written.
		assertTrue(pkg.testWebServerAccess("http", "127.0.0.1", server.getAddress().getPort(), PAGE));

		HashMap result = pkg.createArchiveFile(PAGE + "?startdate=2024-01-15&enddate=2024-01-21&scrnID=380", false, 380);

		assertEquals("true", result.get("POST_SUCCEEDED"), (String) result.get("POST_MESSAGE"));
		MimeMessage mhtml;
		try (InputStream in = new FileInputStream(archive)) {
			mhtml = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		MimeMultipart related = (MimeMultipart) mhtml.getContent();
		assertTrue(related.getContentType().startsWith("multipart/related"), related.getContentType());
		// Only the HTML and the one image become parts, because the kept style sheet is inlined
		// into the HTML.
		assertEquals(2, related.getCount());
		String html = (String) related.getBodyPart(0).getContent();
		assertTrue(html.contains("<td>video.example.org</td>"), html);
		// the allowed style sheet is kept with the page, the other one left out
		assertTrue(html.contains("th.reportHeading { color: #ffffff; }"), html);
		assertFalse(html.contains("display: none"), html);
		BodyPart image = related.getBodyPart(1);
		// The Content-ID header is wrapped in angle brackets, while the HTML refers to it bare
		// after "cid:".
		String cid = image.getHeader("Content-ID")[0].replaceAll("[<>]", "");
		assertTrue(html.contains("src=\"cid:" + cid + "\""), html);
		assertArrayEquals(GIF, image.getInputStream().readAllBytes());
		// The CONTENTS entry of the result is the same HTML as the archive's first part.
		assertEquals(html, result.get("CONTENTS"));
		archive.delete();
	}
}
