/*
 * Report parts are created anew by reflection for every use, so no part keeps state from one
 * report to the next; the only shared state is the singleton instance. Sections are appended in a
 * fixed order: cover, summary, then detail. Each section is built only when its flag is exactly
 * "true". A report whose data set or chart fails is logged and still gets an element, but a part
 * class that cannot be loaded stops the whole run.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.bean.I18n;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds one scheduled report: the "creport" document (cover page, a summary page per id of
 * SummaryReportIDList, a detail page with the reports of DetailReportIDList, each with its chart
 * and table) through the data set factory, chart builder and XML builder the config provider
 * names, then hands it to the provider's transformer (PDF or XML).
 */
public class ReportBuilder
{
    /**
     * Created lazily, under the class lock that getInstance holds.
     */
    private static ReportBuilder m_instance = null;

    public static synchronized ReportBuilder getInstance()
    {
        if (m_instance == null) m_instance = new ReportBuilder();
        return m_instance;
    }

    /** Returns the path of the written report file. */
    public String generateReport(Map<String, String> params, IConfigProvider cp) throws Exception
    {
        // Every run builds a fresh DOM; nothing from a previous run is reused.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement(IParamDef.TAG_ROOT));

        // Only the exact string "true" turns a section on; null, "TRUE" or "yes" leave it out.
        if ("true".equals(params.get(IParamDef.COVERPAGE)))
        {
            root.appendChild(buildCoverPage(doc, params));
        }
        if ("true".equals(params.get(IParamDef.SUMMARYPAGE)))
        {
            Element page = (Element) root.appendChild(doc.createElement(IParamDef.TAG_SUMMARY_PAGE));
            // Ids are first filtered by inFile, so a unit's daily file skips reports it holds no
            // rows for; the order of the list is kept.
            for (String id : inFile(params.get(IParamDef.SUMMARYRPT_ID_LIST), params, cp))
            {
                Element summary = (Element) page.appendChild(doc.createElement(IParamDef.TAG_SUMMARY));
                summary.setAttribute(IParamDef.ATTR_ID, id);
                // Per-summary params are looked up by joining section, field, the optional colour
                // suffix and the id, in that order. A missing key gives empty text and no colour
                // attribute.
                String key = IParamDef.SUMMARYPAGE + IParamDef.TITLE;
                summary.appendChild(textElement(doc, IParamDef.TAG_TITLE, params.get(key + id), params.get(key + IParamDef.FGCOLOR + id), params.get(key + IParamDef.BGCOLOR + id)));
                key = IParamDef.SUMMARYPAGE + IParamDef.DESCRIPTION;
                summary.appendChild(textElement(doc, IParamDef.TAG_DESCRIPTION, params.get(key + id), params.get(key + IParamDef.FGCOLOR + id), params.get(key + IParamDef.BGCOLOR + id)));
                summary.appendChild(buildReport(doc, Integer.parseInt(id), params, cp));
            }
        }
        if ("true".equals(params.get(IParamDef.DETAILPAGE)))
        {
            Element page = (Element) root.appendChild(doc.createElement(IParamDef.TAG_DETAIL_PAGE));
            // All detail reports share one detail element, whereas each summary gets its own
            // wrapper with a title and a description.
            Element detail = (Element) page.appendChild(doc.createElement(IParamDef.TAG_DETAIL));
            for (String id : inFile(params.get(IParamDef.DETAILRPT_ID_LIST), params, cp))
            {
                detail.appendChild(buildReport(doc, Integer.parseInt(id), params, cp));
            }
        }

        // The transformer runs last, once the whole tree exists, because it renders the complete
        // document.
        IReportTransformer transformer = (IReportTransformer) newPart(cp.getReportTransformer(), params, cp);
        String path = transformer.transform(doc);
        SGMSUtil.debugOut("ReportBuilder:generateReport() - report written to " + path + "\n", 2);
        return path;
    }

    private Element buildCoverPage(Document doc, Map<String, String> params)
    {
        Element cover = doc.createElement(IParamDef.TAG_COVER_PAGE);
        String key = IParamDef.COVERPAGE + IParamDef.TITLE;
        cover.appendChild(textElement(doc, IParamDef.TAG_TITLE, params.get(key), params.get(key + IParamDef.FGCOLOR), params.get(key + IParamDef.BGCOLOR)));
        key = IParamDef.COVERPAGE + IParamDef.SUBTITLE;
        cover.appendChild(textElement(doc, IParamDef.TAG_SUBTITLE, params.get(key), params.get(key + IParamDef.FGCOLOR), params.get(key + IParamDef.BGCOLOR)));
        Element logo = (Element) cover.appendChild(doc.createElement(IParamDef.TAG_LOGO));
        // A missing logo param gives an empty src attribute rather than no attribute.
        logo.setAttribute(IParamDef.ATTR_SRC, nvl(params.get(IParamDef.COVERPAGE + IParamDef.LOGO)));
        cover.appendChild(textElement(doc, IParamDef.TAG_REPORT_DATE, getReportDate(params), null, null));
        // The creation stamp uses the local clock at build time, not the report's dates.
        cover.appendChild(textElement(doc, IParamDef.TAG_FOOTER_TIME, I18n.getReference().getString("SCHEDULE_PROP_CREATEDON") + " " + ReportUtils.getCurrentDateTime(), null, null));
        Element footerLogo = (Element) cover.appendChild(doc.createElement(IParamDef.TAG_FOOTER_LOGO));
        footerLogo.setAttribute(IParamDef.ATTR_SRC, nvl(params.get(IParamDef.COVERPAGE + IParamDef.FOOTER_LOGO)));
        // The locale tag joins the upper-cased language and country, e.g. "en" and "us" give
        // "EN_US".
        cover.appendChild(textElement(doc, IParamDef.TAG_REPORT_LOCALE,
            I18n.getReference().getLanguageCode().toUpperCase() + "_" + I18n.getReference().getCountryCode().toUpperCase(), null, null));
        return cover;
    }

    /** One report: its chart and table, or its "no data" note when the factory finds no rows. */
    private Element buildReport(Document doc, int reportId, Map<String, String> params, IConfigProvider cp) throws Exception
    {
        // A fresh factory is made for each report, so nothing from the previous report's queries
        // carries over.
        IDataSetFactory factory = (IDataSetFactory) newPart(cp.getDataSetFactory(), params, cp);
        // Only VPDataSetFactory knows display names; any other factory gives "Report <id>", e.g.
        // "Report 42".
        String name = factory instanceof VPDataSetFactory ? ((VPDataSetFactory) factory).getReportName(reportId) : "Report " + reportId;
        IDataSet ds = null;
        try
        {
            // A factory failure is logged and treated as no data, so the report still appears with
            // its note.
            ds = factory.createDataSet(reportId);
        }
        catch (Exception e)
        {
            ViewpointUtil.logError(e, "No data set for report " + reportId, "buildReport", "ReportBuilder");
        }
        Element report;
        // A null data set and zero rows take the same path: an element with only the id, a
        // REPORT_NAME meta entry and the no-data text.
        if (ds == null || ds.getRecordSize() == 0)
        {
            report = doc.createElement(IParamDef.TAG_REPORT);
            report.setAttribute(IParamDef.ATTR_ID, String.valueOf(reportId));
            Element group = (Element) report.appendChild(doc.createElement(IParamDef.TAG_METAINFO_GRP));
            Element meta = (Element) group.appendChild(textElement(doc, IParamDef.TAG_METAINFO, name, null, null));
            meta.setAttribute(IParamDef.ATTR_NAME, "REPORT_NAME");
            report.appendChild(textElement(doc, IParamDef.TAG_REPORT_NODATA, "No data is available for this report.", null, null));
        }
        else
        {
            String chartSrc = null;
            try
            {
                // The chart steps must run in this order: prepare with at most 10 points, not
                // centered and without screen data, then draw, then read the file name. A failure
                // leaves chartSrc null, and the table is still built.
                IChartBuilder chartBuilder = (IChartBuilder) newPart(cp.getChartBuilder(), params, cp);
                chartBuilder.prepareDataForDrawing(ds, 10, false, false);
                chartBuilder.buildChart(ds);
                chartSrc = chartBuilder.getFileName();
            }
            catch (Exception e)
            {
                ViewpointUtil.logError(e, "No chart for report " + reportId, "buildReport", "ReportBuilder");
            }
            // The named class must be BasicDataSetXMLBuilder or a subclass, or the cast throws
            // ClassCastException.
            BasicDataSetXMLBuilder xmlBuilder = (BasicDataSetXMLBuilder) newPart(cp.getDataSetXMLBuilder(), params, cp);
            report = xmlBuilder.buildXML(doc, ds, name, chartSrc);
        }
        // Both branches get the report date appended after their content.
        report.appendChild(textElement(doc, IParamDef.TAG_REPORT_DATE, getReportDate(params), null, null));
        return report;
    }

    /** The report's day, or its first and last day. */
    private static String getReportDate(Map<String, String> params)
    {
        String start = nvl(params.get(IParamDef.START_DATE));
        String end = nvl(params.get(IParamDef.END_DATE));
        // Missing params count as empty. Start "A" with end "" or "A" gives "A"; end "B" gives "A
        // - B"; no start with end "B" gives " - B".
        return end.length() == 0 || end.equals(start) ? start : start + " - " + end;
    }

    private static Element textElement(Document doc, String tag, String text, String fg, String bg)
    {
        Element e = doc.createElement(tag);
        // Null text becomes an empty text node, so the element is always present; colours are set
        // only when they are given.
        e.appendChild(doc.createTextNode(nvl(text)));
        if (fg != null) e.setAttribute(IParamDef.ATTR_FGCOLOR, fg);
        if (bg != null) e.setAttribute(IParamDef.ATTR_BGCOLOR, bg);
        return e;
    }

    /** A report part by class name, with the (Map, IConfigProvider) constructor every part has. */
    private static Object newPart(String className, Map params, IConfigProvider cp) throws Exception
    {
        // A missing class or constructor propagates as an exception and ends the whole report.
        return Class.forName(className).getConstructor(Map.class, IConfigProvider.class).newInstance(params, cp);
    }

    /** The ids of the list that belong in the file being built (VPDataSetFactory.isInFile). */
    private static List<String> inFile(String list, Map<String, String> params, IConfigProvider cp) throws Exception
    {
        // This separate factory instance only answers isInFile. Factories other than
        // VPDataSetFactory keep every id, and the given order is preserved.
        IDataSetFactory factory = (IDataSetFactory) newPart(cp.getDataSetFactory(), params, cp);
        List<String> ids = new ArrayList<String>();
        for (String id : split(list))
        {
            if (!(factory instanceof VPDataSetFactory) || ((VPDataSetFactory) factory).isInFile(Integer.parseInt(id))) ids.add(id);
        }
        return ids;
    }

    private static String[] split(String list)
    {
        // Trims the list and splits it on commas with any surrounding spaces: " 10 , 30" gives
        // [10, 30], and null or blank gives no ids.
        return list == null || list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
    }

    private static String nvl(String s)
    {
        return s == null ? "" : s;
    }
}
