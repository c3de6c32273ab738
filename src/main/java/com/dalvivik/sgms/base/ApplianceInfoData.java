/*
 * Holds the numeric appliance-type id that ApplianceManager.getAppliance parses from the session
 * text.
 */
package com.dalvivik.sgms.base;

/**
 * One type of appliance the reports cover (1 firewall, 2 and 4 SSL VPN, 3 backup agent).
 */
public class ApplianceInfoData
{
  private int m_nID;

  public ApplianceInfoData(int id)
  {
    m_nID = id;
  }

  public int getID()
  {
    return m_nID;
  }
}
