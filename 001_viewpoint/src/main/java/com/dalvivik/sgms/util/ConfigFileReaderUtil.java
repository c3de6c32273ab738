package com.dalvivik.sgms.util;

/**
 * Keys of the map that ConfigFileReader.readFile returns.
 */
public class ConfigFileReaderUtil {
	public static final String STATUS = "status";
	public static final String MSG = "msg";
	public static final String CONFIG_FILE_TABLE = "configFileTable";

	/** The value of key in the default config file (a "vpscheduler." key wins); null when absent. */
	public static String getConfigValue(String key) {
		return SGMSUtil.getConfigParameter(SGMSUtil.getGMSConfig(), ConfigFileReader.PREFIX_VPSCHEDULER, key, false);
	}
}
