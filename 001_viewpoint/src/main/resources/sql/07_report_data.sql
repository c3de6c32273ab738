-- CDP, ECM and SSL-VPN report data (issue 7).

-- The unit's appliance type, read by ReportUtils.getApplianceTypeFromSerial to choose the report
-- configuration: 1 firewall, 2 and 4 SSL-VPN, 3 CDP.
ALTER TABLE PARAMS ADD COLUMN IF NOT EXISTS appliance_type INT NOT NULL DEFAULT 1;
