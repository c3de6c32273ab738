/*
 * Mutable outcome that is passed along and re-coded. Tasks fill in a local code, callers add
 * moduleID * 1000, and DefaultErrorHandler routes by code / 1000. The no-argument constructor
 * gives code 0, which is how successful runs report.
 */
package com.dalvivik.viewpoint.common.summarizedata.service;

/**
 * The outcome of a summarizer task: code 0 is success; other codes are moduleID * 1000 + a local
 * code, with a message, an object (usually the input file's path) and the exception when there is one.
 */
public class SummarizerTaskResult {
	private int errorCode = 0;
	private String errorMessage = null;
	/**
	 * CDPSummarizeService puts the input file's absolute path here so its handler can move the
	 * file.
	 */
	private Object errorObject = null;
	private Exception exception = null;
	private String originatingClass = null;
	private String originatingMethod = null;

	public SummarizerTaskResult() {
	}

	/**
	 * The exception and the originating class and method stay null unless set later.
	 */
	public SummarizerTaskResult(int errorCode, String errorMessage, Object errorObject) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorObject = errorObject;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Object getErrorObject() {
		return errorObject;
	}

	public void setErrorObject(Object errorObject) {
		this.errorObject = errorObject;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getOriginatingClass() {
		return originatingClass;
	}

	public void setOriginatingClass(String originatingClass) {
		this.originatingClass = originatingClass;
	}

	public String getOriginatingMethod() {
		return originatingMethod;
	}

	public void setOriginatingMethod(String originatingMethod) {
		this.originatingMethod = originatingMethod;
	}
}
