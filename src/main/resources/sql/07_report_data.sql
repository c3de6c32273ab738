-- CDP, ECM and SSL-VPN report data.

-- The unit's appliance type, read by ReportUtils.getApplianceTypeFromSerial to choose the report
-- configuration: 1 firewall, 2 and 4 SSL-VPN, 3 CDP.
ALTER TABLE PARAMS ADD COLUMN IF NOT EXISTS appliance_type INT NOT NULL DEFAULT 1;

-- A unit's settings of the management product that the ECM exception report (1103) reads: agents
-- whose definitions were updated before FORCE_UPDATE are listed. ID is the unit's params id.
CREATE TABLE IF NOT EXISTS SW_IND_PARAMS4 (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  FORCE_UPDATE DATETIME NULL
);
