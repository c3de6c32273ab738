/*
 * Builds the two CDP report charts the way a cewolf tag drives a producer. Each chart object
 * produces a dataset from its model rows, JFreeChart's ChartFactory builds the chart, and the same
 * object then post-processes the chart and supplies tool tips and links for its items. The pie
 * gets one agent and the stacked bars get one day of capacity status. The test then checks the
 * texts, the derived free size and the saved JPEG sizes.
 */
package com.dalvivik.viewpoint.cdp.servlet.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvivik.viewpoint.cdp.model.CDPAgent;
import com.dalvivik.viewpoint.cdp.model.CDPStatusOvertime;

import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.PieDataset;
import org.junit.jupiter.api.Test;

/** README's example of the two CDP charts used as cewolf uses them. */
public class CDPChartsExampleTest
{
    @Test
    void chartsProduceStyleLinkAndDraw() throws Exception
    {
        // README: CDP and ECM report charts
        CDPAgent agent = new CDPAgent();
        agent.setName("pc-01");
        agent.setBackupFileSize(140);
        agent.setBackupFileCount(2);
        agent.setPolicyName("Default");
        agent.setUnitId(7);
        // generateLink extends this base link with the agent's unit id, which gives the
        // resourceType=agent&resourceId=7 suffix checked below.
        CDPSummaryChart pie = new CDPSummaryChart(Arrays.asList(agent), "cdpReport.jsp?reportdate=2024-02-05");
        Map params = new HashMap();
        // Both producers share one empty params map, and neither dataset depends on it here.
        PieDataset pieData = (PieDataset) pie.produceDataset(params);
        JFreeChart pieChart = ChartFactory.createPieChart("", pieData, true, true, false);
        pie.processChart(pieChart, params);
        // Key 0 is the only agent, so the tip is built from its backup file size of 140.
        String pieTip = pie.generateToolTip(pieData, pieData.getKey(0), 0);
        String pieLink = pie.generateLink(pieData, pieData.getKey(0));
        // saveChartAsJPEG does not create folders, so the target directory must already exist.
        ChartUtilities.saveChartAsJPEG(new File("target/cdp-agents.jpg"), pieChart, 500, 225);

        CDPStatusOvertime day = new CDPStatusOvertime();
        day.setDate(new Date(1707091200000L));
        day.setUsedSize(1200);
        day.setTotalSize(500000);
        CDPOvertimeChart bars = new CDPOvertimeChart(Arrays.asList(day), "cdpReport.jsp?node_id=1");
        CategoryDataset barData = (CategoryDataset) bars.produceDataset(params);
        JFreeChart barChart = ChartFactory.createStackedBarChart3D("", "", "Capacity", barData, PlotOrientation.VERTICAL, true, true, false);
        bars.processChart(barChart, params);
        String barTip = bars.generateToolTip(barData, 0, 0);
        String barLink = bars.generateLink(barData, 0, barData.getColumnKey(0));
        ChartUtilities.saveChartAsJPEG(new File("target/cdp-capacity.jpg"), barChart, 500, 225);
        // end of README's example

        assertEquals("Backup Size: 140", pieTip);
        assertEquals("cdpReport.jsp?reportdate=2024-02-05&resourceType=agent&resourceId=7", pieLink);
        // Free Size is derived as total minus used: 500000 - 1200 = 498800.
        assertEquals(498800, barData.getValue("Free Size", barData.getColumnKey(0)).longValue());
        // The used size is formatted with the default locale's grouping, so 1200 may appear as
        // 1,200 or 1.200; the expectation uses the same formatter.
        assertEquals("Used Size: " + NumberFormat.getInstance().format(1200), barTip);
        // The bar link appends the day's Date.toString form, not the yyyy-MM-dd form the pie link
        // uses.
        assertEquals("cdpReport.jsp?node_id=1&reportdate=" + day.getDate(), barLink);
        assertEquals(500, ImageIO.read(new File("target/cdp-agents.jpg")).getWidth());
        assertEquals(225, ImageIO.read(new File("target/cdp-capacity.jpg")).getHeight());
    }
}
