/*
 * Configures reports for SSL-VPN units by keeping everything from the parent class except the
 * appliance type.
 */
package com.dalvivik.viewpoint.reportbuilder.sslvpn;

import com.dalvivik.viewpoint.reportbuilder.VPConfigProvider;

/**
 * Report configuration of an SSL-VPN unit (appliance types 2 and 4): the folders, templates and
 * builders of VPConfigProvider, with the appliance type the templates receive set to 2.
 */
public class VPSSLConfigProvider extends VPConfigProvider
{
    public VPSSLConfigProvider(int rptFormat, String outputLocation, String sessionID)
    {
        super(rptFormat, outputLocation, sessionID);
    }

    public int getApplianceType()
    {
        return 2;
    }
}
