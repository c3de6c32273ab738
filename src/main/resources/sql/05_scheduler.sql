-- Report scheduler: the schedules (vp_email_*), the console's users and views that a schedule
-- names, the schema version row that DataBaseVersionCheck compares, and the columns the
-- scheduler's helpers read on platform tables.

CREATE TABLE IF NOT EXISTS vp_email_receivers (
  id INT AUTO_INCREMENT PRIMARY KEY,
  emailaddr VARCHAR(1024) NULL,
  smtpserver VARCHAR(255) NULL,
  fromemailaddr VARCHAR(255) NULL,
  type INT NOT NULL DEFAULT 0,
  firewall VARCHAR(1024) NULL,
  subject VARCHAR(1024) NULL,
  message TEXT NULL,
  sgmsuser VARCHAR(64) NULL,
  isarchive INT NOT NULL DEFAULT 0,
  filedir VARCHAR(1024) NULL,
  isemail INT NOT NULL DEFAULT 0,
  issent INT NOT NULL DEFAULT 0,
  zip_reports INT NOT NULL DEFAULT 0,
  date_of_report VARCHAR(32) NULL,
  report_end_date VARCHAR(32) NULL,
  template_folder VARCHAR(255) NULL,
  single_file INT NOT NULL DEFAULT 0,
  zip_pswd_flag INT NOT NULL DEFAULT 0,
  zip_pswd VARCHAR(255) NULL,
  doc_format INT NOT NULL DEFAULT 0,
  send_inline INT NOT NULL DEFAULT 0,
  reportname VARCHAR(255) NULL,
  report_description VARCHAR(1024) NULL,
  cover_title VARCHAR(1024) NULL,
  cover_title_fg VARCHAR(6) NULL,
  cover_title_bg VARCHAR(6) NULL,
  cover_subtitle VARCHAR(1024) NULL,
  cover_subtitle_fg VARCHAR(6) NULL,
  cover_subtitle_bg VARCHAR(6) NULL,
  cover_logoid INT NOT NULL DEFAULT 0,
  profile_id INT NULL,
  settings_num_sites INT NULL,
  settings_num_users INT NULL,
  settings_sites_by_users INT NULL,
  settings_view_type INT NULL,
  settings_sites_list TEXT NULL,
  filterlist TEXT NULL,
  settings_num_items INT NULL,
  settings_num_entries_per_item INT NULL,
  settings_start_hour INT NULL,
  settings_end_hour INT NULL,
  settings_chart_type VARCHAR(32) NULL,
  enablewholenameIPsearch INT NULL,
  settings_src_interface VARCHAR(255) NULL,
  settings_dst_interface VARCHAR(255) NULL,
  enable_bidirectional INT NULL,
  netMonitorType VARCHAR(8) NULL,
  netMonitorRTMType VARCHAR(255) NULL,
  domainID VARCHAR(28) NULL,
  is_disabled INT NOT NULL DEFAULT 0,
  disabled INT NOT NULL DEFAULT 0,
  inprocess INT NOT NULL DEFAULT 0,
  last_status VARCHAR(32) NULL,
  last_error TEXT NULL,
  last_run DATETIME NULL,
  last_run_type INT NULL,
  last_updated DATETIME NULL,
  KEY vp_email_receivers_type (type)
);

CREATE TABLE IF NOT EXISTS vp_email_profiles (
  id INT AUTO_INCREMENT PRIMARY KEY,
  userid VARCHAR(64) NULL,
  profile_name VARCHAR(255) NULL,
  report_type INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vp_email_details (
  profile_id INT NOT NULL,
  report_id INT NOT NULL,
  KEY vp_email_details_profile (profile_id)
);

CREATE TABLE IF NOT EXISTS vp_email_summary (
  receiver_id INT NOT NULL,
  report_id INT NOT NULL,
  summary_title VARCHAR(1024) NULL,
  summary_title_fg VARCHAR(6) NULL,
  summary_title_bg VARCHAR(6) NULL,
  summary_desc TEXT NULL,
  summary_desc_fg VARCHAR(6) NULL,
  summary_desc_bg VARCHAR(6) NULL,
  order_id INT NOT NULL DEFAULT 0,
  KEY vp_email_summary_receiver (receiver_id)
);

CREATE TABLE IF NOT EXISTS vp_email_logos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  img_data LONGBLOB NULL,
  domainID VARCHAR(28) NULL,
  isdefault INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS vp_email_screens (
  receiver_id INT NOT NULL,
  screen_id INT NULL,
  realTimeMonitorID VARCHAR(255) NULL,
  KEY vp_email_screens_receiver (receiver_id)
);

-- Console users and their views (a schedule's sgmsuser and domainID name a USERS row).
CREATE TABLE IF NOT EXISTS USERS (
  ID VARCHAR(64) NOT NULL,
  domainID VARCHAR(28) NOT NULL,
  VIEW_ID VARCHAR(64) NULL,
  PRIMARY KEY (ID, domainID)
);

CREATE TABLE IF NOT EXISTS SGMS_VIEWS (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  VIEW_NAME VARCHAR(255) NULL
);

-- The schema version the programs are built for (DataBaseVersionCheck.DB_VERSION).
CREATE TABLE IF NOT EXISTS SCHEMA_VERSION (
  id INT NOT NULL PRIMARY KEY,
  version VARCHAR(32) NOT NULL
);
INSERT INTO SCHEMA_VERSION (id, version) VALUES (1, '1.0') ON DUPLICATE KEY UPDATE version = VALUES(version);

-- Event log rows written by LogsManager carry a category and a domain.
ALTER TABLE LOGS ADD COLUMN IF NOT EXISTS CATEGORY VARCHAR(64) NULL;
ALTER TABLE LOGS ADD COLUMN IF NOT EXISTS DOMAIN_ID VARCHAR(28) NULL;

-- A unit's display name (ParamsManager.getUnitDisplayNameFromSN).
ALTER TABLE PARAMS ADD COLUMN IF NOT EXISTS name VARCHAR(255) NULL;

-- Days an XML report file of the unit is kept in the report folder (-1 keeps it).
ALTER TABLE VP_SUMMARIZER_SETTINGS ADD COLUMN IF NOT EXISTS xml_days_to_keep INT NOT NULL DEFAULT -1;
