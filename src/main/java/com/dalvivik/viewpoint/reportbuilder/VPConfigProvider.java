/*
 * Resolves file paths and class names for report generation from three values: a format code, an
 * optional output location and an optional session ID. A non-null session ID selects the Tomcat
 * reports and charts paths, and null selects the VP paths, both under the install directory.
 * Format 1 selects the XML stylesheet and XMLReportTransformer, and format 2 selects the PDF
 * stylesheet and PDFReportTransformer. For other formats the template, config and transformer
 * methods return empty strings.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.manager.ApplianceManager;

import java.io.File;

public class VPConfigProvider implements IConfigProvider
{
    private int rptFormat;
    private String sessionID;
    private String outputLocation;
    
    public VPConfigProvider(int rptFormat, String outputLocation, String sessionID)
    {
        this.rptFormat = rptFormat;
        this.sessionID = sessionID;
        this.outputLocation = outputLocation;        
    }

    public int getApplianceType()
    {
        return ApplianceManager.FIREWALL;
    }

    public int getReportFormat()
    {
        // Out-of-range formats read as 0 here, but the switches below use the raw field. For
        // example, a format of 5 gives 0 here and also an empty template path.
        if (this.rptFormat > 2 || this.rptFormat < 0) return 0;
        else return rptFormat;
    }

    public String getSessionID()
    {
        return this.sessionID;
    }

    public String getChartLocation()
    {
        String loc;
        // Only null is tested, so an empty session ID still selects the Tomcat path.
        if (this.sessionID != null)
        {
            loc = ReportUtils.getInstallDir() + File.separator + 
                TOMCAT_FULL_CHARTS_PATH;
        }
        else
        {
            loc = ReportUtils.getInstallDir() + File.separator + 
                VP_FULL_CHARTS_PATH;
            File chartDir = new File(loc);

            // The chart directory is created only on the VP path. mkdir creates just the last
            // directory level.
            if (chartDir.exists() == false)
            {
                chartDir.mkdir();
            }
        }
        return loc;
    }

    public String getOutputLocation()
    {
        String loc;
        // A null or empty output location falls back to the reports directory, which PDF and XML
        // transformers then treat as a directory to hold a uniquely named file.
        if (this.outputLocation != null && this.outputLocation.length() > 0)
        {
            loc = this.outputLocation;
        }
        else
        {
            loc = getReportsLocation();
        }
        return loc;
    }

    public String getReportsLocation()
    {
        String loc;
        if (this.sessionID != null)
        {
            loc = ReportUtils.getInstallDir() + File.separator + 
                TOMCAT_FULL_REPORTS_PATH;
        }
        else
        {
            loc = ReportUtils.getInstallDir() + File.separator + 
                VP_FULL_REPORTS_PATH;
        }
        return loc;
    }

    public String getXSLTemplate()
    {
        String loc = "";
        
        // For example, format 2 with no session gives the install directory, then
        // VP_FULL_REPORTS_PATH, then "creport.xsl".
        switch(this.rptFormat)
        {
            case 1:
                if (this.sessionID != null)
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        TOMCAT_FULL_REPORTS_PATH + File.separator + 
                        "creport-xml.xsl";
                }
                else
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        VP_FULL_REPORTS_PATH + File.separator + 
                        "creport-xml.xsl";
                }
                break;
                
            case 2:
                if (this.sessionID != null)
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        TOMCAT_FULL_REPORTS_PATH + File.separator + 
                        "creport.xsl";
                }
                else
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        VP_FULL_REPORTS_PATH + File.separator + 
                        "creport.xsl";                
                }
                break;                
            default:
        }
        return loc;
    }

    public String getTransformerConfig()
    {
        String loc = "";
        
        // Both formats read the same "userconfig.xml"; only the directory depends on the session
        // ID.
        switch(this.rptFormat)
        {
            case 1:
            case 2:
                if (this.sessionID != null)
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        TOMCAT_FULL_REPORTS_PATH + File.separator + 
                        "userconfig.xml";
                }
                else
                {
                    loc = ReportUtils.getInstallDir() + File.separator + 
                        VP_FULL_REPORTS_PATH + File.separator + 
                        "userconfig.xml";                
                }
                break;
                
            default:
        }
        return loc;
    }
    
    /**
     * These builder and factory class names are fixed and do not depend on the format or session.
     */
    public String getChartBuilder()
    {
        return "com.dalvivik.viewpoint.reportbuilder.BasicChartBuilder";
    }
    
    public String getDataSetFactory()
    {
        return "com.dalvivik.viewpoint.reportbuilder.VPDataSetFactory";
    }
    
    public String getDataSetXMLBuilder()
    {
        return "com.dalvivik.viewpoint.reportbuilder.BasicDataSetXMLBuilder";
    }
    
    /**
     * The returned name is a fully qualified class name; it is empty for any format other than 1
     * or 2.
     */
    public String getReportTransformer()
    {
        String clsName = ""; 
        switch(this.rptFormat)
        {
            case 2:
                clsName = "com.dalvivik.viewpoint.reportbuilder.PDFReportTransformer";
                break;
                
            case 1:
                clsName = "com.dalvivik.viewpoint.reportbuilder.XMLReportTransformer";
                break;
            
            default:
        }
        return clsName;
    }
}
