package com.dorroren.engine.hcap;

import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.tasks.TaskManager;
import com.dorroren.tasks.TaskObject;
import com.dorroren.utils.StringUtils;
import com.dorroren.web.RepeatableRequestEntity;
import com.dorroren.web.TimedHttpMethodRetryHandler;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Sends HTTP PUT requests to an HCAP archive: object data, XML metadata, and a retention rewrite
 * for documents that already exist. Each send replaces the method field, so one instance should
 * not serve concurrent calls.
 */
public class HttpClientPut
{
	/** instance-specific logger */
	private static final MNLogger logger = MNLoggerImpl
			.getMNLogger(HttpClientPut.class);

	/* Prepare HTTP method and its parameters */
	private EntityEnclosingMethod method = null;

	private final HttpClient client = HcapArchive.getClient();
	
	private final HttpMethodRetryHandler retryHandler = new TimedHttpMethodRetryHandler( 3,
            300L );

	/** 
	 * 
	 * invoked by sendData, to set retention information
	 *  
	 * 
	 * return an http status
	 */
	private static int httpPut(String url, String path,
			String data)  {

		// This uses its own HttpClient rather than the shared one, and retries up to 3 times, but
		// never once the request has been sent.
		HttpClient client = new HttpClient();
		PutMethod put = new PutMethod(url);
		StringRequestEntity sre = null;

		HttpMethodRetryHandler retry = new DefaultHttpMethodRetryHandler(3,
				false);

		try {
			// A null content type and charset leave the StringRequestEntity defaults. An encoding
			// failure is reported as status 400 instead of being thrown.
			sre = new StringRequestEntity(data, null, null);
		} catch (UnsupportedEncodingException e) {
			return HttpURLConnection.HTTP_BAD_REQUEST;
		}

		put.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retry);

		try {
			URI uri = new URI(path, true);
			put.setURI(uri);
			put.setRequestEntity(sre);
			int statusCode = client.executeMethod(put);
			return statusCode;

		} catch (URIException e) {
			// Codes 1001 to 1003 are above every HTTP status, so callers that test against 400
			// treat them as failures.
			return 1001;
		} catch (HttpException e) {
			return 1002;
		} catch (IOException e) {
			return 1003;
		} finally {
			put.releaseConnection();
		}
	}

	
	/**
	 * Send data to HCAP archive
	 * 
	 * @param url
	 *            : full URL of the archive
	 * @param pfullPath
	 *            : adjusted target path
	 * @param retention
	 *            : retention data in Unix time, or 0 for none
	 * @param data
	 *            : an ABSTRACT input stream to send to the archive          
	 * @param size
	 *            : size of the data in bytes
	 * @return response
	 * @throws HttpException
	 * @throws IOException
	 */
	public HcapHttpResponse sendData_archive(String url, String pfullPath, long retention, InputStream data, long size)
			throws HttpException, IOException {

		String fullPath = pfullPath;

		int statusCode = 0;
		String statusMsg = null;
		URI uri = null;

		HcapHttpResponse response = new HcapHttpResponse();

		// Prepare HTTP method and its parameters
		
		this.method = new PutMethod(url);
		method.getParams().setParameter( HttpMethodParams.RETRY_HANDLER,
                retryHandler );

		// ties the path with the retention time, stuffs this in query arg extension onto the path
		if (retention > 0)
			fullPath = fullPath + "?retention=" + retention;
		
		// The recorded path includes any retention query, e.g. "/x/doc" with retention 1700000000
		// becomes "/x/doc?retention=1700000000". A retention of zero or less adds nothing.
		response.setFullPath(fullPath);

		RepeatableRequestEntity input = null; // save this so we can destroy the temp file, if it exists
		try {
			uri = new URI(fullPath, true); // encode the path part, important

			method.setURI(uri); // sets the URL for request

			// Generate input stream here; small payloads get buffered

			long s = Math.max( size, 1L );
			// Payloads under 16384 bytes get a buffer sized to the payload. The size is first
			// raised to at least 1 because BufferedInputStream rejects sizes of zero or less, so a
			// size of 0 or -1 yields a 1-byte buffer.
			InputStream pdata = ( ( size < 16384L ) ?
					new BufferedInputStream( data, (int) s ) :
					data );
			
			// Declared outside the try so the finally block can destroy it on every exit.
			input = new RepeatableRequestEntity(pdata, size);
			method.setRequestEntity(input);
			
			statusCode = client.executeMethod(method);
			
			statusMsg = method.getStatusLine().toString();

			response.statusCode = statusCode;
			
			// Display response
			if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
				response.setStatusMsg("Method failed (" + statusCode + "): " + statusMsg + "\n   " + fullPath);
				return response;
			}

			response.setStatusMsg("Method succeeded\n   " + fullPath);
		}
		finally {
			//just in case, do this in finally
			if (input != null)
				input.destroy(); 
			// On every exit, including exceptions, the response is drained before the connection
			// is released.
			HcapHttpPathUtil.drainStream( method );
			method.releaseConnection();
		}

		if (response.statusCode == 0) // this should never happen
			response.statusCode = statusCode;
		return response;
	}

	public static final XStream xs = ArchiveFile.getXStream();

	// use (edited) docinfo - for metadata
	public HcapHttpResponse sendData_metadata(String url,
			String fullPath, ASDoc hcapDoc_as_metadata) throws HttpException, IOException {

		int statusCode = 0;
		String statusMsg = null;
		URI uri = null;

		HcapHttpResponse response = new HcapHttpResponse();

		// Prepare HTTP method and its parameters
		this.method = new PutMethod(url);
		method.getParams().setParameter( HttpMethodParams.RETRY_HANDLER,
                retryHandler );

		response.setFullPath(fullPath);
		
		try {
			uri = new URI(fullPath, true);

			method.setURI(uri); // sets the URL for request

			// Generate input stream here
			
			String docStr = ( xs.toXML(hcapDoc_as_metadata) );
			
			StringRequestEntity input = new StringRequestEntity(docStr,
					"text/xml", "UTF-8");

			method.setRequestEntity(input);					
			
			statusCode = client.executeMethod(method);
			statusMsg = method.getStatusLine().toString();
			// Display response
			if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
				response.setStatusMsg("Method failed (" + statusCode + "): " + statusMsg + "\n   " + fullPath);
				// The status is stored here only on failure. A success gets its status from the
				// fallback after the finally block.
				response.statusCode = statusCode;
				return response;
			}
				response.setStatusMsg("Method succeeded\n   " + fullPath);
		}
		finally {
			HcapHttpPathUtil.drainStream( method );		
			method.releaseConnection();
		}

		if (response.statusCode == 0) // this should never happen
			response.statusCode = statusCode;
		return response;
	}
	
	/**
	 * This always throws, so nothing after a call in the same branch runs.
	 */
	private final void throwError( int statusCode, String msg ) throws IOException {
		
		String code = HcapHttpResponse.httpStatusToString( statusCode );
		
		logger.warn( msg );
		
		if ( logger.isDebugEnabled() )
			logger.debug( " throwing error! " + msg );
		
		throw new IOException( "HCAP retention bump: " + code + " " + msg );	
	}

	
	/**
	 * HEAD comes first. An existing non-empty object is not uploaded again: its retention is
	 * rewritten when retention > 0, otherwise 409 is returned. After a successful upload the
	 * metadata PUT is queued as a task.
	 */
	public HcapHttpResponse sendData(ASDoc asDoc,  InputStream data ) throws HttpException, IOException {

		HttpClientHead head = new HttpClientHead();
		HcapHttpResponse response = null;

		String url = asDoc.getURL();

		String fullPath = HcapHttpPathUtil.buildDataPath(asDoc);
		
		response = head.sendData( fullPath );

		if (response.statusCode < HttpStatus.SC_BAD_REQUEST) {
			
			int filesize = -1;
			long retention = asDoc.getRetention();
			String len_str = null;
			
			len_str = response.findValueInHeaderFor("Content-Length");
					
			if ( len_str != null )
				filesize = StringUtils.stringToInt( len_str.trim() , -1 );
			
			// A missing or unparsable Content-Length stops here with 1006 and no upload.
			if ( filesize == -1 ) {
				
				if (logger.isTraceEnabled()) 
				
					logger.trace( "Internal error: content length misparsed from" + len_str + "." );
				
				logger.warn( "Internal error: content length misparsed." );
				response.statusCode = 1006; // random error #
				return response;
			}
			
			// An existing zero-length object falls through and is uploaded again.
			if (filesize != 0)
				{
				// retention bump
				int statusCode = HttpStatus.SC_CONFLICT;

				if (retention > 0) {
					int where = -1;
					String path = null;
					
					path = HcapHttpPathUtil.buildMetaDataPath( asDoc );
					
					where = path.indexOf( "custom-metadata.xml" );
					
					if (where != -1) {
						// Everything from the marker on is replaced, e.g. "/x/custom-metadata.xml"
						// becomes "/x/retention.txt".
						String temp = path.substring(0, where);
						temp += ("retention.txt");
						path = temp;
					}
					else {
						
						response.statusCode = 1005; 
						throwError( 1005, "Unable to model path to retention.txt (" + statusCode + ")" );						
					}
					
					// The body is the retention value plus a newline, e.g. "1700000000\n".
					statusCode = httpPut(url, path, "" + retention + "\n");
					if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
						
						response.statusCode = statusCode;
						
						throwError( statusCode, "Unable to overwrite retention.txt (" + statusCode + ")" );
					}
					
					logger.warn("This document already exists: extending retention");
				}
				response.statusCode = statusCode;
				return response;
			}
		}
		
		// post data
		response = sendData_archive(url, fullPath, asDoc.getRetention(), data, asDoc.getCompressedSize() );

		
		if (response.statusCode >= HttpStatus.SC_BAD_REQUEST) {
			return response;
		}

		// It only remains to post the metadata, which is queued as a task
		TaskObject t = new TaskObject(TaskObject.TASK_HCAP_METADATA, new Object[] { url, asDoc });

		try {
			TaskManager.getInstance().addEventToQueue(t);
		} catch (InterruptedException e) {
			// The upload response is still returned if queuing the metadata task was interrupted.
			Thread.currentThread().interrupt();
		}

		return response;
	}


}
