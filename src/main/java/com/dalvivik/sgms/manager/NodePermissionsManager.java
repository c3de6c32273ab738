/*
 * Lists the unit ids visible in a console tree node. The session, user, view, node, level, type
 * and domain arguments are all ignored, so every call runs the same query on PARAMS and returns
 * every row with is_unit greater than zero.
 */
package com.dalvivik.sgms.manager;

import com.dalvivik.sgms.database.DataBaseConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Which units a user sees in a node of the console's tree. This database keeps no groups or
 * per-user views, so the view (level 1) and every group (level 2) hold all units of PARAMS.
 */
public class NodePermissionsManager
{
  private static NodePermissionsManager m_objReference = null;

  private DataBaseConnectionPool m_objDBPool = null;

  private NodePermissionsManager(DataBaseConnectionPool pool)
  {
    m_objDBPool = pool;
  }

  /**
   * The pool given on the first call is the one kept for every later call.
   */
  public static synchronized NodePermissionsManager getReference(DataBaseConnectionPool pool)
  {
    if (m_objReference == null)
    {
      m_objReference = new NodePermissionsManager(pool);
    }
    return m_objReference;
  }

  /** The PARAMS ids (as text) of the units in the node. */
  public Vector getFirewallsInANode(String sessionId, String user, String viewId, String nodeId, String level, int applianceType, String domainId) throws SQLException
  {
    // A raw Vector of String ids, ordered by id; it is empty when no unit rows exist.
    Vector ids = new Vector();
    Connection conn = m_objDBPool.requestConnection();
    if (conn == null)
    {
      // Unlike the logging path, a missing connection is reported to the caller as an exception.
      throw new SQLException("No database connection");
    }
    try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + DataBaseConnectionPool.getTablePrefix() + "params WHERE is_unit > 0 ORDER BY id"))
    {
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
        {
          ids.addElement(rs.getString(1));
        }
      }
    }
    finally
    {
      // The connection goes back in every case, including when the query throws.
      m_objDBPool.freeConnection(conn);
    }
    return ids;
  }
}
