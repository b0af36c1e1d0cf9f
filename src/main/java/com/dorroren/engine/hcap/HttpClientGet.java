/*
 * Fetches HCAP documents over HTTP GET and wraps each outcome in an HcapHttpResponse. sendData
 * first probes the data file with a HEAD request and only then opens a streamed GET, while
 * sendData_metadata reads the whole body and converts it into an ASDoc. Every call replaces the
 * shared method field, so getMethod returns only the latest request, and a caller holding a stream
 * from sendData_archive must finish with it before this object issues another request.
 */
package com.dorroren.engine.hcap;

import com.dorroren.web.TimedHttpMethodRetryHandler;
import com.pelvidex.archive.ASDoc;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Handles reading and querying a document on an HCAP.
 *
 */
public class HttpClientGet
{
    /**
     * Latest request built by a sendData_* call; a successful archive GET is left open here for
     * the caller to release.
     */
    private HttpMethodBase method = null;
    private final HttpClient client = HcapArchive.getClient();
    private final HttpMethodRetryHandler retryHandler = new TimedHttpMethodRetryHandler(3, 250L);


    public HttpMethodBase getMethod()
    {
        return method;
    } // end of getMethod() method


    public HcapHttpResponse sendData_metadata(String url, String fullPath)
        throws IOException
    {
        int statusCode = 0;
        String statusMsg = null;
        URI uri = null;
        HcapHttpResponse response = new HcapHttpResponse();
        // Starts true and turns false only after the body has been converted, so a failure status
        // or a parse or I/O exception makes the finally block drain the body first.
        boolean exception = true;

        method = new GetMethod(url);
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                              retryHandler);
        response.setFullPath(fullPath);

        try
        {
          uri = new URI(fullPath, true);
          // fullPath replaces the URI given to the constructor; true marks it as already escaped,
          // so it must arrive escaped.
          method.setURI(uri);
          statusCode = client.executeMethod(method);

          statusMsg = method.getStatusLine().toString();
          if(statusCode >= HttpStatus.SC_BAD_REQUEST) {
              response.setStatusMsg(HcapHttpResponse.METHOD_FAILED + " (" +
                  statusCode + "): " + statusMsg + "\n   " +
                  fullPath);
              response.statusCode = statusCode;
              return response;
          }
          else
          {
            response.setStatusMsg(HcapHttpResponse.METHOD_SUCCEEDED2 + fullPath);

            // Convert the response data into an archive document
            ASDoc asDoc = (ASDoc)HttpClientPut.xs.fromXML(method.getResponseBodyAsString());

            // The body was read in full as a string, so the connection can be released in finally
            // on this success path too.
            response.setASDoc(asDoc);
            exception = false;
          }
        }
        finally
        {
          if (exception)
          {
            HcapHttpPathUtil.drainStream(method);
          }
          method.releaseConnection();
        } // end of finally() block

        // On success the status was never stored inside the try block, so it is copied here; a
        // failure status was already set before returning.
        if (response.statusCode == 0)
        {
          response.statusCode = statusCode;
        }
        return response;
    }



    public HcapHttpResponse sendData_archive(String url, String fullPath)
        throws IOException
    {
        int statusCode = 0;
        String statusMsg = null;
        URI uri = null;
        HcapHttpResponse response = new HcapHttpResponse();
        // Starts false because on success the stream must stay open; only a failure status or a
        // thrown exception sets it, and only then does finally drain and release.
        boolean exception = false;

        method = new GetMethod(url);
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                              retryHandler);
        response.setFullPath(fullPath);

        try {
          uri = new URI(fullPath, true);
          method.setURI(uri);
          statusCode = client.executeMethod(method);

          statusMsg = method.getStatusLine().toString();
          response.statusCode = statusCode;
          if(statusCode >= HttpStatus.SC_BAD_REQUEST) {
              response.setStatusMsg(HcapHttpResponse.METHOD_FAILED + " (" +
                  statusCode + "): " + statusMsg + "\n   " +
                  fullPath);
              exception = true;
              return response;
          }
        else {
            response.setStatusMsg(HcapHttpResponse.METHOD_SUCCEEDED2+fullPath);
            // the caller reads the body, so the connection stays open here
            response.setStream(method.getResponseBodyAsStream());
        }
       }
        catch(URIException e)
        {
          // Each catch only sets the flag and rethrows unchanged, so the connection is freed in
          // finally whatever the exception type.
          exception = true;
          throw e;
        }
        catch(HttpException e)
        {
          exception = true;
          throw e;
        }
        catch(IOException e)
        {
          exception = true;
          throw e;
        }
        finally
        {
          if (exception)
          {
            HcapHttpPathUtil.drainStream(method);
            method.releaseConnection();
          }
        } // end of finally() block

        if(response.statusCode == 0)
        {
          response.statusCode = statusCode;
        }

        return response;
    } // end of sendData() method



    public HcapHttpResponse sendData(ASDoc asDoc)
             throws IOException
    {
      HcapHttpResponse response = null;
      HttpClientHead httpClientHead = new HttpClientHead();
      String url = asDoc.getURL();
      String archPath = HcapHttpPathUtil.buildDataPath(asDoc);

      // Perform a lean HEAD check on the data file first...
      response = httpClientHead.sendData(archPath);
      // Any status of 400 or more from HEAD is returned as is, with no stream, and no GET is sent;
      // a 404, for example, comes back with the HEAD response's path and failure message.
      if (response.statusCode >= HttpStatus.SC_BAD_REQUEST)
      {
        return response;
      }

      // archPath already begins with asDoc.getURL(), so the same full URL ends up both in the
      // constructor and in the URI set before execution.
      response =  sendData_archive(url, archPath);

      return response;
    } // end of sendData() method

}
