/*
 * Routes summarizer results by their module-local error code. Inputs rejected with code 111 are
 * renamed to a ".nmm" name in badFileDir, failed summaries go to badFileDir, and successful ones
 * go to archivedFileDir. Every other code is logged.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.service;

import com.dalvivik.viewpoint.cdp.VPCDPConstants;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;

import java.io.File;

public class CDPErrorHandler extends SummarizerErrorHandler implements VPCDPConstants {

    protected String rootFileDir     = null;
    protected String badFileDir      = null;
    protected String archivedFileDir = null;

    @Override
    public void handleError(SummarizerTaskResult result) {
        // Taking the remainder strips the module offset; for example, with moduleID 3, the code
        // 3201 becomes 201. moduleID must be nonzero, or the remainder throws ArithmeticException.
        switch (result.getErrorCode() % (1000 * moduleID)) {
        case 111:
            String filePath = (String) result.getErrorObject();
            File file = new File(filePath);
            String oldPath = filePath;
            // The last extension is replaced, so "data.xml" becomes "data.nmm". A name without a
            // dot makes substring throw.
            String newPath = file.getName().substring(0, file.getName().lastIndexOf(".")) + ".nmm";
            renameFile(oldPath, newPath, badFileDir);
            break;
        // CDPPreSummarizeService reports 201 on failure, so its unprocessed input files end up in
        // badFileDir.
        case 201:
        case CDPSummarizeService.EC_SUMMARIZE_ERROR:
            String xmlFilePath = (String) result.getErrorObject();
            moveFileToBadFilesDirectory(xmlFilePath);
            break;
        case CDPSummarizeService.EC_SUMMARIZE_OK:
            xmlFilePath = (String) result.getErrorObject();
            moveFileToArchivedFilesDirectory(xmlFilePath);
            break;
        default:
            log(result);
            break;
        }
    }

    /**
     * Intended to move files that failed to summarize into another directory.
     * 
     * @param filePath
     *            The path of the file to move.
     */
    protected void moveFileToBadFilesDirectory(String filePath) {
        renameFile(filePath, null, badFileDir);
    }

    protected void moveFileToArchivedFilesDirectory(String filePath) {
        renameFile(filePath, null, archivedFileDir);
    }

    public String getRootFileDir() {
        return rootFileDir;
    }

    public void setRootFileDir(String rootFileDir) {
        this.rootFileDir = rootFileDir;
    }

    public String getBadFileDir() {
        return badFileDir;
    }

    public void setBadFileDir(String badFileDir) {
        this.badFileDir = badFileDir;
    }

    public String getArchivedFileDir() {
        return archivedFileDir;
    }

    public void setArchivedFileDir(String archivedFileDir) {
        this.archivedFileDir = archivedFileDir;
    }

}
