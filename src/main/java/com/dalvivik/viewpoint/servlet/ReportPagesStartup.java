/*
 * Sets up the shared static DataBaseConnectionPool from the settings table of a config file when
 * the web application starts, and releases the pool when it stops. A nonzero database type tells
 * contextInitialized that the pool was already set up in this JVM, so the type is the last value
 * written, after every other setting.
 */
package com.dalvivik.viewpoint.servlet;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.sgms.util.ConfigFileReader;
import com.dalvivik.sgms.util.ConfigFileReaderUtil;
import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.util.Hashtable;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Start of the report pages' web application: points the connection pool at the database of the
 * programs' config file (system property "configfile", else the default file), unless the pool is
 * set up already in this JVM.
 */
public class ReportPagesStartup implements ServletContextListener
{
  public void contextInitialized(ServletContextEvent event)
  {
    // A type of 0 means no one has set the type yet. Any other value skips the file read entirely.
    if (DataBaseConnectionPool.getDataBaseType() != 0)
    {
      return;
    }
    String fileName = System.getProperty("configfile", ViewpointUtil.getDefaultConfigFile());
    // Every db key below is read from the Hashtable that the reader's result holds under
    // CONFIG_FILE_TABLE.
    Hashtable conf = (Hashtable) new ConfigFileReader().readFile(fileName).get(ConfigFileReaderUtil.CONFIG_FILE_TABLE);
    SGMSUtil.debugOut("ReportPagesStartup: database settings from " + fileName);
    // Each key is optional, and a missing key leaves the pool's current value. The name, user,
    // password and owner are kept encrypted in the file, so they pass through SGMSUtil.decrypt
    // before reaching the pool.
    if (conf.get("dbdriver") != null) DataBaseConnectionPool.setDataBaseDriver((String) conf.get("dbdriver"));
    if (conf.get("dbhost") != null) DataBaseConnectionPool.setHost((String) conf.get("dbhost"));
    if (conf.get("dbport") != null) DataBaseConnectionPool.setPort((String) conf.get("dbport"));
    if (conf.get("dburl") != null) DataBaseConnectionPool.setDataBaseURL((String) conf.get("dburl"));
    if (conf.get("dbname") != null) DataBaseConnectionPool.setDataBase(SGMSUtil.decrypt((String) conf.get("dbname")));
    if (conf.get("dbuser") != null) DataBaseConnectionPool.setUser(SGMSUtil.decrypt((String) conf.get("dbuser")));
    if (conf.get("dbpassword") != null) DataBaseConnectionPool.setPassWord(SGMSUtil.decrypt((String) conf.get("dbpassword")));
    if (conf.get("dbowner") != null) DataBaseConnectionPool.setDataBaseOwner(SGMSUtil.decrypt((String) conf.get("dbowner")));
    // Setting the type last marks the pool as set up. The comparison ignores case, and any dbtype
    // other than ORACLE or MS_DB, including a missing one, selects MYSQL.
    String type = (String) conf.get("dbtype");
    DataBaseConnectionPool.setDataBaseType("ORACLE".equalsIgnoreCase(type) ? DataBaseConnectionPool.ORACLE
        : "MS_DB".equalsIgnoreCase(type) ? DataBaseConnectionPool.MS_DB : DataBaseConnectionPool.MYSQL);
  }

  public void contextDestroyed(ServletContextEvent event)
  {
    // Runs through the shared reference, whether contextInitialized configured the pool or
    // returned early.
    DataBaseConnectionPool.getReference().releaseConnectionPool();
  }
}
