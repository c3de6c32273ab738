package com.dalvivik.viewpoint.reportbuilder;

public interface IChartBuilder
{
    public void prepareDataForDrawing(IDataSet ds, int maxDataPoints, boolean bCentered, boolean bShowScreenData);

    public void buildChart(IDataSet ds);

    public void buildChart(IDataSet ds, int width, int height);

    public String getFileName();
}
