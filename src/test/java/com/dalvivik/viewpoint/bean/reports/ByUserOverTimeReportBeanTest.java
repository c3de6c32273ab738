/*
 * Tests ByUserOverTimeReportBean's sites-by-user and blocked-sites-by-user tables against summary
 * rows inserted directly into the test database. draw builds a request and a session from proxies,
 * lets the bean set its report type, and writes the table into a string. rows and users reduce
 * that HTML to pipe-separated cells for comparison. Each test picks its firewall and date range.
 * The seed data for firewall 8000 is shared by several tests, while the later tests add their own
 * firewalls, 8100 and 8200.
 */
package com.dalvivik.viewpoint.bean.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvivik.viewpoint.DbTestSupport;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sites-by-user table over a date range, from rows as the summarizer leaves them for reports 100 and 150. */
class ByUserOverTimeReportBeanTest {

	@BeforeAll
	static void seed() throws Exception {
		DbTestSupport.pool();
		DbTestSupport.exec(
				"INSERT INTO vp_firewalls (id, serial_number) VALUES (8000, 'C0EAE4008000')",
				"INSERT INTO vp_report_dates (id, report_date) VALUES (8001, '2024-01-15'), (8002, '2024-01-16'), (8003, '2024-01-25')",
				// report 100 (web usage) on three days, 150 (web filter) on one; the 25th is outside the range
				"INSERT INTO vp_firewall_reports (id, firewall_id, report_date_id, report_id) VALUES (8011, 8000, 8001, 100), (8012, 8000, 8002, 100), (8013, 8000, 8003, 100), (8021, 8000, 8001, 150)",
				"INSERT INTO vp_top_summary (id, firewall_report_id, host_ip, host_id, events, bytes) VALUES "
						+ "(8031, 8011, '10.0.0.5', -1, 50, 2000000), (8032, 8012, '10.0.0.5', -1, 10, 500000), (8033, 8011, 'bob', -1, 20, 4000000),"
						+ "(8034, 8011, 'printer', -1, 99, 9000000), (8035, 8013, 'carol', -1, 5, 9900000),"
						+ "(8041, 8021, 'bob', -1, 3, 0), (8042, 8021, 'dave', -1, 7, 0), (8043, 8021, 'anna', -1, 5, 0)",
				"INSERT INTO vp_top_detail (top_summary_id, host_ip, host_id, events, bytes, category_name) VALUES "
						+ "(8031, 'www.example.com', -1, 30, 1500000, 'News'), (8032, 'www.example.com', -1, 10, 500000, 'News'),"
						+ "(8031, 'ads.tracker.net', -1, 20, 500000, 'Advertising'), (8033, 'video.example.org', -1, 20, 4000000, 'Streaming'),"
						+ "(8041, 'games.example.com', -1, 3, 0, 'Games'), (8042, 'games.example.com', -1, 4, 0, 'Games'), (8042, 'chat.example.net', -1, 3, 0, 'Chat'),"
						+ "(8043, 'news.example.com', -1, 5, 0, 'News')",
				"INSERT INTO vp_webusers_filter (filterlist) VALUES ('printer')",
				"INSERT INTO vp_websites_filter (url, enabledomain) VALUES ('www.tracker.net', '1')");
	}

	/**
	 * params come as name, value pairs. Proxy methods not listed return null. The session's
	 * attribute map lives for one draw call, so values the bean stores are visible only within
	 * that call.
	 */
	static String draw(int type, String... params) {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		Map<String, Object> attrs = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class}, (o, m, a) -> {
			switch (m.getName()) {
				case "getAttribute": return attrs.get(a[0]);
				case "setAttribute": attrs.put((String) a[0], a[1]); return null;
				case "getId": return "s1";
				default: return null;
			}
		});
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (o, m, a) -> {
			switch (m.getName()) {
				case "getParameter": return p.get(a[0]);
				case "getParameterNames": return Collections.enumeration(p.keySet());
				case "getSession": return session;
				default: return null;
			}
		});
		StringWriter sw = new StringWriter();
		ByUserOverTimeReportBean bean = new ByUserOverTimeReportBean();
		// The report type is set before drawTable, which reads it.
		bean.setReportType(req, type);
		bean.drawTable(req, new TextJspWriter(sw));
		return sw.toString();
	}

	static String scheduled(int type) {
		// The range 15–21 January takes in the 15th and 16th but not the 25th. schedulelevel 3
		// marks the draw as a scheduled run, and scrnID follows the report type, 380 or 410.
		return draw(type, "startdate", "2024-01-15", "enddate", "2024-01-21", "firewall_id", "8000", "schedulelevel", "3", "scrnID", type == ByUserOverTimeReportBean.SITES_BY_USER ? "380" : "410");
	}

	/** Cells of the table's rows, one line a row, cells split by '|' with tags removed. */
	static String rows(String html) {
		// Text before the first table tag and after its end is dropped, and each boundary between
		// cells becomes '|'; then br, other tags and &nbsp; are removed.
		// "<tr><td>bob</td><td>x</td></tr>" gives "bob|x".
		return html.replaceAll("(?s).*?<table[^>]*>", "").replaceAll("(?s)</table>.*", "")
				.replaceAll("</t[dh]>\\s*<t[dh][^>]*>", "|").replaceAll("<br>", "").replaceAll("<[^>]*>", "").replace("&nbsp;", "").trim();
	}

	@Test
	void sitesByUserOverDateRange() {
		String html = scheduled(ByUserOverTimeReportBean.SITES_BY_USER);
		// users by MBytes, each with its sites over both days (browse time, hits, MBytes, category);
		// the filtered user, the filtered domain and the day after the range are left out
		assertEquals(String.join("\n",
				"User|Site|Browse Time (hh:mm:ss)|Hits|MBytes|Category",
				"bob|video.example.org|00:00:12|20|4|Streaming",
				"|||||",
				"10.0.0.5|www.example.com|00:00:24|40|2|News"), rows(html).replaceAll("\\s*\n\\s*", "\n"));
		// The site is expected as a link to itself, opened in a new window.
		assertTrue(html.contains("<a href=http://www.example.com target=_blank"), html);
	}

	@Test
	void blockedSitesByUser() {
		// Attempts per user come from the summary events: dave 7, anna 5, bob 3. Within dave,
		// games.example.com (4) is listed before chat.example.net (3).
		String html = scheduled(ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER);
		// users by attempts, most first
		assertEquals(String.join("\n",
				"User|Site|Attempts|Category",
				"dave|games.example.com|4|Games",
				"|chat.example.net|3|Chat",
				"|||",
				"anna|news.example.com|5|News",
				"|||",
				"bob|games.example.com|3|Games"), rows(html).replaceAll("\\s*\n\\s*", "\n"));
	}

	/** Opened by hand (no schedulelevel) the page sorts: by attempts, most first, or fewest first with sortOrder=ASC. */
	@Test
	void blockedSitesByUserOpenedByHandIsSortedByAttempts() {
		// Without schedulelevel the page sorts the same data itself: descending gives dave 7, anna
		// 5, bob 3, and sortOrder=ASC reverses that order.
		assertEquals("dave anna bob", users(draw(ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER,
				"startdate", "2024-01-15", "enddate", "2024-01-21", "firewall_id", "8000", "scrnID", "410")));
		assertEquals("bob anna dave", users(draw(ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER,
				"startdate", "2024-01-15", "enddate", "2024-01-21", "firewall_id", "8000", "scrnID", "410", "sortOrder", "ASC")));
	}

	/** The users of the table, in their order. */
	static String users(String html) {
		// The header and any line starting with '|' (a user's later sites and the separators) are
		// removed. Each remaining line is cut at its first '|', and the names are joined by single
		// spaces: "dave|...", "|chat...", "anna|..." gives "dave anna".
		return rows(html).replaceAll("(?m)^\\s*(?:\\||User\\|).*$", "").replaceAll("\\|.*", "").trim().replaceAll("\\s+", " ");
	}

	@Test
	void noRowsInRangeGivesTheNoDataMessage() {
		// Nothing is seeded in 2023, so the page shows the no-data text in its date-range wording.
		String html = draw(ByUserOverTimeReportBean.SITES_BY_USER, "startdate", "2023-01-01", "enddate", "2023-01-31", "firewall_id", "8000", "schedulelevel", "3");
		assertTrue(html.contains("No data is available for the selected date range."), html);
	}

	/** A user name with a quote in it is looked up as a value: the user's sites and their categories are shown. */
	@Test
	void userNameWithAQuote() throws Exception {
		// 'o''brien' is the SQL escape, so the stored name is o'brien; its 3000000 bytes and 10
		// hits are expected as 3 MBytes and 00:00:06.
		DbTestSupport.exec("INSERT INTO vp_firewalls (id, serial_number) VALUES (8200, 'C0EAE4008200')",
				"INSERT INTO vp_firewall_reports (id, firewall_id, report_date_id, report_id) VALUES (8211, 8200, 8001, 100), (8212, 8200, 8001, 150)",
				"INSERT INTO vp_top_summary (id, firewall_report_id, host_ip, host_id, events, bytes) VALUES (8231, 8211, 'o''brien', -1, 10, 3000000), (8232, 8212, 'o''brien', -1, 2, 0)",
				"INSERT INTO vp_top_detail (top_summary_id, host_ip, host_id, events, bytes, category_name) VALUES "
						+ "(8231, 'shop.example.com', -1, 10, 3000000, 'Shopping'), (8232, 'games.example.com', -1, 2, 0, 'Games')");
		// Index [1] is the first data line after the header.
		assertEquals("o'brien|shop.example.com|00:00:06|10|3|Shopping", rows(draw(ByUserOverTimeReportBean.SITES_BY_USER,
				"startdate", "2024-01-15", "enddate", "2024-01-15", "firewall_id", "8200", "schedulelevel", "3")).split("\n")[1].trim());
		assertEquals("o'brien|games.example.com|2|Games", rows(draw(ByUserOverTimeReportBean.BLOCKED_SITES_BY_USER,
				"startdate", "2024-01-15", "enddate", "2024-01-15", "firewall_id", "8200", "schedulelevel", "3")).split("\n")[1].trim());
	}

	/** Sorted fewest first, a user of both a live and an archived day shows the hits, browse time and MBytes of its row. */
	@Test
	void userOfLiveAndArchivedDaysSortedAscending() throws Exception {
		// One day has report_data_dbname NULL and the other an empty string. erin has 10 hits and
		// 1000000 bytes on the 5th, and 30 hits and 3000000 bytes on the 6th. The expected row
		// shows 30, 00:00:18 and 3, the 6th's figures rather than a sum of 40. With no detail
		// rows, the site and category cells stay empty.
		DbTestSupport.exec("INSERT INTO vp_firewalls (id, serial_number) VALUES (8100, 'C0EAE4008100')",
				"INSERT INTO vp_report_dates (id, report_date, report_data_dbname) VALUES (8101, '2024-02-05', NULL), (8102, '2024-02-06', '')",
				"INSERT INTO vp_firewall_reports (id, firewall_id, report_date_id, report_id) VALUES (8111, 8100, 8101, 100), (8112, 8100, 8102, 100)",
				"INSERT INTO vp_top_summary (id, firewall_report_id, host_ip, host_id, events, bytes) VALUES (8131, 8111, 'erin', -1, 10, 1000000), (8132, 8112, 'erin', -1, 30, 3000000)");
		assertEquals("erin|00:00:18|30|3||", rows(draw(ByUserOverTimeReportBean.SITES_BY_USER,
				"startdate", "2024-02-05", "enddate", "2024-02-06", "firewall_id", "8100", "scrnID", "380", "sortOrder", "ASC")).split("\n")[1].trim());
	}

	/** A JspWriter that keeps what is written. */
	static class TextJspWriter extends JspWriter {
		private final StringWriter m_out;

		TextJspWriter(StringWriter out) {
			// A buffer size of 0 with autoFlush on means nothing is held back, and every write
			// goes straight into the StringWriter.
			super(0, true);
			m_out = out;
		}

		public void write(char[] c, int off, int len) { m_out.write(c, off, len); }
		public void newLine() { m_out.write("\n"); }
		public void print(boolean b) { m_out.write(String.valueOf(b)); }
		public void print(char c) { m_out.write(c); }
		public void print(int i) { m_out.write(String.valueOf(i)); }
		public void print(long l) { m_out.write(String.valueOf(l)); }
		public void print(float f) { m_out.write(String.valueOf(f)); }
		public void print(double d) { m_out.write(String.valueOf(d)); }
		public void print(char[] s) { m_out.write(s, 0, s.length); }
		/**
		 * String.valueOf writes "null" for a null string instead of throwing.
		 */
		public void print(String s) { m_out.write(String.valueOf(s)); }
		public void print(Object o) { m_out.write(String.valueOf(o)); }
		public void println() { newLine(); }
		public void println(boolean x) { print(x); newLine(); }
		public void println(char x) { print(x); newLine(); }
		public void println(int x) { print(x); newLine(); }
		public void println(long x) { print(x); newLine(); }
		public void println(float x) { print(x); newLine(); }
		public void println(double x) { print(x); newLine(); }
		public void println(char[] x) { print(x); newLine(); }
		public void println(String x) { print(x); newLine(); }
		public void println(Object x) { print(x); newLine(); }
		/**
		 * Nothing is buffered, so clearing and flushing have nothing to do, and getRemaining
		 * reports 0.
		 */
		public void clear() throws IOException { }
		public void clearBuffer() { }
		public void flush() { }
		public void close() { }
		public int getRemaining() { return 0; }
	}
}
