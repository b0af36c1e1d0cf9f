/*
 * Pulls the error code, HTTP status and messages out of a jets3t S3ServiceException, returning
 * null for a missing field after a trace log; a missing S3 error code is logged as an error
 * reported by jets3t itself.
 */
package com.dorroren.engine.amazons3;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.jets3t.service.S3ServiceException;

public class As3ErrorUtils {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3ErrorUtils.class);

	// Inclusive on both ends
	public static final boolean inrange(int lo, int x, int hi) {
		return (x >= lo && x <= hi);
	}

	public static final String getErrorCode(S3ServiceException e) {
		String result;

		result = e.getS3ErrorCode();
		if (result == null)
			log.trace("S3ServiceException.getS3ErrorCode() is nil: this is an error reported by jets3t");

		return result;
	}

	public static final int getErrorStatus(S3ServiceException e) {
		int respCode;

		// probably most standard way of detecting what type of error this is
		respCode = e.getResponseCode();

		// Only codes 200 through 599 count as server responses: 404 comes back unchanged, while 0
		// or any other out-of-range value returns -1 after tracing the message plus the S3 error
		// message when present.
		if (inrange(200, respCode, 599)) {
			return respCode;
		} else {
			// May not be something on Amazon's end
			if (log.isTraceEnabled()) {
				String detail, msg;

				detail = e.getMessage();
				msg = e.getS3ErrorMessage();
				if (msg != null)
					detail += ":\n" + msg;

				log.trace("jets3t-encountered error: " + detail);
			}
			return -1;
		}
	}

	public static final String getErrorStatusAsString(S3ServiceException e) {
		String result;

		result = e.getResponseStatus();
		if (result == null)
			log.trace("S3ServiceException.getResponseStatus() is nil");

		return result;
	}

	public static final String getErrorMessage(S3ServiceException e) {
		String result;

		result = e.getS3ErrorMessage();
		if (result == null)
			log.trace("S3ServiceException.getS3ErrorMessage() is nil");

		return result;
	}

}
