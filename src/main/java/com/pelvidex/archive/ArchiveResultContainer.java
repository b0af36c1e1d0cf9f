/*
 * Pairs a status string with an ArchiveResult; both are fixed at construction.
 */
package com.pelvidex.archive;

/**
 * The answer to a worker's PUT: a status and the archive result.
 */
public class ArchiveResultContainer {

	/**
	 * Statuses are plain strings, so the constructor accepts any string, not only these.
	 */
	public static final String OK = "OK";
	public static final String ERROR = "ERROR";
	public static final String TRANSIENT = "TRANSIENT";
	public static final String IDLE = "IDLE";
	public static final String ABORT = "ABORT";
	public static final String BAD_PASSWORD = "BAD_PASSWORD";

	private String status;
	private ArchiveResult result;

	public ArchiveResultContainer(String status, ArchiveResult result) {
		this.status = status;
		this.result = result;
	}

	public String getStatus() {
		return status;
	}

	public ArchiveResult getResult() {
		return result;
	}
}
