/*
 * One no-argument callback that UtilTimer runs on its timer thread.
 */
package com.dalvivik.sgms.util;

/**
 * What a UtilTimer does when it fires.
 */
public interface UtilAction {
	void performAction();
}
