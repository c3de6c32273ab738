/*
 * buildXML wraps one table in a report element with a REPORT_NAME meta item and, when one is
 * given, a chart source. buildTable then recurses into each record's sub data set, and sub tables
 * get no totals row. The color column never becomes a table column; its value sets its row's
 * background instead.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data set as a "report" element: its name, its chart, and a table of its records (with a
 * sub table under each record that has a sub data set) and the totals of its number columns.
 */
public class BasicDataSetXMLBuilder
{
    /**
     * The same name as BasicChartBuilder's color column, so one data set can feed both.
     */
    private static final String COLOR_COLUMN = "ServicesColorcode";

    /** The constructor of every report part (ReportBuilder makes the parts by class name). */
    public BasicDataSetXMLBuilder(Map params, IConfigProvider provider)
    {
    }

    public Element buildXML(Document doc, IDataSet ds, String reportName, String chartSrc)
    {
        Element report = doc.createElement(IParamDef.TAG_REPORT);
        report.setAttribute(IParamDef.ATTR_ID, ds.getID());
        Element group = (Element) report.appendChild(doc.createElement(IParamDef.TAG_METAINFO_GRP));
        Element name = (Element) group.appendChild(doc.createElement(IParamDef.TAG_METAINFO));
        name.setAttribute(IParamDef.ATTR_NAME, "REPORT_NAME");
        name.appendChild(doc.createTextNode(reportName));
        if (chartSrc != null)
        {
            Element chart = (Element) report.appendChild(doc.createElement(IParamDef.TAG_CHART));
            chart.setAttribute(IParamDef.ATTR_SRC, chartSrc);
        }
        report.appendChild(buildTable(doc, ds, IParamDef.TAG_TABLE, true));
        return report;
    }

    private Element buildTable(Document doc, IDataSet ds, String tag, boolean withTotal)
    {
        List keys = ds.getKeys();
        List records = ds.getRecords();
        Element table = doc.createElement(tag);
        Element columns = (Element) table.appendChild(doc.createElement(IParamDef.TAG_TABLE_COLUMN_GRP));
        // The size counts only the shown columns, while column ids keep the key index. Example:
        // keys ServicesColorcode, Service, Detections give a size of 2 and ids 1 and 2.
        columns.setAttribute(IParamDef.ATTR_SIZE, String.valueOf(keys.size() - (keys.contains(COLOR_COLUMN) ? 1 : 0)));
        for (int k = 0; k < keys.size(); k++)
        {
            if (COLOR_COLUMN.equals(keys.get(k))) continue;
            Element column = (Element) columns.appendChild(doc.createElement(IParamDef.TAG_TABLE_COLUMN));
            column.setAttribute(IParamDef.ATTR_ID, String.valueOf(k));
            column.setAttribute(IParamDef.ATTR_NAME, String.valueOf(keys.get(k)));
        }
        Element rows = (Element) table.appendChild(doc.createElement(IParamDef.TAG_ROW_GROUP));
        long[] totals = new long[keys.size()];
        boolean[] numeric = new boolean[keys.size()];
        for (int r = 0; r < records.size(); r++)
        {
            List record = (List) records.get(r);
            Element row = (Element) rows.appendChild(doc.createElement(IParamDef.TAG_ROW));
            for (int k = 0; k < keys.size(); k++)
            {
                Object value = record.get(k);
                if (COLOR_COLUMN.equals(keys.get(k)))
                {
                    row.setAttribute(IParamDef.ATTR_BGCOLOR, String.valueOf(value));
                    continue;
                }
                // The first column is never totalled, so it can hold the "Total" label. A column
                // counts as numeric once any record has a Number in it.
                if (value instanceof Number && k > 0)
                {
                    numeric[k] = true;
                    // longValue truncates each value, so fractions are lost. Example: 1.5 and 1.5
                    // total 2.
                    totals[k] += ((Number) value).longValue();
                }
                Element cell = (Element) row.appendChild(doc.createElement(IParamDef.TAG_CELL));
                cell.appendChild(doc.createTextNode(value == null ? "" : String.valueOf(value)));
            }
            IDataSet sub = ds.getSubSet(r);
            // A sub set with no records adds no sub table.
            if (sub != null && sub.getRecordSize() > 0)
            {
                row.appendChild(buildTable(doc, sub, IParamDef.TAG_SUBTABLE, false));
            }
        }
        // Only the top table gets a totals row, and only when it has records.
        if (withTotal && records.size() > 0)
        {
            Element total = (Element) table.appendChild(doc.createElement(IParamDef.TAG_TOTAL));
            boolean first = true;
            for (int k = 0; k < keys.size(); k++)
            {
                if (COLOR_COLUMN.equals(keys.get(k))) continue;
                Element cell = (Element) total.appendChild(doc.createElement(IParamDef.TAG_CELL));
                // Numeric columns show their sum, and the first shown column says "Total" when it
                // is not numeric. Example: Service, Date, Detections with counts 3 and 4 give
                // Total, an empty cell, and 7.
                cell.appendChild(doc.createTextNode(numeric[k] ? String.valueOf(totals[k]) : (first ? "Total" : "")));
                first = false;
            }
        }
        return table;
    }
}
