/*
 * Appends timestamped lines to a single log file under the install folder. The folder is created
 * when the first getReference runs; log then opens the file in append mode, writes one line and
 * closes it each call. Being synchronized keeps lines from interleaving within this JVM.
 */
package com.dalvivik.sgms.util;

import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's file log: <installDir>/logs/application.log (ViewpointUtil.getInstallDir()).
 */
public class ApplicationLog {
	private static ApplicationLog m_objReference = null;

	private File m_objFile = null;

	private ApplicationLog() {
		File dir = new File(ViewpointUtil.getInstallDir(), "logs");
		// The mkdirs result is not checked; if the folder is missing, each later write fails and
		// goes to logError.
		dir.mkdirs();
		m_objFile = new File(dir, "application.log");
	}

	public static synchronized ApplicationLog getReference() {
		if (m_objReference == null) {
			m_objReference = new ApplicationLog();
		}
		return m_objReference;
	}

	/** One line: time, source, method or category, message. */
	public synchronized void log(String source, String method, String message) {
		try (PrintWriter out = new PrintWriter(new FileWriter(m_objFile, true))) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + source + " " + method + ": " + message);
		} catch (IOException e) {
			// A failed write is reported on standard error only; it never throws to the caller.
			SGMSUtil.logError(e, e.getMessage(), "log", "ApplicationLog");
		}
	}
}
