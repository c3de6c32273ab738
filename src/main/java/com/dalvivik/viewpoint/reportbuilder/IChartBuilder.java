/*
 * Charts a data set: prepare its data, draw it, then give the image's file name.
 */
package com.dalvivik.viewpoint.reportbuilder;

public interface IChartBuilder
{
    public void prepareDataForDrawing(IDataSet ds, int maxDataPoints, boolean bCentered, boolean bShowScreenData);

    public void buildChart(IDataSet ds);

    public String getFileName();
}
