package com.dalvivik.viewpoint.ecm.summarizedata.service;

import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerErrorHandler;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;

import java.io.File;

/**
 * Basic error handler for ECM. A couple of specific types of error codes are handled, and the rest that are not handled
 * are logged
 */
public class ECMErrorHandler 
	extends SummarizerErrorHandler
{
	protected String rootFileDir = null;
	protected String badFileDir = null;
	protected String archivedFileDir = null;
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void handleError(SummarizerTaskResult result) 
	{
		// This strips the module prefix added by the task. With moduleID 3, 3401 % 3000 gives 401,
		// and a raw 301 stays 301. moduleID must not be 0, because the modulo would then throw
		// ArithmeticException.
		switch(result.getErrorCode() % (1000 * this.moduleID))
		{
			// For these codes the error object is the path of the input file, cast to String.
			case ECMIntermediateXMLGenerator.EC_XML_GEN_ERROR:
			case ECMIntermediateXMLParser.EC_PARSE_ERROR:
				this.moveFileToBadFilesDirectory((String)result.getErrorObject());
				break;
			case 111:
				String fileName = (String)result.getErrorObject();
				File badFile = new File(fileName);

				// Keeps the base name and swaps the last extension, so a_b.xml becomes a_b.nmm in
				// the bad files directory. The name must contain a dot, or substring throws.
				this.renameFile(fileName, badFile.getName().substring(0, badFile.getName().lastIndexOf(".")) + ".nmm", this.badFileDir);
				break;
			case ECMIntermediateXMLParser.EC_PARSE_OK:
				this.moveFileToArchivedFilesDirectory((String)result.getErrorObject());
				break;
			default:
				this.log(result);
				break;
		}
	}
	
	/**
	 * Moves the error code-contained file to the Summarizer Bad Files directory
	 * 
	 * @param fileName The name of the file to move to the bad file directory
	 */
	protected void moveFileToBadFilesDirectory(String fileName)
	{
		this.renameFile(fileName, null, this.badFileDir);
	}
	
	/**
	 * Moves the error code-contained file to the Summarizer Archived Files directory
	 * 
	 * @param fileName The name of the file to move to the archived file directory
	 */
	protected void moveFileToArchivedFilesDirectory(String fileName)
	{
		this.renameFile(fileName, null, this.archivedFileDir);
	}

	/**
	 * Gets the rootFileDir property
	 * 
	 * @return the rootFileDir property
	 */
	public String getRootFileDir() {
		return rootFileDir;
	}

	/**
	 * Set the rootFileDir property
	 * 
	 * @param rootFileDir the rootFileDir to use
	 */
	public void setRootFileDir(String rootFileDir) {
		this.rootFileDir = rootFileDir;
	}

	/**
	 * Gets the badFileDir property
	 * 
	 * @return the badFileDir property
	 */
	public String getBadFileDir() {
		return badFileDir;
	}

	/**
	 * Set the badFileDir property
	 * 
	 * @param badFileDir the badFileDir to use
	 */
	public void setBadFileDir(String badFileDir) {
		this.badFileDir = badFileDir;
	}

	/**
	 * Gets the archivedFileDir property
	 * 
	 * @return the archivedFileDir property
	 */
	public String getArchivedFileDir() {
		return archivedFileDir;
	}

	/**
	 * Set the archivedFileDir property
	 * 
	 * @param archivedFileDir the archivedFileDir to use
	 */
	public void setArchivedFileDir(String archivedFileDir) {
		this.archivedFileDir = archivedFileDir;
	}
	
}
