package com.dalvivik.viewpoint.cdp;

import com.dalvivik.viewpoint.util.ViewpointUtil;

import java.io.File;

/**
 * Constants of the CDP (backup agent) summarizer.
 */
public interface VPCDPConstants {
	/** Folder of the CDP XQuery files: <installDir>/xquery/ (ends with a separator). */
	String CDPXQBASEDIR = ViewpointUtil.getInstallDir() + File.separator + "xquery" + File.separator;
}
