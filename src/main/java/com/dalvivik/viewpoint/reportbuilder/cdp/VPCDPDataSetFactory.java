/*
 * Builds the four CDP report data sets from the request parameters in the inherited paramMap and
 * hands every other report id to the parent factory. createDataSet decodes the unit serial,
 * resolves it to a params id and reads the date range. It then sends capacity reports through
 * getCapacity, which queries the database directly using the inherited dbPool and dbPrefix, and
 * sends top-N reports through CDPTopSummaryDAO. The rows always come back wrapped in a CDPDataSet
 * keyed by the same id, so the column names fit the kind of model object in the list.
 */
package com.dalvivik.viewpoint.reportbuilder.cdp;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.dao.CDPTopSummaryDAO;
import com.dalvivik.viewpoint.cdp.model.CDPStatusOvertime;
import com.dalvivik.viewpoint.cdp.model.CDPStatusSummary;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.reportbuilder.BasicDataSetMetaInfo;
import com.dalvivik.viewpoint.reportbuilder.IConfigProvider;
import com.dalvivik.viewpoint.reportbuilder.IDataSet;
import com.dalvivik.viewpoint.reportbuilder.IParamDef;
import com.dalvivik.viewpoint.reportbuilder.VPDataSetFactory;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Data sets of a CDP unit's scheduled report, for the unit of "schedulefwid" and the schedule's
 * dates: 4011 the unit's capacity (used and total) on the last day, 4012 its capacity per day,
 * 4021 the top agents and 4022 the top file types by backup size (CDPTopSummaryDAO). Other ids are
 * VPDataSetFactory's.
 */
public class VPCDPDataSetFactory extends VPDataSetFactory
{
    public VPCDPDataSetFactory(Map paramMap, IConfigProvider config)
    {
        super(paramMap, config);
    }

    public String getReportName(int reportId)
    {
        switch (reportId)
        {
            case 4011: return "CDP Capacity";
            case 4012: return "CDP Capacity Over Time";
            case 4021: return "CDP Top Agents";
            case 4022: return "CDP Top File Types";
            default: return super.getReportName(reportId);
        }
    }

    public IDataSet createDataSet(int reportId) throws Exception
    {
        // These four ids must match the cases in getReportName and in CDPDataSet's column switch.
        // Any other id never reaches the CDP lookups below.
        if (reportId != 4011 && reportId != 4012 && reportId != 4021 && reportId != 4022)
        {
            return super.createDataSet(reportId);
        }

        // The serial arrives URL-encoded and is decoded as UTF-8 before the unit lookup, which
        // turns it into the params id that every query below filters on.
        String serial = URLDecoder.decode((String) paramMap.get(IParamDef.FIREWALL_SERIAL), "UTF-8");
        String paramsId = UtilDAO.getInstance().getApplianceUnitID(serial);
        Date start = parseDate((String) paramMap.get(IParamDef.START_DATE));
        Date end = parseDate((String) paramMap.get(IParamDef.END_DATE));
        // With no end date the report covers only the start day: end is set to start, so
        // getCapacity's range holds just that one day.
        boolean singleDay = end == null;
        if (singleDay) end = start;
        String reportDateId = (String) paramMap.get(IParamDef.REPORT_DATE_ID);
        CDPTopSummaryDAO dao = CDPTopSummaryDAO.getInstance();
        SGMSUtil.debugOut("VPCDPDataSetFactory:createDataSet(" + reportId + ") - unit " + paramsId + " from " + start + " to " + end + "\n", 3);

        List rows;
        switch (reportId)
        {
            case 4011:
                rows = getCapacity(paramsId, start, end, false);
                break;
            case 4012:
                rows = getCapacity(paramsId, start, end, true);
                break;
            case 4021:
                // For a single day with a known report date id, the DAO is queried by that id
                // instead of by the date range. Long.valueOf throws NumberFormatException if the
                // id is not numeric.
                rows = (singleDay && reportDateId != null) ? dao.getTopAgents(Long.valueOf(reportDateId), paramsId)
                    : dao.getTopAgents(start, end, paramsId);
                break;
            // The guard above leaves only 4022 at this point, so the default branch is the
            // top-file-types report.
            default:
                rows = (singleDay && reportDateId != null) ? dao.getTopFileTypes(Long.valueOf(reportDateId), paramsId)
                    : dao.getTopFileTypes(start, end, paramsId);
                break;
        }
        // The id goes back as a string so that CDPDataSet chooses column names that match these
        // rows.
        return new CDPDataSet(String.valueOf(reportId), rows, new BasicDataSetMetaInfo());
    }

    /**
     * The unit's VPCDP_APPL_DAILY_STATUS rows from start to end, both included: one
     * CDPStatusOvertime per day, or one CDPStatusSummary of the last day.
     */
    private List getCapacity(String paramsId, Date start, Date end, boolean overTime) throws SQLException
    {
        List rows = new ArrayList();
        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            conn = dbPool.requestConnection();
            // Each table name gets dbPrefix. The LEFT JOIN keeps a day even when the unit has no
            // VPCDP_APPLIANCES row, and the name is then null. Ascending order gives the per-day
            // series oldest first. Descending order puts the latest day in the range first for the
            // summary.
            ps = conn.prepareStatement("SELECT rd.report_date, s.used_capacity, s.total_capacity, a.name FROM "
                + dbPrefix + "VPCDP_APPL_DAILY_STATUS s JOIN " + dbPrefix + "VPCDP_APPL_DTS d ON s.appl_dts_id = d.id JOIN "
                + dbPrefix + "VP_REPORT_DATES rd ON d.report_date_id = rd.id LEFT JOIN "
                + dbPrefix + "VPCDP_APPLIANCES a ON a.params_id = d.params_id "
                + "WHERE d.params_id = ? AND rd.report_date >= ? AND rd.report_date <= ? ORDER BY rd.report_date "
                + (overTime ? "ASC" : "DESC"));
            ps.setString(1, paramsId);
            // Both bounds are bound as SQL dates, and the query compares with >= and <=, so the
            // start and end days are both included.
            ps.setDate(2, new java.sql.Date(start.getTime()));
            ps.setDate(3, new java.sql.Date(end.getTime()));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                if (overTime)
                {
                    CDPStatusOvertime day = new CDPStatusOvertime();
                    day.setDate(rs.getDate(1));
                    day.setUsedSize(rs.getLong(2));
                    day.setTotalSize(rs.getLong(3));
                    rows.add(day);
                }
                else
                {
                    CDPStatusSummary unit = new CDPStatusSummary();
                    // When the appliance has no name, the params id stands in as the unit name.
                    unit.setUnitName(rs.getString(4) == null ? paramsId : rs.getString(4));
                    unit.setUsedSize(rs.getLong(2));
                    unit.setTotalSize(rs.getLong(3));
                    unit.setUnitId(paramsId);
                    rows.add(unit);
                    // The summary keeps only the first row, which is the latest day because of the
                    // DESC order. If no day has data, the list stays empty in both modes.
                    break;
                }
            }
        }
        catch (SQLException e)
        {
            // The failure is passed to the pool along with its connection and logged, then
            // rethrown so createDataSet fails instead of returning a partial data set.
            dbPool.sendError(conn, e);
            ViewpointUtil.logError(e, "Exception for unit " + paramsId, "getCapacity", "VPCDPDataSetFactory");
            throw e;
        }
        finally
        {
            if (ps != null)
            {
                // A failure to close is ignored so that it cannot hide the rows already read or
                // the exception being rethrown.
                try { ps.close(); } catch (SQLException e) { }
            }
            if (conn != null)
            {
                // The finally block returns the connection to the pool on every path, whether the
                // query succeeds or fails.
                dbPool.freeConnection(conn);
            }
        }
        return rows;
    }
}
