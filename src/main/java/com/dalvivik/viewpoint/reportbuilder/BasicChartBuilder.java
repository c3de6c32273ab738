/*
 * prepareDataForDrawing must run before buildChart. It picks the label and value columns and fills
 * both a bar data set and a pie data set, and buildChart draws whichever the schedule asks for.
 * getFileName then gives the saved image path, or null when no chart has been saved.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * A bar chart (or a pie chart when the schedule's chart type starts with "PIE") of a data set:
 * the first text column against Bytes, or the last number column when there is no byte count.
 * The chart is saved as a JPEG in the provider's charts folder.
 */
public class BasicChartBuilder implements IChartBuilder
{
    /**
     * A column holding one color per record, used for pie sections and never as the label or the
     * value.
     */
    private static final String COLOR_COLUMN = "ServicesColorcode";

    protected Map params;
    protected IConfigProvider provider;
    private DefaultCategoryDataset m_barData;
    private DefaultPieDataset m_pieData;
    private String m_valueName;
    private String fileName;

    public BasicChartBuilder(Map params, IConfigProvider provider)
    {
        this.params = params;
        this.provider = provider;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void prepareDataForDrawing(IDataSet ds, int maxDataPoints, boolean bCentered, boolean bShowScreenData)
    {
        List keys = ds.getKeys();
        List records = ds.getRecords();
        int colorCol = keys.indexOf(COLOR_COLUMN);
        // The label is the first column, or the second when the color column comes first.
        int labelCol = colorCol == 0 ? 1 : 0;
        int valueCol = keys.indexOf("Bytes");
        // Bytes is used only if it exists and sums to a non-zero value. Otherwise the scan runs
        // from the last column down, stopping above the label column, and takes the first column
        // whose value in the first record is a Number. Example: keys Service, Date, Detections
        // with Long counts give value column 2 and label column 0.
        if (valueCol < 0 || sum(records, valueCol) == 0)
        {
            valueCol = -1;
            for (int i = keys.size() - 1; i > labelCol && valueCol < 0; i--)
            {
                // Only the first record is tested, so an empty data set leaves no value column and
                // nothing is drawn.
                if (records.size() > 0 && ((List) records.get(0)).get(i) instanceof Number) valueCol = i;
            }
        }
        m_valueName = valueCol < 0 ? "" : String.valueOf(keys.get(valueCol));
        m_barData = new DefaultCategoryDataset();
        m_pieData = new DefaultPieDataset();
        // A maxDataPoints of 0 or less takes every record; otherwise only the first records up to
        // that count are taken.
        int n = maxDataPoints > 0 ? Math.min(maxDataPoints, records.size()) : records.size();
        for (int i = 0; i < n && valueCol >= 0; i++)
        {
            List record = (List) records.get(i);
            String label = String.valueOf(record.get(labelCol));
            Number value = (Number) record.get(valueCol);
            // Both data sets key by label, so a label met again replaces the earlier value instead
            // of adding to it.
            m_barData.addValue(value, m_valueName, label);
            m_pieData.setValue(label, value);
        }
    }

    public void buildChart(IDataSet ds)
    {
        // With no prepared data or no columns, no chart is drawn and fileName keeps its earlier
        // value.
        if (m_barData == null || m_barData.getColumnCount() == 0) return;
        JFreeChart chart;
        String chartType = (String) params.get(IParamDef.SCHED_SETTING_CHART_TYPE);
        if (chartType != null && chartType.toUpperCase().startsWith("PIE"))
        {
            chart = ChartFactory.createPieChart("", m_pieData, true, false, false);
            List keys = ds.getKeys();
            int colorCol = keys.indexOf(COLOR_COLUMN);
            // Section i takes the color of record i. Color.decode reads hex values such as #FF0000
            // and throws NumberFormatException for text it cannot parse.
            for (int i = 0; colorCol >= 0 && i < m_pieData.getItemCount(); i++)
            {
                String color = String.valueOf(((List) ds.getRecords().get(i)).get(colorCol));
                ((PiePlot) chart.getPlot()).setSectionPaint(m_pieData.getKey(i), Color.decode(color));
            }
        }
        else
        {
            chart = ChartFactory.createBarChart("", "", m_valueName, m_barData, PlotOrientation.VERTICAL, false, false, false);
        }
        chart.setBackgroundPaint(Color.WHITE);
        // The unique string plus the time keeps apart the names of charts drawn in the same
        // millisecond.
        this.fileName = provider.getChartLocation() + File.separator + ReportUtils.getUniqueString() + System.currentTimeMillis() + ".jpg";
        try
        {
            ChartUtilities.saveChartAsJPEG(new File(this.fileName), 1.0f, chart, 500, 225);
        }
        catch (Exception e)
        {
            ViewpointUtil.logError(e, "Could not save chart " + this.fileName, "buildChart", "BasicChartBuilder");
            // A failed save is logged, and the null file name tells callers there is no image.
            this.fileName = null;
        }
    }

    /**
     * Non-number cells, nulls included, add nothing; the sum only tests whether Bytes is all zero.
     */
    private static double sum(List records, int col)
    {
        double total = 0;
        for (int i = 0; i < records.size(); i++)
        {
            Object v = ((List) records.get(i)).get(col);
            if (v instanceof Number) total += ((Number) v).doubleValue();
        }
        return total;
    }
}
