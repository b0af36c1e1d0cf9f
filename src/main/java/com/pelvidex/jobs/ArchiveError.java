package com.pelvidex.jobs;

/**
 * An error code and message sent back to a worker (serialized with XStream as "ArchiveError").
 */
public class ArchiveError {

	/**
	 * XStream names the XML elements after these fields, so renaming one changes the reply.
	 */
	private final String code;
	private final String message;

	public ArchiveError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "ArchiveError " + code + ": " + message;
	}
}
