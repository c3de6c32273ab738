/*
 * Builds an HTML report page in memory in one pass and can hand it, with its chart image files, to
 * BaseEmailPackage.writeMHTML. format takes the page-wide titles and footers from the first item,
 * then adds each item's heading, last-fetched line, image references and tables. toHTMLTable
 * parses each table fragment with the JDK DOM parser, and escape HTML-escapes every text put into
 * the page. The singleton holds no state, so one instance serves all callers.
 */
package com.dalvivik.viewpoint.bean;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.scheduledreport.service.BaseEmailPackage;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns Net Monitor report data (ReportDataInfo items) into an HTML page with its chart images, and
 * writes the page as an MHTML file.
 */
public class ReportFormat
{
	private static ReportFormat m_objReportFormat = null;

	private ReportFormat()
	{
	}

	public static synchronized ReportFormat getReference()
	{
		if (m_objReportFormat == null)
		{
			m_objReportFormat = new ReportFormat();
		}
		return m_objReportFormat;
	}

	/**
	 * Formats the reports as one HTML page. The first item may carry header_title, report_title_1,
	 * report_title_2 and the footer_* texts; each item gives main_title, LFT, its chart images ("chart")
	 * and tables ("table", XML table fragments). Images are named in the page as "cid:" + their file name, the content id
	 * under which the MHTML file and an inline mail carry them.
	 *
	 * @param strFileName the MHTML file to write
	 * @param vecData the ReportDataInfo items, may be null
	 * @param bWriteFile true writes the page and its images as MHTML to strFileName
	 * @param bReturnContents true returns the page (FORMATTED_CONTENTS) and its images (IMAGE_LIST)
	 * @return IMAGE_LOCATION_LIST (the chart image files, to delete after the run), and when asked
	 *         FORMATTED_CONTENTS and IMAGE_LIST; null when the page could not be written
	 */
	public HashMap format(String strFileName, Vector vecData, boolean bWriteFile, boolean bReturnContents)
	{
		StringBuilder sbPage = new StringBuilder();
		StringBuilder sbFooter = new StringBuilder();
		Vector<String> vecImages = new Vector<String>();
		// Titles and footers come only from the first item; with no items, an empty ReportDataInfo
		// leaves them all blank.
		ReportDataInfo first = (vecData != null && vecData.size() > 0) ? (ReportDataInfo) vecData.elementAt(0) : new ReportDataInfo();

		sbPage.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>")
		      .append(escape(first.getValue("header_title"))).append("</title></head><body>\n");
		sbPage.append("<h1>").append(escape(first.getValue("report_title_1"))).append("</h1>\n");
		sbPage.append("<h2>").append(escape(first.getValue("report_title_2"))).append("</h2>\n");
		// Footers are gathered now, in this fixed order, but appended after all report sections;
		// missing or empty ones are left out.
		String[] footers = {"footer_tz", "footer_last_summary", "footer_settings", "footer_metrics"};
		for (int i = 0; i < footers.length; i++)
		{
			if (first.getValue(footers[i]) != null && first.getValue(footers[i]).toString().length() > 0)
			{
				sbFooter.append("<p>").append(escape(first.getValue(footers[i]))).append("</p>\n");
			}
		}

		for (int i = 0; vecData != null && i < vecData.size(); i++)
		{
			ReportDataInfo info = (ReportDataInfo) vecData.elementAt(i);
			sbPage.append("<h3>").append(escape(info.getValue("main_title"))).append("</h3>\n");
			if (info.getValue("LFT") != null)
			{
				sbPage.append("<p>Last fetched: ").append(escape(info.getValue("LFT"))).append("</p>\n");
			}
			// Each chart entry must be a String file path, and each table entry a String, or the
			// casts throw.
			Vector vecCharts = (Vector) info.getValue("chart");
			for (int j = 0; vecCharts != null && j < vecCharts.size(); j++)
			{
				String strImage = (String) vecCharts.elementAt(j);
				vecImages.add(strImage);
				// Only the file name goes into the page; the full path stays in vecImages for the
				// MHTML parts and for the caller to delete.
				sbPage.append("<p><img src=\"cid:").append(escape(new File(strImage).getName())).append("\"></p>\n");
			}
			Vector vecTables = (Vector) info.getValue("table");
			for (int j = 0; vecTables != null && j < vecTables.size(); j++)
			{
				sbPage.append(toHTMLTable((String) vecTables.elementAt(j)));
			}
		}
		sbPage.append(sbFooter).append("</body></html>\n");

		if (bWriteFile)
		{
			// Keyed by file name, the content id the page refers to. Two charts with the same name
			// in different folders become one entry: the later path wins, in the earlier position.
			Map<String, String> hmImages = new LinkedHashMap<String, String>();
			for (int i = 0; i < vecImages.size(); i++)
			{
				hmImages.put(new File(vecImages.elementAt(i)).getName(), vecImages.elementAt(i));
			}
			try
			{
				// A null header title is passed as an empty title.
				BaseEmailPackage.writeMHTML(strFileName, first.getValue("header_title") == null ? "" : first.getValue("header_title").toString(),
				                            sbPage.toString(), hmImages);
			}
			catch (Exception e)
			{
				SGMSUtil.debugOut("ReportFormat:format() - Exception writing " + strFileName + " " + e);
				// A failed write returns null, so the caller gets neither the page nor the image
				// list.
				return null;
			}
		}

		HashMap hmResult = new HashMap();
		if (bReturnContents)
		{
			hmResult.put("FORMATTED_CONTENTS", sbPage.toString());
			// A copy, so changing IMAGE_LIST leaves IMAGE_LOCATION_LIST as it was.
			hmResult.put("IMAGE_LIST", new Vector<String>(vecImages));
		}
		hmResult.put("IMAGE_LOCATION_LIST", vecImages);
		return hmResult;
	}

	/** An HTML table from a table fragment (columnGroup/column names, rowGroup/row/cell); "" if it does not parse. */
	private String toHTMLTable(String strTableXML)
	{
		StringBuilder sb = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n<tr>");
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(strTableXML)));
			// getElementsByTagName searches the whole document in document order, so column
			// elements anywhere, not only under columnGroup, become headings.
			NodeList columns = doc.getElementsByTagName("column");
			for (int i = 0; i < columns.getLength(); i++)
			{
				sb.append("<th>").append(escape(((Element) columns.item(i)).getAttribute("name"))).append("</th>");
			}
			sb.append("</tr>\n");
			NodeList rows = doc.getElementsByTagName("row");
			for (int i = 0; i < rows.getLength(); i++)
			{
				sb.append("<tr>");
				// Cells are searched under each row only; a row with fewer cells than headings
				// gives a shorter table row, with no padding.
				NodeList cells = ((Element) rows.item(i)).getElementsByTagName("cell");
				for (int j = 0; j < cells.getLength(); j++)
				{
					sb.append("<td>").append(escape(cells.item(j).getTextContent())).append("</td>");
				}
				sb.append("</tr>\n");
			}
		}
		catch (Exception e)
		{
			SGMSUtil.debugOut("ReportFormat:toHTMLTable() - Table skipped: " + e);
			// A fragment that fails to parse drops the whole table, because the partly built text
			// is discarded.
			return "";
		}
		return sb.append("</table>\n").toString();
	}

	private static String escape(Object objText)
	{
		if (objText == null) return "";
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; for example, a<b&c becomes a&lt;b&amp;c.
		return objText.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
