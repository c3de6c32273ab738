-- Platform tables and stored procedures used by ViewpointManager, ThisSummarizer,
-- ThreadStatsReporter and UtilDAO. Loaded by scripts/db.sh into a server with
-- lower_case_table_names=1, so the code's mixed spellings (VP_REPORT_DATES / vp_report_dates) meet.
-- Idempotent: tables are created only when missing and procedures are replaced.
-- Text the code writes as 'MM/dd/yyyy HH:mm:ss' stays VARCHAR; text bound to a column through
-- String.valueOf (UtilDAO) is VARCHAR even where it holds a number, since a null arrives as 'null'.

-- ---------------------------------------------------------------- appliances, summarizer, config

CREATE TABLE IF NOT EXISTS PARAMS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  serial VARCHAR(64) NOT NULL,
  timezone INT NULL,
  password VARCHAR(255) NULL,
  slave_id VARCHAR(64) NULL,
  is_unit INT NOT NULL DEFAULT 0,
  missedReportsStatus VARCHAR(32) NOT NULL DEFAULT '',
  firmware_version VARCHAR(32) NULL,
  KEY params_serial (serial)
);

-- Per-unit summarizer settings (VpSummarizerSettings); -1 days keeps everything.
CREATE TABLE IF NOT EXISTS VP_SUMMARIZER_SETTINGS (
  serial VARCHAR(64) NOT NULL PRIMARY KEY,
  reports VARCHAR(255) NOT NULL DEFAULT '',
  summary_days_to_keep INT NOT NULL DEFAULT -1,
  raw_days_to_keep INT NOT NULL DEFAULT -1
);

CREATE TABLE IF NOT EXISTS SCHEDULERS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ipAddress VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS SUMMARIZERS (
  summarizerID INT AUTO_INCREMENT PRIMARY KEY,
  ipAddress VARCHAR(64) NOT NULL,
  name VARCHAR(255) NULL,
  regTime DATETIME NULL,
  syncTime DATETIME NULL,
  timeZoneID VARCHAR(64) NULL,
  lastSummaryUTC VARCHAR(32) NULL,
  nextSummaryUTC VARCHAR(32) NULL,
  lastSummaryNowUTC VARCHAR(32) NULL,
  summarization_status VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS SGMS_CONFIG (
  paramName VARCHAR(255) NOT NULL PRIMARY KEY,
  paramValue TEXT NULL,
  last_updated DATETIME NULL
);

CREATE TABLE IF NOT EXISTS LOGS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NODE_ID VARCHAR(64) NULL,
  USER_ID VARCHAR(64) NULL,
  MESSAGE TEXT NULL,
  LOG_LEVEL INT NULL,
  IP VARCHAR(64) NULL,
  CREATED DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS PERF_SUMMARIZER_THREAD (
  SUMMARIZER_ID VARCHAR(64) NOT NULL,
  THREAD_ID VARCHAR(64) NOT NULL,
  FIREWALL_SN VARCHAR(64) NULL,
  CURRENT_FILE VARCHAR(512) NULL,
  STATUS VARCHAR(255) NULL,
  PRIMARY KEY (SUMMARIZER_ID, THREAD_ID)
);

CREATE TABLE IF NOT EXISTS UNITUPTIMESTATS (
  serial VARCHAR(64) NOT NULL,
  event_time DATETIME NOT NULL,
  status VARCHAR(32) NULL,
  KEY unituptimestats_serial (serial, event_time)
);

-- ---------------------------------------------------------------- firewalls, dates, reports

CREATE TABLE IF NOT EXISTS VP_FIREWALLS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  serial_number VARCHAR(64) NOT NULL,
  ip_address VARCHAR(64) NULL,
  KEY vp_firewalls_serial (serial_number)
);

CREATE TABLE IF NOT EXISTS VP_REPORT_DATES (
  id INT AUTO_INCREMENT PRIMARY KEY,
  report_date DATE NOT NULL,
  raw_available TINYINT NOT NULL DEFAULT 0,
  summary_available TINYINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  report_data_dbname VARCHAR(64) NULL,
  KEY vp_report_dates_date (report_date)
);

CREATE TABLE IF NOT EXISTS VP_FIREWALL_REPORTS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  firewall_id INT NOT NULL,
  report_date_id INT NOT NULL,
  report_id INT NOT NULL,
  last_updated DATETIME NULL,
  last_updatedby VARCHAR(64) NULL,
  KEY vp_firewall_reports_key (firewall_id, report_date_id, report_id),
  KEY vp_firewall_reports_date (report_date_id)
);

CREATE TABLE IF NOT EXISTS VP_FIREWALL_TOTALS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_id INT NOT NULL,
  report_date_id INT NOT NULL,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_firewall_totals_date (report_date_id, firewall_id)
);

-- ---------------------------------------------------------------- summary tables
-- Columns written by ViewpointManager's writers: firewall_report_id (or top_summary_id for the
-- detail tables), host_ip, host_id ('-1' = none), events, bytes, last_updated; plus the fixed
-- columns of the writers that name them (VP_BY_CATEGORY_SUMMARY, VP_SITE_DETAIL) and the
-- host_name / category columns of the category writer.

CREATE TABLE IF NOT EXISTS VP_TOP_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_top_summary_fr (firewall_report_id, host_ip)
);

CREATE TABLE IF NOT EXISTS VP_TOP_DETAIL (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  top_summary_id BIGINT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  category_name VARCHAR(1024) NULL,
  last_updated DATETIME NULL,
  KEY vp_top_detail_ts (top_summary_id)
);

CREATE TABLE IF NOT EXISTS VP_BY_SITE_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_by_site_summary_fr (firewall_report_id, host_ip)
);

CREATE TABLE IF NOT EXISTS VP_BY_SITE_DETAIL (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  top_summary_id BIGINT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  category_name VARCHAR(1024) NULL,
  last_updated DATETIME NULL,
  KEY vp_by_site_detail_ts (top_summary_id)
);

CREATE TABLE IF NOT EXISTS VP_HOURLY_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_hourly_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_SERVICE_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_service_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_LOGIN_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_login_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_BY_POLICY_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_by_policy_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_TOP_REPORT_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_ip VARCHAR(255) NULL,
  host_name VARCHAR(255) NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  events BIGINT NOT NULL DEFAULT 0,
  bytes BIGINT NOT NULL DEFAULT 0,
  category_name VARCHAR(1024) NULL,
  last_updated DATETIME NULL,
  KEY vp_top_report_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_BY_CATEGORY_SUMMARY (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  event BIGINT NOT NULL DEFAULT 0,
  msg_text VARCHAR(1024) NULL,
  category VARCHAR(255) NULL,
  priority INT NULL,
  src_host_ip VARCHAR(255) NULL,
  dst_host_ip VARCHAR(255) NULL,
  last_updated DATETIME NULL,
  KEY vp_by_category_summary_fr (firewall_report_id)
);

CREATE TABLE IF NOT EXISTS VP_SITE_DETAIL (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  firewall_report_id INT NOT NULL,
  host_id BIGINT NOT NULL DEFAULT -1,
  dst_host VARCHAR(255) NULL,
  full_url VARCHAR(2048) NULL,
  hits BIGINT NOT NULL DEFAULT 0,
  last_updated DATETIME NULL,
  KEY vp_site_detail_fr (firewall_report_id)
);

-- ---------------------------------------------------------------- per-appliance date rows

CREATE TABLE IF NOT EXISTS VP_APPL_DTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NOT NULL,
  REPORT_DATE_ID BIGINT NOT NULL,
  KEY vp_appl_dts_date (REPORT_DATE_ID)
);

CREATE TABLE IF NOT EXISTS VPSSL_APPL_DTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NOT NULL,
  REPORT_DATE_ID BIGINT NOT NULL,
  KEY vpssl_appl_dts_date (REPORT_DATE_ID)
);

CREATE TABLE IF NOT EXISTS VPECM_APPL_DTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NOT NULL,
  REPORT_DATE_ID BIGINT NOT NULL,
  KEY vpecm_appl_dts_date (REPORT_DATE_ID)
);

CREATE TABLE IF NOT EXISTS VPCDP_APPL_DTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NOT NULL,
  REPORT_DATE_ID BIGINT NOT NULL,
  KEY vpcdp_appl_dts_date (REPORT_DATE_ID)
);

-- ---------------------------------------------------------------- id dictionaries (UtilDAO)

CREATE TABLE IF NOT EXISTS VP_SRC_HOSTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  IP_ADDRESS VARCHAR(64) NULL,
  NAME VARCHAR(255) NULL,
  INTERFACE VARCHAR(64) NULL
);

CREATE TABLE IF NOT EXISTS VP_DEST_HOSTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  IP_ADDRESS VARCHAR(64) NULL,
  NAME VARCHAR(255) NULL,
  INTERFACE VARCHAR(64) NULL,
  CATEGORY_ID VARCHAR(32) NULL
);

CREATE TABLE IF NOT EXISTS VP_SERVICES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VP_CATEGORIES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VP_USERS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(255) NULL,
  DOMAIN VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VPAPPFW_POLICIES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  UNIT_ID VARCHAR(64) NULL,
  NAME VARCHAR(255) NULL,
  TYPE VARCHAR(64) NULL,
  ACTION VARCHAR(64) NULL,
  OBJECT VARCHAR(255) NULL,
  POLICY_ID BIGINT NULL,
  SERVICE_ID BIGINT NULL
);

CREATE TABLE IF NOT EXISTS VP_TOTAL_TYPES (
  ID SMALLINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_TOTAL_TYPES (
  ID SMALLINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_SRC_HOSTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  HOST_NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_DST_HOSTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  HOST_NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_USERS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_RESOURCES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  NAME VARCHAR(255) NULL
);

CREATE TABLE IF NOT EXISTS VPSSL_LOGIN_TYPES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  MESSAGE VARCHAR(50) NULL
);

CREATE TABLE IF NOT EXISTS VPECM_SERVICE_TYPES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  TYPE VARCHAR(60) NULL
);

CREATE TABLE IF NOT EXISTS VPECM_HAZARDS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  SERVICE_TYPE_ID BIGINT NULL,
  NAME VARCHAR(100) NULL
);

CREATE TABLE IF NOT EXISTS VPECM_AGENTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NULL,
  GUID VARCHAR(50) NULL,
  HOST_NAME VARCHAR(100) NULL,
  ECM_VERSION VARCHAR(20) NULL
);

CREATE TABLE IF NOT EXISTS VPECM_AGENT_SERVICE (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  AGENT_ID BIGINT NULL,
  SERVICE_TYPE_ID BIGINT NULL,
  VENDOR VARCHAR(200) NULL,
  PRODUCT_NAME VARCHAR(200) NULL,
  SERVICE_VERSION VARCHAR(20) NULL,
  LAST_UPDATED_DEF VARCHAR(20) NULL
);

CREATE TABLE IF NOT EXISTS VPCDP_APPLIANCES (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  PARAMS_ID VARCHAR(64) NULL,
  NAME VARCHAR(128) NULL,
  LAST_ACTIVITY_DTS VARCHAR(20) NULL
);

CREATE TABLE IF NOT EXISTS VPCDP_AGENTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  APPL_ID BIGINT NULL,
  NAME VARCHAR(128) NULL,
  LAST_ACTIVITY_DTS VARCHAR(20) NULL
);

-- Appliance service definitions (port -> service name), keyed by the unit id in ID.
CREATE TABLE IF NOT EXISTS SW_SERVICES (
  ID VARCHAR(64) NOT NULL,
  prefs_svcName VARCHAR(255) NULL,
  prefs_svcIPType VARCHAR(16) NULL,
  prefs_svcPortNum VARCHAR(16) NULL,
  prefs_svcPortEnd VARCHAR(16) NULL,
  KEY sw_services_id (ID)
);

CREATE TABLE IF NOT EXISTS SW_SERVICE_OBJECTS (
  ID VARCHAR(64) NOT NULL,
  svcObjID VARCHAR(255) NULL,
  svcObjIpType VARCHAR(16) NULL,
  svcObjPort1 VARCHAR(16) NULL,
  svcObjPort2 VARCHAR(16) NULL,
  KEY sw_service_objects_id (ID)
);

-- ---------------------------------------------------------------- ECM / AppFW / connection / SSL data
-- (rows removed by ViewpointManager.deleteSummaryData through appl_dt_id)

CREATE TABLE IF NOT EXISTS VPECM_DAILY_TOTALS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  APPL_DT_ID BIGINT NOT NULL,
  SERVICE_TYPE_ID BIGINT NULL,
  TOTAL BIGINT NOT NULL DEFAULT 0,
  KEY vpecm_daily_totals_adt (APPL_DT_ID)
);

CREATE TABLE IF NOT EXISTS VPECM_SUMMARY (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  APPL_DT_ID BIGINT NOT NULL,
  AGENT_ID BIGINT NULL,
  SERVICE_TYPE_ID BIGINT NULL,
  TOTAL BIGINT NOT NULL DEFAULT 0,
  USERS VARCHAR(200) NULL,
  XMLDOC LONGTEXT NULL,
  TIME DATETIME NULL,
  KEY vpecm_summary_adt (APPL_DT_ID)
);

CREATE TABLE IF NOT EXISTS VPECM_TOP_HAZARDS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  APPL_DT_ID BIGINT NOT NULL,
  HAZARD_ID BIGINT NULL,
  AGENT_ID BIGINT NULL,
  TOTAL BIGINT NOT NULL DEFAULT 0,
  KEY vpecm_top_hazards_adt (APPL_DT_ID)
);

CREATE TABLE IF NOT EXISTS VPAPPFW_DAILY_TOTALS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpappfw_daily_totals_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPAPPFW_HOURLY_TOTALS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpappfw_hourly_totals_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPAPPFW_EVENTS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpappfw_events_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VP_CONNECTION_EVENTS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vp_connection_events_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VP_CONNECTION_DETAILS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  connection_event_id BIGINT NOT NULL,
  KEY vp_connection_details_ev (connection_event_id)
);

CREATE TABLE IF NOT EXISTS VPAPPFW_CONNECTION_POLICIES (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  connection_event_id BIGINT NOT NULL,
  KEY vpappfw_connection_policies_ev (connection_event_id)
);

-- No report_date_id here: deleteSummaryData's join names report_date_id unqualified.
CREATE TABLE IF NOT EXISTS VPSSL_EVENTS (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  APPL_DT_ID BIGINT NOT NULL,
  USER_ID BIGINT NULL,
  SRC_HOST_ID BIGINT NULL,
  DST_HOST_ID BIGINT NULL,
  RESOURCE_ID INT NULL,
  KEY vpssl_events_adt (APPL_DT_ID)
);

CREATE TABLE IF NOT EXISTS VPSSL_DETAILS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  event_id BIGINT NOT NULL,
  KEY vpssl_details_ev (event_id)
);

CREATE TABLE IF NOT EXISTS VPSSL_DAILY_PERFORMANCE (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpssl_daily_performance_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPSSL_DAILY_TOTALS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpssl_daily_totals_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPSSL_HOURLY_PERFORMANCE (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpssl_hourly_performance_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPSSL_HOURLY_TOTALS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpssl_hourly_totals_adt (appl_dt_id)
);

CREATE TABLE IF NOT EXISTS VPSSL_LOGIN_EVENTS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  appl_dt_id BIGINT NOT NULL,
  KEY vpssl_login_events_adt (appl_dt_id)
);

-- ---------------------------------------------------------------- stored procedures (UtilDAO)

DELIMITER //

-- Id of the report date (time of day ignored); a new date is inserted flagged summary_available.
DROP PROCEDURE IF EXISTS vp_get_report_date_id_sp //
CREATE PROCEDURE vp_get_report_date_id_sp(IN p_report_date DATETIME, OUT p_id BIGINT)
BEGIN
  SET p_id = (SELECT id FROM VP_REPORT_DATES WHERE report_date = DATE(p_report_date) ORDER BY id LIMIT 1);
  IF p_id IS NULL THEN
    INSERT INTO VP_REPORT_DATES (report_date, raw_available, summary_available, last_updated)
      VALUES (DATE(p_report_date), 0, 1, UTC_TIMESTAMP());
    SET p_id = LAST_INSERT_ID();
  END IF;
END //

-- PARAMS.id (as text) of the appliance with the given serial; NULL when unknown.
DROP PROCEDURE IF EXISTS vp_get_params_id_from_serial_sp //
CREATE PROCEDURE vp_get_params_id_from_serial_sp(IN p_serial VARCHAR(64), OUT p_params_id VARCHAR(64))
BEGIN
  SET p_params_id = (SELECT CAST(id AS CHAR) FROM PARAMS WHERE LOWER(serial) = LOWER(p_serial) ORDER BY id LIMIT 1);
END //

-- Id of the total type name in VP_TOTAL_TYPES, inserted when missing.
DROP PROCEDURE IF EXISTS vp_common_get_total_type_id_sp //
CREATE PROCEDURE vp_common_get_total_type_id_sp(IN p_name VARCHAR(128), OUT p_id BIGINT)
BEGIN
  SET p_id = (SELECT ID FROM VP_TOTAL_TYPES WHERE NAME = p_name ORDER BY ID LIMIT 1);
  IF p_id IS NULL THEN
    INSERT INTO VP_TOTAL_TYPES (NAME) VALUES (p_name);
    SET p_id = LAST_INSERT_ID();
  END IF;
END //

-- Id of the total type name in VPSSL_TOTAL_TYPES, inserted when missing.
DROP PROCEDURE IF EXISTS vp_get_total_type_id_sp //
CREATE PROCEDURE vp_get_total_type_id_sp(IN p_name VARCHAR(128), OUT p_id BIGINT)
BEGIN
  SET p_id = (SELECT ID FROM VPSSL_TOTAL_TYPES WHERE NAME = p_name ORDER BY ID LIMIT 1);
  IF p_id IS NULL THEN
    INSERT INTO VPSSL_TOTAL_TYPES (NAME) VALUES (p_name);
    SET p_id = LAST_INSERT_ID();
  END IF;
END //

DELIMITER ;
