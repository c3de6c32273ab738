/*
 * Workers buffer records through add, and flush writes them all on one pooled connection. Each
 * record resolves its unit and date to an appl_dt id and inserts the event row. The generated key
 * links that event's detail and policy rows. All methods lock the one instance, so flushing and
 * adding never interleave.
 */
package com.dalvivik.viewpoint.common.summarizedata.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.common.dao.UtilDAO;
import com.dalvivik.viewpoint.common.summarizedata.service.SummConnectionEvent;
import com.dalvivik.viewpoint.common.summarizedata.service.SummEventDetail;
import com.dalvivik.viewpoint.summarizedata.dao.SummarizerDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes summarized connections: one vp_connection_events row per record under the unit's
 * vp_appl_dts row of the date, one vp_connection_details row per event and one
 * vpappfw_connection_policies row per policy id. One instance is shared by all workers.
 */
public class ConnectionsDAO extends SummarizerDAO {
	private static ConnectionsDAO instance = null;

	/**
	 * Each entry is {event, serial, errorKey}, guarded by the instance lock.
	 */
	private List<Object[]> records = new ArrayList<Object[]>();

	public static synchronized ConnectionsDAO getInstance() {
		if (instance == null) {
			instance = new ConnectionsDAO();
		}
		return instance;
	}

	/** Buffers the record of the unit with this serial; errorKey names it in the error log. */
	public synchronized void add(SummConnectionEvent event, String serialNumber, String errorKey) {
		records.add(new Object[] {event, serialNumber, errorKey});
	}

	public synchronized void flushRecords() {
		flush();
	}

	@Override
	public synchronized void flush() {
		// An empty buffer returns before a connection is requested.
		if (records.isEmpty()) {
			return;
		}
		String prefix = DataBaseConnectionPool.getTablePrefix();
		UtilDAO utilDAO = UtilDAO.getInstance();
		DataBaseConnectionPool pool = DataBaseConnectionPool.getReference();
		Connection conn = pool.requestConnection();
		// The three statements are prepared once per flush and reused for every record. The event
		// statement asks for generated keys so that its id can link the child rows.
		try (PreparedStatement psEvent = conn.prepareStatement("INSERT INTO " + prefix + "vp_connection_events (appl_dt_id, event_date, service_id, user_id, "
				+ "tx_bytes, rx_bytes, src_ip_id, dst_host_id, sig_id, events) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				PreparedStatement psDetail = conn.prepareStatement("INSERT INTO " + prefix + "vp_connection_details (connection_event_id, event_time, tx_bytes, rx_bytes) VALUES (?, ?, ?, ?)");
				PreparedStatement psPolicy = conn.prepareStatement("INSERT INTO " + prefix + "vpappfw_connection_policies (connection_event_id, policy_id) VALUES (?, ?)")) {
			for (Object[] record : records) {
				SummConnectionEvent event = (SummConnectionEvent) record[0];
				String serialNumber = (String) record[1];
				try {
					long reportDateId = utilDAO.getVPReportDateID(event.getEventDate());
					String paramsId = utilDAO.getApplianceUnitID(serialNumber);
					long applDtId = utilDAO.getVPApplDtID(paramsId, reportDateId, UtilDAO.FEATURE_ID_COMMON);
					// Thrown so that the per-record catch logs it like a database error.
					if (applDtId <= 0) {
						throw new SQLException("No appliance date for " + serialNumber + " on " + event.getEventDate());
					}
					psEvent.setLong(1, applDtId);
					psEvent.setString(2, event.getEventDate());
					psEvent.setLong(3, event.getServiceId());
					psEvent.setLong(4, event.getUserId());
					psEvent.setLong(5, event.getTxBytes());
					psEvent.setLong(6, event.getRxBytes());
					psEvent.setLong(7, event.getSrcIpId());
					psEvent.setLong(8, event.getDstHostId());
					psEvent.setLong(9, event.getSigId());
					// The events column holds the detail count. Example: 3 details give 3.
					psEvent.setLong(10, event.getEventDetails().size());
					psEvent.executeUpdate();
					long eventId;
					// The first generated key of the insert just executed is the new event's id.
					try (ResultSet rs = psEvent.getGeneratedKeys()) {
						rs.next();
						eventId = rs.getLong(1);
					}
					for (SummEventDetail detail : event.getEventDetails()) {
						psDetail.setLong(1, eventId);
						psDetail.setString(2, detail.getEventTime());
						psDetail.setLong(3, detail.getTxBytes());
						psDetail.setLong(4, detail.getRxBytes());
						psDetail.addBatch();
					}
					psDetail.executeBatch();
					for (Long policyId : event.getAppFwPolicyIds()) {
						psPolicy.setLong(1, eventId);
						psPolicy.setLong(2, policyId);
						psPolicy.addBatch();
					}
					psPolicy.executeBatch();
				} catch (SQLException e) {
					ViewpointUtil.logError(e, record[2] + ": connection record of " + serialNumber + " on " + event.getEventDate() + " not written", "flush", "ConnectionsDAO");
				}
			}
			SGMSUtil.debugOut("ConnectionsDAO.flush(): " + records.size() + " connection records written", 2);
		} catch (SQLException e) {
			pool.sendError(conn, e);
			ViewpointUtil.logError(e, "Exception writing connection records", "flush", "ConnectionsDAO");
			conn = null;
		} finally {
			// The buffer is cleared in every case, so records that failed are not retried in a
			// later flush.
			records.clear();
			pool.freeConnection(conn);
		}
	}
}
