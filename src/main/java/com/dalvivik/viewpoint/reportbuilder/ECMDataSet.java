/*
 * buildData runs once, from the constructor. It parses the report id from the data set id and
 * picks the column keys for that report. It then reads every service type and appends one record
 * per row returned for it, so records come grouped by service type in id order. buildRecord fills
 * each record in the same column order as the keys, with counts as numbers and dates as text. The
 * XML builder therefore totals the detections, and the chart builder picks the Detections column
 * as the value.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.ecm.dao.VpECMTopHazardsDAO;
import com.dalvivik.viewpoint.ecm.model.ECMAgentService;
import com.dalvivik.viewpoint.ecm.model.ECMDailyTotal;
import com.dalvivik.viewpoint.ecm.model.ECMRequest;
import com.dalvivik.viewpoint.ecm.model.ECMSummary;
import com.dalvivik.viewpoint.ecm.model.ECMTopHazard;
import com.dalvivik.viewpoint.ecm.service.ECMSummaryService;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ECM report of a schedule, for each ECM service type in VPECM_SERVICE_TYPES: 1101 the day's
 * detections per agent (per unit for a group), 1102 the detections per day, 1103 the agents whose
 * definitions are older than the unit's forced update, 1104 the top hazards. The request is built
 * from the schedule's parameters (schedulefwid, schedulelevel, startdate, enddate, user, view and
 * domain). 1105 and 1106 need a hazard or an agent that a schedule does not carry: no rows.
 */
public class ECMDataSet extends AbstractDataSet
{
    public ECMDataSet(String dataSetID, Map params, IDataSetMetaInfo metaInfo) throws Exception
    {
        super(dataSetID, null, params, metaInfo);
    }

    protected void buildData(String dataSetID, Object data, IDataSetMetaInfo metaInfo) throws Exception
    {
        Map params = (Map) data;
        // A data set id that is not a number throws NumberFormatException out of the constructor.
        int reportId = Integer.parseInt(dataSetID);
        // URLDecoder.decode throws NullPointerException when the serial is missing.
        String node = URLDecoder.decode((String) params.get(IParamDef.FIREWALL_SERIAL), "UTF-8");
        String level = (String) params.get(IParamDef.LEVEL);
        // A missing level is treated like "3" and takes the unit path, with per-agent rows for
        // 1101.
        boolean unit = level == null || level.equals("3");
        // May be null; each request then ends on its start date, giving a one-day range.
        Date end = VPDataSetFactory.parseDate((String) params.get(IParamDef.END_DATE));

        // The readers look report dates and unit days up in UtilDAO's caches only; the summarizer
        // adds them from its own process.
        UtilDAO.getInstance().reloadReportDates();
        UtilDAO.getInstance().reloadApplDts();

        switch (reportId)
        {
            case 1101:
                // Unit rows show one agent each and group rows one unit each. These lists must
                // match the value order in buildRecord.
                keys.addAll(unit ? Arrays.asList("Service", "Agent", "ECM Version", "Definitions Updated", "Detections", "Users")
                    : Arrays.asList("Service", "Unit", "Detections"));
                break;
            case 1102:
                keys.addAll(Arrays.asList("Service", "Date", "Detections"));
                break;
            case 1103:
                keys.addAll(Arrays.asList("Service", "Agent", "ECM Version", "Definitions Updated"));
                break;
            case 1104:
                keys.addAll(Arrays.asList("Service", "Hazard", "Detections"));
                break;
            default:
                // Returns before service types are read, so no database query is made.
                return;
        }

        for (Map.Entry<Long, String> type : getServiceTypes().entrySet())
        {
            ECMRequest request = new ECMRequest();
            // For a unit the serial is turned into its unit id; for a group the decoded value is
            // used as it is.
            request.setNodeID(unit ? UtilDAO.getInstance().getApplianceUnitID(node) : node);
            request.setUser((String) params.get(IParamDef.USER_ID));
            request.setViewID((String) params.get(IParamDef.VIEW_ID));
            request.setLevel(level);
            request.setDomainID((String) params.get(IParamDef.DOMAIN_ID));
            request.setServiceTypeId(type.getKey());
            // The over-time reader moves the start calendar, so each request gets its own.
            Calendar startDate = Calendar.getInstance();
            // The start date is required, because Calendar.setTime throws NullPointerException for
            // a null Date.
            startDate.setTime(VPDataSetFactory.parseDate((String) params.get(IParamDef.START_DATE)));
            Calendar endDate = Calendar.getInstance();
            // Without an end date the range is the start day only, so 1102 still passes
            // ECMRequest.isComplete.
            endDate.setTime(end == null ? startDate.getTime() : end);
            request.setStartDate(startDate);
            request.setEndDate(endDate);
            SGMSUtil.debugOut("ECMDataSet:buildData(" + reportId + ") - " + request + "\n", 3);

            ECMSummaryService service = ECMSummaryService.getInstance();
            List rows;
            switch (reportId)
            {
                case 1101:
                    // Unit requests read per-agent summaries and group requests read per-unit
                    // daily totals; buildRecord casts each accordingly.
                    rows = unit ? service.getDailyTotalsUnit(request) : service.getDailyTotalsGroup(request);
                    break;
                case 1102:
                    rows = unit ? service.getOvertimeSummaryUnit(request) : service.getOvertimeSummaryGroup(request);
                    break;
                case 1103:
                    rows = service.getUtmExceptionList(request);
                    break;
                default:
                    // Only 1104 reaches this branch, because the key switch already returned for
                    // every other id.
                    rows = VpECMTopHazardsDAO.getInstance().getTopHazards(request);
                    break;
            }
            // A null list counts as no rows.
            for (int i = 0; rows != null && i < rows.size(); i++)
            {
                records.add(buildRecord(reportId, unit, type.getValue(), rows.get(i)));
            }
        }
    }

    private List<Object> buildRecord(int reportId, boolean unit, String type, Object row)
    {
        List<Object> record = new ArrayList<Object>();
        // The service name always comes first, matching the Service key.
        record.add(type);
        if (reportId == 1101 && unit)
        {
            ECMSummary summary = (ECMSummary) row;
            record.add(summary.getAgentService().getAgent().getHostName());
            record.add(summary.getAgentService().getAgent().getEcmVersion());
            record.add(summary.getAgentService().getLastUpdatedDefinition());
            // getTotal autoboxes to Long, so the detections column counts as numeric for totals
            // and charts.
            record.add(summary.getTotal());
            record.add(summary.getUsersAsString());
        }
        else if (reportId == 1101)
        {
            record.add(((ECMDailyTotal) row).getDate().getNodeName());
            record.add(((ECMDailyTotal) row).getTotal());
        }
        else if (reportId == 1102)
        {
            // Formatted as text, so the date column is never totalled and never picked as a chart
            // value.
            record.add(new SimpleDateFormat("yyyy-MM-dd").format(((ECMDailyTotal) row).getDate().getEventDate()));
            record.add(((ECMDailyTotal) row).getTotal());
        }
        else if (reportId == 1103)
        {
            ECMAgentService agentService = (ECMAgentService) row;
            record.add(agentService.getAgent().getHostName());
            record.add(agentService.getAgent().getEcmVersion());
            record.add(agentService.getLastUpdatedDefinition());
        }
        else
        {
            // This branch is 1104, since the earlier switch rules out every other id.
            record.add(((ECMTopHazard) row).getHazard().getHazardName());
            record.add(((ECMTopHazard) row).getTotal());
        }
        return record;
    }

    /** VPECM_SERVICE_TYPES: id to type name, by id. */
    private Map<Long, String> getServiceTypes() throws SQLException
    {
        // LinkedHashMap keeps the ORDER BY ID order, which sets the order of the records.
        Map<Long, String> types = new LinkedHashMap<Long, String>();
        DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
        Connection conn = null;
        Statement st = null;
        try
        {
            conn = pool.requestConnection();
            st = conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT ID, TYPE FROM " + DataBaseConnectionPool.getTablePrefix()
                + "VPECM_SERVICE_TYPES ORDER BY ID");
            while (rs.next())
            {
                types.put(rs.getLong(1), rs.getString(2));
            }
        }
        catch (SQLException e)
        {
            // The connection goes to the pool's error handler and the exception is rethrown, so
            // the data set is not built instead of being built empty.
            pool.sendError(conn, e);
            ViewpointUtil.logError(e, "Exception reading VPECM_SERVICE_TYPES", "getServiceTypes", "ECMDataSet");
            throw e;
        }
        finally
        {
            // Closing the statement also closes its result set, under the JDBC rules.
            if (st != null)
            {
                try { st.close(); } catch (SQLException e) { }
            }
            if (conn != null)
            {
                pool.freeConnection(conn);
            }
        }
        return types;
    }
}
