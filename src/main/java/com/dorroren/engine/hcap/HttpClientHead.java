/*
 * Checks a file on HCAP with an HTTP HEAD request and reports the status, a message and, on
 * success, a copy of the response headers in an HcapHttpResponse. The connection is drained and
 * released before sendData returns on every path, so the response never carries a stream. The
 * ASDoc overload resolves the data-file path with HcapHttpPathUtil.buildDataPath and delegates to
 * the path overload.
 */
package com.dorroren.engine.hcap;

import com.pelvidex.archive.ASDoc;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Uses HTTP HEAD to check the state of a file in HCAPs.
 *
 */
public class HttpClientHead
{
   /**
    * Replaced on each sendData call, so it holds only the latest HEAD request.
    */
   private HeadMethod method = null;
   private HttpClient client = HcapArchive.getClient();
   private HttpMethodRetryHandler retryHandler =
              new DefaultHttpMethodRetryHandler(
                         3,      // no of retries
                         false); // requestSyncronously

   public HcapHttpResponse sendData(String fullPath)
             throws HttpException, IOException
   {
      int statusCode = 0;
      String statusMsg = null;
      URI uri = null;
      HcapHttpResponse response = new HcapHttpResponse();

      method = new HeadMethod(fullPath);
      method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                                        retryHandler);
      response.setFullPath(fullPath);

      try
      {
         // The same fullPath is set again as a URI marked already escaped, so callers must pass it
         // escaped.
         uri = new URI(fullPath, true);
         method.setURI(uri);
         statusCode = client.executeMethod(method);

         statusMsg = method.getStatusLine().toString();
         response.statusCode = statusCode;
         if (statusCode >= HttpStatus.SC_BAD_REQUEST)
         {
             response.setStatusMsg(HcapHttpResponse.METHOD_FAILED + " (" +
                 statusCode + "): " + statusMsg + "\n   " +
                 fullPath);
             return response;
         }
         else
         {
           // The success message has no path appended, unlike the failure message built above.
           response.setStatusMsg(HcapHttpResponse.METHOD_SUCCEEDED1);

           // the response keeps its own copy of the header array
           Header hs[] = method.getResponseHeaders();
           // When no headers come back, or the status is 400 or more, the response's header array
           // stays null.
           if (hs != null)
           {
             response.setHeader(hs);
           }
         }
      }
      finally
      {
        HcapHttpPathUtil.drainStream(method);
        method.releaseConnection();
      }

     if(response.statusCode == 0)
       response.statusCode = statusCode;

     return response;
   } // end of sendData() method


   public HcapHttpResponse sendData(ASDoc asDoc)
             throws HttpException, IOException
   {
       String fullPath = HcapHttpPathUtil.buildDataPath(asDoc);

       return sendData(fullPath);
   } // end of sendData() method

}
