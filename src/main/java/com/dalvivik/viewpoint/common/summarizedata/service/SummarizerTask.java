/*
 * Lifecycle contract run by an executor: load once, call for each run, then stop and unload.
 * QueueElement carries a named stream from a producer task to the one that reads it.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A unit of summarizer work: loaded once, called (on an ExecutorService) for each run, stopped and
 * unloaded at shutdown.
 */
public interface SummarizerTask extends Callable<SummarizerTaskResult> {

	public SummarizerTaskResult load();

	public SummarizerTaskResult stop();

	public SummarizerTaskResult unload();

	public boolean isComplete();

	/**
	 * An input file's content handed from one task to the next through a queue.
	 */
	public static class QueueElement {
		public String fileName = null;
		/**
		 * Public and mutable. The reader consumes the stream, as CDPSummarizeService does by
		 * parsing it.
		 */
		public InputStream is = null;

		public QueueElement(String fileName, InputStream is) {
			this.fileName = fileName;
			this.is = is;
		}
	}
}
