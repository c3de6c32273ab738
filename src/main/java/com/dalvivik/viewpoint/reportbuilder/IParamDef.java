/*
 * Holds only string constants and declares no methods of its own; because it extends the raw Map
 * interface, any class implementing it is also a Map. The constants form three groups: keys for
 * the report parameter map, element names for the report XML, and attribute names for that XML.
 * Lookups match the exact string value, not the constant name, so a map must hold the value shown.
 * For example, PDFReportTransformer checks for the value of USER_PASSWORD before it encrypts a
 * PDF.
 */
package com.dalvivik.viewpoint.reportbuilder;

import java.util.Map;

/**
 * 
 * This class is used as a dictionary for parameter names
 * 
 * 
 */

public interface IParamDef extends Map
{

    /**
     * The two report-ID keys have different values, so a map may hold either or both, and a lookup
     * of one never finds the other.
     */
    public static final String FIREWALL_REPORTS_IDSTR = "fireall_reports_idstr";

    public static final String FIREWALL_REPORTS_ID = "firewall_reports_id";

    public static final String FIREWALL_ID = "firewall_id";
    
    /**
     * The key stored in the map is "schedulefwid", not a string built from the constant's name;
     * code that fills the map must use the constant or this exact value.
     */
    public static final String FIREWALL_SERIAL = "schedulefwid";

    public static final String USE_WEBUSAGE_BS_SUMM_DATA = "useWebUsgBySiteRepSummData";

    /**
     * START_DATE and END_DATE are all lower case, while many neighbouring keys use mixed case;
     * since matching is exact, "startDate" would not be found.
     */
    public static final String START_DATE = "startdate";

    public static final String END_DATE = "enddate";

    public static final String DATA_IN_ORIGDB = "dataInOrigDB";

    public static final String USER_ID = "scheduleuserid";

    public static final String DOMAIN_ID = "scheduledomainid";

    public static final String VIEW_ID = "scheduleviewid";

    public static final String SCHEDULE_ID = "scheduleid";

    public static final String LEVEL = "schedulelevel";

    public static final String SCHED_REPORT_NAME = "scheduledReportName";

    public static final String REPORT_TYPE = "reportType";

    public static final String DOC_FORMAT = "docFormat";

    /**
     * PDFReportTransformer looks for this key with containsKey and casts its value to String, so
     * any value stored here must be a String or the cast fails at render time.
     */
    public static final String USER_PASSWORD = "userPassword";

    public static final String REPORT_DATE_ID = "ReportDateID";

    public static final String TEMPLATE_FILEDIR = "TemplateFileDir";

    public static final String SINGLE_FILE = "SingleFile";

    public static final String TYPE_OF_UNIT = "TypeOfUnit";

    /**
     * All scheduled-setting keys share the "user_setting_" prefix in their values, which keeps
     * them apart from the other parameter keys in the same map.
     */
    public static final String SCHED_SETTING_CHART_TYPE = "user_setting_chartType";

    public static final String SCHED_SETTING_DISPLAY_TYPE = "user_setting_displayType";

    public static final String SCHED_SETTING_NUM_TOP_SITES = "user_setting_num_topsites";

    public static final String SCHED_SETTING_NUM_TOP_USERS = "user_setting_num_topusers";

    public static final String SCHED_SETTING_NUM_SITES_BY_USERS = "user_setting_num_sitesbyusers";

    public static final String SCHED_SETTING_NUM_ITEMS = "user_setting_num_items";

    public static final String SCHED_SETTING_NUM_ENTRIES_PER_ITEM = "user_setting_num_entriesperitem";

    public static final String SCHED_SETTING_START_HOUR = "user_setting_startHour";

    public static final String SCHED_SETTING_END_HOUR = "user_setting_endHour";

    public static final String SCHED_SETTING_SITE_FILTER = "user_setting_siteFilter";

    public static final String SCHED_SETTING_USER_FILTER = "user_setting_userFilter";

    public static final String SCHED_SETTING_ENABLE_WHOLE_SEARCH = "user_setting_enableWholeSearch";

    public static final String SCHED_SETTING_SRC_INTERFACE = "user_setting_srcInterface";

    public static final String SCHED_SETTING_DST_INTERFACE = "user_setting_dstInterface";

    public static final String SCHED_SETTING_ENABLE_BIDIRECTIONAL = "user_setting_enableBidrectional";

    public static final String TEMP = "Temp";

    public static final String COVERPAGE = "CoverPage";

    public static final String SUMMARYPAGE = "SummaryPage";

    public static final String DETAILPAGE = "DetailPage";

    public static final String LOGO = "Logo";

    public static final String FOOTER_LOGO = "FooterLogo";

    public static final String TITLE = "Title";

    public static final String SUBTITLE = "Subtitle";

    public static final String DESCRIPTION = "Description";

    /**
     * FGCOLOR and BGCOLOR are parameter-map keys; the XML attributes for colour are the separate
     * constants ATTR_FGCOLOR and ATTR_BGCOLOR, whose values are "fg" and "bg".
     */
    public static final String FGCOLOR = "FGColor";

    public static final String BGCOLOR = "BGColor";

    /**
     * Both ID-list keys name the lists of report IDs that belong on the detail and summary pages.
     */
    public static final String DETAILRPT_ID_LIST = "DetailReportIDList";

    public static final String SUMMARYRPT_ID_LIST = "SummaryReportIDList";

    /**
     * Unlike the keys around it, this value is a display phrase and not a map key.
     */
    public static final String DETAILED_REPORT_HEADER = "records are shown as detailed information";

    // report xml names
    // root
    public static final String TAG_ROOT = "creport";

    // section types
    public static final String TAG_COVER_PAGE = "cover_page";

    public static final String TAG_SUMMARY_PAGE = "summary_page";

    public static final String TAG_DETAIL_PAGE = "detail_page";

    public static final String TAG_SUMMARY = "summary";

    public static final String TAG_DETAIL = "detail";

    public static final String TAG_LOGO = "logo";

    public static final String TAG_FOOTER_TIME = "footer_time";

    public static final String TAG_FOOTER_LOGO = "footer_logo";

    // section info fields
    public static final String TAG_REPORT_DATE = "report_date";

    /**
     * The locale, no-data text and decimal separator are report-wide fields, kept beside the date
     * in the section info.
     */
    public static final String TAG_REPORT_LOCALE = "report_locale";

    public static final String TAG_REPORT_NODATA = "report_nodata";

    public static final String TAG_REPORT_DECIMAL_SEPARATOR = "report_decimalseparator";

    public static final String TAG_TITLE = "title";

    public static final String TAG_SUBTITLE = "subtitle";

    public static final String TAG_DESCRIPTION = "description";

    // report parts
    public static final String TAG_REPORT = "report";

    /**
     * The metaInfo element is nested inside the metaInfoGroup element, and the column element is
     * nested inside columnGroup, matching the grouping of the names.
     */
    public static final String TAG_METAINFO_GRP = "metaInfoGroup";

    public static final String TAG_METAINFO = "metaInfo";

    public static final String TAG_TABLE = "table";

    public static final String TAG_TABLE_COLUMN_GRP = "columnGroup";

    public static final String TAG_TABLE_COLUMN = "column";

    public static final String TAG_ROW_GROUP = "rowGroup";

    public static final String TAG_ROW = "row";

    public static final String TAG_CELL = "cell";

    public static final String TAG_CHART = "chart";

    public static final String TAG_TOTAL = "total";

    public static final String TAG_SUBTABLE = "subtable";

    // report general attribute names
    public static final String ATTR_ID = "id";

    public static final String ATTR_NAME = "name";

    public static final String ATTR_SIZE = "size";

    public static final String ATTR_REF = "ref";

    public static final String ATTR_SRC = "src";

    public static final String ATTR_FGCOLOR = "fg";

    public static final String ATTR_BGCOLOR = "bg";

    // report specific attribute names
    public static final String ATTR_BROWSETIMETOTAL = "browsetimetotal";

    /**
     * Report-specific attributes apply to particular reports, unlike the general attributes id,
     * name, size, ref, src, fg and bg above.
     */
    public static final String ATTR_TABLEHEADING = "tableHeading";
}
