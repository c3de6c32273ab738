/*
 * Scheduled task that prunes and archives the CDP XML files kept in archiveDirectory. Each call
 * first runs deleteOldFiles, which applies per-serial retention in days both to loose XML files
 * and to entries inside earlier zip archives. It then runs archiveFiles, which zips the XML files
 * that remain into one dated archive and deletes them once the zip succeeds. A nonzero error code
 * from either step is offset by moduleID * 1000 and passed to DefaultErrorHandler.
 * archiveDirectory and moduleID must be set before call runs.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.service;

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
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class CDPArchiveService extends ScheduledSummarizerTask implements FileFilter {

    /**
     * Module-local codes; for example, moduleID 3 with EC_COULD_NOT_ZIP becomes 3401 in call.
     */
    public static final int EC_COULD_NOT_ZIP    = 401;
    public static final int EC_COULD_NOT_DELETE = 402;

    protected String        archiveDirectory    = null;
    protected boolean       completed           = false;
    protected int           moduleID            = -1;

    public CDPArchiveService() {
        super();
        intervalUnit = TimeUnit.MINUTES;
        timeInterval = 30L;
    }

    @Override
    public boolean isComplete() {
        return completed;
    }

    @Override
    public SummarizerTaskResult load() {
        return new SummarizerTaskResult();
    }

    @Override
    public SummarizerTaskResult stop() {
        return new SummarizerTaskResult();
    }

    @Override
    public SummarizerTaskResult unload() {
        return new SummarizerTaskResult();
    }

    @Override
    public SummarizerTaskResult call() throws Exception {
        SummarizerTaskResult result = new SummarizerTaskResult();
        // completed stays false while the task runs. An exception escaping archiveFiles ends call
        // without setting it back to true.
        completed = false;
        result = deleteOldFiles();
        if (result.getErrorCode() != 0) {
            result.setErrorCode(moduleID * 1000 + result.getErrorCode());
            DefaultErrorHandler.getInstance().handleError(result);
        }
        // The delete result has already been handed to the error handler, so only the archive
        // step's result is returned.
        result = archiveFiles();
        if (result.getErrorCode() != 0) {
            result.setErrorCode(moduleID * 1000 + result.getErrorCode());
            DefaultErrorHandler.getInstance().handleError(result);
        }
        completed = true;
        return result;
    }

    /**
     * The CDP Pre-Summarized XML files require many IO resources. The best
     * practice for this is to archive these files into a common location.
     */
    protected SummarizerTaskResult archiveFiles() {
        SummarizerTaskResult result = new SummarizerTaskResult();
        // Passing this as the filter means only names ending in ".xml", in any case, are picked
        // up, so the zip archives in the same directory are never re-archived.
        File[] files = new File(archiveDirectory).listFiles(this);
        if (files.length > 0) {
            Vector<String> filePaths = new Vector<String>();
            for (File f : files) {
                filePaths.add(f.getAbsolutePath());
            }
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
            // The archive is named CDP_ followed by today's date as yyyyMMdd in the local time
            // zone, for example CDP_<yyyyMMdd>.zip, and it is written into the archive directory
            // itself.
            if (!ViewpointUtil.zipFiles(archiveDirectory + File.separatorChar + "CDP_" + dateformat.format(cal.getTime()) + ".zip", filePaths, false)) {
                result.setErrorCode(EC_COULD_NOT_ZIP);
                result.setErrorMessage("Could not archive CDP files");
            } else {
                // Files are deleted only after the zip call reports success; on failure they stay
                // in place for the next run.
                for (File f : files) {
                    f.delete();
                }
            }
        }
        return result;
    }

    protected SummarizerTaskResult deleteOldFiles() {
        SummarizerTaskResult result = new SummarizerTaskResult();
        try {
            VpSummarizerSettings settings;
            settings = VpSummarizerSettings.getReference(DataBaseConnectionPool.getReference());
            HashMap<String, Integer> allRawFilesToKeepBySerial = settings.getAllRawFilesToKeepBySerial();

            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy");
            File dir = new File(archiveDirectory);
            File[] files = dir.listFiles(this);
            for (File f : files) {
                int firstIndex = f.getName().indexOf("_");
                // File names must have a 12-character serial at positions 4 to 15 and a MMddyyyy
                // date at positions 17 to 24. A shorter name throws, and the outer catch then ends
                // the whole pass with EC_COULD_NOT_DELETE.
                String serial = f.getName().substring(4, 16);
                String dateString = f.getName().substring(17, 25);
                // Retention in days for this serial; the file is deleted once its date is more
                // than that many days before now. A serial with no retention keeps its files.
                Integer days = allRawFilesToKeepBySerial.get(serial);
                if (days == null) {
                    continue;
                }
                Calendar cal = Calendar.getInstance();
                // With days = 7, the cutoff is now minus 7 days; the file's date, parsed as
                // midnight, must fall before that cutoff for the file to go.
                cal.add(Calendar.DATE, -days);
                // A date that does not parse yields null here, so the before call throws and the
                // catch below ends the pass.
                Date expDate = dateFormat.parse(dateString, new ParsePosition(0));
                if (expDate.before(cal.getTime())) {
                    f.delete();
                }
            }

            // The second pass lists every file without the filter so that the zip archives can be
            // found.
            files = dir.listFiles();
            for (File f : files) {
                if (f.getName().toLowerCase().endsWith(".zip")) {
                    int index1 = f.getName().indexOf("_");
                    int index2 = f.getName().indexOf(".zip", index1 + 1);
                    // The text between the first underscore and ".zip" is read as yyyyMMdd,
                    // matching the CDP_yyyyMMdd.zip names written by archiveFiles.
                    Date expDate = new SimpleDateFormat("yyyyMMdd").parse(f.getName().substring(index1 + 1, index2), new ParsePosition(0));
                    Vector<String> expiredSerials = new Vector<String>();
                    // Every serial whose retention period has passed as of this archive's date is
                    // collected and handed to deleteEntriesFromZip for this archive.
                    for (String serial : allRawFilesToKeepBySerial.keySet()) {
                        int days = allRawFilesToKeepBySerial.get(serial);
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -days);
                        if (expDate.before(cal.getTime())) {
                            expiredSerials.add(serial);
                        }
                    }
                    if (expiredSerials.size() > 0) {
                        ViewpointUtil.deleteEntriesFromZip(expiredSerials, f.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            result.setErrorCode(EC_COULD_NOT_DELETE);
            result.setErrorMessage("Error deleting CDP data files");
            result.setException(e);
            result.setOriginatingClass("CDPArchiveService");
            result.setOriginatingMethod("deleteOldFiles");
        }

        return result;
    }

    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    public void setArchiveDirectory(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.getName().toLowerCase().endsWith(".xml");
    }

    public int getModuleID() {
        return moduleID;
    }

    public void setModuleID(int moduleID) {
        this.moduleID = moduleID;
    }
}
