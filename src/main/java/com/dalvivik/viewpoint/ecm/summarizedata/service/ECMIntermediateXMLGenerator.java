package com.dalvivik.viewpoint.ecm.summarizedata.service;

import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTask;
import com.dalvivik.viewpoint.common.summarizedata.service.SummarizerTaskResult;
import com.dalvivik.viewpoint.xmlfw.xquery.VPXQConfiguration;
import com.dalvivik.viewpoint.xmlfw.xquery.VPXQEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQSequence;

/**
 * Class for generating the XML used in the intermediate data step for ECM. This task runs the ECM XQuery over
 * an input file and places the resulting XML on the output queue.
 */
public class ECMIntermediateXMLGenerator
		implements SummarizerTask
{
	private VPXQConfiguration config = null;
	private VPXQEngine engine = null;
	private File ecmXQueryFile = null;
	private File inputXmlFile = null;
	
   private BlockingQueue<QueueElement> outputQueue = null;

   private boolean complete = false;
   
   private Exception exception = null;
   
   public static final int EC_XML_GEN_ERROR = 301;

	/**
	 * Constructor.
	 * 
	 * @param ecmXQueryFile XQuery file to be used in transforming the raw XML to the intermediate data
	 */
	public ECMIntermediateXMLGenerator(File ecmXQueryFile)
	{
	   this.config = new VPXQConfiguration.ConfigBuilder()
      .setScrollability(XQConstants.SCROLLTYPE_SCROLLABLE)
      .build();

	   this.engine = VPXQEngine.getInstance();
	   
	   this.ecmXQueryFile = ecmXQueryFile;
	}
	
	/**
	 * Method that generates XML. Actually goes through the XQuery conversion engine.
	 * 
	 * @param filename Input file
	 * 
	 * @return A stream of the raw XML
	 */
	public InputStream generateXmlFromFile(String filename)
	{
		StringBuffer xml = new StringBuffer();
		
		File xmlFile = new File(filename);
		
		// A missing file returns null without setting exception. call() then reports an error with
		// no exception attached, or with one left over from an earlier call on this instance.
		if (xmlFile.exists() == false)
		{
			return null;
		}
		
		XQSequence seq = null;

		try
		{
	      // Only the first item of the sequence is kept. An empty result yields an empty stream,
	      // not null.
	      seq = this.engine.runPreparedQuery(this.ecmXQueryFile, xmlFile, this.config, 30000);
			
			if (seq.next())
			{
				xml.append(seq.getItemAsString(null));
			}
		}
		catch (IllegalArgumentException iae)
		{
			this.exception = iae;
			
			return null;
		}
		catch (FileNotFoundException fnfe)
		{
			this.exception = fnfe;
			
			return null;
		}
		catch (XQException xqe)
		{
			this.exception = xqe;
			
			return null;
		}
		catch (IOException ioe)
		{
			this.exception = ioe;
			
			return null;
		}
		finally
		{
			// The sequence is closed on every path, and errors from closing are ignored.
			if ((seq != null) && (seq.isClosed() == false))
			{
				try
				{
					seq.close();
				}
				catch (XQException e)
				{
				}
			}
		}
		
		// getBytes() encodes with the platform default charset.
		return new ByteArrayInputStream(xml.toString().getBytes());
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComplete()
	{
		return this.complete;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult load()
	{
		return new SummarizerTaskResult();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult stop()
	{
		return new SummarizerTaskResult();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult unload()
	{
		return new SummarizerTaskResult();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SummarizerTaskResult call()
		throws Exception
	{
		SummarizerTaskResult result = new SummarizerTaskResult();
		
		try
		{
			InputStream xmlStream = this.generateXmlFromFile(this.inputXmlFile.getAbsolutePath());
			
			if (xmlStream == null)
			{
				result.setErrorCode(ECMIntermediateXMLGenerator.EC_XML_GEN_ERROR);
				result.setErrorMessage("Error parsing input XML file for ECM. Unknown error. Filename: " +  this.inputXmlFile.getAbsolutePath());
				result.setException(this.exception);
				result.setOriginatingClass("ECMIntermediateXMLGenerator");
				result.setOriginatingMethod("call");
				// The absolute path is the error object. ECMErrorHandler moves that file to the
				// bad files directory for code 301.
				result.setErrorObject(this.inputXmlFile.getAbsolutePath());
			}
			else
			{
				/*
				 * Keep trying to place it on the queue until it is placed. This means that we will not over-populate the queue
				 */
				 while (this.outputQueue.offer(new QueueElement(this.inputXmlFile.getAbsolutePath(), xmlStream)) == false)
				 {
				 	// offer() returns false at once when the queue is full, so this retries every
				 	// 5 seconds until space frees up. An interrupt is swallowed and the loop keeps
				 	// trying.
				 	try
				 	{
				 		Thread.sleep(5000L);
				 	}
				 	catch (Exception ex)
				 	{
				 		//Ignore this error
				 	}
				 }
			}
		}
		catch (Exception ex)
		{
			result.setErrorCode(ECMIntermediateXMLGenerator.EC_XML_GEN_ERROR);
			result.setException(ex);
			result.setErrorMessage("Error parsing input XML file for ECM. Unknown error. Filename: " +  this.inputXmlFile.getAbsolutePath());
			result.setOriginatingClass("ECMIntermediateXMLGenerator");
			result.setOriginatingMethod("call");
			result.setErrorObject(this.inputXmlFile.getAbsolutePath());
		}
		
		// Set on both success and error, so completion does not mean the XML was queued.
		this.complete = true;
		
		return result;
	}

	/**
	 * Set the outputQueue property
	 * 
	 * @param outputQueue The queue to place items on that are output
	 */
	public void setOutputQueue(BlockingQueue<QueueElement> outputQueue)
	{
		this.outputQueue = outputQueue;
	}

	/**
	 * Get the inputXmlFile property
	 * 
	 * @return A File object of the ECM input file to use in the Job
	 */
	public File getInputXmlFile() {
		return inputXmlFile;
	}

	/**
	 * Set the inputXmlFile property
	 * 
	 * @param inputXmlFile The ECM input file to use in the Job
	 */
	public void setInputXmlFile(File inputXmlFile) {
		this.inputXmlFile = inputXmlFile;
	}
}
