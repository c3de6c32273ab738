/*
 * Resolves the text and composite keys that Viewpoint reporting records carry (report dates,
 * appliance-date rows, hosts, users, services, categories, firewall policies, ECM and CDP records)
 * to numeric database row ids, inserting a row when none matches. One shared instance, built
 * through getInstance, fills static in-memory maps from the newest rows of each table at
 * construction. Each lookup method then checks its map first, and only on a miss takes a pooled
 * connection and either calls a stored procedure or goes through getID, which selects by column
 * values and inserts when nothing matches. Ids greater than zero are written back into the map, so
 * repeat calls for the same key skip the database. Several maps are shared between feature
 * variants and told apart by key shape or a "featureId:" prefix, and database errors inside the
 * lookups are caught and logged rather than thrown.
 */
package com.dalvivik.viewpoint.common.dao;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.manager.ParamsManager;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.summarizedata.dao.SummarizerDAO;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.queryDatabase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * All public get and insert methods are synchronized on this one instance, so concurrent callers
 * queue behind any cache miss that is doing a database round trip. The caches are static fields,
 * so they are shared by every reference to the class, not owned by the instance.
 */
public class UtilDAO {
	
	/**
	 * Feature ids prefix cache keys ("featureId:...") in applianceDtIDCache,
	 * applianceTotalTypeIDCache and applianceUserIDCache. This keeps rows from different
	 * per-feature tables that share the same natural key apart. getVPApplDtID also maps them to a
	 * table name, and FEATURE_ID_APPFW falls to the default VP_APPL_DTS there.
	 */
	public static final int FEATURE_ID_COMMON = 0;
	
	public static final int FEATURE_ID_SSLVPN = 1;
	
	public static final int FEATURE_ID_APPFW = 2;
	
	public static final int FEATURE_ID_ECM = 3;
	
	public static final int FEATURE_ID_CDP = 4;

	/**
	 * Taken from DataBaseConnectionPool.getReference() in the constructor. Each database method
	 * requests a connection from it and hands it back with freeConnection in a finally block,
	 * unless that method has set its local conn to null after sendError.
	 */
	private DataBaseConnectionPool pool = null;

	/**
	 * Lazily created by getInstance and null until the first call.
	 */
	private static UtilDAO instance = null;
	
	/**
	 * Caps how many of the newest rows (ORDER BY ID DESC) each startup loader reads. loadApplDts
	 * shares one budget of 400 across four tables, and the two SSL VPN host loaders use half of
	 * it, 200.
	 */
	public static final int MAX_RECORDS = 400;

	/**
	 * 400 + 100 = 500, the value handed to every CacheLinkedHashMap constructor below, 100 more
	 * than a single startup query reads.
	 */
	public static final int MAX_CACHE_RECORDS = MAX_RECORDS + 100;
	
	/**
	 * Key "featureId:paramsId:reportDateId" maps to the id of the row in the matching *_APPL_DTS
	 * table. Example: "1:abc:17" is an SSL VPN row.
	 */
	private static Map<String, Long> applianceDtIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Key is the report date as "yyyy-MM-dd" text, the same form loadVpReportDates writes and
	 * getVPReportDateID receives.
	 */
	private static Map<String, Long> reportDateIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Serial number maps to the unit id string returned by the vp_get_params_id_from_serial_sp
	 * procedure. Only non-blank results are stored.
	 */
	private static Map<String, String> applianceUnitIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));
	
	/**
	 * Key "platform:totalName" maps to a total type id. Startup fills prefix 2 (FEATURE_ID_APPFW)
	 * from VP_TOTAL_TYPES and prefix 1 from VPSSL_TOTAL_TYPES.
	 */
	private static Map<String, Short> applianceTotalTypeIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Short>(MAX_CACHE_RECORDS));

	/**
	 * Holds two key shapes in one map. A bare host name maps to a VPSSL_SRC_HOSTS id, and
	 * "ip:name:interface" maps to a VP_SRC_HOSTS id.
	 */
	private static Map<String, Long> applianceSrcIPAddrIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Like the source map. A bare host name maps to a VPSSL_DST_HOSTS id, and
	 * "ip:name:interface:categoryId" maps to a VP_DEST_HOSTS id.
	 */
	private static Map<String, Long> applianceDstIPAddrIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Holds "featureId:name:domain" keys for VP_USERS ids and bare user names for VPSSL_USERS ids.
	 */
	private static Map<String, Long> applianceUserIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	private static Map<String, Long> applianceResourceIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Key "applDtId|resourceId|userId|srcHostId|dstHostId". It is never loaded at startup, only
	 * filled by successful getResourceEventID lookups.
	 */
	private static Map<String, Long> applianceResourceEventIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Key is the message text after truncation to 50 characters, as done in getMessageTextID.
	 */
	private static Map<String, Long> applianceMsgTextIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	private static Map<String, Long> applianceCategoryIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Decoded service name maps to a VP_SERVICES id. getServiceNameForID also scans this map in
	 * reverse.
	 */
	private static Map<String, Long> applianceServiceIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));
	
	/**
	 * Key "unitId:policyId" maps to the VPAPPFW_POLICIES row id, kept as text.
	 */
	private static Map<String, String> appliancePolicyIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));
	
	/**
	 * Same key as appliancePolicyIDCache, holding colon-joined policy attributes.
	 * insertAppFwPolicyId splits this text to decide whether a cached policy needs an UPDATE.
	 */
	private static Map<String, String> appliancePolicyInfoCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));
	
	/**
	 * Protocol text maps to a table of port-number text and service name, built by
	 * populateServicesMap. It is keyed by protocol only, not by appliance, and getServiceName
	 * rebuilds it only when it is empty.
	 */
	private static Map<String, Hashtable<String, String>> htProtoPorts = Collections.synchronizedMap(new CacheLinkedHashMap<String, Hashtable<String, String>>(MAX_CACHE_RECORDS));

	/**
	 * Remembers per serial number whether the firmware is at least 21.0.0, so ParamsManager is
	 * asked once per serial. Nothing in the shown code clears this map.
	 */
	private static Map<String, Boolean> applianceFirmwareEnhanced = Collections.synchronizedMap(new CacheLinkedHashMap<String, Boolean>(MAX_CACHE_RECORDS));

	private String[] PROTOCOLS = {"1" ,"2", "6", "17", "47", "50", "51", "88", "89", "103", "115"};

	private String[] PROTOCOL_NAMES = {"icmp", "igmp" , "tcp" , "udp" , "gre" , "esp" , "ah" , "eigrp" , "ospf" , "pimsm" , "l2tp"};
	
	/**
	 * Column-name arrays come in pairs for getID. "QTD" columns are bound as strings with
	 * setString, and "UNQTD" columns are bound as longs through Long.parseLong in
	 * bindColumnValues. Both lists become equality conditions in the SELECT and columns in the
	 * INSERT, in that order.
	 */
	private static final String [] APPL_DTS_COL_NAMES_QTD = { "PARAMS_ID" };
	
	private static final String [] APPL_DTS_COL_NAMES_UNQTD = { "REPORT_DATE_ID" };
	
	/**
	 * Bind order is unit id, name, type, action, object as text, then POLICY_ID and SERVICE_ID as
	 * numbers. This must line up with the value arrays built in insertAppFwPolicyId.
	 */
	private static final String [] APP_FW_POLICIES_COL_NAMES_QTD = { "UNIT_ID", "NAME", "TYPE", "ACTION", "OBJECT" };
	
	private static final String [] APP_FW_POLICIES_COL_NAMES_UNQTD = { "POLICY_ID", "SERVICE_ID" };
	
	/**
	 * Shared by the SSL VPN source and destination host lookups, which differ only in table name.
	 */
	private static final String [] SSLVPN_HOSTS_COL_NAMES_QTD = { "HOST_NAME" };
	
	private static final String [] COMMON_SRC_HOSTS_COL_NAMES_QTD = { "IP_ADDRESS", "NAME", "INTERFACE" };
	
	/**
	 * CATEGORY_ID sits in the text list, so the numeric category id is bound as its string form.
	 */
	private static final String [] COMMON_DST_HOSTS_COL_NAMES_QTD = { "IP_ADDRESS", "NAME", "INTERFACE", "CATEGORY_ID" };

	private static final String [] COMMON_SERVICES_COL_NAMES_QTD = { "NAME" };

	private static final String [] COMMON_CATEGORIES_COL_NAMES_QTD = { "NAME" };

	private static final String [] COMMON_USERS_COL_NAMES_QTD = { "NAME", "DOMAIN" };

	private static final String [] SSLVPN_USERS_COL_NAMES_QTD = { "NAME" };

	private static final String [] SSLVPN_RES_COL_NAMES_QTD = { "NAME" };
	
	private static final String [] SSLVPN_MSG_COL_NAMES_QTD = { "MESSAGE" };

	/**
	 * getVPTotalTypeID uses this procedure only for FEATURE_ID_SSLVPN. Every other platform value
	 * uses SPNAME_TOTAL_TYPE_COMMON.
	 */
	private static final String SPNAME_TOTAL_TYPE_SSLVPN = "vp_get_total_type_id_sp";
	
	private static final String SPNAME_TOTAL_TYPE_COMMON = "vp_common_get_total_type_id_sp";

	/**
	 * ECM service type text maps to a VPECM_SERVICE_TYPES id.
	 */
	private static Map<String, Long> ecmServiceTypeCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * Key "paramsId:guid" maps to a VPECM_AGENTS id.
	 */
	private static Map<String, Long> ecmAgentsIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * Key "agentId:serviceTypeId" maps to a VPECM_AGENT_SERVICE id.
	 */
	private static Map<String, Long> ecmAgentServiceIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * Key "serviceTypeId:name" maps to a VPECM_HAZARDS id.
	 */
	private static Map<String, Long> ecmHazardsCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * Same key as ecmAgentsIDCache, holding "hostName:version". insertEcmAgentId compares against
	 * it to skip unchanged agents.
	 */
	private static Map<String, String> ecmAgentsInfoCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));

	/**
	 * Same key as ecmAgentServiceIDCache, holding "vendor:product:version:lastUpdated", split and
	 * compared by insertEcmAgentServiceId.
	 */
	private static Map<String, String> ecmAgentServiceInfoCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));

	private static final String [] ECM_SERVICES_COL_NAMES_QTD = { "TYPE" };

	private static final String [] ECM_HAZARDS_COL_NAMES_UNQTD = { "SERVICE_TYPE_ID" };

	private static final String [] ECM_HAZARDS_COL_NAMES_QTD = { "NAME" };

	/**
	 * Agents are matched and inserted on all four columns as text, including PARAMS_ID.
	 */
	private static final String [] ECM_AGENTS_COL_NAMES_QTD = { "PARAMS_ID", "GUID", "HOST_NAME", "ECM_VERSION" };

	private static final String [] ECM_AGT_SRV_COL_NAMES_UNQTD = { "AGENT_ID", "SERVICE_TYPE_ID" };

	/**
	 * Together with ECM_AGT_SRV_COL_NAMES_UNQTD, this gives getID four text columns followed by
	 * AGENT_ID and SERVICE_TYPE_ID bound as numbers.
	 */
	private static final String [] ECM_AGT_SRV_COL_NAMES_QTD = { "VENDOR", "PRODUCT_NAME", "SERVICE_VERSION", "LAST_UPDATED_DEF" };

	/**
	 * paramsId maps to a VPCDP_APPLIANCES id.
	 */
	private static Map<String, Long> cdpApplianceIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * Key "applianceId:agentName" maps to a VPCDP_AGENTS id.
	 */
	private static Map<String, Long> cdpAgentIDCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, Long>(MAX_CACHE_RECORDS));

	/**
	 * paramsId maps to cached appliance text. insertCDPApplianceId compares the incoming name
	 * against it with equalsIgnoreCase.
	 */
	private static Map<String, String> cdpApplianceInfoCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));

	/**
	 * Same key as cdpAgentIDCache, holding the last activity text compared by insertCDPAgentId.
	 */
	private static Map<String, String> cdpAgentInfoCache = Collections.synchronizedMap(new CacheLinkedHashMap<String, String>(MAX_CACHE_RECORDS));

	private static final String [] CDP_APPLIANCE_COL_NAMES_QTD = { "PARAMS_ID", "NAME", "LAST_ACTIVITY_DTS" };

	private static final String [] CDP_AGENT_COL_NAMES_QTD = { "NAME", "LAST_ACTIVITY_DTS" };

	/**
	 * APPL_ID is bound as a number, so the appliance id string given to insertCDPAgentId must
	 * parse as a long or getID fails and returns -1.
	 */
	private static final String [] CDP_AGENT_COL_NAMES_UNQTD = { "APPL_ID" };

	/**
	 * Private so instances come only from getInstance. Each loader catches its own errors, so
	 * construction finishes with whatever the loaders managed to fill.
	 */
	private UtilDAO() {

		// The pool must be set before loadCacheOnStartup runs, because every loader requests its
		// connection from this field.
		pool = DataBaseConnectionPool.getReference();
		
		loadCacheOnStartup();
	}

	/**
	 * Factory method to instantiate the class
	 * 
	 * @return UtilDAO static UtilDAO instance
	 */
	public static synchronized UtilDAO getInstance() {

		// The class-level lock keeps two first callers from both constructing. The first caller
		// also pays for the full startup load of every cache.
		if(instance == null) {			
			instance = new UtilDAO();
		}

		return instance;
	}

	/**
	 * Exposes the same pool the lookups use, so a caller sharing it competes for the same
	 * connections.
	 */
	public DataBaseConnectionPool getDBConnectionPool() {

		return this.pool;
	}
	
	/**
	 * Loads cache for this instance.
	 */
	public void loadCacheOnStartup(){
		
		// Loaders run one after another, and each takes and frees its own connection. The method
		// does not clear the maps, so calling it again re-puts the same keys over existing
		// entries.
		SGMSUtil.debugOut("UtilDAO: Loading cache on startup", 1);
		
		loadVpReportDates();
		
		loadApplDts();
		
		loadAppFwPolicies();
		
		loadTotalTypes();
		
		// Must stay before loadSrcHosts. Both fill applianceSrcIPAddrIDCache, and loadSrcHosts
		// stops once the map holds MAX_RECORDS entries, so up to 200 SSL VPN hosts loaded here
		// leave room for at most 200 common hosts.
		loadSrcHostsSSLVPN();
		
		loadSrcHosts();
		
		loadDstHostsSSLVPN();
		
		// Same ordering rule as the source hosts. loadDstHosts counts the SSL VPN destination
		// entries loaded just before it against its 400 limit.
		loadDstHosts();
		
		loadServices();
		
		loadCategories();
		
		loadUsers();
		
		// Runs after loadUsers and adds bare-name keys to the same user map with no size check.
		loadUsersSSLVPN();
		
		loadResourcesSSLVPN();
		
		loadMessageTextsSSLVPN();
		
		loadEcmServiceTypes();

		loadEcmHazards();

		loadEcmAgents();

		loadEcmAgentServices();
		
		loadCDPAppliances();
		
		loadCDPAgents();
		
		SGMSUtil.debugOut("UtilDAO: Loaded cache successfully.", 1);
	}
	
	/**
	 * Loads current vp report dates from database into cache upon startup
	 * To minimize I/O with the database for getting report date IDs
	 */
	private void loadVpReportDates(){
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			// Vp report date format
			SimpleDateFormat stdDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			// Unlike most loaders, this reads every row of vp_report_dates, with no TOP or LIMIT.
			conn = pool.requestConnection();
			stmt = conn.createStatement();
		
			rs = stmt.executeQuery("select id, report_date from " 
					+ DataBaseConnectionPool.getTablePrefix() + "vp_report_dates");

			while(rs.next()) {
				
				long id = rs.getLong(1);

				// Formats the timestamp back to "yyyy-MM-dd" so the key matches the text callers
				// pass to getVPReportDateID. The time of day is dropped, so two rows on the same
				// day share one key, and the later row read wins.
				String reportDate = stdDateFormat.format(rs.getTimestamp(2));

				reportDateIDCache.put(reportDate, id);								
			}

		} catch(SQLException sqle) {

			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadVpReportDates", "UtilDAO");

		} catch(Exception e) {

			ViewpointUtil.logError(e, "Exception in ", "loadVpReportDates", "UtilDAO");

		} finally {
			
			rs = DataBaseConnectionPool.freeResultSet(rs);
			
			if(conn != null) {

				pool.freeConnection(conn);
			}

			if(stmt != null) {
				
				try {
					
					stmt.close();
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadVpReportDates(): Exception occured when closing the Statement object's resources.\n");				
				}
			}			
		}		
	}

	/**
	 * Try to get ID of the given report_date from database
	 * If not found, add new report date and return ID
	 * 
	 * @param reportDate - report date to find ID for
	 * 
	 * @return id - report date ID to return
	 */
	public synchronized long getVPReportDateID(String reportDate) {

		return getVPReportDateID(reportDate, true);
	}
	
	/**
	 * Try to get ID of the given report_date from database
	 * If not found, add new report date and return ID
	 * 
	 * @param reportDate - report date to find ID for
	 * 
	 * @return id - report date ID to return
	 */
	public synchronized long getVPReportDateID(String reportDate, boolean insertIfNotFound) {

		// 0 doubles as "not found", since only positive ids are ever cached.
		long id = 0;

		// The map is read twice, but the method-level lock keeps other synchronized lookups from
		// changing it in between.
		if(reportDateIDCache.get(reportDate) != null) {

			id = reportDateIDCache.get(reportDate);
		}
		
		// With insertIfNotFound false, a cache miss returns 0 without touching the database.
		if(id == 0 && insertIfNotFound) {
			
			Connection conn = null;
			CallableStatement cs = null;			
			ResultSet rs = null;

			try {				
				// parse with a ParsePosition returns null instead of throwing on unmatched text.
				// For an input like "bad" the null makes the setTimestamp call throw a
				// NullPointerException, which the generic catch logs, leaving id at 0.
				Date sqlReportDate = new SimpleDateFormat("yyyy-MM-dd").parse(reportDate, new ParsePosition(0));
				
				conn = pool.requestConnection();				
				// The procedure receives the date as a midnight Timestamp in parameter 1 and
				// reports the id through OUT parameter 2, registered as BIGINT.
				cs = conn.prepareCall("{ CALL " + DataBaseConnectionPool.getTablePrefix() + "vp_get_report_date_id_sp (?, ?) }");	
				cs.setTimestamp(1, new Timestamp(sqlReportDate.getTime()));
				cs.registerOutParameter(2, java.sql.Types.BIGINT);
				cs.execute();
				
				id = cs.getLong(2);

				// Non-positive results are not cached, so a failed or empty lookup is retried on
				// the next call.
				if(id > 0) {

					reportDateIDCache.put(reportDate, id);
				}								
			} catch(SQLException se) {

				pool.sendError(conn, se);
				ViewpointUtil.logError(se, "Exception in ", "getVPReportDateID", "UtilDAO");

			} catch(Exception e) {				
				ViewpointUtil.logError(e, "Exception in ", "getVPReportDateID", "UtilDAO");

			} finally {
				
				rs = DataBaseConnectionPool.freeResultSet(rs);			

				if(conn != null) {

					pool.freeConnection(conn);
				}

				if(cs != null) {
					
					try {
						
						cs.close();
						
					} catch(Exception e) {
						
						SGMSUtil.debugOut("UtilDAO.getVPReportDateID(): Exception occured when closing the Statement object's resources.\n");
					}
				}				
			}
		}
		
		return id;
	}
		
	/**
	 * Reloads report dates in cache
	 */
	public void reloadReportDates(){
		
		// reloadReportDates is not synchronized. A lookup running between the clear and the reload
		// sees an empty map and falls through to the stored procedure.
		reportDateIDCache.clear();
		
		loadVpReportDates();
	}
	
	public void reloadApplDts() {
		
		// After the clear, only the newest rows within the MAX_RECORDS budget come back. Older
		// keys are looked up in the database again on demand.
		applianceDtIDCache.clear();
		
		loadApplDts();
	}

	/*
	 * Loads current Analyzer report times from database into cache upon startup
	 * To minimize I/O with the database for getting appliance dt IDs
	 */
	private void loadApplDts() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;

		try {
			
			conn = pool.requestConnection();
			stmt = conn.createStatement();

			// MySQL takes a trailing LIMIT, while the other branch uses the TOP form. The same
			// split is repeated in most loaders.
			if(DataBaseConnectionPool.isMySQL()) {
				
				rs = stmt.executeQuery("select id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vp_appl_dts order by id desc LIMIT " + MAX_RECORDS);
			
			} else {

				rs = stmt.executeQuery("select top " + MAX_RECORDS + " id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vp_appl_dts order by id desc");
			}
			
			while(rs.next()) {

				// params_id is read as text and report_date_id as a long, so the key has the same
				// form as featureId + ":" + paramsId + ":" + reportDateID built in getVPApplDtID.
				applianceDtIDCache.put(FEATURE_ID_COMMON + ":" + rs.getString(2) + ":" + rs.getLong(3), rs.getLong(1));
			}
			
			// Later tables are read only while budget remains. Example: 150 common rows leave 250
			// slots, so at most 250 SSL VPN rows are taken, and ECM and CDP are queried only if
			// slots remain after that.
			if(applianceDtIDCache.size() < MAX_RECORDS) {
				
				// The result set and statement are released before a new statement is created on
				// the same connection.
				rs = DataBaseConnectionPool.freeResultSet(rs);	
				if(stmt != null) {
					
					stmt.close();
				}
				
				stmt = conn.createStatement();

				if(DataBaseConnectionPool.isMySQL()) {
					
					rs = stmt.executeQuery("select id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vpssl_appl_dts order by id desc LIMIT " + MAX_RECORDS);
				
				} else {

					rs = stmt.executeQuery("select top " + MAX_RECORDS + " id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vpssl_appl_dts order by id desc");
				}
				
				while(rs.next() && applianceDtIDCache.size() < MAX_RECORDS) {

					applianceDtIDCache.put(FEATURE_ID_SSLVPN + ":" + rs.getString(2) + ":" + rs.getLong(3), rs.getLong(1));
				}				
			}
			
			if(applianceDtIDCache.size() < MAX_RECORDS) {
				
				rs = DataBaseConnectionPool.freeResultSet(rs);	
				if(stmt != null) {
					
					stmt.close();
				}
				
				stmt = conn.createStatement();

				if(DataBaseConnectionPool.isMySQL()) {
					
					rs = stmt.executeQuery("select id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vpecm_appl_dts order by id desc LIMIT " + MAX_RECORDS);
				
				} else {

					rs = stmt.executeQuery("select top " + MAX_RECORDS + " id, params_id, report_date_id from " + DataBaseConnectionPool.getTablePrefix() + "vpecm_appl_dts order by id desc");
				}
				
				while(rs.next() && applianceDtIDCache.size() < MAX_RECORDS) {

					applianceDtIDCache.put(FEATURE_ID_ECM + ":" + rs.getString(2) + ":" + rs.getLong(3), rs.getLong(1));
				}				
			}
			
			if(applianceDtIDCache.size() < MAX_RECORDS) {
				
				rs = DataBaseConnectionPool.freeResultSet(rs);	
				
				if(stmt != null) {
					
					stmt.close();
				}
				
				stmt = conn.createStatement();

				if(DataBaseConnectionPool.isMySQL()) {
					
					// FEATURE_ID_APPFW has no appliance-date table of its own here, so the fourth
					// and last table read is the CDP one.
					rs = stmt.executeQuery("SELECT id, params_id, report_date_id FROM " + DataBaseConnectionPool.getTablePrefix() + "VPCDP_APPL_DTS ORDER BY id DESC LIMIT " + MAX_RECORDS);
				
				} else {

					rs = stmt.executeQuery("SELECT top " + MAX_RECORDS + " id, params_id, report_date_id FROM " + DataBaseConnectionPool.getTablePrefix() + "VPCDP_APPL_DTS ORDER BY id DESC");
				}
				
				while(rs.next() && applianceDtIDCache.size() < MAX_RECORDS) {

					applianceDtIDCache.put(FEATURE_ID_CDP + ":" + rs.getString(2) + ":" + rs.getLong(3), rs.getLong(1));
				}				
			}			
			
		} catch(SQLException se) {

			pool.sendError(conn, se);
			ViewpointUtil.logError(se, "Exception in ", "loadApplDts", "UtilDAO");

		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "loadApplDts", "UtilDAO");
			
		} finally {

			rs = DataBaseConnectionPool.freeResultSet(rs);			

			if(conn != null) {

				pool.freeConnection(conn);
			}

			if(stmt != null) {
				
				try {
					
					stmt.close();
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadApplDts(): Exception occured when closing the Statement object's resources.\n");
				}
			}			
		}
	}

	/**
	 * Returns the primary key from the appliance dt table of the given feature
	 *  
	 * @param paramsId
	 * 
	 *  @param reportDateID
	 * @return
	 */
	public synchronized long getVPApplDtID(String paramsId, long reportDateID, int featureId) {

		return getVPApplDtID(paramsId, reportDateID, featureId, true);
	}
	
	/**
	 * Returns the primary key from the appliance dt table of the given feature
	 *  
	 * @param paramsId
	 * 
	 *  @param reportDateID
	 * @return
	 */
	public synchronized long getVPApplDtID(String paramsId, long reportDateID, int featureId, boolean insertIfNotFound) {

		long applianceDtID = 0;

		// The cache key must match the one built by loadApplDts, with the feature id first, for
		// startup entries to be hit.
		if(applianceDtIDCache.get(featureId + ":" + paramsId + ":" + reportDateID) != null) {

			applianceDtID = applianceDtIDCache.get(featureId + ":" + paramsId + ":" + reportDateID);
		}
		
		// With insertIfNotFound false, a miss returns 0 with no database access.
		if(applianceDtID == 0 && insertIfNotFound) {
			
			Connection conn = null;
			String tableName = "VP_APPL_DTS";
			
			// FEATURE_ID_APPFW and any unknown id fall to VP_APPL_DTS, the same table as
			// FEATURE_ID_COMMON.
			switch (featureId) {
				case FEATURE_ID_COMMON:
					tableName = "VP_APPL_DTS";
					break;
				case FEATURE_ID_SSLVPN:
					tableName = "VPSSL_APPL_DTS";
					break;
				case FEATURE_ID_ECM:
					tableName = "VPECM_APPL_DTS";
					break;
				case FEATURE_ID_CDP:
					tableName = "VPCDP_APPL_DTS";
					break;
				default:
					tableName = "VP_APPL_DTS";
					break;
			}
			
			try {
				conn = pool.requestConnection();
				// This builds "SELECT ID FROM <prefix><table> WHERE PARAMS_ID=? AND
				// REPORT_DATE_ID=?", binding paramsId as text and reportDateID as a long. If no
				// row matches, a row with just those two columns is inserted and its generated key
				// is returned.
				applianceDtID = getID(
					conn, 
					"ID", 
					tableName, 
					APPL_DTS_COL_NAMES_QTD, 
					new String[] { paramsId }, 
					APPL_DTS_COL_NAMES_UNQTD, 
					new String[] { String.valueOf(reportDateID) }
				);
				// getID returns -1 on failure. That -1 is not cached but is still returned to the
				// caller, so callers can see -1 here as well as 0.
				if(applianceDtID > 0) {
					applianceDtIDCache.put(featureId + ":" + paramsId + ":" + reportDateID, applianceDtID);
				}
			} catch(Exception e) {		
				ViewpointUtil.logError(e, "Exception in ", "getVPApplDtID", "UtilDAO");
			} finally {

				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}

		return applianceDtID;
	}
	
	/**
	 * Returns the unit ID of the appliance with the given serial number
	 * 
	 * @param serialNumber
	 * @return
	 */

	public synchronized String getApplianceUnitID(String serialNumber) {

		// A null from the map means a miss. Serials whose procedure result was blank are never
		// cached, so they call the procedure on every request.
		String applianceUnitID = applianceUnitIDCache.get(serialNumber);

		if(applianceUnitID == null) {

			Connection conn = null;
			CallableStatement cstmt = null;

			try {
				conn = pool.requestConnection();
				// The procedure takes the serial number and returns the unit id in OUT parameter 2
				// as VARCHAR.
				cstmt = conn.prepareCall("{ CALL " + DataBaseConnectionPool.getTablePrefix() + "vp_get_params_id_from_serial_sp (?, ?) }");
				cstmt.setString(1, serialNumber);
				cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);					
				cstmt.execute();
				
				applianceUnitID = cstmt.getString(2);

				// A null or blank result is still returned to the caller, just not cached.
				if(applianceUnitID != null && applianceUnitID.trim().length() > 0) {

					applianceUnitIDCache.put(serialNumber, applianceUnitID);
				}
			} catch(SQLException sqle) {

				pool.sendError(conn, sqle);
				// Nulling conn after sendError stops the finally block from also calling
				// freeConnection on it.
				conn = null;

				ViewpointUtil.logError(sqle, "Exception in ", "getApplianceUnitID", "UtilDAO");					
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getApplianceUnitID", "UtilDAO");					
			} finally {

				if(conn != null) {
					pool.freeConnection(conn);
				}

				if(cstmt != null) {
					
					try {
						
						cstmt.close();
						
					} catch(Exception e) {
						
						SGMSUtil.debugOut("UtilDAO.getApplianceUnitID(): Exception occured when closing the Statement object's resources.\n");
					}
				}
			}
		}

		// Returns null when the procedure call throws before assigning a value.
		return applianceUnitID;
	}
	/*
	 * Loads current app fw policies from database into cache upon startup
	 * To minimize I/O with the database for getting app fw policy ids
	 */
	private void loadAppFwPolicies() {

		Connection conn = null;
		Statement stmt = null;		
		Object obj = null;		
		try {

			conn = pool.requestConnection();
			stmt = conn.createStatement();

			ResultSet rs = null;

			// Reads up to MAX_RECORDS of the newest policy rows.
			if(DataBaseConnectionPool.isMySQL()) {				
					
				rs = stmt.executeQuery("select id, name, service_id, type, action, object, unit_id, policy_id from " 
						+ DataBaseConnectionPool.getTablePrefix() + "vpappfw_policies order by id desc limit " + MAX_RECORDS);								

			} else {				
				
				rs = stmt.executeQuery("select top " + MAX_RECORDS + " id, name, service_id, type, action, object, unit_id, policy_id from " 
						+ DataBaseConnectionPool.getTablePrefix() + "vpappfw_policies order by id desc");								
			}
			
			while(rs.next()) {

				String id = rs.getString(1);

				// Column 7 is unit_id and column 8 is policy_id, giving the "unitId:policyId" key
				// used by insertAppFwPolicyId and translateAppFirewallPolicyIds.
				appliancePolicyIDCache.put(rs.getString(7) + ":" + rs.getString(8), id);
				// Stored as name:service_id:type:action:object, with the second field holding the
				// numeric service_id column.
				appliancePolicyInfoCache.put(rs.getString(7) + ":" + rs.getLong(8), rs.getString(2) + ":" + rs.getLong(3) 
						+ ":" + rs.getString(4) + ":" + rs.getString(5) + ":" + rs.getString(6));
			}
			
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadAppFwPolicies", "UtilDAO");

			pool.sendError(conn, sqle);
			conn = null;

		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadAppFwPolicies", "UtilDAO");			
			SGMSUtil.debugOut("UtilDAO.loadAppFwPolicies(): Exception - " + e);

		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			
			if(stmt != null) {
				
				try {
					
					stmt.close();
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadAppFwPolicies(): Exception occured when closing the Statement object's resources.\n");				
				}
			}			
		}			
	}
	
	/**
	 * Returns the primary key from the vpappfw_policies database table
	 *  
	 * @param serialNumber
	 * @param policyId
	 * 
	 * @return
	 */
	public synchronized String insertAppFwPolicyId(String serialNumber, long policyId, String name, String serviceName, String type, String action, String object) {

		// If the serial is unknown, the unit id is null and becomes the text "null" in every key
		// built below.
		String applianceUnitID = getApplianceUnitID(serialNumber);
		String policyRowID = null;
		
		// A cache hit only skips the database when all five attributes match. Otherwise
		// policyRowID stays set, which sends the code down the UPDATE path below.
		if(appliancePolicyIDCache.containsKey(applianceUnitID + ":" + policyId)) {
			
			policyRowID = appliancePolicyIDCache.get(applianceUnitID + ":" + policyId);
			// Cached info is "name:service:type:action:object" and is compared field by field
			// after splitting on ':', empty fields kept. Null arguments compare as the text "null",
			// matching how they are cached below.
			String[] appliancePolicyInfo = appliancePolicyInfoCache.get(applianceUnitID + ":" + policyId).split(":", -1);
			
			// Example: if only the action changed, the check fails, policyRowID keeps the cached
			// id, and the row is rewritten in place.
			if(String.valueOf(name).equals(appliancePolicyInfo[0]) && String.valueOf(serviceName).equals(appliancePolicyInfo[1])
					&& String.valueOf(type).equals(appliancePolicyInfo[2]) && String.valueOf(action).equals(appliancePolicyInfo[3]) 
					&& String.valueOf(object).equals(appliancePolicyInfo[4])) {
				return policyRowID;
			}
		}
		
		// The service id is resolved before either path, which may insert a VP_SERVICES row even
		// when the policy write later fails.
		long serviceID = getServiceID(serviceName, applianceUnitID);
		Connection conn = null;
		Statement stmt = null;
		
		try {
			String tableName = "VPAPPFW_POLICIES";
				
			conn = pool.requestConnection();
			
			// A non-null policyRowID means the policy is cached but changed, so the existing row
			// is updated rather than a new one inserted.
			if(policyRowID != null) {
				
				stmt = conn.createStatement();
				// Values are inlined into the SQL text after escapeInvalidChars. A serviceID of -1
				// leaves SERVICE_ID out, so that example produces "SET NAME = '...', type =
				// '...'".
				stmt.execute("UPDATE " + DataBaseConnectionPool.getTablePrefix() + tableName 
						+ " SET NAME = '" + escapeInvalidChars(name) + "'" 
						+ (serviceID == -1 ? ", " : ", SERVICE_ID = " + serviceID + ", ") 
						+ "type = '" + escapeInvalidChars(type) + "'" + ", action = '" + escapeInvalidChars(action) + "'" + ", object = '" + escapeInvalidChars(object) + "'"
						+ " where ID = " + policyRowID);
			} else {
				
				// getID binds the five text values and then policyId and serviceID as longs. A
				// failed lookup comes back as the string "-1".
				policyRowID = String.valueOf(getID(conn, "ID", tableName, APP_FW_POLICIES_COL_NAMES_QTD, 
						new String[] { applianceUnitID, name, type, action, object }, 
						APP_FW_POLICIES_COL_NAMES_UNQTD, new String[] { String.valueOf(policyId), String.valueOf(serviceID) }));				
			}		
			
			// The info cache stores the service name passed in, so the next call compares names,
			// not service ids. A failed insert (-1) is not cached, so the next call tries again.
			if(Long.parseLong(policyRowID) > 0) {
				// Both caches are keyed "unitId:policyId", so the next call with identical
				// attributes returns at the early check.
				appliancePolicyIDCache.put(applianceUnitID + ":" + policyId, policyRowID);
				appliancePolicyInfoCache.put(applianceUnitID + ":" + policyId, String.valueOf(name) + ":" + String.valueOf(serviceName) 
						+ ":" + String.valueOf(type) + ":" + String.valueOf(action) + ":" + String.valueOf(object));
			}
			
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "insertAppFwPolicyId", "UtilDAO");

			pool.sendError(conn, sqle);
			conn = null;
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "insertAppFwPolicyId", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.insertAppFwPolicyId(): Exception - " + e);

		} finally {

			if(stmt != null) {
				
				try {
					
					stmt.close();
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.insertAppFwPolicyId(): Exception occured when closing the Statement object's resources.\n");				
				}
			}

			if(conn != null) {

				pool.freeConnection(conn);
			}
		}
		
		// Returns the cached id when the update path was taken, "-1" when getID failed, and null
		// if an exception occurred before policyRowID was assigned on the insert path.
		return policyRowID;
	}
	
	/**
	 * Maps a comma-separated list of appliance policy ids to row ids using only the cache. It
	 * never queries the database and is not synchronized.
	 */
	public String translateAppFirewallPolicyIds(String serialNumber, String policyIdList) {
		
		StringBuffer rowIDs = new StringBuffer();
		String applianceUnitID = getApplianceUnitID(serialNumber);
		
		// Pieces are not trimmed, so in "5, 7" the second lookup uses " 7" and finds nothing.
		for(String policyId : policyIdList.split(",")) {
			
			// Uncached ids are dropped silently. Example: "5,7,9" with 5 and 9 cached yields the
			// two row ids joined by a comma.
			if(appliancePolicyIDCache.containsKey(applianceUnitID + ":" + policyId)) {
				
				if(rowIDs.length() != 0) {
					
					rowIDs.append(",");
				}
				
				rowIDs.append(appliancePolicyIDCache.get(applianceUnitID + ":" + policyId));
			}
		}
		
		return rowIDs.toString();
	}

	/*
	 * Loads current total types from database into cache upon startup
	 * To minimize I/O with the database for getting total type IDs
	 */
	private void loadTotalTypes() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();

			// Both total-type tables are read in full, with no row limit.
			rs = stmt.executeQuery(
				"SELECT ID, NAME FROM " 
				+ DataBaseConnectionPool.getTablePrefix() 
				+ "VP_TOTAL_TYPES"
			);
			
			while(rs.next()) {
				
				// VP_TOTAL_TYPES rows are keyed under FEATURE_ID_APPFW (2), so only
				// getVPTotalTypeID calls with platform 2 hit them from the cache.
				applianceTotalTypeIDCache.put(FEATURE_ID_APPFW + ":" + rs.getString(2), rs.getShort(1));				
			}
			
			// The first result set and statement are released before the second query reuses the
			// connection.
			DataBaseConnectionPool.freeResultSet(rs);	
			if(stmt != null) {
				
				stmt.close();
			}
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(
				"SELECT ID, NAME FROM " 
				+ DataBaseConnectionPool.getTablePrefix() 
				+ "VPSSL_TOTAL_TYPES"
			);			
			while(rs.next()) {
				
				// SSL VPN total types are keyed under prefix 1, matching appliancePlatForm
				// FEATURE_ID_SSLVPN.
				applianceTotalTypeIDCache.put(FEATURE_ID_SSLVPN + ":" + rs.getString(2), rs.getShort(1));				
			}
			
		} catch(SQLException sqle) {

			ViewpointUtil.logError(sqle, "Exception in ", "loadTotalTypes", "UtilDAO");
			pool.sendError(conn, sqle);

		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadTotalTypes", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadTotalTypes(): Exception - " + e);

		} finally {
			
			if(conn != null) {

				pool.freeConnection(conn);
			}

			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadTotalTypes(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}			
	}

	/**
	 * Returns the Total Type ID for a particular total name and type from the total types database table
	 * 
	 * @param totalName
	 *			name of total to insert in the total types table
	 * 
	 * @return typeID
	 */
	public synchronized short getVPTotalTypeID(String totalName, int appliancePlatForm) {

		short totalTypeID = 0;

		// The key prefix is the platform number the caller passes, so the same total name under
		// two platforms caches two separate ids.
		if(applianceTotalTypeIDCache.get(appliancePlatForm + ":" + totalName) != null) {

			totalTypeID = Short.parseShort(String.valueOf(applianceTotalTypeIDCache.get(appliancePlatForm + ":" + totalName)));

		} else {

			Connection conn = null;
			CallableStatement cstmt = null;
			ResultSet rs = null;
			String spName;

			// Only FEATURE_ID_SSLVPN selects the SSL VPN procedure, and every other value,
			// including 2, uses the common one.
			switch (appliancePlatForm) {				
				case FEATURE_ID_SSLVPN:
					spName = SPNAME_TOTAL_TYPE_SSLVPN;
					break;
				default:
					spName = SPNAME_TOTAL_TYPE_COMMON;
					break;
			}
			
			try {				
				conn = pool.requestConnection();				
				// The procedure takes the total name and returns the id through OUT parameter 2.
				cstmt = conn.prepareCall("{ CALL " + DataBaseConnectionPool.getTablePrefix() + spName + " (?, ?) }");	
				cstmt.setString(1, totalName);
				
				cstmt.registerOutParameter(2, java.sql.Types.BIGINT);						
				cstmt.execute();
				// The OUT parameter is registered as BIGINT but read with getShort, so the value
				// is narrowed to a short.
				totalTypeID = cstmt.getShort(2);

				// Only positive ids are cached, so a 0 from a failed call is retried next time.
				if(totalTypeID > 0) {

					applianceTotalTypeIDCache.put(appliancePlatForm + ":" + totalName, Short.valueOf(String.valueOf(totalTypeID)));
				}								
			} catch(SQLException sqlException) {
				ViewpointUtil.logError(sqlException, "Exception in ", "getVPTotalTypeID", "UtilDAO");					
				pool.sendError(conn, sqlException);

			} catch(Exception e) {				
				ViewpointUtil.logError(e, "Exception in ", "getVPTotalTypeID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getVPTotalTypeID(): Exception - " + e);

			} finally {

				if(conn != null) {

					pool.freeConnection(conn);
				}

				if(cstmt != null) {
					
					try {
						
						if (rs != null) {
							
							rs = DataBaseConnectionPool.freeResultSet(rs);
					        
					    } else {
					    	
					        cstmt.close();
					    }
						
					} catch(Exception e) {
						
						SGMSUtil.debugOut("UtilDAO.getVPTotalTypeID(): Exception occured when closing the Statement object's resources.\n");
					}
				}
			}
		}

		return totalTypeID;
	}
	
	/*
	 * Loads current source hosts from database into cache upon startup
	 * To minimize I/O with the database for getting source host IP address IDs
	 */
	private void loadSrcHostsSSLVPN() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {
				
				// Only half the budget (200 rows) is read, leaving room in the shared source-host
				// map for loadSrcHosts.
				rs = stmt.executeQuery("SELECT ID, HOST_NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_SRC_HOSTS ORDER BY ID DESC LIMIT " + (MAX_RECORDS/2));
			
			} else {

				rs = stmt.executeQuery("SELECT TOP " + (MAX_RECORDS/2) + " ID, HOST_NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_SRC_HOSTS ORDER BY ID DESC");
			}
			
			while(rs.next()) {

				// Keys are bare host names, the shape used by the one-argument
				// getSourceIPAddressID.
				applianceSrcIPAddrIDCache.put(rs.getString(2), rs.getLong(1));
			}			

		} catch(SQLException se) {
			ViewpointUtil.logError(se, "Exception in ", "loadSrcHostsSSLVPN", "UtilDAO");
			pool.sendError(conn, se);

		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadSrcHostsSSLVPN", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadSrcHostsSSLVPN(): Exception - " + e);

		} finally {
			if(conn != null) {

				pool.freeConnection(conn);
			}

			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadSrcHostsSSLVPN(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vpssl_src_hosts database table
	 * 
	 * @param hostString
	 * 			name of host
	 * @return 
	 */
	public synchronized long getSourceIPAddressID(String hostString) {

		long srcHostID = 0;		
		
		// The map also holds "ip:name:interface" keys from the common table, but a bare host
		// string is looked up as given.
		if(applianceSrcIPAddrIDCache.get(hostString) != null) {

			srcHostID = applianceSrcIPAddrIDCache.get(hostString);

		} else {

			Connection conn = null;
			String tableName = "VPSSL_SRC_HOSTS";

			try {
				conn = pool.requestConnection();
				// Selects or inserts on VPSSL_SRC_HOSTS by HOST_NAME alone.
				srcHostID = getID(conn, "ID", tableName, SSLVPN_HOSTS_COL_NAMES_QTD, new String[] { hostString });
				if(srcHostID > 0) {
					applianceSrcIPAddrIDCache.put(hostString, srcHostID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getSourceIPAddressID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getSourceIPAddressID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return srcHostID;
	}
	
	/*
	 * Loads current source hosts from database into cache upon startup
	 * To minimize I/O with the database for getting source host IP address IDs
	 */
	private void loadSrcHosts() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {
				
				rs = stmt.executeQuery("SELECT ID, IP_ADDRESS, NAME, INTERFACE FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SRC_HOSTS ORDER BY ID DESC LIMIT " + MAX_RECORDS);
			
			} else {

				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, IP_ADDRESS, NAME, INTERFACE FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SRC_HOSTS ORDER BY ID DESC");
			}
			
			// The size check includes SSL VPN entries already loaded, so the loop stops once the
			// shared map reaches 400 entries.
			while(rs.next() && applianceSrcIPAddrIDCache.size() < MAX_RECORDS) {
				
				// Null columns become the text "null" in the key, matching the concatenation of
				// null arguments in the three-argument lookup.
				applianceSrcIPAddrIDCache.put(rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getString(4), rs.getLong(1));
			}

		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadSrcHosts", "UtilDAO");
			pool.sendError(conn, sqle);

		} catch(Exception e) {

			ViewpointUtil.logError(e, "Exception in ", "loadSrcHosts", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadSrcHosts(): Exception " + e);
		} finally {
			if(conn != null) {

				pool.freeConnection(conn);
			}

			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadSrcHosts(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the system src hosts database table
	 * 
	 * @param hostString
	 * 
	 * @param name
	 *
	 * @param interfaceName
	 *
	 * @return
	 */
	public synchronized long getSourceIPAddressID(String hostString, String name, String interfaceName) {

		long srcHostID = 0;		

		// A null name or interface becomes "null" both in this key and in the values getID binds
		// through String.valueOf.
		if(applianceSrcIPAddrIDCache.get(hostString + ":" + name + ":" + interfaceName) != null) {

			srcHostID = applianceSrcIPAddrIDCache.get(hostString + ":" + name + ":" + interfaceName);

		} else {

			Connection conn = null;
			String tableName = "VP_SRC_HOSTS";

			try {
				conn = pool.requestConnection();
				// Matches on IP_ADDRESS, NAME and INTERFACE, all bound as text.
				srcHostID = getID(conn, "ID", tableName, COMMON_SRC_HOSTS_COL_NAMES_QTD, new String[] { hostString, name, interfaceName });
				if(srcHostID > 0) {
					applianceSrcIPAddrIDCache.put(hostString + ":" + name + ":" + interfaceName, srcHostID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getSourceIPAddressID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getSourceIPAddressID(): Exception for " + hostString + " " + name + " " + interfaceName + " - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return srcHostID;
	}

	/*
	 * Loads current destination hosts from database into cache upon startup
	 * To minimize I/O with the database for getting destination host IP address IDs
	 */
	private void loadDstHostsSSLVPN() {
		
		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {
				// Half budget again, for the same reason as the source host loader.
				rs = stmt.executeQuery("SELECT ID, HOST_NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_DST_HOSTS ORDER BY ID DESC LIMIT " + (MAX_RECORDS/2));
			} else {
				rs = stmt.executeQuery("SELECT TOP " + (MAX_RECORDS/2) + " ID, HOST_NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_DST_HOSTS ORDER BY ID DESC");
			}
			while(rs.next()) {
				// Bare host name keys, as used by the one-argument getDestIPAddressID.
				applianceDstIPAddrIDCache.put(rs.getString(2), rs.getLong(1));
			}			
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadDstHostsSSLVPN", "UtilDAO");
			pool.sendError(conn, sqle);
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadDstHostsSSLVPN", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadDstHostsSSLVPN(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadDstHostsSSLVPN(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vpssl_dst_hosts database table
	 * 
	 * @param hostString
	 * 
	 * @return
	 */
	public synchronized long getDestIPAddressID(String hostString) {

		long destHostID = 0;		

		// Shares the map with the four-part common destination keys.
		if(applianceDstIPAddrIDCache.get(hostString) != null) {

			destHostID = applianceDstIPAddrIDCache.get(hostString);

		} else {

			Connection conn = null;
			String tableName = "VPSSL_DST_HOSTS";

			try {
				conn = pool.requestConnection();
				// Uses the shared SSLVPN_HOSTS_COL_NAMES_QTD column list against the destination
				// table.
				destHostID = getID(conn, "ID", tableName, SSLVPN_HOSTS_COL_NAMES_QTD, new String[] { hostString });
				if(destHostID > 0) {
					applianceDstIPAddrIDCache.put(hostString, destHostID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getDestIPAddressID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getDestIPAddressID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return destHostID;
	}

	/*
	 * Loads current destination hosts from database into cache upon startup
	 * To minimize I/O with the database for getting destination host IP address IDs
	 */
	private void loadDstHosts() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {				
				rs = stmt.executeQuery("SELECT ID, IP_ADDRESS, NAME, INTERFACE, CATEGORY_ID FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_DEST_HOSTS ORDER BY ID DESC LIMIT " + MAX_RECORDS);								
			} else {				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, IP_ADDRESS, NAME, INTERFACE, CATEGORY_ID FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_DEST_HOSTS ORDER BY ID DESC");								
			}
			// Stops once the shared destination map holds 400 entries, counting the SSL VPN ones
			// loaded first.
			while(rs.next() && applianceDstIPAddrIDCache.size() < MAX_RECORDS) {
				// Column 5 is the numeric category id, read as text so the key matches the
				// categoryID appended by the four-argument lookup.
				applianceDstIPAddrIDCache.put(rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getString(4) + ":" + rs.getString(5), rs.getLong(1));
			}			
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadDstHosts", "UtilDAO");
			pool.sendError(conn, sqle);
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadDstHosts", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadDstHosts(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadDstHosts(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the system dst hosts database table
	 * 
	 * @param hostString
	 * 
	 * @param name
	 *
	 * @param interfaceName
	 *
	 * @param categoryName
	 *
	 * @return
	 */
	public synchronized long getDestIPAddressID(String hostString, String name, String interfaceName, String categoryName) {

		long destHostID = 0;

		// The category is resolved first and may insert a VP_CATEGORIES row. If that lookup fails,
		// its -1 becomes part of both the cache key and the stored CATEGORY_ID.
		long categoryID = getCategoryID(categoryName);
		
		// A null or blank name is replaced by the host string. Example: ("h", "", "X0", c) is
		// keyed "h:h:X0:" followed by the category id.
		if (null == name || name.trim().length() == 0 ) {
			name = hostString;
		}
		
		if(applianceDstIPAddrIDCache.get(hostString + ":" + name + ":" + interfaceName + ":" + categoryID) != null) {

			destHostID = applianceDstIPAddrIDCache.get(hostString + ":" + name + ":" + interfaceName + ":" + categoryID);

		} else {

			Connection conn = null;
			String tableName = "VP_DEST_HOSTS";

			try {
				conn = pool.requestConnection();
				// All four values, including the category id, are bound as text.
				destHostID = getID(conn, "ID", tableName, COMMON_DST_HOSTS_COL_NAMES_QTD, 
						new String[] { hostString, name, interfaceName, String.valueOf(categoryID) });
				if(destHostID > 0) {
					applianceDstIPAddrIDCache.put(hostString + ":" + name + ":" + interfaceName + ":" + categoryID, destHostID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getDestIPAddressID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getDestIPAddressID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return destHostID;
	}	

	/*
	 * Loads current services from database into cache upon startup
	 * To minimize I/O with the database for getting service IDs
	 */
	private void loadServices() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {
				rs = stmt.executeQuery("SELECT ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SERVICES ORDER BY ID DESC LIMIT " + MAX_RECORDS);				
			} else {
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_SERVICES ORDER BY ID DESC");				
			}
			while(rs.next()) {
				// Keys are stored service names, the same decoded form getServiceID looks up.
				applianceServiceIDCache.put(rs.getString(2), rs.getLong(1));
			}

		} catch(SQLException sqle) {
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "loadServices in ", "getServiceID", "UtilDAO");			
		} catch(Exception e) {
			ViewpointUtil.logError(e, "loadServices in ", "getServiceID", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadServices(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadServices(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vp_services database table using decoded service name
	 * 
	 * @param protocolPortString
	 * @return 
	 */
	public synchronized long getServiceID(String protocolPortString, String serialNumber) {

		long serviceID = 0;		
		// The raw protocol/port text is decoded first, so "tcp/80" is looked up under the name
		// mapped to tcp port 80, not under "tcp/80".
		String serviceName = getServiceName(protocolPortString, serialNumber);
		
		// An empty or whitespace-only input decodes to blank text, so the call retries with
		// "UNKNOWN". That decodes to "UNKNOWN" (no "/" present), which ends the recursion. A null
		// input instead decodes to "Unknown" and is looked up under that spelling.
		if("".equals(serviceName.trim())) {
			return getServiceID("UNKNOWN", serialNumber);
		}
		
		if(applianceServiceIDCache.get(serviceName) != null) {

			serviceID = applianceServiceIDCache.get(serviceName);

		} else {

			Connection conn = null;
			String tableName = "VP_SERVICES";

			try {
				conn = pool.requestConnection();
				// Selects or inserts a VP_SERVICES row by NAME, using the decoded name.
				serviceID = getID(conn, "ID", tableName, COMMON_SERVICES_COL_NAMES_QTD, new String[] { serviceName });
				if(serviceID > 0) {
					applianceServiceIDCache.put(serviceName, serviceID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getServiceID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getServiceID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}							
			}			
		}		

		return serviceID;
	}
	
	/*
	 * Loads current categories from database into cache upon startup
	 * To minimize I/O with the database for getting category IDs
	 */
	private void loadCategories() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {
				rs = stmt.executeQuery("SELECT ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_CATEGORIES ORDER BY ID DESC LIMIT " + MAX_RECORDS);				
			} else {
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_CATEGORIES ORDER BY ID DESC");				
			}
			while(rs.next()) {
				// Category name maps to id, with up to MAX_RECORDS of the newest rows.
				applianceCategoryIDCache.put(rs.getString(2), rs.getLong(1));
			}

		} catch(SQLException sqle) {
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadCategories", "UtilDAO");		
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadCategories", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadCategories(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.getServiceID(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vp_categories database table
	 * 
	 * @param categoryName
	 * @return 
	 */
	public synchronized long getCategoryID(String categoryName) {

		long categoryID = 0;		

		// Called from getDestIPAddressID as well as directly, so a category miss there also
		// inserts here.
		if(applianceCategoryIDCache.get(categoryName) != null) {

			categoryID = applianceCategoryIDCache.get(categoryName);

		} else {

			Connection conn = null;
			String tableName = "VP_CATEGORIES";

			try {
				conn = pool.requestConnection();
				// Selects or inserts by NAME alone.
				categoryID = getID(conn, "ID", tableName, COMMON_CATEGORIES_COL_NAMES_QTD, new String[] { categoryName });
				if(categoryID > 0) {
					applianceCategoryIDCache.put(categoryName, categoryID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getCategoryID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getCategoryID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}							
			}			
		}		

		return categoryID;
	}
	
	/*
	 * Loads current users from database into cache upon startup
	 * To minimize I/O with the database for getting user IDs
	 * 
	 */
	private void loadUsers() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {
				rs = stmt.executeQuery("SELECT ID, NAME, DOMAIN FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_USERS ORDER BY ID DESC LIMIT " + MAX_RECORDS);
			} else {
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, NAME, DOMAIN FROM " + DataBaseConnectionPool.getTablePrefix() + "VP_USERS ORDER BY ID DESC");
			}
			while(rs.next()) {
				// Keys are prefixed with FEATURE_ID_COMMON, so only getUserID calls passing
				// applianceTypeId 0 hit these loaded entries.
				applianceUserIDCache.put(FEATURE_ID_COMMON + ":" + rs.getString(2) + ":" + rs.getString(3), rs.getLong(1));
			}
		} catch(SQLException sqle) {
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadUsers", "UtilDAO");
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadUsers", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadUsers(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadUsers(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vp_users database table
	 * 
	 * @param userName
	 * 
	 * @param domain
	 * 
	 * @return 
	 */
	public synchronized long getUserID(String userName, String domain, int applianceTypeId) {

		long userID = 0;		

		// applianceTypeId only changes the cache key. The database lookup below always goes to
		// VP_USERS whatever the type.
		if(applianceUserIDCache.get(applianceTypeId + ":" + userName + ":" + domain) != null) {

			userID = applianceUserIDCache.get(applianceTypeId + ":" + userName + ":" + domain);

		} else {

			Connection conn = null;
			String tableName = "VP_USERS";

			try {
				conn = pool.requestConnection();
				// Matches on NAME and DOMAIN as text. A null domain is bound and stored as the
				// text "null".
				userID = getID(conn, "ID", tableName, COMMON_USERS_COL_NAMES_QTD, new String[] { userName, domain });
				if(userID > 0) {
					applianceUserIDCache.put(applianceTypeId + ":" + userName + ":" + domain, userID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getUserID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getUserID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}							
			}			
		}		

		return userID;
	}

	/*
	 * Loads current users from database into cache upon startup
	 * To minimize I/O with the database for getting user IDs
	 * 
	 */
	private void loadUsersSSLVPN() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();

			// This loader branches on isSQLServer, using TOP for SQL Server and LIMIT for any
			// other database.
			if(DataBaseConnectionPool.isSQLServer()) {
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_USERS ORDER BY ID DESC");
			} else {
				rs = stmt.executeQuery("SELECT ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_USERS ORDER BY ID DESC LIMIT " + MAX_RECORDS);
			}
			while(rs.next()) {
				// Bare user-name keys share applianceUserIDCache with the prefixed VP_USERS keys,
				// and no size limit is checked here.
				applianceUserIDCache.put(rs.getString(2), rs.getLong(1));
			}
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadUsersSSLVPN", "UtilDAO");
			pool.sendError(conn, sqle);
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadUsersSSLVPN", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadUsersSSLVPN(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadUsersSSLVPN(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vpssl_users database table
	 * 
	 * @param userName
	 * 
	 * @return
	 * 
	 */
	public synchronized long getUserID(String userName) {
	
		long userID = 0;		

		// A bare name is looked up without a prefix, so it matches only the SSL VPN style entries.
		if(applianceUserIDCache.get(userName) != null) {

			userID = applianceUserIDCache.get(userName);

		} else {

			Connection conn = null;
			String tableName = "VPSSL_USERS";

			try {
				conn = pool.requestConnection();
				// Selects or inserts a VPSSL_USERS row by NAME.
				userID = getID(conn, "ID", tableName, SSLVPN_USERS_COL_NAMES_QTD, new String[] { userName });
				if(userID > 0) {
					applianceUserIDCache.put(userName, userID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getUserID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getUserID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}							
			}			
		}		


		return userID;
	}

	/*
	 * Loads current resources from database into cache upon startup
	 * To minimize I/O with the database for getting resource IDs
	 */
	private void loadResourcesSSLVPN() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {
				
				rs = stmt.executeQuery("SELECT ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_RESOURCES ORDER BY ID DESC LIMIT " + MAX_RECORDS);
			
			} else {

				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, NAME FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_RESOURCES ORDER BY ID DESC");
			}
			
			while(rs.next()) {
				// Resource name maps to a VPSSL_RESOURCES id, with up to MAX_RECORDS of the newest
				// rows.
				applianceResourceIDCache.put(rs.getString(2), rs.getLong(1));
			}
			
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadResources", "UtilDAO");		
			pool.sendError(conn, sqle);
			
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadResources", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadResources(): Exception - " + e);
			
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadResources(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * Returns the primary key from the vpssl_resources database table
	 * 
	 * @param resourceName
	 * 
	 * @return
	 * 
	 */
	public synchronized long getResourceID(String resourceName){
	
		long	resourceID = 0;		

		// Cache misses fall through to getID, which may insert a new resource row.
		if(applianceResourceIDCache.get(resourceName) != null) {

			resourceID = applianceResourceIDCache.get(resourceName);

		} else {

			Connection conn = null;
			String tableName = "VPSSL_RESOURCES";

			try {
				conn = pool.requestConnection();

				resourceID = getID(conn, "ID", tableName, SSLVPN_RES_COL_NAMES_QTD, new String[] { resourceName });

				if(resourceID > 0){
					applianceResourceIDCache.put(resourceName, resourceID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getResourceID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getResourceID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}
		}
		
		return resourceID;
	}

	/**
	 * Looks up an existing VPSSL_EVENTS row by its five ids and never inserts one. It returns 0
	 * when no row matches or the query fails.
	 */
	public synchronized long getResourceEventID(long applDtID, int resourceID, long userID, long srcHostID, long destHostID) {

		long resourceEventID = 0;	
		// The '|' separator keeps the five numbers apart. Example: ids 1, 2, 3, 4, 5 give
		// "1|2|3|4|5".
		String resourceEventKey = applDtID + "|" + resourceID + "|" + userID + "|" + srcHostID + "|" + destHostID;
				
		if(applianceResourceEventIDCache.get(resourceEventKey) != null) {

			resourceEventID = applianceResourceEventIDCache.get(resourceEventKey);

		} else {

			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				conn = pool.requestConnection();

				stmt = conn.createStatement();

				// All five values are numeric parameters, so they are written into the SQL as
				// number literals.
				rs = stmt.executeQuery("SELECT ID FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_EVENTS" +
						" WHERE APPL_DT_ID=" + applDtID + " AND RESOURCE_ID=" + resourceID + " AND USER_ID=" + userID + 
						" AND SRC_HOST_ID=" + srcHostID + " AND DST_HOST_ID = " + destHostID);

				// Only the first matching row is used.
				if(rs.next()) {
					resourceEventID = rs.getLong(1);					
				}

				// Misses are not cached, so an event not yet written is queried again on the next
				// call.
				if(resourceEventID > 0){
					applianceResourceEventIDCache.put(resourceEventKey, resourceEventID);
				}
			} catch(SQLException sqle) {                                                      
				ViewpointUtil.logError(sqle, "Exception in ", "getResourceEventID", "UtilDAO");
				pool.sendError(conn, sqle);
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getResourceEventID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getResourceEventID(): Exception - " + e);
			} finally {
				if(stmt != null) {
					try {
						if (rs != null) {
							rs = DataBaseConnectionPool.freeResultSet(rs);
					    } else {
					        stmt.close();
					    }
					} catch(Exception e) {
						SGMSUtil.debugOut("UtilDAO.getResourceEventID(): Exception occured when closing the Statement object's resources.\n");				
					}
				}
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}
		}			

		return resourceEventID;
	}

	/*
	 * Loads current login message texts from database into cache upon startup
	 * To minimize I/O with the database for getting message text IDs
	 */
	private void loadMessageTextsSSLVPN() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			// All login message rows are loaded, with no row limit.
			rs = stmt.executeQuery("SELECT ID, MESSAGE FROM " + DataBaseConnectionPool.getTablePrefix() + "VPSSL_LOGIN_TYPES");
			while(rs.next()) {
				applianceMsgTextIDCache.put(rs.getString(2), rs.getLong(1));
			}

		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "loadMessageTextsSSLVPN", "UtilDAO");		
			pool.sendError(conn, sqle);
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadMessageTextsSSLVPN", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadMessageTextsSSLVPN(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadMessageTextsSSLVPN(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}
	
	/**
	 * Returns the primary key from the vpssl_login_types database table
	 * 
	 * @param messageText
	 * 
	 * @return messageTextID
	 * 
	 */
	public synchronized long getMessageTextID(String messageText) {
	
		long	messageTextID = 0;	
		// A null or empty message returns 0 without any database access.
		if(messageText == null || messageText.length() == 0) {
			return messageTextID;
		}
		// Truncation happens before the cache lookup and the insert, so two messages sharing their
		// first 50 characters resolve to the same id.
		messageText = truncateString(messageText, 50);
		
		if(applianceMsgTextIDCache.get(messageText) != null) {
			messageTextID = applianceMsgTextIDCache.get(messageText);
		} else {
			Connection conn = null;
			String tableName = "VPSSL_LOGIN_TYPES";
	
			try {
				conn = pool.requestConnection();
				messageTextID = getID(conn, "ID", tableName, SSLVPN_MSG_COL_NAMES_QTD, new String[] { messageText });
				if(messageTextID > 0) {
					applianceMsgTextIDCache.put(messageText, messageTextID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getMessageTextID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getMessageTextID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		
	
		return messageTextID;
	}

	/**
	 * Accepts a string only if every character lies between ',' and '{' inclusive. Digits,
	 * letters, '.', '-', ':', '/', '_' and '@' pass, while a space, '|', '}' or '~' fails. An
	 * empty string returns true.
	 */
	public static boolean isValidHostString(String hostString) {
		for(int i = 0; i < hostString.length(); i++) {
			if(hostString.charAt(i) < ',' || hostString.charAt(i) > '{') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears twelve of the static caches without reloading them. The policy, ECM, CDP, port-map
	 * and firmware caches are left untouched.
	 */
	public static void cleanUp() {
		applianceDtIDCache.clear();
		reportDateIDCache.clear();
		applianceUnitIDCache.clear();
		applianceTotalTypeIDCache.clear();
		applianceSrcIPAddrIDCache.clear();
		applianceDstIPAddrIDCache.clear();
		applianceUserIDCache.clear();
		applianceResourceIDCache.clear();
		applianceResourceEventIDCache.clear();
		applianceMsgTextIDCache.clear();
		applianceServiceIDCache.clear();
		applianceCategoryIDCache.clear();
	}	

	/**
	 * Returns the shared map itself, not a copy, so changes by a caller affect later destination
	 * lookups.
	 */
	public Map<String, Long> getApplianceDstIPAddrIDCache() {
		return applianceDstIPAddrIDCache;
	}

	/**
	 * Decodes given protocol/port string to service name based on the port to service map if exists,
	 * else returns the upper-cased input, or "Unknown" for a null input
	 * 
	 * @param serviceStr 
	 * @return 
	 */
	public String getServiceName(String serviceStr, String serialNumber) {
		
		// The port map is built on first use from the serial number passed on that call. Later
		// calls with other serials reuse it as long as it is not empty.
		if(htProtoPorts.isEmpty()) {
			populateServicesMap(DataBaseConnectionPool.getReference(), serialNumber);	
		}
		
	    String serviceName = null;
	    if(serviceStr != null)
	    {
	        // Splits at the first "/". Text without one falls through to the fallback below.
	        int i = serviceStr.indexOf("/");
	        if(i != -1)
	        {
	            String protocol = serviceStr.substring(0, i);
	            String portString = serviceStr.substring(i + 1);
	            // A port part that is blank after trimming leaves serviceName null. Example: "tcp/
	            // " falls back to "TCP/ ".
	            if(portString != null && portString.trim().length() > 0)
	            {
	                boolean numericPort = true;
	                try
	                {
	                    // The trimmed text is parsed only to decide whether the port is numeric.
	                    // The untrimmed portString is used as the map key below.
	                    Integer.parseInt(portString.trim());
	                }
	                catch(NumberFormatException nfe)
	                {
	                    numericPort = false;
	                }
	                if(numericPort)
	                {
	                    // The protocol is lowercased before lookup. Example: "TCP/80" looks in the
	                    // "tcp" table for port "80".
	                    Hashtable htServicePorts = htProtoPorts.get(protocol.toLowerCase());
	                    if(htServicePorts != null)
	                    {
	                        // An unmapped numeric port leaves serviceName null, so the fallback
	                        // returns the upper-cased input, e.g. "UDP/9999".
	                        String service = (String)htServicePorts.get(portString);
	                        if(service != null)
	                            serviceName = service;
	                    }
	                } else
	                {
	                    // A non-numeric port is itself the service name. Example: "tcp/http" gives
	                    // "HTTP".
	                    serviceName = portString.toUpperCase();
	                }
	            }
	        }
	    }
	    // The final fallback returns the upper-cased input, or "Unknown" for null, so this method
	    // never returns null.
	    if(serviceName == null)
	    {
	        serviceName = "Unknown";
	        if(serviceStr != null)
	            serviceName = serviceStr.toUpperCase();
	    }
	    return serviceName;
	}
	
	/**
	 * Helper method that populates mapping of port # to service name based on decoded service from database, caches the same in memory
	 * 
	 * @param pool reference to database reference
	 */
	private void populateServicesMap(DataBaseConnectionPool pool, String serialNumber){
		
		ResultSet rs = null;
		queryDatabase database = null;		
		StringBuffer strSql = new StringBuffer("");		
		// The firmware check is cached per serial, so ParamsManager is asked only the first time a
		// serial is seen.
		Boolean enhanced = applianceFirmwareEnhanced.get(serialNumber);	
		
		/* Determine source tables and columns based on unit firmware version */
		if(enhanced == null) {
			// Firmware at least 21.0.0 selects the sw_service_objects table and its svcObj
			// columns. Older firmware reads sw_services and its prefs_ columns, with the same four
			// column positions.
			enhanced = Boolean.valueOf(ParamsManager.isFirmwareVersionAtleast(serialNumber, 21, 0, 0));
			applianceFirmwareEnhanced.put(serialNumber, enhanced);			
		}

		if(enhanced.booleanValue()) {
			
			strSql.append("SELECT svcObjID, svcObjIpType, svcObjPort1, svcObjPort2 ");
			strSql.append("FROM " + DataBaseConnectionPool.getTablePrefix() + "sw_service_objects ");			
			// The serial number is written into the SQL through the pool's delimitDBColumnValue.
			strSql.append("WHERE ID = " + pool.delimitDBColumnValue(serialNumber));
			
		} else {
			
			strSql.append("SELECT prefs_svcName, prefs_svcIPType, prefs_svcPortNum, prefs_svcPortEnd ");
			strSql.append("FROM " + DataBaseConnectionPool.getTablePrefix() + "sw_services ");			
			strSql.append("WHERE ID = " + pool.delimitDBColumnValue(serialNumber));
			
		}
		String protocol = null;
		String serviceName = "";
		
		Vector ports = new Vector();
		
		int startPort = 0;
		int endPort = 0;

		try {
			
			database = new queryDatabase();
			rs = database.runQuery(strSql.toString());
			// The old map is cleared only after the query has returned, so a query that throws
			// leaves the previous contents in place.
			htProtoPorts.clear();

			while (rs.next()) {

				try {
					
					serviceName = rs.getString(1);
					protocol = rs.getString(2);
					// Rows whose port columns do not parse are skipped through the
					// NumberFormatException catch below.
					startPort = Integer.parseInt(rs.getString(3));
					endPort = Integer.parseInt(rs.getString(4));
					
					// The Vector is reused across rows, so it is emptied before each row's range
					// is expanded.
					ports.removeAllElements();
					
					// Expands an inclusive range. Example: start 20 and end 21 add "20" and "21".
					// An end below the start adds no ports, but the protocol table is still
					// stored.
					for (int n = startPort; n <= endPort; n++) {
						
						ports.addElement(String.valueOf(n));
					}

					// Rows for the same protocol merge into one table, and a later row overwrites
					// an earlier service name for any port they share.
					Hashtable htServicePorts = htProtoPorts.get(protocol);
					if (htServicePorts == null) {
						
						htServicePorts = new Hashtable();
					}

					for (int i = 0; i < ports.size(); i++) {
						
						htServicePorts.put((String) ports.elementAt(i),	serviceName);
					}
					
					htProtoPorts.put(protocol, htServicePorts);
					
				} catch (NumberFormatException nfe) {
						continue;
				}

			}// end while

		} catch (Exception e) {

			ViewpointUtil.logError(e, "Error getServiceNamesMapped(): ","getServiceNamesMapped()", this.getClass().getName());

		} finally {

			if (database != null) {
				
				database.closeStatementAndRS(rs);
				database.close();
				database = null;
				rs = null;
			}
		}
	}
	
	/**
	 * Searches only the service names currently cached. An id that was never loaded or looked up,
	 * or was removed from the map, yields "UNKNOWN".
	 */
	public String getServiceNameForID(long id) {
		
		if (applianceServiceIDCache.containsValue(id)) {
			
			for (String serviceName : applianceServiceIDCache.keySet()) {
				
				// The stored Long is unboxed and compared numerically with id.
				if (applianceServiceIDCache.get(serviceName) == id) {
					
					return serviceName;
				}
			}
		}
		
		return "UNKNOWN";
	}

	/**
	 * Shorthand for lookups that have only text-bound columns. It passes empty numeric lists.
	 */
	private long getID(Connection conn, String idColName, String tableName, String[] qtdColNames, String[] qtdColValues) {

		return getID(conn, idColName, tableName, qtdColNames, qtdColValues, new String[] {}, new String[] {});
	}

	/**
	 * Selects the id column where every given column equals its value, and inserts a row when none
	 * matches. It returns -1 if the insert yields no key or anything throws.
	 */
	private long getID(Connection conn, String idColName, String tableName, String[] qtdColNames, String[] qtdColValues, String[] unqtdColNames, String[] unqtdColValues) {

		// -1 stays the result on every failure path, which is why callers cache only ids greater
		// than zero.
		long id = -1;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer buffer = new StringBuffer();

			// Example for the appliance-date lookup: "SELECT ID FROM <prefix>VP_APPL_DTS WHERE
			// PARAMS_ID=? AND REPORT_DATE_ID=?".
			buffer.append("SELECT ").append(idColName).append(" FROM ").append(DataBaseConnectionPool.getTablePrefix()).append(tableName);
			// With both column lists empty, there is no WHERE clause and the first row of the
			// table is taken.
			if(qtdColNames.length > 0 || unqtdColNames.length > 0) {
				buffer.append(" WHERE ");
			}

			for(int i = 0; i < qtdColNames.length; i++) {
				buffer.append(qtdColNames[i]).append("=?");
				if(i < qtdColNames.length - 1) {
					buffer.append(" AND ");
				}
			}

			// The joiner between the text and numeric groups is added only when both are
			// non-empty, so no dangling AND appears.
			if(qtdColNames.length > 0 && unqtdColNames.length > 0) {
				buffer.append(" AND ");
			}

			for(int i = 0; i < unqtdColNames.length; i++) {
				buffer.append(unqtdColNames[i]).append("=?");
				if(i < unqtdColNames.length - 1) {
					buffer.append(" AND ");
				}
			}

			// Values are bound as parameters here, not inlined into the SQL text.
			stmt = conn.prepareStatement(buffer.toString());
			bindColumnValues(stmt, qtdColValues, unqtdColValues);
			rs = stmt.executeQuery();

			// If several rows match, whichever one the database returns first supplies the id.
			if(rs.next()) {
				id = rs.getLong(1);
			} else {

				// The select statement and result set are released before the same variable is
				// reused for the insert.
				DataBaseConnectionPool.freeResultSet(rs);	
				if(stmt != null) {
					
					stmt.close();
				}
				
				buffer.setLength(0);
				// Example: "INSERT INTO <prefix>VP_APPL_DTS (PARAMS_ID,REPORT_DATE_ID) VALUES
				// (?,?)". Each column list must be as long as its value array, because names and
				// placeholders are counted separately.
				buffer.append("INSERT INTO ").append(DataBaseConnectionPool.getTablePrefix()).append(tableName).append(" (");
				for(int i = 0; i < qtdColNames.length; i++) {
					buffer.append(qtdColNames[i]);
					if(i < qtdColNames.length - 1) {
						buffer.append(",");
					}
				}

				if(qtdColNames.length > 0 && unqtdColNames.length > 0) {
					buffer.append(",");
				}

				for(int i = 0; i < unqtdColNames.length; i++) {
					buffer.append(unqtdColNames[i]);
					if(i < unqtdColNames.length - 1) {
						buffer.append(",");
					}
				}

				buffer.append(") VALUES (");
				for(int i = 0; i < qtdColValues.length; i++) {
					buffer.append("?");
					if(i < qtdColValues.length - 1) {
						buffer.append(",");
					}
				}

				if(qtdColNames.length > 0 && unqtdColNames.length > 0) {
					buffer.append(",");
				}

				for(int i = 0; i < unqtdColValues.length; i++) {
					buffer.append("?");
					if(i != unqtdColValues.length - 1) {
						buffer.append(",");
					}
				}

				buffer.append(")");

				// RETURN_GENERATED_KEYS asks the driver for the new row's key, read from column 1
				// of the key result set.
				stmt = conn.prepareStatement(buffer.toString(), Statement.RETURN_GENERATED_KEYS);
				bindColumnValues(stmt, qtdColValues, unqtdColValues);
				// A key is read only when the insert reports at least one affected row. Otherwise
				// id stays -1.
				if(stmt.executeUpdate() > 0) {
					rs = stmt.getGeneratedKeys();
					if(rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
		} catch(SQLException sqle) {

			ViewpointUtil.logError(sqle, "For table " + tableName + ", Exception in ", "getID", "UtilDAO");		
			pool.sendError(conn, sqle);

		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "For table " + tableName + ", Exception in ", "getID", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.getID(): Exception getting ID for table - " + tableName + ":" + e.getMessage());

		} finally {
			
			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.getID(): Exception occured when closing the Statement object's resources.\n");
				}
			}			
		}

		return id;
	}

	/**
	 * Binds text values first and numeric values after them, with 1-based indexes continuing
	 * across both groups. This mirrors the column order getID writes.
	 */
	private void bindColumnValues(PreparedStatement stmt, String[] qtdColValues, String[] unqtdColValues) throws SQLException {

		int index = 1;
		for(String value : qtdColValues) {
			// String.valueOf turns a null value into the text "null", which is what gets compared
			// and stored.
			stmt.setString(index++, String.valueOf(value));
		}
		for(String value : unqtdColValues) {
			// Numeric values are trimmed and parsed as longs. Text such as "abc" throws
			// NumberFormatException, which getID's generic catch turns into -1.
			stmt.setLong(index++, Long.parseLong(value.trim()));
		}
	}

	private void loadEcmServiceTypes() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();			
			// Reads every ECM service type row, with no limit.
			rs = stmt.executeQuery("SELECT ID, TYPE FROM " + DataBaseConnectionPool.getTablePrefix() + "VPECM_SERVICE_TYPES");			
			while(rs.next()) {				
				ecmServiceTypeCache.put(rs.getString(2), rs.getLong(1));
			}
			
		} catch(SQLException sqle) {						
			ViewpointUtil.logError(sqle, "Exception in ", "loadEcmServiceTypes", "UtilDAO");
			pool.sendError(conn, sqle);
			
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadEcmServiceTypes", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadEcmServiceTypes(): Exception - " + e);
			
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);				        
				    } else {
				        stmt.close();
				    }					
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadEcmServiceTypes(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	private void loadEcmHazards() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {				
					
				rs = stmt.executeQuery("SELECT ID, SERVICE_TYPE_ID, NAME FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_HAZARDS ORDER BY ID DESC LIMIT " + MAX_RECORDS);

			} else {
				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, SERVICE_TYPE_ID, NAME FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_HAZARDS ORDER BY ID DESC");

			}
			
			while(rs.next()) {
				
				// Key "serviceTypeId:name" matches the key built by getEcmHazardID.
				ecmHazardsCache.put(rs.getString(2) + ":" + rs.getString(3), rs.getLong(1));
			}
			
		} catch(SQLException sqle) {						
			ViewpointUtil.logError(sqle, "Exception in ", "loadEcmHazards", "UtilDAO");
			pool.sendError(conn, sqle);

		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadEcmHazards", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadEcmHazards(): Exception - " + e);

		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadEcmHazards(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	private void loadEcmAgents() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {				
				rs = stmt.executeQuery("SELECT ID, PARAMS_ID, GUID, HOST_NAME, ECM_VERSION FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_AGENTS ORDER BY ID DESC LIMIT " + MAX_RECORDS);								
			} else {				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, PARAMS_ID, GUID, HOST_NAME, ECM_VERSION FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_AGENTS ORDER BY ID DESC");								
			}
			
			while(rs.next()) {
				String	paramsId = rs.getString(2);
				String	guid = rs.getString(3);
				String	hostName = rs.getString(4);
				String	version = rs.getString(5);
				// Both agent caches use "paramsId:guid", so the id and its host/version info stay
				// paired.
				ecmAgentsIDCache.put(paramsId + ":" + guid, rs.getLong(1));
				ecmAgentsInfoCache.put(paramsId + ":" + guid, hostName + ":" + version);
			}
			
		} catch(SQLException sqle) {
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadEcmAgents", "UtilDAO");
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadEcmAgents", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadEcmAgents(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadEcmAgents(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	private void loadEcmAgentServices() {

		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		try {
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			if(DataBaseConnectionPool.isMySQL()) {				
				rs = stmt.executeQuery("SELECT ID, AGENT_ID, SERVICE_TYPE_ID, VENDOR, PRODUCT_NAME, SERVICE_VERSION, LAST_UPDATED_DEF FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_AGENT_SERVICE ORDER BY ID DESC LIMIT " + MAX_RECORDS);								
			} else {				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, AGENT_ID, SERVICE_TYPE_ID, VENDOR, PRODUCT_NAME, SERVICE_VERSION, LAST_UPDATED_DEF FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPECM_AGENT_SERVICE ORDER BY ID DESC");								
			}
			
			while(rs.next()) {
				long id = rs.getLong(1);
				long agentId = rs.getLong(2);
				long serviceTypeId = rs.getLong(3);
				// The agent service key is built from numeric columns, matching the agentId + ":"
				// + serviceTypeID form used by insertEcmAgentServiceId.
				ecmAgentServiceIDCache.put(agentId + ":" + serviceTypeId, id);
				ecmAgentServiceInfoCache.put(agentId + ":" + serviceTypeId, rs.getString(4) + ":" + rs.getString(5) + ":" + rs.getString(6) + ":" + rs.getString(7));
			}
			
		} catch(SQLException sqle) {
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadEcmAgentServices", "UtilDAO");
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "loadEcmAgentServices", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadEcmAgentServices(): Exception - " + e);
		} finally {
			if(conn != null) {
				pool.freeConnection(conn);
			}
			if(stmt != null) {
				try {
					if (rs != null) {
						rs = DataBaseConnectionPool.freeResultSet(rs);
				    } else {
				        stmt.close();
				    }
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.loadEcmAgentServices(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
		}
	}

	/**
	 * The cache key is the full type text.
	 */
	public synchronized long getEcmServiceTypeID(String type) {

		long serviceTypeID = 0;		

		if(ecmServiceTypeCache.get(type) != null) {

			serviceTypeID = ecmServiceTypeCache.get(type);

		} else {

			Connection conn = null;
			String tableName = "VPECM_SERVICE_TYPES";

			try {
				conn = pool.requestConnection();
				// The value passed to getID goes through SummarizerDAO.truncateString with 60,
				// while the untruncated type is used as the cache key.
				serviceTypeID = getID(conn, "ID", tableName, ECM_SERVICES_COL_NAMES_QTD, new String[] { SummarizerDAO.truncateString(type, 60) });
				if(serviceTypeID > 0) {
					ecmServiceTypeCache.put(type, serviceTypeID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getEcmServiceTypeID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getEcmServiceTypeID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return serviceTypeID;
	}

	/**
	 * Looks up or creates a hazard row scoped to one service type.
	 */
	public synchronized long getEcmHazardID(long serviceTypeID, String name) {

		long hazardID = 0;		

		if(ecmHazardsCache.get(serviceTypeID + ":" + name) != null) {

			hazardID = ecmHazardsCache.get(serviceTypeID + ":" + name);

		} else {

			Connection conn = null;
			String tableName = "VPECM_HAZARDS";

			try {
				conn = pool.requestConnection();
				// The hazard name is bound as text, and the service type id as a number into
				// SERVICE_TYPE_ID.
				hazardID = getID(conn, "ID", tableName, ECM_HAZARDS_COL_NAMES_QTD, new String[] { SummarizerDAO.truncateString(name, 100) }, ECM_HAZARDS_COL_NAMES_UNQTD, new String[] { String.valueOf(serviceTypeID) });
				if(hazardID > 0) {
					ecmHazardsCache.put(serviceTypeID + ":" + name, hazardID);
				}
			} catch(Exception e) {
				ViewpointUtil.logError(e, "Exception in ", "getEcmHazardID", "UtilDAO");
				SGMSUtil.debugOut("UtilDAO.getEcmHazardID(): Exception - " + e);
			} finally {
				if(conn != null) {
					pool.freeConnection(conn);
				}
			}			
		}		

		return hazardID;
	}

	/**
	 * Returns the agent id for a params id and GUID, updating host name and version when they
	 * differ from the cached values, or inserting a new agent when the pair is uncached.
	 */
	public synchronized long insertEcmAgentId(String paramsId, String guid, String hostName, String version) {

		// -1 marks "not cached". It is also the result when nothing can be inserted.
		long agentId = -1;
		
		if(ecmAgentsIDCache.containsKey(paramsId + ":" + guid)) {
			
			agentId = ecmAgentsIDCache.get(paramsId + ":" + guid);
			String[] agentInfo = ecmAgentsInfoCache.get(paramsId + ":" + guid).split(":", -1);
			// With both host name and version null, a cached agent is returned without comparing
			// anything.
			if(hostName == null && version == null) {
				return agentId;
			} else if(String.valueOf(hostName).equalsIgnoreCase(agentInfo[0]) && String.valueOf(version).equalsIgnoreCase(agentInfo[1])) {
				return agentId;
			}
		}

		// An uncached agent with no host name and no version is not inserted, and -1 is returned.
		if(hostName == null && version == null) {
			return -1;
		}
		
		Connection conn = null;
		Statement stmt = null;	
		
		try {
			String tableName = "VPECM_AGENTS";
			conn = pool.requestConnection();
			
			// A cached agent whose details changed is updated in place by id through a prepared
			// statement.
			if(agentId > -1) {
				PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + DataBaseConnectionPool.getTablePrefix() + tableName 
						+ " SET HOST_NAME = ?, ECM_VERSION = ? WHERE ID = ?");
				stmt = updateStmt;
				updateStmt.setString(1, String.valueOf(SummarizerDAO.truncateString(hostName, 100)));
				updateStmt.setString(2, String.valueOf(SummarizerDAO.truncateString(version, 20)));
				updateStmt.setLong(3, agentId);
				updateStmt.execute();
			} else {
				// Uncached agents are matched on all four columns. The same GUID under a different
				// host name or version therefore gets a new row.
				agentId = getID(conn, "ID", tableName, ECM_AGENTS_COL_NAMES_QTD, new String[] { paramsId, SummarizerDAO.truncateString(guid, 50) , SummarizerDAO.truncateString(hostName, 100), SummarizerDAO.truncateString(version, 20) }, 
							new String[]{}, new String[]{});
				if(agentId > 0) {
					ecmAgentsIDCache.put(paramsId + ":" + guid, agentId);
				}
			}
			// The info cache is written even when getID returned -1, but the id cache is not, so
			// the next call still goes to the database.
			ecmAgentsInfoCache.put(paramsId + ":" + guid, String.valueOf(hostName) + ":" + String.valueOf(version));
		} catch(SQLException sqle) {
			ViewpointUtil.logError(sqle, "Exception in ", "insertEcmAgentId", "UtilDAO");
			pool.sendError(conn, sqle);
			conn = null;
		} catch(Exception e) {
			ViewpointUtil.logError(e, "Exception in ", "insertEcmAgentId", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.insertEcmAgentId(): Exception - " + e);
		} finally {
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.insertEcmAgentId(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
			if(conn != null) {
				pool.freeConnection(conn);
			}
		}
		
		return agentId;
	}
	
	/**
	 * Returns the id for an agent and service type pair, updating vendor, product, version and
	 * definition date when they differ from the cache, or inserting when the pair is uncached.
	 */
	public synchronized long insertEcmAgentServiceId(long agentId, long serviceTypeID, String vendor, String productName, String version, String defLastUpdated) {

		// -1 means the pair is not cached.
		long agentServiceId = -1;
		
		if(ecmAgentServiceIDCache.containsKey(agentId + ":" + serviceTypeID)) {
			
			agentServiceId = ecmAgentServiceIDCache.get(agentId + ":" + serviceTypeID);
			String[] agentServiceInfo = ecmAgentServiceInfoCache.get(agentId + ":" + serviceTypeID).split(":", -1);
		
			// All four fields are compared case-insensitively against the split cached text, and
			// any difference leads to the UPDATE below.
			if(vendor.equalsIgnoreCase(agentServiceInfo[0]) && productName.equalsIgnoreCase(agentServiceInfo[1]) && version.equalsIgnoreCase(agentServiceInfo[2]) && defLastUpdated.equalsIgnoreCase(agentServiceInfo[3])) {
				return agentServiceId;
			}
		}
		
		Connection conn = null;
		Statement stmt = null;
		
		try {
			
			String tableName = "VPECM_AGENT_SERVICE";
			conn = pool.requestConnection();
			
			// A cached id leads to an UPDATE of the four descriptive columns by row id.
			if(agentServiceId > -1) {
				PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + DataBaseConnectionPool.getTablePrefix() + tableName 
						+ " SET VENDOR = ?, PRODUCT_NAME = ?, SERVICE_VERSION = ?, LAST_UPDATED_DEF = ? WHERE ID = ?");
				stmt = updateStmt;
				updateStmt.setString(1, String.valueOf(SummarizerDAO.truncateString(vendor, 200)));
				updateStmt.setString(2, String.valueOf(SummarizerDAO.truncateString(productName, 200)));
				updateStmt.setString(3, String.valueOf(SummarizerDAO.truncateString(version, 20)));
				updateStmt.setString(4, String.valueOf(SummarizerDAO.truncateString(defLastUpdated, 20)));
				updateStmt.setLong(5, agentServiceId);
				updateStmt.execute();
				
			} else {
				
				// Uncached pairs select or insert on the four text columns plus AGENT_ID and
				// SERVICE_TYPE_ID as numbers.
				agentServiceId = getID(conn, "ID", tableName, ECM_AGT_SRV_COL_NAMES_QTD, 
							new String[] { SummarizerDAO.truncateString(vendor, 200), SummarizerDAO.truncateString(productName, 200), SummarizerDAO.truncateString(version, 20) 
									, SummarizerDAO.truncateString(defLastUpdated, 20) }, 
							ECM_AGT_SRV_COL_NAMES_UNQTD, new String[]{ String.valueOf(agentId), String.valueOf(serviceTypeID) });
				if(agentServiceId > 0) {
					ecmAgentServiceIDCache.put(agentId + ":" + serviceTypeID, agentServiceId);
				}
			}
			
			// The info cache is refreshed with the values just passed in, including the text
			// "null" for any null argument.
			ecmAgentServiceInfoCache.put(agentId + ":" + serviceTypeID, String.valueOf(vendor) + ":" + String.valueOf(productName) + ":" + String.valueOf(version) + ":" + String.valueOf(defLastUpdated));
			
			
		} catch(SQLException sqle) {
			
			ViewpointUtil.logError(sqle, "Exception in ", "insertEcmAgentServiceId", "UtilDAO");
			
			pool.sendError(conn, sqle);
			conn = null;
			
		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "insertEcmAgentServiceId", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.insertEcmAgentServiceId(): Exception - " + e);
			
		} finally {
			
			if(stmt != null) {
				
				try {
					
					stmt.close();
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.insertEcmAgentServiceId(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
			
			if(conn != null) {
				
				pool.freeConnection(conn);
			}			
		}
		
		return agentServiceId;
	}

	private void loadCDPAppliances() {
		
		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		
		try {
			
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {
				
				rs = stmt.executeQuery("SELECT ID, PARAMS_ID, NAME, LAST_ACTIVITY_DTS FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPCDP_APPLIANCES" 
						+ " ORDER BY ID DESC LIMIT " + MAX_RECORDS);
				
			} else {				
				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, PARAMS_ID, NAME, LAST_ACTIVITY_DTS FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPCDP_APPLIANCES" 
						+ " ORDER BY ID DESC");								
			}
			
			while(rs.next()) {
				
				String	paramsId = rs.getString(2);
				String	name = rs.getString(3);
				String	lastActivityDtS = rs.getString(4);				
				
				// paramsId maps directly to the appliance row id.
				cdpApplianceIDCache.put(paramsId, rs.getLong(1));
				// The info cache is filled here with name and last activity joined by ':'.
				cdpApplianceInfoCache.put(paramsId, name + ":" + lastActivityDtS);
			}
			
		} catch(SQLException sqle) {
			
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadCDPAppliances", "UtilDAO");
			
		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "loadCDPAppliances", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadCDPAppliances(): Exception - " + e);
			
		} finally {
			
			if(conn != null) {
				
				pool.freeConnection(conn);
			}
			
			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadCDPAppliances(): Exception occured when closing the Statement object's resources.\n");
				}
			}
		}
	}

	private void loadCDPAgents() {
		
		Connection conn = null;
		Statement stmt = null;		
		ResultSet rs = null;
		
		try {
			
			conn = pool.requestConnection();
			stmt = conn.createStatement();
			
			if(DataBaseConnectionPool.isMySQL()) {
				
				rs = stmt.executeQuery("SELECT ID, APPL_ID, NAME, LAST_ACTIVITY_DTS FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPCDP_AGENTS" 
						+ " ORDER BY ID DESC LIMIT " + MAX_RECORDS);
				
			} else {				
				
				rs = stmt.executeQuery("SELECT TOP " + MAX_RECORDS + " ID, APPL_ID, NAME, LAST_ACTIVITY_DTS FROM " 
						+ DataBaseConnectionPool.getTablePrefix() + "VPCDP_AGENTS" 
						+ " ORDER BY ID DESC");								
			}
			
			while(rs.next()) {
				
				String	applianceId = rs.getString(2);
				String	agentName = rs.getString(3);
				String	lastActivityDtS = rs.getString(4);				
				
				// Agent rows are keyed by the appliance id and agent name.
				cdpAgentIDCache.put(applianceId + ":" + agentName, rs.getLong(1));
				cdpAgentInfoCache.put(applianceId + ":" + agentName, lastActivityDtS);
			}
			
		} catch(SQLException sqle) {
			
			pool.sendError(conn, sqle);
			ViewpointUtil.logError(sqle, "Exception in ", "loadCDPAgents", "UtilDAO");
			
		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "loadCDPAgents", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.loadCDPAgents(): Exception - " + e);
			
		} finally {
			
			if(conn != null) {
				
				pool.freeConnection(conn);
			}
			
			if(stmt != null) {
				
				try {
					
					if (rs != null) {
						
						rs = DataBaseConnectionPool.freeResultSet(rs);
				        
				    } else {
				    	
				        stmt.close();
				    }
					
				} catch(Exception e) {
					
					SGMSUtil.debugOut("UtilDAO.loadCDPAgents(): Exception occured when closing the Statement object's resources.\n");
				}
			}
		}
	}

	/**
	 * Returns the CDP appliance id for a params id, updating the row when the name differs from
	 * the cache, or inserting when uncached.
	 */
	public synchronized long insertCDPApplianceId(String paramsId, String name, String lastActivityDtS) {
		
		// Unlike the ECM methods, 0 marks "not cached" here.
		long applianceId = 0;
		
		if(cdpApplianceIDCache.containsKey(paramsId)) {
			
			applianceId = cdpApplianceIDCache.get(paramsId);
			
			String cachedApplianceInfo = cdpApplianceInfoCache.get(paramsId);
			
			// A null name returns the cached id without any write, even if lastActivityDtS
			// changed.
			if(name == null) {
				
				return applianceId;
				
			} else {
				
				// The name is compared case-insensitively with the cached text, and any difference
				// leads to the UPDATE below.
				if(name.equalsIgnoreCase(cachedApplianceInfo)) {
					
					return applianceId;
				}
			}
		}
		
		// With both arguments null and nothing cached, 0 is returned without touching the
		// database.
		if(name == null && lastActivityDtS == null) {
			
			return applianceId;
		}

		Connection conn = null;
		Statement stmt = null;	
		
		try {
			
			String tableName = "VPCDP_APPLIANCES";
			conn = pool.requestConnection();
			
			// A cached appliance gets both its name and last activity time overwritten by id.
			if(applianceId > 0) {
				
				PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + DataBaseConnectionPool.getTablePrefix() + tableName 
						+ " SET NAME = ?, LAST_ACTIVITY_DTS = ? WHERE ID = ?");
				stmt = updateStmt;
				updateStmt.setString(1, String.valueOf(SummarizerDAO.truncateString(name, 128)));
				updateStmt.setString(2, String.valueOf(SummarizerDAO.truncateString(lastActivityDtS, 20)));
				updateStmt.setLong(3, applianceId);
				updateStmt.execute();
				
			} else {
				
				// New appliances are matched on params id, name and last activity time, all as
				// text.
				applianceId = getID(conn, "ID", tableName, CDP_APPLIANCE_COL_NAMES_QTD, 
							new String[] { paramsId, SummarizerDAO.truncateString(name, 128), SummarizerDAO.truncateString(lastActivityDtS, 20) }, 
							new String[]{}, new String[]{});
				
				if(applianceId > 0) {
					cdpApplianceIDCache.put(paramsId, applianceId);
				}
				
			}
			
			// Only the name is cached here.
			cdpApplianceInfoCache.put(paramsId, String.valueOf(name));
			
		} catch(SQLException sqle) {
			
			ViewpointUtil.logError(sqle, "Exception in ", "insertCDPApplianceId", "UtilDAO");
			pool.sendError(conn, sqle);
			conn = null;
			
		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "insertCDPApplianceId", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.insertCDPApplianceId(): Exception - " + e);
			
		} finally {
			
			if(stmt != null) {
				
				try {
					
					stmt.close();
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.insertCDPApplianceId(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
			
			if(conn != null) {
				
				pool.freeConnection(conn);
			}
		}
		
		return applianceId;
	}
	
	/**
	 * Returns the CDP agent id for an appliance and agent name, updating the last activity time
	 * when it differs from the cache, or inserting when uncached.
	 */
	public synchronized long insertCDPAgentId(String applianceId, String agentName, String lastActivityDtS) {
		
		long cdpAgentId = 0;		
		
		// A null or empty appliance id or agent name returns 0 with no lookup.
		if (applianceId == null || agentName == null ) {
			
			return cdpAgentId;
		}
			
		if (applianceId.length() == 0 || agentName.length() == 0) {
			
			return cdpAgentId;
		}
		
		// The key must match the "applianceId:agentName" form written by loadCDPAgents.
		String cdpAgentKey = applianceId + ":" + agentName;
		
		if(cdpAgentIDCache.containsKey(cdpAgentKey)) {
			
			cdpAgentId = cdpAgentIDCache.get(cdpAgentKey);
			
			String cachedCDPAgentInfo = cdpAgentInfoCache.get(cdpAgentKey);
			
			// A null activity time returns the cached id unchanged.
			if(lastActivityDtS == null) {
			
				return cdpAgentId;
				
			} else {
				
				if(lastActivityDtS.equalsIgnoreCase(cachedCDPAgentInfo)) {
					
					return cdpAgentId;
				}
			}
		}
		
		// A null or empty activity time ends here, returning the cached id or 0, with no write.
		if (lastActivityDtS == null) {
		
			return cdpAgentId;
		}
		
		if (lastActivityDtS.length() == 0) {
		
			return cdpAgentId;
		}
		
		Connection conn = null;
		Statement stmt = null;	
		
		try {
			
			String tableName = "VPCDP_AGENTS";
			conn = pool.requestConnection();
			
			// A cached agent has only LAST_ACTIVITY_DTS updated.
			if(cdpAgentId > 0) {
				
				PreparedStatement updateStmt = conn.prepareStatement("UPDATE " + DataBaseConnectionPool.getTablePrefix() + tableName 
						+ " SET LAST_ACTIVITY_DTS = ? WHERE ID = ?");
				stmt = updateStmt;
				updateStmt.setString(1, String.valueOf(SummarizerDAO.truncateString(lastActivityDtS, 20)));
				updateStmt.setLong(2, cdpAgentId);
				updateStmt.execute();
				
			} else {
				
				// The agent name and activity time are bound as text. The appliance id goes into
				// APPL_ID as a number, so non-numeric text makes getID return -1.
				cdpAgentId = getID(conn, "ID", tableName, CDP_AGENT_COL_NAMES_QTD, 
							new String[] { SummarizerDAO.truncateString(agentName, 128), SummarizerDAO.truncateString(lastActivityDtS, 20) }, 
							CDP_AGENT_COL_NAMES_UNQTD, new String[]{ applianceId });
				
				if(cdpAgentId > 0) {
					cdpAgentIDCache.put(cdpAgentKey, cdpAgentId);
				}
			}
			
			// The info cache always takes the new activity time, even if getID failed.
			cdpAgentInfoCache.put(cdpAgentKey, String.valueOf(lastActivityDtS));
			
		} catch(SQLException sqle) {
			
			ViewpointUtil.logError(sqle, "Exception in ", "insertCDPAgentId", "UtilDAO");
			
			pool.sendError(conn, sqle);
			conn = null;
			
		} catch(Exception e) {
			
			ViewpointUtil.logError(e, "Exception in ", "insertCDPAgentId", "UtilDAO");
			SGMSUtil.debugOut("UtilDAO.insertCDPApplianceId(): Exception - " + e);
			
		} finally {
			
			if(stmt != null) {
				try {
					stmt.close();
				} catch(Exception e) {
					SGMSUtil.debugOut("UtilDAO.insertCDPAgentId(): Exception occured when closing the Statement object's resources.\n");				
				}
			}
			
			if(conn != null) {
				pool.freeConnection(conn);
			}
		}
		
		return cdpAgentId;
	}
	
	/**
	 * Prepares text for embedding inside single quotes in hand-built SQL, as done in the policy
	 * UPDATE. A null input is returned unchanged.
	 */
	private String escapeInvalidChars(String input) {

		String output = input;

		if(output == null) {
			
			return output;
		}

		// Only on MySQL are backslashes doubled first. Example: "a\b" becomes "a\\b".
		if(DataBaseConnectionPool.isMySQL()) {
			
		    output = output.replace("\\", "\\\\");
		}
	    
	    // Each single quote is doubled. Example: "it's" becomes "it''s".
	    return output.replace("'", "''");
	}	
	
	/**
	 * Removing the entry makes the next getApplianceUnitID call for this serial run the stored
	 * procedure again.
	 */
	public synchronized void deleteFromUnitIDCaches(String serialNumber) {
		
		if(applianceUnitIDCache.containsKey(serialNumber)) {
			
			applianceUnitIDCache.remove(serialNumber);
		}
	}
	
	/**
	 * A null input is returned as is. Example: ("abcdef", 4) gives "abcd", while a string no
	 * longer than colLength is returned unchanged.
	 */
	public static String truncateString(String inputString, int colLength) {

		if(inputString != null && inputString.length() > colLength)
			return inputString.substring(0, colLength);
		else
			return inputString;
	}	
}
