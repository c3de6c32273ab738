/*
 * Static helpers: getSummaryErrorFileWriter opens a report file for appending, and
 * printSummaryErrorReportTable writes one table into it and then closes the writer. A caller
 * therefore needs a new writer for each table.
 */
package com.dalvivik.viewpoint.common.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes the reports of summary rows that could not be stored (the failed-batch files
 * <name>.bue.html under <installDir>/errors), one table per raw file.
 */
public class SummaryErrorHandler {

	/** A writer that appends to the report file name in the error folder (created when missing). */
	public static BufferedWriter getSummaryErrorFileWriter(String name) throws IOException {
		File dir = new File(ViewpointUtil.getInstallDir(), "errors");
		dir.mkdirs();
		// Opened in append mode, so tables from successive failures pile up in the same file.
		return new BufferedWriter(new FileWriter(new File(dir, name), true));
	}

	/**
	 * Writes one HTML table of failed rows and closes the writer. header holds the number of raw
	 * files, the error message and then the raw file names. Rows may have more cells than
	 * fieldLabels. The callers' type is always 1 (HTML).
	 */
	public static void printSummaryErrorReportTable(Vector<String> header, Vector<String[]> rows, String[] fieldLabels, String summarizerIp, BufferedWriter out, int type) throws IOException {
		try {
			out.write("<h3>Summarizer " + escape(summarizerIp) + "</h3>\n<p>");
			String[] names = { "Raw files", "Error", "File" };
			for (int i = 0; i < header.size(); i++) {
				// Labels go by position: index 0 gets "Raw files", index 1 "Error", and index 2
				// and every later one "File".
				out.write(names[Math.min(i, 2)] + ": " + escape(header.get(i)) + "<br>\n");
			}
			out.write("</p>\n<table border=\"1\">\n<tr>");
			for (String label : fieldLabels) {
				out.write("<th>" + escape(label) + "</th>");
			}
			out.write("</tr>\n");
			for (String[] row : rows) {
				out.write("<tr>");
				// Each row prints all of its cells, even past the header labels. Null cells print
				// as empty.
				for (String cell : row) {
					out.write("<td>" + escape(cell) + "</td>");
				}
				out.write("</tr>\n");
			}
			out.write("</table>\n");
		} finally {
			// The writer is closed even when a write throws, so the caller must not use it again.
			closeErrorFileWriter(out);
		}
	}

	public static void closeErrorFileWriter(BufferedWriter out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				SGMSUtil.debugOut("SummaryErrorHandler.closeErrorFileWriter(): " + e.getMessage());
			}
		}
	}

	private static String escape(String text) {
		return text == null ? "" : SGMSUtil.xmlEscapeXMLValue(text);
	}
}
