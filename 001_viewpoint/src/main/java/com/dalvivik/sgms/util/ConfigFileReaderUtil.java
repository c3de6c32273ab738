package com.dalvivik.sgms.util;

/**
 * Keys of the map that ConfigFileReader.readFile returns.
 */
public class ConfigFileReaderUtil {
	public static final String STATUS = "status";
	public static final String MSG = "msg";
	public static final String CONFIG_FILE_TABLE = "configFileTable";
}
