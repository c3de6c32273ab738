/*
 * Supplies the install-relative folders and the class names of the report parts. ReportBuilder
 * loads the factory, chart builder, XML builder and transformer by these names, with one new
 * instance for each use.
 */
package com.dalvivik.viewpoint.reportbuilder;

/**
 * Names the folders (relative to the install dir) and the classes that build one report.
 */
public interface IConfigProvider
{
    /** Chart images of scheduled reports; VPScheduleProcess empties it after each run. */
    public static final String VP_FULL_CHARTS_PATH = "Viewpoint/charts";

    public static final String TOMCAT_FULL_CHARTS_PATH = "Tomcat/webapps/sgms/charts";

    /** The templates (creport.xsl, creport-xml.xsl, userconfig.xml) and the font base. */
    public static final String VP_FULL_REPORTS_PATH = "Viewpoint/templates";

    public static final String TOMCAT_FULL_REPORTS_PATH = "Tomcat/webapps/sgms/reports";

    /** cover_logo.gif and footer_logo.gif. */
    public static final String VP_FULL_IMAGE_PATH = "Viewpoint/images";

    public int getApplianceType();

    public String getChartLocation();

    public String getOutputLocation();

    public String getReportsLocation();

    public String getXSLTemplate();

    public String getTransformerConfig();

    /**
     * Each of these four returns a fully qualified class name. ReportBuilder.newPart loads it
     * through a public (Map, IConfigProvider) constructor.
     */
    public String getChartBuilder();

    public String getDataSetFactory();

    public String getDataSetXMLBuilder();

    public String getReportTransformer();
}
