package com.dalvivik.viewpoint.util;

import com.dalvivik.sgms.util.SGMSUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Deletes the files of a folder that are older than their days to keep. A file falls under a rule
 * when its name contains every part of the rule (e.g. {unit name, "xml"}); a negative number of
 * days keeps the files. The folder is culled when the thread starts and then every hour.
 */
public class FileLifetimeManager extends Thread {
	private static final long CULL_INTERVAL = 60L * 60 * 1000;

	private File m_objDir = null;
	private Map<String, Object[]> m_rules = new HashMap<String, Object[]>();

	public FileLifetimeManager(String dir) throws FileNotFoundException {
		super("FileLifetimeManager");
		m_objDir = new File(dir);
		if (!m_objDir.isDirectory()) {
			throw new FileNotFoundException("No folder " + dir);
		}
	}

	/** Sets (or replaces) the days to keep of the files whose names contain all the parts. */
	public synchronized void addFileInfo(String[] nameParts, int daysToKeep) {
		m_rules.put(String.join("\u0000", nameParts), new Object[] {nameParts, Integer.valueOf(daysToKeep)});
	}

	public void run() {
		while (true) {
			cull();
			try {
				Thread.sleep(CULL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized void cull() {
		File[] files = m_objDir.listFiles();
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (File f : files) {
			for (Object[] rule : m_rules.values()) {
				int days = ((Integer) rule[1]).intValue();
				if (days >= 0 && f.isFile() && matches(f.getName(), (String[]) rule[0])
						&& now - f.lastModified() > days * 24L * 60 * 60 * 1000) {
					SGMSUtil.debugOut("FileLifetimeManager: deleting " + f + " (older than " + days + " days): " + f.delete());
					break;
				}
			}
		}
	}

	private static boolean matches(String name, String[] parts) {
		for (String part : parts) {
			if (part == null || name.indexOf(part) < 0) {
				return false;
			}
		}
		return true;
	}
}
