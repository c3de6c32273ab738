/*
 * Filters four fixed report rows with ReportBeanPredicate, which reads a named bean property and
 * compares it with a search string under a numeric operation code. CollectionUtils.filter then
 * drops every row the predicate rejects. For numbers and dates the codes are: 1 equal, 2 greater,
 * 3 at least, 4 less, 5 at most, 6 not equal and 7 between. For strings, 0 and 1 match the whole
 * value, 9 starts with, 10 ends with and 11 contains.
 */
package com.dalvivik.viewpoint.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.junit.jupiter.api.Test;

/** The comparison rules of ReportBeanPredicate, used as a CollectionUtils filter over report rows. */
class ReportBeanPredicateTest {

	/**
	 * A bean whose getters the predicate reads by property name: hits as a Long, day as a Date,
	 * and blocked as a Boolean that is always TRUE.
	 */
	public static class Row {
		private final String site;
		private final Long hits;
		private final Date day;
		private final Boolean blocked = Boolean.TRUE;

		Row(String site, long hits, String day) throws Exception {
			this.site = site;
			this.hits = hits;
			this.day = new SimpleDateFormat("yyyy-MM-dd").parse(day);
		}

		public String getSite() { return site; }
		public Long getHits() { return hits; }
		public Date getDay() { return day; }
		public Boolean getBlocked() { return blocked; }
	}

	static final List<String> ALL = Arrays.asList("www.example.com", "news.example.org", "mail.example.com", "shop.test");

	/**
	 * The rows are rebuilt on each call because filter removes non-matching rows in place, and the
	 * result keeps their original order. Hits are 5, 10, 20 and 40.
	 */
	static List<String> select(String property, String search, int op) throws Exception {
		List<Row> rows = new ArrayList<>(Arrays.asList(new Row(ALL.get(0), 5, "2024-01-10"), new Row(ALL.get(1), 10, "2024-01-15"),
				new Row(ALL.get(2), 20, "2024-01-20"), new Row(ALL.get(3), 40, "2024-02-01")));
		CollectionUtils.filter(rows, new ReportBeanPredicate(property, search, op));
		List<String> sites = new ArrayList<>();
		for (Row r : rows) {
			sites.add(r.getSite());
		}
		return sites;
	}

	static List<String> sites(int... idx) {
		List<String> l = new ArrayList<>();
		for (int i : idx) {
			l.add(ALL.get(i));
		}
		return l;
	}

	@Test
	void numbers() throws Exception {
		// Greater than 10 keeps hits 20 and 40.
		assertEquals(sites(2, 3), select("hits", "10", 2));
		assertEquals(sites(1, 2, 3), select("hits", "10", 3));
		assertEquals(sites(0), select("hits", "10", 4));
		assertEquals(sites(0, 1), select("hits", "10", 5));
		assertEquals(sites(0, 2, 3), select("hits", "10", 6));
		assertEquals(sites(1), select("hits", "10", 1));
		// between: inclusive, bounds in either order and with any separator; one bound means 0..bound
		assertEquals(sites(1, 2), select("hits", "20-10", 7));
		assertEquals(sites(1, 2), select("hits", "10, 20", 7));
		// A single bound means 0 to 10, which keeps hits 5 and 10.
		assertEquals(sites(0, 1), select("hits", "10", 7));
		// A search that is not a number matches nothing rather than throwing.
		assertEquals(sites(), select("hits", "ten", 2));
	}

	@Test
	void strings() throws Exception {
		assertEquals(sites(0, 2), select("site", "example.com", 10));
		assertEquals(sites(1), select("site", "news.", 9));
		assertEquals(sites(0, 1, 2), select("site", "example", 11));
		assertEquals(sites(3), select("site", "shop.test", 0));
	}

	@Test
	void dates() throws Exception {
		// Dates are compared from a yyyy-MM-dd search; greater than the second row's day keeps the
		// two later rows.
		assertEquals(sites(2, 3), select("day", "2024-01-15", 2));
		assertEquals(sites(1), select("day", "2024-01-15", 1));
		// The word to also separates two date bounds, and both bounds are inclusive.
		assertEquals(sites(1, 2), select("day", "2024-01-15 to 2024-01-20", 7));
	}

	@Test
	void otherTypesNeverMatch() throws Exception {
		// Boolean properties are not compared, so even an equal value is rejected.
		assertEquals(sites(), select("blocked", "true", 1));
	}

	@Test
	void nullPropertyMatchesNothing() throws Exception {
		List<Row> rows = new ArrayList<>(Arrays.asList(new Row(null, 1, "2024-01-10"), new Row(ALL.get(3), 1, "2024-01-10")));
		CollectionUtils.filter(rows, new ReportBeanPredicate("site", "shop.test", 1));
		// The row whose site is null is dropped instead of raising an error.
		assertEquals(1, rows.size());
	}

	@Test
	void fractionBelowOneEqualsItself() {
		// Any bean works: Point2D.Double exposes getX, and 0.5 must equal 0.5 under code 1.
		assertTrue(new ReportBeanPredicate("x", "0.5", 1).evaluate(new java.awt.geom.Point2D.Double(0.5, 0)));
	}
}
