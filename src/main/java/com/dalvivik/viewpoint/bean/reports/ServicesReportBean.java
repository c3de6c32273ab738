/*
 * Resolves a stored service value to a display name by querying VP_SERVICES by id through a pooled
 * connection, and falls back to the input whenever no name is found.
 */
package com.dalvivik.viewpoint.bean.reports;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The services report's data helpers.
 */
public class ServicesReportBean
{
    /**
     * The name of a service as the summary rows store it: a VP_SERVICES id gives that row's name,
     * any other value is the name itself.
     */
    public String getServiceName(String service)
    {
        // Only values that are all digits after trimming reach the database; null, empty, "HTTP"
        // or "-5" come back unchanged.
        if (service == null || !service.trim().matches("[0-9]+")) return service;
        DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
        Connection conn = pool.requestConnection();
        // When no pooled connection is available, the input is returned without a lookup.
        if (conn == null) return service;
        try (PreparedStatement ps = conn.prepareStatement("SELECT NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SERVICES WHERE ID = ?"))
        {
            // Digits too long for a long make parseLong throw; the catch logs it and the input is
            // returned.
            ps.setLong(1, Long.parseLong(service.trim()));
            try (ResultSet rs = ps.executeQuery())
            {
                // A missing row, or a null NAME, falls through to return the input.
                if (rs.next() && rs.getString(1) != null) return rs.getString(1);
            }
        }
        catch (Exception e)
        {
            ViewpointUtil.logError(e, e.getMessage(), "getServiceName", "ServicesReportBean");
        }
        finally
        {
            // The connection is freed on every path after the null check, including errors.
            pool.freeConnection(conn);
        }
        return service;
    }
}
