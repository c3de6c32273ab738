/*
 * Parses a key=value config file into a Hashtable wrapped in a status map. Keys and values are
 * trimmed, and the value keeps everything after the first '=', for example "a = b=c" gives key "a"
 * and value "b=c". A later duplicate key overwrites the earlier one. The prefix constants are used
 * by SGMSUtil.getConfigParameter to pick program-specific keys.
 */
package com.dalvivik.sgms.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads the programs' config file: one "key=value" a line; blank lines and lines starting with '#'
 * are skipped. A key may carry a program prefix (PREFIX_VPSCHEDULER, PREFIX_SCHEDULER) that makes it
 * apply to that program only.
 */
public class ConfigFileReader {
	public static final String PREFIX_VPSCHEDULER = "vpscheduler.";
	public static final String PREFIX_SCHEDULER = "scheduler.";

	/** {STATUS: "true"/"false", MSG: text, CONFIG_FILE_TABLE: Hashtable of the entries}. */
	public HashMap readFile(String fileName) {
		HashMap result = new HashMap();
		Hashtable entries = new Hashtable();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// Lines with no '=' or a leading '=', such as "=x", are skipped along with blanks
				// and comments.
				if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
					continue;
				}
				entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			result.put(ConfigFileReaderUtil.STATUS, "true");
			result.put(ConfigFileReaderUtil.MSG, "Read " + entries.size() + " entries from " + fileName);
		} catch (IOException e) {
			// On a read failure the entries read so far are still returned, but STATUS is "false".
			result.put(ConfigFileReaderUtil.STATUS, "false");
			result.put(ConfigFileReaderUtil.MSG, "Unable to read config file " + fileName + ": " + e.getMessage());
		}
		// The table is always present, so callers can read it without a null check even when the
		// file is missing.
		result.put(ConfigFileReaderUtil.CONFIG_FILE_TABLE, entries);
		return result;
	}
}
