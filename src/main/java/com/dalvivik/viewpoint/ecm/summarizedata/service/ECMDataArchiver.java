package com.dalvivik.viewpoint.ecm.summarizedata.service;

import com.dalvivik.sgms.database.DataBaseConnectionPool;
import com.dalvivik.viewpoint.common.summarizedata.service.DefaultErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.ScheduledSummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.util.ViewpointUtil;
import com.dalvivik.viewpoint.util.VpSummarizerSettings;

import java.io.File;
import java.io.FileFilter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * This task will take the xml files for ECM and put them in a zip file. Old raw files and old zip entries are
 * removed according to the number of days to keep for each ECM appliance.
 */
public class ECMDataArchiver
		extends ScheduledSummarizerTask
		implements FileFilter
{
	/**
	 * These codes are local. call() adds moduleID * 1000 before reporting, so with moduleID 3 a
	 * zip failure is reported as 3401.
	 */
	public static final int EC_COULD_NOT_ZIP = 401;
	public static final int EC_COULD_NOT_DELETE = 402;
	
	protected String archiveDirectory = null;
	
	protected boolean completed = false;
	protected int moduleID = -1;

	/**
	 * Constructor
	 */
	public ECMDataArchiver()
	{
		// Schedules this task every 30 minutes.
		this.intervalUnit = TimeUnit.MINUTES;
		this.timeInterval = 30L;
		
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComplete(){
		return this.completed;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult load(){
		return new SummarizerTaskResult();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult stop(){
		return new SummarizerTaskResult();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult unload(){
		return new SummarizerTaskResult();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult call()
		throws Exception
	{
		SummarizerTaskResult res = new SummarizerTaskResult();
		// Cleared at the start and set only after both steps return, so if a step throws,
		// isComplete() stays false.
		this.completed = false;
		
		// Deletion runs before archiving so that raw files past their keep period are removed
		// instead of being zipped. Only the archiving result is returned; a deletion error reaches
		// the handler but not the caller.
		res = this.deleteOldFiles();
		
		if (res.getErrorCode() != 0)
		{
			res.setErrorCode(this.moduleID * 1000 + res.getErrorCode());
			DefaultErrorHandler.getInstance().handleError(res);
		}
		
		res = this.archiveFiles();
		
		if (res.getErrorCode() != 0)
		{
			res.setErrorCode(this.moduleID * 1000 + res.getErrorCode());
			DefaultErrorHandler.getInstance().handleError(res);
		}
		
		this.completed = true;
		
		return res;
	}
	
	/** 
	 * This method will find all files that are used for simplifying the data and archive them.
	 * 
	 * @return Information about any errors
	 */
	protected SummarizerTaskResult archiveFiles()
	{
		SummarizerTaskResult res = new SummarizerTaskResult();
		File directory = new File(this.archiveDirectory);
		
		// Only .xml names, in any letter case, are picked up through accept().
		File [] files = directory.listFiles(this);
		
		if (files != null && files.length > 0)
		{
			Vector <String> fileVector = new Vector <String> ();
			
			for (File file : files)
			{
				fileVector.add(file.getAbsolutePath());
			}
			
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sFmt = new SimpleDateFormat("yyyyMMdd");
			
			// The archive is named after today's date, for example ECM_20240115.zip, so every run
			// on the same day targets the same zip name.
			if (ViewpointUtil.zipFiles(this.archiveDirectory + File.separatorChar + "ECM_" + sFmt.format(calendar.getTime()) + ".zip", fileVector, true) == false)
			{
				res.setErrorCode(EC_COULD_NOT_ZIP);
				res.setErrorMessage("Could not archive ECM files");
			}
			else
			{
				// Raw files are deleted only after zipping succeeds. If zipping fails they stay in
				// place for the next run.
				for(File file : files)
				{
					file.delete();
				}
				
			}
		}
		
		return res;
	}
	
	/** 
	 * This method will delete entries from all zip files or the raw file itself depending on the business rules specified
	 * for each ECM appliance.
	 * 
	 * @return Information about any errors
	 */
	protected SummarizerTaskResult deleteOldFiles()
	{
		SummarizerTaskResult res = new SummarizerTaskResult();
		
		try
		{
			VpSummarizerSettings vpSett = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference());
			HashMap<String,Integer> rawFilesToKeep = vpSett.getAllRawFilesToKeepBySerial();
			SimpleDateFormat sFmt = new SimpleDateFormat("yyyyMMdd");
			
			File directory = new File(this.archiveDirectory);
					
			File [] files = directory.listFiles(this);
			
			for (File file : files)
			{
				/*
				 * The file name has underscores surrounding the date. The first part is the serial number of the
				 * ECM appliance, and the second is the date in YYYYMMDD format
				 */
				int firstUnderscore = file.getName().indexOf("_");
				// A name like ABC123_20240105_x.xml gives serial ABC123 and date 20240105. The
				// name needs a second underscore after the date.
				String serial = file.getName().substring(0, firstUnderscore);
				String date = file.getName().substring(firstUnderscore + 1, file.getName().indexOf("_", firstUnderscore + 1));
				
				// A serial with no retention setting keeps its files.
				if (rawFilesToKeep.get(serial) == null)
				{
					continue;
				}
				int daysToKeep = rawFilesToKeep.get(serial).intValue();
				
				/*
				 * Subtract the amount of days
				 */
				Calendar cal = Calendar.getInstance();
				// The cutoff keeps the current time of day, while a parsed date falls at midnight.
				// With daysToKeep 7 at Jan 10 14:00, the cutoff is Jan 3 14:00, so a file dated
				// Jan 3 is already removed.
				cal.add(Calendar.DATE, (daysToKeep) * -1);
				
				// parse with a ParsePosition returns null instead of throwing when the text is not
				// a date.
				Date fileDate = sFmt.parse(date, new ParsePosition(0));
				
				/*
				 * If the file entry is older than the time to keep, then delete it
				 */
				if (fileDate.before(cal.getTime()))
				{
					file.delete();
				}
			}
			
			/*
			 * Go through the zip files. This will be able to remove the entries actually in a zip file
			 */
			for (File file : directory.listFiles())
			{
				// This listing is unfiltered because accept() would drop the zip files.
				if (file.getName().toLowerCase().endsWith(".zip"))
				{
					/*
					 * The zip file name has the date in YYYYMMDD format between the first underscore and the
					 * .zip extension
					 */
					int firstUnderscore = file.getName().indexOf("_");
					// The date here is the day the zip was written, not the date of the raw files
					// inside it.
					String date = file.getName().substring(firstUnderscore + 1, file.getName().indexOf(".zip", firstUnderscore + 1));
					
					Date fileDate = sFmt.parse(date, new ParsePosition(0));
					Vector <String> removeVector = new Vector <String> ();
					
					/*
					 * Go through all serials. If we are past the date to delete entries from, then add the serial
					 * to a list to delete
					 */
					for (String serial: rawFilesToKeep.keySet())
					{
						int daysToKeep = rawFilesToKeep.get(serial).intValue();
						
						/*
						 * Subtract the amount of days
						 */
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.DATE, (daysToKeep) * -1);
						
						/*
						 * If the file entry is older than the time to keep, then delete it
						 */
						if (fileDate.before(cal.getTime()))
						{
							// Each serial is compared against its own keep period. A single zip
							// can lose entries for some serials and keep them for others.
							removeVector.add(serial);
						}
					}
					
					/*
					 * We have some data to remove from the file, so do that now
					 */
					if (removeVector.size() > 0)
					{
						ViewpointUtil.deleteEntriesFromZip(removeVector, file.getAbsolutePath());
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure ends the whole pass, and the remaining files are not examined. Causes
			// include a name without the expected underscores, an unparsable date, or a serial
			// that has no setting.
			res.setErrorCode(EC_COULD_NOT_DELETE);
			res.setErrorMessage("Error deleting ECM data files");
			res.setException(ex);
			res.setOriginatingClass("ECMDataArchiver");
			res.setOriginatingMethod("deleteOldFiles");
		}
		
		return res;
	}
	
	/**
	 * Gets the archiveDirectory property
	 * 
	 * @return the archiveDirectory property
	 */
	public String getArchiveDirectory() {
		return archiveDirectory;
	}

	/**
	 * Set the archiveDirectory property
	 * 
	 * @param archiveDirectory the archiveDirectory to use
	 */
	public void setArchiveDirectory(String archiveDirectory) {
		this.archiveDirectory = archiveDirectory;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean accept(File pathname) {
		// Matching ignores case, so .XML files are included too.
		return pathname.getName().toLowerCase().endsWith(".xml");
	}

	/**
	 * Gets the moduleID property
	 * 
	 * @return the moduleID property
	 */
	public int getModuleID() {
		return moduleID;
	}

	/**
	 * Set the moduleID property
	 * 
	 * @param moduleID the module ID of this Object
	 */
	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}
}
