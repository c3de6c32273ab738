/*
 * Holds the values the manager sets before load. Subclasses read moduleID to build error codes and
 * to look up their error handler.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import com.dalvivik.viewpoint.summarizedata.service.ViewpointManager;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;

/**
 * A summarizer module listed in SUMMARIZER_MODULES: SummarizerTaskManager gives it its id, name,
 * ViewpointManager and, once loaded, the summarizer settings.
 */
public abstract class NamedSummarizerTask implements SummarizerTask {
	/**
	 * -1 until setModuleID runs. A subclass that loads before that would look up handlers and
	 * build codes with -1.
	 */
	protected int moduleID = -1;
	protected String moduleName = null;
	protected ViewpointManager vpManager = null;
	protected VpSummarizerSettings summarizerSettings = null;

	public int getModuleID() {
		return moduleID;
	}

	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setViewpointManager(ViewpointManager vpManager) {
		this.vpManager = vpManager;
	}

	public void setSummarizerSettings(VpSummarizerSettings summarizerSettings) {
		this.summarizerSettings = summarizerSettings;
	}
}
