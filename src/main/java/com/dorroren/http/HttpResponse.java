package com.dorroren.http;

/**
 * The result of an HTTP request: the caller's result code, the response body (or error text) and the HTTP status
 * (-1 when there was no answer).
 */
public class HttpResponse {

	/**
	 * resultCode has no getter; it shows only in toString.
	 */
	private final int resultCode;
	private final String response;
	private final int httpCode;

	public HttpResponse(int resultCode, String response, int httpCode) {
		this.resultCode = resultCode;
		this.response = response;
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

	@Override
	public String toString() {
		// The body is printed in full, so a long response gives an equally long string.
		return "HttpResponse [resultCode=" + resultCode + ", httpCode=" + httpCode + ", response=" + response + "]";
	}
}
