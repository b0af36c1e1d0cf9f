package com.dorroren.engine.hcap;

import com.pelvidex.archive.ASDoc;

import java.io.InputStream;

import org.apache.commons.httpclient.Header;

/**
 * This class is setup for all responses used within HCAPs, including metadata,
 * data, etc.  It may be used for HCAP response as well.
 *
 */
public class HcapHttpResponse
{
   /**
    * 0 means not yet set. Callers copy in the final code only while it is still 0. Codes 1000 and
    * above are local to this package and are never sent by a server.
    */
   public int statusCode = 0;
   private ASDoc asDoc = null;
   private InputStream stream = null;
   private Header[] header = null;
   private String statusMsg = null;
   private String prevFullPath = null;
   private String fullPath = null;

   // These are requests who failed because they are because of
   // bad data request
   public static final String METHOD_FAILED = "Method failed";

   // Indicates that HTTP request was sent and no errors are detected. Though this does not
   // mean that artifact operation has succeded as it might not have
   // actually acted upon
   public static final String METHOD_SUCCEEDED1 = "Method succeeded";
   /**
    * The trailing newline and indent put the path that callers append on its own line, the same
    * layout as the METHOD_FAILED messages.
    */
   public static final String METHOD_SUCCEEDED2 = METHOD_SUCCEEDED1 + "\n   ";

   // These are HttpClient exceptions & dont get signal codes from cas..
   public static final String FATAL_URI_ERR = "Fatal URI exception: ";
   public static final String FATAL_PROTOCOL_ERR = "Fatal protocol violation: ";
   public static final String FATAL_TRANSPORT_ERR = "Fatal transport error: ";

   public static final String INEXISTENT_FILE_ERR = "File does not exist error: ";

   public String getStatusMsg()
   {
      return statusMsg;
   }
   
   public void setStatusMsg(String msg)
   {
      statusMsg = msg;
   }

   public String getFullPath()
   {
       return fullPath;
   }

   public void setFullPath(String path)
   {
       fullPath = path;
   }

   public String getPrevFullPath()
   {
       return prevFullPath;
   }

   public void setPrevFullPath(String path)
   {
       prevFullPath = path;
   }

   public ASDoc getASDoc()
   {
       return asDoc;
   }

   public void setASDoc(ASDoc asDoc)
   {
       this.asDoc = asDoc;
   }


   public InputStream getStream()
   {
       return stream;
   }

   public void setStream(InputStream stream)
   {
       this.stream = stream;
   }



   public Header[] getHeader()
   {
       // This returns a shallow copy of the array, so the Header objects are still shared.
       // setHeader must have been called first, because cloning a null array throws
       // NullPointerException.
       return (Header[]) header.clone();
   }

   public void setHeader(Header[] header)
   {
       // The argument must not be null. A copy is kept so that later changes to the caller's array
       // do not reach this response.
       this.header = (Header[]) header.clone();
   }


   /**
   * Finds any header info matching <code>pname</code>.  The header
   * elements all begin with the <code>pname</code> value and end 
   * with a ':' or just the value of <code>pname</code> if it ends 
   * with ':'
   *
   * @param pname header value to match
   * @return value of the header stored at that key, or null
   */
   public String findValueInHeaderFor(String pname)
   {
       // The ':' appended to the name stops "X-Foo" from matching "X-Foobar: ...". Matching is
       // case-sensitive on the header's string form, and the first match wins. Example:
       // "Content-Length" matching "Content-Length: 42" returns "42". setHeader must have been
       // called first.
       String tuple;
       // add a ':' if one isn't already at the end
       String name = pname.endsWith(":") ? pname : pname + ":";
       Header hs[] = header;

       for (int i=0; i < hs.length; i++)
       {
         tuple = hs[i].toString();
         if (tuple != null && tuple.startsWith(name))
         {
           // remove name, ':' and spaces
           tuple = tuple.substring(name.length()).trim();
           return tuple;
         }
       }

       return null;
   } // end of findValueInHeaderFor() metohd


   /**
    * Self identity message, using the toString contract.
    * 
    * @return a <code>String</code> version of <code>this</code>
    */
   @Override
   public String toString()
   {
      // Only the presence of the document and stream is reported, never their content.
      String asDoc_str = "null";
      String stream_str = "null";

      if (asDoc != null)
         asDoc_str = "present";

      if (stream != null)
         stream_str = "ready";

      return
          "HTTP status code = " + statusCode + ", statusMsg = " +
          getStatusMsg() + ", hcapDoc = " + asDoc_str + ", " +
          "stream = " + stream_str;
   } // end of toString() method


   /**
   Returns a short description of the HTTP status.
   <pre>
   Usual HTTP Request Methods and Status Codes
   Method Successful Status Codes  Typical Error Status Codes
   GET    200 (OK)                 400 (Bad Request)
                                   403 (Forbidden)
                                   404 (Not Found)
                                   500 (Internal Server Error)

   HEAD   200 (OK)                 400 (Bad Request)
                                   403 (Forbidden)
                                   404 (Not Found)
                                   500 (Internal Server Error)

   DELETE 200 (OK)                 400 (Bad Request)
                                   403 (Forbidden)
                                   404 (Not Found)
                                   500 (Internal Server Error)

   PUT    200 (OK)                 400 (Bad Request)
                                   403 (Forbidden)
                                   500 (Internal Server Error)

   POST   200 (OK)                 400 (Bad Request)
                                   403 (Forbidden)
                                   404 (Not Found)
                                   400 (Bad Request)
   </pre>
  */
   public static String httpStatusToString(int statusCode)
   {
      // The text for 100-505 follows the standard HTTP reason phrases. 1000-1006 are local codes:
      // deletePath returns 1001-1003 for exceptions, and cleanupDirectories reports 1004.
      switch (statusCode) {
         case 100: return "Continue";
         case 101: return "Switching protocols";
         case 200: return "OK";
         case 201: return "Created";
         case 202: return "Accepted";
         case 203: return "Non-authoritative information";
         case 204: return "No content";
         case 205: return "Reset content";
         case 206: return "Partial content";
         case 300: return "Multiple choices";
         case 301: return "Moved permanently";
         case 302: return "Found";
         case 303: return "See other";
         case 304: return "Not modified";
         case 305: return "Use proxy";
         case 307: return "Temporary redirect";
         case 400: return "Bad request";
         case 401: return "Unauthorized";
         case 403: return "Forbidden";
         case 404: return "Not found";
         case 405: return "Method not allowed";
         case 406: return "Not acceptable";
         case 407: return "Proxy authentication required";
         case 408: return "Request timeout";
         case 409: return "Conflict";
         case 410: return "Gone";
         case 411: return "Length required";
         case 412: return "Precondition failed";
         case 413: return "Request entity too large";
         case 414: return "Request URI too long";
         case 415: return "Unsupported media type";
         case 416: return "Requested range not satisfiable";
         case 417: return "Expectation failed";
         case 500: return "Internal server error";
         case 501: return "Not implemented";
         case 502: return "Bad gateway";
         case 503: return "Service unavailable";
         case 504: return "Gateway timeout";
         case 505: return "HTTP version not supported";
         case 1000: return "Method request failed";
         case 1001: return "Fata URI error [404]";
         case 1002: return "Fatal protocol error";
         case 1003: return "Fatal transport error";
         case 1004: return "File does not exist error";
         case 1005: return "Incomplete operation";
         case 1006: return "Internal error";
         // Unlisted codes still yield text containing the number, so this never returns null.
         default: return "Unknown HTTP status (" + statusCode + ")";
      }
   } // end of httpStatusToString() method


   /**
    * Returns a long or "English" description of the HTTP status.
    * This value is not intended for programmatic use, just human readable
    * text within an error handling scheme.
    * 
    * @param statusCode the HTTP status code value, specifically
    * 100-505 and 1000-1006
    * @return a text description of the HTTP status
    */
   public static String httpStatusToStringLong(int statusCode)
   {
      // This covers the same codes as httpStatusToString. Keep the two switches in step.
      switch (statusCode) {
         case 100: return "(Continue) Continue with partial request.";
         case 101: return "(Switching protocols) Server will comply with Upgrade header and change to different protocol.";
         case 200: return "(OK) Everything's fine; document follows for GET and POST requests. This is the default at well maintained servers.";
         case 201: return "(Created) Server created a document; the Location header indicates its URL.";
         case 202: return "(Accepted) Request is being acted upon, but processing is not completed.";
         case 203: return "(Non-authoritative information) Document is being returned normally, but some of the response headers might be incorrect since a document copy is being used.";
         case 204: return "(No content) No new document; browser should continue to display previous document.";
         case 205: return "(Reset content) No new document, but browser should reset the document view, clearing CGI form fields etc.";
         case 206: return "(Partial content) Client sent a partial request with a range header, and server has fulfilled it.";
         case 300: return "(Multiple choices) Document requested can be found several places--listed in the returned document.";
         case 301: return "(Moved permanently) Requested document is elsewhere, and the URL for it is given in the response header.";
         case 302: return "(Found) Moved permanently except that the new URL should be interpreted as a temporary replacement, not a permanent one.";
         case 303: return "(See other) Moved permanently except that if the original request was POST, the redirected document should be retrieved via GET.";
         case 304: return "(Not modified) Client has a cached document and performed a conditional request. The old, cached document should still be used.";
         case 305: return "(Use proxy) Requested document should be retrieved via the proxy listed in Location header.";
         case 307: return "(Temporary redirect) Found or temporarily moved.";
         case 400: return "(Bad request) The request contained a syntax error and was not understood.";
         case 401: return "(Unauthorized) Client tried to access password-protected page without proper authorization.";
         case 403: return "(Forbidden) Resource is not available, regardless of authorization--bad file or directory permissions on the server.";
         case 404: return "(Not found) No resource could be found at that address (standard \"no such page\" response).";
         case 405: return "(Method not allowed) The request method (GET, POST, HEAD, DELETE, PUT, TRACE, etc.) was not allowed for the requested resource.";
         case 406: return "(Not acceptable) Resource indicated generates a MIME type incompatible with that specified by the client.";
         case 407: return "(Proxy authentication required) Similar to 401, but proxy server must return a Proxy-Authenticate header.";
         case 408: return "(Request timeout) The client took too long to send the request.";
         case 409: return "(Conflict) Usually associated with PUT requests; used for situations such as trying to upload an incorrect version of a file.";
         case 410: return "(Gone) Document is gone; no forwarding address known.";
         case 411: return "(Length required) Server cannot process request unless client sends a Content-Length header.";
         case 412: return "(Precondition failed) Some precondition specified in the request headers was false.";
         case 413: return "(Request entity too large) The requested document is bigger than the server can handle now.";
         case 414: return "(Request URI too long) The URI is too long.";
         case 415: return "(Unsupported media type) The request is in an unknown format.";
         case 416: return "(Requested range not satisfiable) Client included an unsatisfiable Range header in the request.";
         case 417: return "(Expectation failed) Value in the Expect request header could not be met.";
         case 500: return "(Internal server error) Generic \"server is confused\" message.";
         case 501: return "(Not implemented) Server doesn't support functionality to fulfill request. Used, for example, when client issues an advanced command like PUT.";
         case 502: return "(Bad gateway) Initial server got a bad response from the remote server.";
         case 503: return "(Service unavailable) Server cannot respond due to maintenance or overloading.";
         case 504: return "(Gateway timeout) Initial server didn't get a response from the remote server in time.";
         case 505: return "(HTTP version not supported)";
         case 1000: return "(Method request failed)";
         case 1001: return "(Fata URI error [404])";
         case 1002: return "(Fatal protocol error)";
         case 1003: return "(Fatal transport error)";
         case 1004: return "(File does not exist error)";
         case 1005: return "(Incomplete operation)";
         case 1006: return "(Internal error)";
         default: return "Unknown HTTP status (" + statusCode + ")";
      }
   } // end of httpStatusToStringLong() method
} // end of HcapHttpResponse class
