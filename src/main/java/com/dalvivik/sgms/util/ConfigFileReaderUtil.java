/*
 * Holds the result-map keys of ConfigFileReader and the path of the program's active config file.
 * getConfigValue rereads and parses that file on every call, so edits to the file show up without
 * a restart.
 */
package com.dalvivik.sgms.util;

/**
 * Keys of the map that ConfigFileReader.readFile returns.
 */
public class ConfigFileReaderUtil {
	public static final String STATUS = "status";
	public static final String MSG = "msg";
	public static final String CONFIG_FILE_TABLE = "configFileTable";

	/** The config file the program was started with (its readConfigFile sets it); the default one until then. */
	private static String m_strConfigFile = com.dalvivik.viewpoint.util.ViewpointUtil.getDefaultConfigFile();

	/**
	 * Should run before any getConfigValue that must see the program's own file rather than the
	 * default.
	 */
	public static void setConfigFile(String fileName) {
		m_strConfigFile = fileName;
	}

	/** The value of key in the config file the program was started with (a "vpscheduler." key wins); null when absent. */
	public static String getConfigValue(String key) {
		// bPrefixOnly is false, so a plain key is used when no "vpscheduler." version exists.
		return SGMSUtil.getConfigParameter((java.util.Hashtable) new ConfigFileReader().readFile(m_strConfigFile).get(CONFIG_FILE_TABLE),
				ConfigFileReader.PREFIX_VPSCHEDULER, key, false);
	}
}
