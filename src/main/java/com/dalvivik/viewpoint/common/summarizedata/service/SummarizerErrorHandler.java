/*
 * Base for per-module error handlers. Subclasses decide what to do with a failed task result and
 * can use the shared helpers to log it or to rename or move a file.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;

import java.io.File;

public abstract class SummarizerErrorHandler {
	/**
	 * Minus one until the task manager assigns the module's ID.
	 */
	protected int moduleID = -1;
	
	public abstract void handleError(SummarizerTaskResult result);
	
	public void renameFile(String filename, String newName, String newDirectory){
		
		if(filename == null|| filename.length() == 0)
			return;
		
		File file = new File(filename);
		
		String targetFile = null;
		
		if(file.exists()){
			
			// A new name keeps the parent directory, and a new directory keeps the name chosen
			// here. For /logs/a.txt with name b.txt and no directory, the file becomes
			// /logs/b.txt.
			if(newName != null && newName.length() > 0){
				targetFile = file.getParent()+File.separatorChar+newName;
			}else{
				targetFile = file.getName();
			}
			
			if(newDirectory != null && newDirectory.length() > 0){
				file.renameTo(new File(newDirectory, new File(targetFile).getName()));
			}else{
				file.renameTo(new File(targetFile));
			}
		}
	}
	
	public int getModuleID() {
		return moduleID;
	}

	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}
	
	protected void log(SummarizerTaskResult result){
		// Writes the code, message and error object at debug level 2, and logs the exception only
		// when one is attached.
		SGMSUtil.debugOut("Error: " + result.getErrorCode() + ", " +result.getErrorMessage() + (result.getErrorObject() != null ? ", "+result.getErrorObject().toString() : ""), 2);
		if ( result.getException() != null ){
			SGMSUtil.logError(result.getException(), result.getErrorMessage(), result.getOriginatingMethod(), result.getOriginatingClass());
		}		
	}
}
