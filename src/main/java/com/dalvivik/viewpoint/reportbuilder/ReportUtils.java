/*
 * Static helpers for the report builder: the install path, unique file stems, timestamps, list
 * joining, and an appliance-type lookup. The lookup borrows a pooled connection and hands it back
 * on every path.
 */
package com.dalvivik.viewpoint.reportbuilder;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.ApplianceManager;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers of the report builder.
 */
public class ReportUtils
{
    /** installDir of the config file, without a trailing separator. */
    public static String getInstallDir()
    {
        return ViewpointUtil.getInstallDir();
    }

    /** A stem for file names that no other call returns. */
    public static String getUniqueString()
    {
        // Hex of a random UUID without dashes: "rpt" plus 32 hex characters, 35 characters in all.
        return "rpt" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The current local time, "MM/dd/yyyy HH:mm:ss". */
    public static String getCurrentDateTime()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
    }

    /** The items joined by the separator, e.g. [10, 30] and "," give "10,30". */
    public static String convertListToString(List<Integer> list, String separator)
    {
        StringBuilder sb = new StringBuilder();
        // A null list gives "", just as an empty one does.
        for (int i = 0; list != null && i < list.size(); i++)
        {
            if (i > 0) sb.append(separator);
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * The appliance type in the unit's PARAMS row (appliance_type): 1 firewall, 2 and 4 SSL-VPN,
     * 3 CDP. A unit without a row, or a failed lookup, gives 1.
     */
    public static int getApplianceTypeFromSerial(String serial)
    {
        // This default is kept when the query finds no row or throws an SQLException.
        int type = ApplianceManager.FIREWALL;
        DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            conn = pool.requestConnection();
            ps = conn.prepareStatement("SELECT appliance_type FROM " + DataBaseConnectionPool.getTablePrefix()
                + "PARAMS WHERE serial = ?");
            ps.setString(1, serial);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                type = rs.getInt(1);
            }
        }
        catch (SQLException e)
        {
            // The failing connection is reported to the pool; the finally block still frees it.
            pool.sendError(conn, e);
            ViewpointUtil.logError(e, "Exception for serial " + serial, "getApplianceTypeFromSerial", "ReportUtils");
        }
        finally
        {
            // Closing the statement also closes its result set, and the connection returns to the
            // pool whether the query succeeds or fails.
            if (ps != null)
            {
                try { ps.close(); } catch (SQLException e) { }
            }
            if (conn != null)
            {
                pool.freeConnection(conn);
            }
        }
        return type;
    }
}
