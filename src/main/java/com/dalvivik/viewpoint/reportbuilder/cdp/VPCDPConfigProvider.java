/*
 * Configures reports for CDP units by overriding only the appliance type, the chart builder class
 * and the data set factory class, and keeping the rest of the parent's setup.
 */
package com.dalvivik.viewpoint.reportbuilder.cdp;

import com.dalvivik.viewpoint.reportbuilder.VPConfigProvider;

/**
 * Report configuration of a CDP unit (appliance type 3): the same folders and templates as
 * VPConfigProvider, with the CDP data sets and their JFreeChart charts.
 */
public class VPCDPConfigProvider extends VPConfigProvider
{
    public VPCDPConfigProvider(int rptFormat, String outputLocation, String sessionID)
    {
        super(rptFormat, outputLocation, sessionID);
    }

    public int getApplianceType()
    {
        return 3;
    }

    public String getChartBuilder()
    {
        // These are returned as fully qualified class names in strings, so renaming or moving
        // either class requires changing the matching string here.
        return "com.dalvivik.viewpoint.reportbuilder.JFreeChartBuilder";
    }

    public String getDataSetFactory()
    {
        return "com.dalvivik.viewpoint.reportbuilder.cdp.VPCDPDataSetFactory";
    }
}
