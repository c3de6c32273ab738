package com.dalvivik.viewpoint.summarizedata.service;

/**
 * Keeps the raw copy of the syslog lines in one database a day, named getRawSyslogDBName() + "_yyyyMMdd".
 */
public class RawSyslogDataUploader {
	public static String getRawSyslogDBName() {
		return "rawsyslogdb";
	}
}
