/*
 * buildQueries picks the summary-table family of the report's base id and filters it by the ids
 * that getFirewallReportIDs resolves. It also stores hints in the meta info, which buildDataSet
 * reads to choose ServicesDataSet or BasicDataSet. A second query, when one is returned, is run
 * once per main record by buildSubDataSet, which substitutes that record's summary row ids or its
 * first value. An empty query list means the schedule has no data for the report.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ReportDataManagementUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The data of the scheduled reports, read from the summary tables the summarizers write. A report
 * id selects its family (the tables of ViewpointManager's retention lists); an over-time screen
 * reads the rows of its summary report (ViewpointUtil.fetchAssociatedRepIDs) per report date.
 * The rows are those of the schedule's unit (firewall_id; a group or view schedule reads all
 * units) for its day (ReportDateID) or its dates (startdate, enddate); of a unit's daily file, only
 * the VP_FIREWALL_REPORTS ids the scheduler found for it (FIREWALL_REPORTS_IDSTR).
 */
public class VPDataSetFactory extends AbstractDataSetFactory
{
    /**
     * Report ids grouped by the summary table that holds them; a base id found in none of these
     * lists yields no queries.
     */
    private static final int[] HOURLY = {10, 70, 120, 170, 200, 320, 510, 230, 260, 610, 655, 659, 950, 980};
    private static final int[] SERVICE = {60, 515};
    private static final int[] TOP = {30, 180, 210, 330, 130, 140, 150, 80, 90, 100};
    private static final int[] BY_SITE = {103};
    private static final int[] BY_CATEGORY = {240, 955, 620, 985};
    private static final int[] LOGIN = {290, 300, 310};
    private static final int[] BY_POLICY = {500};
    private static final int[] TOP_REPORT = {105, 155};
    /** Top reports whose records have a second level: the sites of a user, the users of a site. */
    private static final int[] WITH_DETAIL = {100, 150, 103};
    /** The top sites report: its second level is the URLs of the site (VP_SITE_DETAIL). */
    private static final int TOP_SITES = 80;
    /** The schedule level (IParamDef.LEVEL) of a unit's schedule; 1 and 2 are views and groups. */
    private static final String UNIT_LEVEL = "3";

    /**
     * Pairs of id and display name, which getReportName reads two at a time.
     */
    private static final String[] NAMES = {
        "10", "Bandwidth Summary", "30", "Bandwidth Top Users", "40", "Bandwidth Over Time", "60", "Services Summary",
        "70", "Web Usage Summary", "80", "Web Usage Top Sites", "90", "Web Usage Top Users", "100", "Web Usage Sites By User",
        "103", "Web Usage Users By Site", "105", "Web Usage Sites By Category", "110", "Web Usage Over Time",
        "120", "Web Filter Summary", "130", "Web Filter Top Sites", "140", "Web Filter Top Users",
        "150", "Web Filter Sites By User", "153", "Web Filter Users By Site", "155", "Web Filter Sites By Category",
        "160", "Web Filter Over Time", "170", "FTP Usage Summary", "180", "FTP Usage Top Users", "190", "FTP Usage Over Time",
        "200", "Mail Usage Summary", "210", "Mail Usage Top Users", "220", "Mail Usage Over Time", "230", "Attacks Summary",
        "240", "Attacks By Category", "260", "Attacks Exceptions", "270", "Attacks Over Time",
        "280", "Attacks Exceptions Over Time", "290", "Authentication User Logins", "300", "Authentication Admin Logins",
        "310", "Authentication Failed Logins", "320", "VPN Usage Summary", "330", "VPN Usage Top Users",
        "340", "VPN Usage Over Time", "350", "Bandwidth Top Users Over Time", "360", "Web Usage Top Sites Over Time",
        "370", "Web Usage Top Users Over Time", "380", "Web Usage By Users Over Time",
        "385", "Web Usage Sites By Category Over Time", "390", "Web Filter Top Sites Over Time",
        "400", "Web Filter Top Users Over Time", "410", "Web Filter By Users Over Time",
        "415", "Web Filter Sites By Category Over Time", "420", "FTP Usage Top Users Over Time",
        "430", "Mail Usage Top Users Over Time", "440", "VPN Usage Top Users Over Time", "450", "Attacks By Category Over Time",
        "500", "VPN Usage By Policy", "505", "VPN Usage By Policy Over Time", "510", "VPN Hourly Usage By Policy",
        "515", "VPN Usage By Service", "610", "Intrusion Summary", "620", "Intrusions By Category",
        "630", "Intrusions By Category Over Time", "635", "Intrusions Over Time", "655", "Up Down Status Summary",
        "657", "Up Down Status Over Time", "659", "Down Status Summary", "661", "Down Status Over Time",
        "950", "Virus Attacks Summary", "955", "Virus Attacks Top Viruses", "965", "Virus Attacks Over Time",
        "970", "Virus Attacks Top Viruses Over Time", "980", "Spyware Summary", "985", "Spyware Top Categories",
        "995", "Spyware Over Time", "1000", "Spyware Top Categories Over Time", "1101", "ECM Daily Totals",
        "1102", "ECM Over Time", "1103", "ECM Outdated Definitions", "1104", "ECM Top Hazards"};

    public VPDataSetFactory(Map paramMap, IConfigProvider config)
    {
        super(paramMap, config);
    }

    /** The display name of a report id, e.g. 10 gives "Bandwidth Summary". */
    public String getReportName(int reportId)
    {
        // A linear scan over the pairs: 10 matches index 0 and returns index 1, while an unknown
        // id such as 7 gives "Report 7".
        for (int i = 0; i < NAMES.length; i += 2)
        {
            if (NAMES[i].equals(String.valueOf(reportId))) return NAMES[i + 1];
        }
        return "Report " + reportId;
    }

    /**
     * Whether the report belongs in the file being built: a unit's daily file of one report (its
     * FIREWALL_REPORTS_IDSTR has no "<screen>-" groups) holds only the report of its ids.
     */
    public boolean isInFile(int reportId)
    {
        String fileIds = (String) paramMap.get(IParamDef.FIREWALL_REPORTS_IDSTR);
        // The result is true unless all of these narrow the file: a unit schedule, a list without
        // ':', and no ids for the base report. E.g. level "3" with "5,6" keeps report 10 only if 5
        // or 6 belongs to 10's base report on the schedule's unit and dates, whereas
        // "10-5,6:30-7:" contains ':' and keeps every report.
        return fileIds == null || fileIds.indexOf(':') >= 0 || !UNIT_LEVEL.equals(paramMap.get(IParamDef.LEVEL))
            || getFirewallReportIDs(Integer.parseInt(ViewpointUtil.fetchAssociatedRepIDs(String.valueOf(reportId))), paramMap).length() > 0;
    }

    protected List<String> buildQueries(int reportId, Map<String, String> paramMap, IDataSetMetaInfo paramHolder)
    {
        List<String> queries = new ArrayList<String>();
        // base is the mapped summary id, and overTime is set only when it differs from the
        // requested id.
        int base = Integer.parseInt(ViewpointUtil.fetchAssociatedRepIDs(String.valueOf(reportId)));
        boolean overTime = base != reportId;

        // DATA_IN_ORIGDB "0" switches the data tables to the archive prefix; any other value,
        // including none, keeps dbPrefix.
        String tablePrefix = "0".equals(paramMap.get(IParamDef.DATA_IN_ORIGDB)) ? ReportDataManagementUtil.getArchiveDBTablePrefix() : dbPrefix;
        String ids = getFirewallReportIDs(base, paramMap);
        // No matching summary rows means no queries at all, returned before any table is chosen.
        if (ids.length() == 0)
        {
            SGMSUtil.debugOut("VPDataSetFactory:buildQueries(" + reportId + ") - no summary rows for the schedule's unit and dates\n", 2);
            return queries;
        }
        // The id list holds only numbers read with getLong and joined with commas, and it is
        // spliced straight into the SQL.
        String where = " WHERE s.firewall_report_id IN (" + ids + ")";

        String table;
        // The over-time query below reuses events and bytes, so a branch that changes them changes
        // that query too; BY_CATEGORY and LOGIN drop bytes.
        String events = "SUM(s.events) AS Events";
        String bytes = ", SUM(s.bytes) AS Bytes";
        String main;
        String sub = null;
        if (in(base, HOURLY))
        {
            table = "VP_HOURLY_SUMMARY";
            // ORDER BY 1 sorts by the grouped column, here the hour.
            main = "SELECT s.host_ip AS Hour, " + events + bytes + " FROM " + tablePrefix + table + " s" + where + " GROUP BY s.host_ip ORDER BY 1";
        }
        else if (in(base, SERVICE))
        {
            table = "VP_SERVICE_SUMMARY";
            // ORDER BY 3 DESC, 2 DESC ranks by bytes first, then by events.
            main = "SELECT s.host_ip AS Service, " + events + bytes + " FROM " + tablePrefix + table + " s" + where + " GROUP BY s.host_ip ORDER BY 3 DESC, 2 DESC";
            // Only this branch sets column types, which makes buildDataSet return a
            // ServicesDataSet. The three names match getString and getLong of
            // JDBCToJavaTypeConverter, one for each selected column.
            paramHolder.setMetaInfo("COLUMN_DATATYPES", Arrays.asList("getString", "getLong", "getLong"));
        }
        else if (in(base, TOP) || in(base, BY_SITE))
        {
            table = in(base, TOP) ? "VP_TOP_SUMMARY" : "VP_BY_SITE_SUMMARY";
            String detail = in(base, TOP) ? "VP_TOP_DETAIL" : "VP_BY_SITE_DETAIL";
            // GROUP_CONCAT gathers each name's summary row ids into the reference column that
            // buildSubDataSet substitutes for {refs}.
            main = "SELECT s.host_ip AS Name, " + events + bytes + ", GROUP_CONCAT(s.id) AS " + BasicDataSet.REF_COLUMN
                + " FROM " + tablePrefix + table + " s" + where + " GROUP BY s.host_ip ORDER BY 3 DESC, 2 DESC";
            // Top sites binds the site name through "?" instead; the other WITH_DETAIL ids use
            // {refs}, and the remaining top ids get no sub query.
            if (base == TOP_SITES)
            {
                sub = "SELECT d.full_url AS URL, SUM(d.hits) AS Hits FROM " + tablePrefix + "VP_SITE_DETAIL d WHERE d.firewall_report_id IN ("
                    + ids + ") AND d.dst_host = ? GROUP BY d.full_url ORDER BY 2 DESC";
            }
            else if (in(base, WITH_DETAIL))
            {
                sub = "SELECT d.host_ip AS Name, SUM(d.events) AS Events, SUM(d.bytes) AS Bytes FROM " + tablePrefix + detail
                    + " d WHERE d.top_summary_id IN ({refs}) GROUP BY d.host_ip ORDER BY 3 DESC, 2 DESC";
            }
            // The ranked families cap the shown records at the schedule's item count.
            setRetrieveRecords(paramHolder, paramMap);
        }
        else if (in(base, BY_CATEGORY))
        {
            table = "VP_BY_CATEGORY_SUMMARY";
            // This table's count column is event, not events.
            events = "SUM(s.event) AS Events";
            bytes = "";
            main = "SELECT s.category AS Category, s.msg_text AS Message, " + events + " FROM " + tablePrefix + table + " s" + where
                + " GROUP BY s.category, s.msg_text ORDER BY 3 DESC";
            setRetrieveRecords(paramHolder, paramMap);
        }
        else if (in(base, LOGIN))
        {
            table = "VP_LOGIN_SUMMARY";
            events = "SUM(s.events) AS Logins";
            bytes = "";
            main = "SELECT s.host_ip AS User, " + events + " FROM " + tablePrefix + table + " s" + where + " GROUP BY s.host_ip ORDER BY 2 DESC";
            setRetrieveRecords(paramHolder, paramMap);
        }
        else if (in(base, BY_POLICY))
        {
            table = "VP_BY_POLICY_SUMMARY";
            main = "SELECT s.host_ip AS Policy, " + events + bytes + " FROM " + tablePrefix + table + " s" + where + " GROUP BY s.host_ip ORDER BY 3 DESC, 2 DESC";
        }
        else if (in(base, TOP_REPORT))
        {
            table = "VP_TOP_REPORT_SUMMARY";
            main = "SELECT s.category_name AS Category, " + events + bytes + " FROM " + tablePrefix + table + " s" + where
                + " GROUP BY s.category_name ORDER BY 3 DESC, 2 DESC";
            setRetrieveRecords(paramHolder, paramMap);
        }
        else
        {
            SGMSUtil.debugOut("VPDataSetFactory:buildQueries(" + reportId + ") - no summary table holds this report\n", 2);
            return queries;
        }

        // An over-time report reuses only the table and the column expressions. It drops the
        // ranking cap, the column types and any sub query, then joins the report dates so that
        // each day gets its own total.
        if (overTime)
        {
            // the summary report's totals per report date
            paramHolder.setMetaInfo("RETRIEVE RECORDS", null);
            paramHolder.setMetaInfo("COLUMN_DATATYPES", null);
            main = "SELECT rd.report_date AS Date, " + events + bytes + " FROM " + tablePrefix + table + " s, " + tablePrefix + "VP_FIREWALL_REPORTS fr, "
                + tablePrefix + "VP_REPORT_DATES rd" + where + " AND s.firewall_report_id = fr.id AND fr.report_date_id = rd.id"
                + " GROUP BY rd.report_date ORDER BY 1";
            sub = null;
        }
        // The main query comes first; a sub query, if there is one, is always second.
        queries.add(main);
        if (sub != null) queries.add(sub);
        return queries;
    }

    protected IDataSet buildDataSet(int reportId, ResultSet resultSet, IDataSetMetaInfo paramHolder) throws Exception
    {
        // The column-type hint decides the data set class; only the services branch sets it, and
        // the over-time step clears it.
        if (paramHolder.getMetaInfo("COLUMN_DATATYPES") != null)
        {
            return new ServicesDataSet(String.valueOf(reportId), null, resultSet, paramHolder, false);
        }
        return new BasicDataSet(String.valueOf(reportId), resultSet, paramHolder);
    }

    /** App-firewall and endpoint-security reports: none of the summary tables read here holds them. */
    protected IDataSet buildDataSet(int reportId, IDataSetMetaInfo paramHolder) throws Exception
    {
        if (ViewpointUtil.isECMReport(reportId)) return new ECMDataSet(String.valueOf(reportId), paramMap, paramHolder);
        // Any other id without a result set gets an empty BasicDataSet built from null.
        return new BasicDataSet(String.valueOf(reportId), null, paramHolder);
    }

    /**
     * One sub data set per record: the query's "{refs}" takes the record's summary row ids, its
     * "?" the record's first value.
     */
    protected IDataSet[] buildSubDataSet(int reportId, IDataSet mainDataSet, String query) throws Exception
    {
        // One slot for each main record, filled in record order.
        IDataSet[] subSets = new IDataSet[mainDataSet.getRecordSize()];
        // Each sub query returns at most this many rows, or 5 when the setting is unset or not
        // positive.
        int perItem = getSetting(paramMap, IParamDef.SCHED_SETTING_NUM_ENTRIES_PER_ITEM, 5);
        // One pooled connection serves every record and is freed in finally, even when a query
        // fails.
        Connection conn = dbPool.requestConnection();
        try
        {
            for (int i = 0; i < subSets.length; i++)
            {
                // Refs come only from a BasicDataSet. Null, or anything other than digits and
                // commas, becomes "0", so only numbers enter the SQL text; e.g. refs "12,15" turn
                // {refs} into "12,15".
                String refs = mainDataSet instanceof BasicDataSet ? ((BasicDataSet) mainDataSet).getRowRef(i) : null;
                if (refs == null || !refs.matches("[0-9,]+")) refs = "0";
                String sql = query.replace("{refs}", refs);
                try (PreparedStatement ps = conn.prepareStatement(sql))
                {
                    // Only the top-sites sub query has a "?", and it takes the record's first
                    // value, which is the site name.
                    if (sql.indexOf('?') >= 0)
                    {
                        ps.setString(1, String.valueOf(((List) mainDataSet.getRecords().get(i)).get(0)));
                    }
                    ps.setMaxRows(perItem);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        // A sub data set's id is the main id, "_" and the record index, e.g.
                        // "80_0". It is built inside the try, so the result set is consumed before
                        // it closes.
                        subSets[i] = new BasicDataSet(mainDataSet.getID() + "_" + i, rs, new BasicDataSetMetaInfo());
                    }
                }
            }
        }
        finally
        {
            dbPool.freeConnection(conn);
        }
        return subSets;
    }

    /**
     * The VP_FIREWALL_REPORTS ids (comma list) of a report id for the schedule's unit and dates;
     * "" when there are none. A unit schedule reads only its unit, and of a daily one only the ids
     * the scheduler handed on ("5,6", or "10-5,6:30-7:" for one file of screens 10 and 30).
     */
    private String getFirewallReportIDs(int reportId, Map<String, String> params)
    {
        // Only a unit schedule (level "3") limits the rows to the scheduler's ids; groups and
        // views pass none.
        boolean unit = UNIT_LEVEL.equals(params.get(IParamDef.LEVEL));
        String fileIds = unit ? params.get(IParamDef.FIREWALL_REPORTS_IDSTR) : null;
        int firewallId = parseInt(params.get(IParamDef.FIREWALL_ID), -1);
        // With no usable firewall_id, the URL-decoded serial is tried instead; a failed lookup
        // leaves -1.
        if (firewallId <= 0 && params.get(IParamDef.FIREWALL_SERIAL) != null)
        {
            try
            {
                firewallId = ViewpointUtil.getFirewallIDFromSerialNumber(URLDecoder.decode(params.get(IParamDef.FIREWALL_SERIAL), "UTF-8"));
            }
            catch (Exception e)
            {
                firewallId = -1;
            }
        }
        int reportDateId = parseInt(params.get(IParamDef.REPORT_DATE_ID), 0);
        Date start = parseDate(params.get(IParamDef.START_DATE));
        Date end = parseDate(params.get(IParamDef.END_DATE));
        // A missing end date means the single start day.
        if (end == null) end = start;

        StringBuilder sql = new StringBuilder("SELECT fr.id FROM " + dbPrefix + "VP_FIREWALL_REPORTS fr, " + dbPrefix
            + "VP_REPORT_DATES rd WHERE fr.report_date_id = rd.id AND fr.report_id = ?");
        // With no unit id, a unit schedule reads nothing, while a group or view reads all units.
        if (firewallId > 0) sql.append(" AND fr.firewall_id = ?");
        else if (unit) return "";
        if (fileIds != null) sql.append(" AND FIND_IN_SET(fr.id, ?) > 0");
        // ReportDateID takes precedence over the dates; with neither, nothing is read.
        if (reportDateId > 0) sql.append(" AND rd.id = ?");
        else if (start != null) sql.append(" AND rd.report_date BETWEEN ? AND ?");
        else return "";

        StringBuilder ids = new StringBuilder();
        Connection conn = dbPool.requestConnection();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString()))
        {
            int i = 1;
            ps.setInt(i++, reportId);
            if (firewallId > 0) ps.setInt(i++, firewallId);
            // Screen prefixes are stripped and the groups joined: "10-5,6:30-7:" becomes "5,6,7,"
            // for FIND_IN_SET, while plain "5,6" stays as it is.
            if (fileIds != null) ps.setString(i++, fileIds.replaceAll("\\d+-", "").replace(':', ','));
            if (reportDateId > 0)
            {
                ps.setInt(i++, reportDateId);
            }
            else
            {
                // Both dates are bound as SQL dates, and BETWEEN includes both end days.
                ps.setDate(i++, new java.sql.Date(start.getTime()));
                ps.setDate(i++, new java.sql.Date(end.getTime()));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    // The ids are joined with commas, e.g. 5, 6 and 7 give "5,6,7".
                    if (ids.length() > 0) ids.append(",");
                    ids.append(rs.getLong(1));
                }
            }
        }
        catch (Exception e)
        {
            // On failure, whatever ids were gathered so far are returned, often none, so callers
            // see a failure as no data.
            ViewpointUtil.logError(e, e.getMessage(), "getFirewallReportIDs", "VPDataSetFactory");
        }
        finally
        {
            dbPool.freeConnection(conn);
        }
        return ids.toString();
    }

    /** The ranked reports show the schedule's number of items (10 when it has none). */
    private void setRetrieveRecords(IDataSetMetaInfo paramHolder, Map<String, String> params)
    {
        paramHolder.setMetaInfo("RETRIEVE RECORDS", String.valueOf(getSetting(params, IParamDef.SCHED_SETTING_NUM_ITEMS, 10)));
    }

    private static int getSetting(Map params, String key, int def)
    {
        // A null, unparseable, zero or negative setting gives the default.
        int value = parseInt((String) params.get(key), def);
        return value > 0 ? value : def;
    }

    private static int parseInt(String value, int def)
    {
        try
        {
            // Null throws inside the try and so also gives the default; surrounding spaces are
            // trimmed.
            return Integer.parseInt(value.trim());
        }
        catch (Exception e)
        {
            return def;
        }
    }

    /** A date as the scheduler passes it: "yyyy-MM-dd", "MM-dd-yyyy" or "MM/dd/yyyy". */
    protected static Date parseDate(String value)
    {
        if (value == null || value.trim().length() == 0) return null;
        String v = value.trim();
        // Four leading digits pick yyyy-MM-dd. Otherwise a slash after the first character picks
        // MM/dd/yyyy, and anything else is tried as MM-dd-yyyy.
        String pattern = v.matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? "yyyy-MM-dd" : (v.indexOf('/') > 0 ? "MM/dd/yyyy" : "MM-dd-yyyy");
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 and returns null instead
            // of rolling the date over.
            sdf.setLenient(false);
            return sdf.parse(v);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static boolean in(int id, int[] ids)
    {
        // A linear search over the short id lists.
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[i] == id) return true;
        }
        return false;
    }
}
