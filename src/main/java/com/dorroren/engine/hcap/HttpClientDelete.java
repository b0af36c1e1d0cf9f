package com.dorroren.engine.hcap;

import com.dorroren.utils.ErrorHandle;
import com.pelvidex.archive.ASDoc;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FilenameUtils;

/**
 * Each request replaces the shared method field, so an instance should handle one request at a
 * time.
 */
public class HttpClientDelete
{
   private HttpMethodBase method = null;
   private HttpClient client = HcapArchive.getClient();
   /**
    * Three retries. false means a request that has already been sent is not retried.
    */
   private HttpMethodRetryHandler retryHandler =
              new DefaultHttpMethodRetryHandler(
                         3,      // no of retries
                         false); // requestSyncronously

   public HcapHttpResponse sendData(String url, String fullPath)
             throws HttpException, IOException
   {
      int statusCode = 0;
      String statusMsg = null;
      URI uri = null;
      HcapHttpResponse response = new HcapHttpResponse();

      // The method is created with url, but setURI below replaces the target with fullPath.
      method = new DeleteMethod(url);
      method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
         retryHandler);
      response.setFullPath(fullPath);

      try
      {
         uri = new URI(fullPath, true);
         method.setURI(uri);
         statusCode = client.executeMethod(method);

         statusMsg = method.getStatusLine().toString();
         response.statusCode = statusCode;
         if(statusCode >=  HttpStatus.SC_BAD_REQUEST)
         {
            response.setStatusMsg(HcapHttpResponse.METHOD_FAILED + " (" +
               statusCode + "): " + statusMsg + "\n   " +
               fullPath);
            return response;
         }
         else
            response.setStatusMsg(HcapHttpResponse.METHOD_SUCCEEDED2+fullPath);
      }
      finally
      {
         // This runs on every exit, including the early failure return: the body is drained and
         // then the connection is released.
         HcapHttpPathUtil.drainStream(method);
         method.releaseConnection();
      }

      if(response.statusCode == 0)
         response.statusCode = statusCode;

      return response;
   } /// end of sendData() method


   public HcapHttpResponse sendData(ASDoc asDoc)
             throws HttpException, IOException
   {
      String fullPath = HcapHttpPathUtil.buildDataPath(asDoc);

      return sendData(asDoc.getURL(), fullPath);
   } // end of sendData() method


   /**
    * Performs a DELETE on an HCAP HTTP resource.
    * 
    * @param path path to remove
    * @return status code of the operation
    */
   private int deletePath(String path)
   {
     // This reuses the method field, so a DeleteMethod must already exist. Codes of 400 and above
     // pass through unchanged, and exceptions map to 1001, 1002 and 1003.
     int statusCode = 0;

     try
     {
       URI uri = new URI(path, true);
       method.setURI(uri);

       statusCode = client.executeMethod(method);

       // No exception, but maybe a failure code (i.e. 400)
       if (statusCode < HttpStatus.SC_BAD_REQUEST)
         return statusCode;

     } // end of try()/catch() block
     catch(URIException use)
     {
       statusCode = 1001;
     } // end of catch() block
     catch(HttpException he)
     {
       statusCode = 1002;
     } // end of catch() block
     catch(IOException ioe)
     {
       statusCode = 1003;
     } // end of catch() block

     return statusCode;
   } // end of deletePath() method


   /**
    * Walks up the designed archive  path removing the resources
    * that were empty.  NOTE that this currently only is 
    * implemented for storing DATA and still needs to be
    * implemented for storing METADATA, as they are stored
    * in different paths.<p/>
    * 
    * Any leaf directory that is deleted should be trimmed for it's
    * trailing <code>dirDelimiter<code>, as that denotes a file not 
    * a directory.  If not all directories could be removed, a status
    * code of 1004 (i.e. "File does not exist error") is reported.
    * 
    * @param asDoc  a document pojo object
    * @return <code>HcapHttpResponse</code> 
    */
   public HcapHttpResponse cleanupDirectories(ASDoc asDoc)
   {
       int statusCode = 0;
       String url = asDoc.getURL();
       String fullPath = HcapHttpPathUtil.buildDataPath(asDoc);
       String dirPath = FilenameUtils.getPath(fullPath);
       String basePath = asDoc.getBasePath();
       HcapHttpResponse response = new HcapHttpResponse();

       method = new DeleteMethod(url);
       method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
          retryHandler);
       response.setFullPath(dirPath);

       // Example: for dirPath ".../base/x/y/" with basePath "/base", count is 3. Removing the
       // trailing "/" makes it 2, so ".../base/x/y" and then ".../base/x" are deleted.
       int count = HcapHttpPathUtil.countSubDirsPastBase(dirPath, basePath, "/");

       if (dirPath.endsWith("/"))
       {
         // "relic" code: remove the trailing '/'
         int pos = dirPath.lastIndexOf("/");
         if (pos > -1)
         {
           dirPath = dirPath.substring(0, pos);
           count = count - 1;
         }
       }

       while (count > 0)
       {
         statusCode = deletePath(dirPath);

         // A 403 is taken as the first parent that cannot be removed, so it ends the walk as
         // success.
         if (statusCode == HttpStatus.SC_FORBIDDEN)
         {
           // we reached our removable parent
           response.statusCode = HttpStatus.SC_OK;
           break; // success
         }

         if (statusCode < HttpStatus.SC_BAD_REQUEST)
         {
            count = count - 1;

            // remove the last path element
            dirPath = HcapHttpPathUtil.snipLastElement(dirPath, "/");
            continue;
         }

         // statusCode >= 400
         String err = HcapHttpResponse.httpStatusToString(statusCode);
         String msg = HcapHttpResponse.httpStatusToStringLong(statusCode);
         ErrorHandle.reportError(err, msg);
         response.statusCode = statusCode;
         // any other error stops the walk
         break;
       } // end of while() loop

       method.releaseConnection();

       // we should be at HCAP base directory at this point.
       if (count > 0 &&
           statusCode != HttpStatus.SC_FORBIDDEN)
       {
         statusCode = 1004;
         String err = HcapHttpResponse.httpStatusToString(statusCode);
         String msg = HcapHttpResponse.httpStatusToStringLong(statusCode);
         ErrorHandle.reportError(err, msg);
       } // end of if() block

       // This is reached when every level was deleted or count started at 0. In the latter case
       // the code is 0, because no delete ran.
       if(response.statusCode == 0)
       {
         response.statusCode = statusCode;
       }

       return response;
   } // end of cleanupDirectories() method

} // end of HttpClientDelete class
