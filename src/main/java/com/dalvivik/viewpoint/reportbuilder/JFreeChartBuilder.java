/*
 * Turns a report data set into a JPEG chart image on disk in two steps. prepareDataForDrawing
 * chooses a chart helper by the data set's numeric ID and builds the chart data set from at most
 * maxDataPoints records. buildChart then creates the JFreeChart, lets the helper style it and
 * writes it as a JPEG. The helper and data set are kept in fields between the two calls, so
 * prepare must run first for the same ID. The file name is made once per instance and reused, so
 * later charts from the same builder write to the same path.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.viewpoint.cdp.servlet.charts.CDPOvertimeChart;
import com.dalvivik.viewpoint.cdp.servlet.charts.CDPSummaryChart;
import com.dalvivik.viewpoint.servlet.charts.BaseChart;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import de.laures.cewolf.DatasetProduceException;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.PieDataset;

public class JFreeChartBuilder implements IChartBuilder
{
    /**
     * The parameter map is passed both to produceDataset and to processChart, so the same values
     * shape the data and the styling.
     */
    protected Map params;
    private BaseChart chart;
    protected IConfigProvider provider;
    /**
     * Set by prepareDataForDrawing and cast in buildChart to CategoryDataset for IDs 4011 and
     * 4012, or to PieDataset for 4021 and 4022.
     */
    private AbstractDataset chartDataSet;
    /**
     * Stays null until createFileName runs; after that it is never reset.
     */
    private String fileName;

    public JFreeChartBuilder(Map params, IConfigProvider provider)
    {
        this.params = params;
        this.provider = provider;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * Only the record count and the data set ID are used here; the centering and screen-data flags
     * have no effect in this method.
     */
    public void prepareDataForDrawing(IDataSet ds, int maxDataPoints, 
        boolean bCentered, boolean bShowScreenData)
    {       
        List records = ds.getRecords();
        // Truncates to the first maxDataPoints records; for example, 120 records with a maximum of
        // 100 keep indices 0 to 99. The resulting Arrays.asList list has a fixed size.
        if (records.size() > maxDataPoints)
        {
            records = Arrays.asList(Arrays.copyOfRange(records.toArray(), 
                0, maxDataPoints));
        }

        try
        {
            // An ID that is not 4011, 4012, 4021 or 4022 leaves chart and chartDataSet as they
            // were from any earlier call, or null on a fresh builder.
            switch(Integer.parseInt(ds.getID()))
            {
                case 4011:
                case 4012:
                    CDPOvertimeChart overTime =  new CDPOvertimeChart(records, "");
                    chartDataSet = (AbstractDataset)overTime.produceDataset(this.params);
                    this.chart = overTime;
                    break;

                case 4021:
                case 4022:
                    CDPSummaryChart summary = new CDPSummaryChart(records, "");
                    chartDataSet = (AbstractDataset)summary.produceDataset(this.params);
                    this.chart = summary;
                    break;
            }
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        catch(DatasetProduceException dse)
        {
            // A failure to produce the data set is rethrown unchecked with the ID in the message,
            // while a non-numeric ID is only printed.
            throw new IllegalStateException("No chart dataset for " + ds.getID(), dse);
        }
    }

    public void buildChart(IDataSet ds, int width, int height)
    {
        JFreeChart chart = null;
        try
        {
            switch(Integer.parseInt(ds.getID()))
            {
                case 4011:
                case 4012:
                    // The stacked 3D bar chart has empty title and category labels and the
                    // value-axis label "Capacity"; its arguments turn on the legend and turn off
                    // tooltips and URLs.
                    chart = ChartFactory.createStackedBarChart3D("", "", "Capacity", (CategoryDataset)chartDataSet, 
                        PlotOrientation.VERTICAL, true, false, false);
                    this.chart.processChart(chart, params);
                    createFileName();
                    // Quality 1.0 is the top JPEG quality setting, and the name comes from
                    // createFileName just above.
                    saveToFile(chart, getFileName(), width, height, 1.0);
                    break;
                case 4021:
                    // The pie charts show a legend and have no tooltips or URLs, as with the bar
                    // chart.
                    chart = ChartFactory.createPieChart("", (PieDataset)chartDataSet, true, false, false);
                    this.chart.processChart(chart, params);
                    createFileName();
                    saveToFile(chart, getFileName(), width, height, 1.0);
                    break;
                case 4022:
                    chart = ChartFactory.createPieChart("", (PieDataset)chartDataSet, true, false, false);
                    this.chart.processChart(chart, params);
                    createFileName();
                    saveToFile(chart, getFileName(), width, height, 1.0);
                    break;
            }
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the default size of 500 by 225 pixels.
     */
    public void buildChart(IDataSet ds)
    {
        // default values
        int width = 500;
        int height = 225;

        buildChart(ds, width, height);
    }

    public String createFileName()
    {
        // A name made of blanks counts as unset, so it is replaced as well.
        if (this.fileName == null || this.fileName.trim().length() == 0)
        {        
            // The name is the chart location, a separator, a unique string, the current
            // milliseconds and ".jpg"; with location C and millis 1000 it becomes
            // C/<unique>1000.jpg.
            this.fileName = provider.getChartLocation() + File.separator + 
                ReportUtils.getUniqueString() + System.currentTimeMillis() + ".jpg";
        }
    
        return this.fileName;
    }

    public void saveToFile(JFreeChart chart, String fileName, int width,
        int height, double quality) throws FileNotFoundException, IOException
    {        
        BufferedImage chartImage = draw(chart, width, height);
        // The stream is closed in the finally block, so the file handle is released even if
        // encoding throws.
        FileOutputStream fos = new FileOutputStream(fileName);
        try
        {
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos);
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(chartImage);
            // The second argument forces baseline JPEG tables when the quality is set.
            param.setQuality((float) quality, true);
            encoder.encode(chartImage, param);
        }
        finally
        {
            fos.close();
        }
    }

    protected BufferedImage draw(JFreeChart theChart, int width, int height)
    {
        // TYPE_INT_RGB has no alpha channel, and JPEG needs no transparency.
        BufferedImage chartImage = new BufferedImage(width, height, 
                                        BufferedImage.TYPE_INT_RGB);
        Graphics2D g = chartImage.createGraphics();
        // The chart is drawn to fill the whole image area, and the graphics context is freed
        // before the image is returned.
        theChart.draw(g, new Rectangle2D.Double(0, 0, width, height));
        g.dispose();
        return chartImage;
    }
}
