/*
 * Maps the session's appliance-type text to an ApplianceInfoData through one lazily created shared
 * manager. getReference returns it typed as Object, so callers cast to ApplianceManager.
 */
package com.dalvivik.sgms.manager;

import com.dalvivik.sgms.base.ApplianceInfoData;

/**
 * The appliance types, looked up by the session's "typeOfUnits" (the type id as text).
 */
public class ApplianceManager
{
  public static final int FIREWALL = 1;

  private static ApplianceManager m_objReference = null;

  public static synchronized Object getReference()
  {
    if (m_objReference == null)
    {
      m_objReference = new ApplianceManager();
    }
    return m_objReference;
  }

  /** The table of appliance types, which this manager keeps itself. */
  public ApplianceManager getAppliances()
  {
    return this;
  }

  /** The type named by typeOfUnits; firewalls when none or an unknown one is named. */
  public ApplianceInfoData getAppliance(String typeOfUnits)
  {
    // Firewall is the fallback for null or non-numeric text; the parse error, including a null
    // argument, is swallowed by the empty catch.
    int id = FIREWALL;
    try
    {
      // Any integer is taken as it stands, for example " 3 " gives 3 and "9" gives 9.
      id = Integer.parseInt(typeOfUnits.trim());
    }
    catch (Exception e) {}
    return new ApplianceInfoData(id);
  }
}
