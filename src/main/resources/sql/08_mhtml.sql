-- Tables of the sites-by-user report page (ByUserOverTimeReportBean): the users and the web sites
-- that web-usage reports leave out. Rows of VP_WEBSITES_FILTER with enabledomain='1' also leave out
-- every site of the url's domain (the text after its first '.').

CREATE TABLE IF NOT EXISTS VP_WEBUSERS_FILTER (
  filterlist VARCHAR(255) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS VP_WEBSITES_FILTER (
  url VARCHAR(255) NOT NULL PRIMARY KEY,
  enabledomain CHAR(1) NOT NULL DEFAULT '0'
);

-- Where the scheduler fetches report pages (README, "Report pages in Jetty"): Jetty on this machine.
INSERT IGNORE INTO SGMS_CONFIG (paramName, paramValue) VALUES ('webserverIP', '127.0.0.1'), ('webserverPort', '8380'), ('webserverProtocol', 'http');
