/*
 * Runs the cdp_pre_summarize.xq XQuery over one input XML file, binding the known file types as
 * the external variable file_types. On a non-empty result, the text is wrapped in a stream and
 * queued together with the file's absolute path. On failure, call returns code 201 with that path
 * as the error object. setInputXmlFile and setOutputQueue must both be called before call. The
 * file-type string is built once, when the class loads, and shared by all instances.
 */
package com.dalvivik.viewpoint.cdp.summarizedata.service;

import com.dalvivik.sgms.util.SGMSUtil;
import com.dalvivik.viewpoint.cdp.VPCDPConstants;
import com.dalvivik.viewpoint.cdp.dao.FileTypeDAO;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.xmlfw.xquery.VPXQConfiguration;
import com.dalvivik.viewpoint.xmlfw.xquery.VPXQEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

/**
 * Runs the CDP pre-summarize XQuery over an input XML file and queues the
 * result for further processing.
 */
public class CDPPreSummarizeService implements SummarizerTask, VPCDPConstants {
    private VPXQConfiguration         config            = null;
    private VPXQEngine                xqEngine          = null;
    private File                      inputXmlFile      = null;
    /**
     * add throws IllegalStateException when a bounded queue is full; the catch in call turns that
     * into a 201 result.
     */
    private BlockingQueue<QueueElement> outputQueue = null;
    private boolean                   complete          = false;
    /**
     * Set by doPreSummarize when the query fails, so that call can attach it to the result.
     */
    private Exception                 exception         = null;
    
    /**
     * Built once from the FileTypeDAO set during class initialization; later changes to the file
     * types are not seen by this class.
     */
    static final String fileTypeStr;
    static {
        Set<String> fileTypes = FileTypeDAO.getInstance().getFileTypes();
        fileTypeStr = formFileTypeString(fileTypes);
    }

    public CDPPreSummarizeService() {
        xqEngine = VPXQEngine.getInstance();
        // Boundary whitespace is stripped, and the slash-joined file-type list is bound as a
        // string.
        config = new VPXQConfiguration.ConfigBuilder()
        .setBoundarySpacePolicy(XQConstants.BOUNDARY_SPACE_STRIP)
        .addDynamicContext(new QName("file_types"), fileTypeStr, XQItemType.XQBASETYPE_STRING).build();
    }

    @Override
    public boolean isComplete() {
        return complete;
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
        try {
            InputStream is = doPreSummarize();
            // A null stream means the query threw, returned no items, or returned an empty first
            // item.
            if (is == null) {
                result.setErrorCode(201);
                result.setErrorMessage("Error presummarizing input XML file for CDP. Input filename: " + inputXmlFile.getAbsolutePath());
                result.setException(exception);
                result.setOriginatingClass("CDPPreSummarizeService");
                result.setOriginatingMethod("call");
                result.setErrorObject(inputXmlFile.getAbsolutePath());
            } else {
                outputQueue.add(new QueueElement(inputXmlFile.getAbsolutePath(), is));
            }
        } catch (Exception e) {
            result.setErrorCode(201);
            result.setException(e);
            result.setErrorMessage("Error presummarizing input XML file for CDP. Input filename: " + inputXmlFile.getAbsolutePath());
            result.setOriginatingClass("CDPPreSummarizeService");
            result.setOriginatingMethod("call");
            result.setErrorObject(inputXmlFile.getAbsolutePath());
        }
        // complete is set on success and on failure alike.
        complete = true;
        return result;
    }

    public InputStream doPreSummarize() {
        SGMSUtil.debugOut("CDPPreSummarizeService:doPreSummarize() start - Input File: " + inputXmlFile.getName(), 2);
        InputStream ret = null;
        StringBuffer sb = new StringBuffer();
        XQSequence xqSequence = null;
        try {
            // Only the first item of the returned sequence is kept; any further items are ignored.
            xqSequence = xqEngine.runPreparedQuery(new File(CDPXQBASEDIR + "cdp_pre_summarize.xq"), inputXmlFile, config, 30000);
            // Return the result
            if (xqSequence.next()) {
                sb.append(xqSequence.getItemAsString(null) );
            }
        } catch (Exception e) {
            SGMSUtil.logError(e, e.getMessage(), "doPreSummarize", "CDPPreSummarizeService");
            exception = e;
        } finally {
            if (xqSequence != null) {
                try {
                    xqSequence.close();
                } catch (Exception e) {
                }
            }
        }
        // getBytes uses the platform default charset.
        ret = sb.length() == 0 ? null : new ByteArrayInputStream(sb.toString().getBytes());

        SGMSUtil.debugOut("CDPPreSummarizeService:doPreSummarize() end - Input File: " + inputXmlFile.getName() + "\tret: " + ret, 2);
        return ret;
    }

    public void setOutputQueue(BlockingQueue<QueueElement> outputQueue) {
        this.outputQueue = outputQueue;
    }

    public File getInputXmlFile() {
        return inputXmlFile;
    }

    public void setInputXmlFile(File inputXmlFile) {
        this.inputXmlFile = inputXmlFile;
    }
    
    /**
     * Joins every type except "OTHERS" with "/", so {"A", "OTHERS", "B"} gives "A/B" in the set's
     * iteration order. A null set, or one holding only "OTHERS", gives "".
     */
    private static String formFileTypeString(Set<String> fileTypes) {
        StringBuffer sb = new StringBuffer();
        if (fileTypes != null) {
            for (String fileType : fileTypes) {
                // skip OTHERS fileType
                if ("OTHERS".equals(fileType)) {
                    continue;
                }
                sb.append(fileType).append("/");
            }
            if (sb.length() > 0) {
                // Drops the slash that follows the last type.
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }
}
