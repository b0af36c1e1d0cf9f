package com.dorroren.engine.caringo;

import com.caringo.client.BasicScspResponseOutputStream;
import com.caringo.client.DeleteConstraint;
import com.caringo.client.InvalidPolicyException;
import com.caringo.client.Lifepoint;
import com.caringo.client.Policy;
import com.caringo.client.PolicyDate;
import com.caringo.client.ScspClient;
import com.caringo.client.ScspExecutionException;
import com.caringo.client.ScspResponseInputStream;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.exceptions.TransientRetainServerException;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.Base64;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.LocalizeBundle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageException;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.httpclient.Header;

/**
 * Caringo storage engine archive. This represents a single entry inside of 
 * a storage device. Obviously, this is used to read/write attachments 
 * from/to the Caringo device.
 */
public class CaringoArchive {
  private static final String CASTOR_USER      = "CAStor-User";      // user
  private static final String CASTOR_HASH      = "CAStor-Hash";      // nonaspace_id
  private static final String CASTOR_STORAGE   = "CAStor-Storage";   // storage
  private static final String CASTOR_CMP_SIZE  = "CAStor-CmpSize";   // cmpsize
  private static final String CASTOR_UNC_SIZE  = "CAStor-UncSize";   // uncsize
  private static final String CASTOR_FILE_NAME = "CAStor-FileName";

  private static final MNLogger logger = MNLoggerImpl.getMNLogger(CaringoArchive.class);
  private ASDoc      asDoc = null;
  private CaringoConfig cfg;
  private DBStorageEngine dbEngine;

  /**
   * Main constructor method.
   * @param cfg object whose resource are accessed by the archive
   * @param asDoc object containing info, such as clip contents
   * @param dbEngine the database storage engine with the caringo replicas.
   */
  public CaringoArchive(CaringoConfig cfg, ASDoc asDoc,
      DBStorageEngine dbEngine) {
    this(cfg, asDoc, 0, dbEngine);
  }

  /**
   * Main constructor method, specifying the number of days to keep the data
   * @param carCfg Caringo Config object 
   * @param asDoc Attachment Storage Disk Object 
   * @param days 0 for no retention period.
   * @param dbEngine the database storage engine with the caringo replicas.
   */
  public CaringoArchive(CaringoConfig carCfg, ASDoc asDoc, int days,
      DBStorageEngine dbEngine) {
    this.dbEngine = dbEngine;
    // Zero stays as the retention when days is 0 or negative, and getPolicy treats that as no
    // retention.
    long seconds = 0l;
    if (days > 0) {
      seconds = System.currentTimeMillis() / 1000l;
      // Long arithmetic, e.g. 7 days adds 604,800 seconds to the current epoch seconds.
      seconds = seconds + (days * 24l * 60l * 60l);
    }
    asDoc.setRetention(seconds);
    this.cfg = carCfg;
    this.asDoc = asDoc;  
  }

  /**
   * Main constructor method, specifying the retention time of the data
   * @param carCfg Caringo Config object
   * @param asDoc Attachment Storage Disk Object
   * @param seconds retention time in seconds
   * @param dbEngine the database storage engine with the caringo replicas.
   */
  public CaringoArchive(CaringoConfig carCfg, ASDoc asDoc, long seconds,
      DBStorageEngine dbEngine) {
    this.dbEngine = dbEngine;
    // This must be an absolute epoch time in seconds, not a duration, because getPolicy turns it
    // directly into a date.
    asDoc.setRetention(seconds);
    this.cfg = carCfg;
    this.asDoc = asDoc;
  }
  
  /**
   * Throw an exception based on the http status code that is received.
   * @throws IOException if there is is a caringo error that the client CANNOT 
   * do anything about.
   * @throws TransientRetainServerException if the engine has a transient error
   */
  private final void throwError(int statusCode) 
    throws IOException, TransientRetainServerException {
    String filename  = "(unknown filename)";
    String docHash   = "(unknown hash)";
    if (asDoc != null) {
      filename = asDoc.getFileName();
      docHash = asDoc.getHash();
    }
    String msg = getErrorCode(statusCode) + ": " + 
      filename + " done. hash: " + docHash;
    // Only 503 is treated as transient; every other failing status becomes an IOException.
    if (statusCode == 503) {
      throw new TransientRetainServerException("CARINGO: "+statusCode+" "+msg);
    } else {
      throw new IOException("CARINGO: "+statusCode+" "+msg);
    }
  }

  /**
   * Return the error message associated with the http status code. The English
   * translation of the message is used.
   * @param statusCode an server-specific return code
   */
  private String getErrorCode(int statusCode) {
    // The bundle key is the numeric status code as a string.
    return LocalizeBundle.alizeString("en", "messages/caringo", statusCode+"");
  }

  /**
   * Store some data and return a Caringo UUID used to access the data 
   * @param is Input stream
   * @return the id of the attachment (or zip)
   */
  public String storeDocument(InputStream is) throws IOException,
    StorageException, TransientRetainServerException
  {
    int statusCode = 0;
    BasicScspResponseOutputStream handler = 
      new BasicScspResponseOutputStream();
    
    try
    {
        ScspClient client = CaringoDBEngine.getFactory(cfg, dbEngine).getClient();
        Header[] headers  = convertASDocToHeaders(asDoc);
        Policy myPolicy = getPolicy();
        // The compressed size must match the byte count of the stream.
        client.write(is, asDoc.getCompressedSize(), asDoc.getContentType(), headers, myPolicy, handler);
        statusCode = handler.getStatusCode();
    } catch (ScspExecutionException ex) {
      throw new StorageException(ex);
    } catch (InvalidPolicyException ex) {
      throw new StorageException(ex);
    } finally {
        // The stream is closed before any status error is thrown below.
        StreamUtils.close(is);
    }
    if (statusCode >= 300) {
      // A 409 is accepted as success and returns whatever Content-UUID header the response
      // carries.
      if (statusCode != 409) { // 409 = already exists
        throwError(statusCode);
      } else {
        logger.warn("This document already exists!");
      }
    }
    return handler.getHeader("Content-UUID");
  }

  private Policy getPolicy() {
      // Epoch seconds become milliseconds for Date, e.g. 1,700,000,000 becomes 1,700,000,000,000.
      long seconds = asDoc.getRetention() * 1000L;
      Policy myPolicy = new Policy();

      Lifepoint lifepoint2 = new Lifepoint(Integer.valueOf(1), DeleteConstraint.DELETABLE);

      if (seconds > 0L) {
        Date d = new Date();
        d.setTime(seconds);

        PolicyDate endDate = new PolicyDate(d);

        // At least one replica is kept, even when the configured minimum is 0 or negative.
        int minReplicas = Math.max(cfg.getMinReplicas(), 1);
        
        // Until the end date the blob cannot be deleted and keeps minReplicas copies. After it,
        // the following lifepoint allows deletion with one copy.
        Lifepoint lifepoint1 = new Lifepoint(endDate, Integer.valueOf(minReplicas), 
                DeleteConstraint.NOT_DELETABLE);
        myPolicy.add(lifepoint1);
        myPolicy.add(lifepoint2);
      } else {
          // Without retention there is a single deletable lifepoint that keeps minReplicas copies.
          int minReplicas = Math.max(cfg.getMinReplicas(), 1);
          lifepoint2 = new Lifepoint(Integer.valueOf(minReplicas), 
                  DeleteConstraint.DELETABLE);
        myPolicy.add(lifepoint2);
      }
      return myPolicy;
  }

  /**
   * Copy the contents of ASDoc into Caringo's headers 
   */
  private Header[] convertASDocToHeaders(ASDoc doc) {
    Header[] headers = new Header[6];
    // The file name is a serialized String in Base64 without line breaks, which decodeFileName
    // reads back. A null name becomes an empty header.
    String encFileName = 
        (doc.getFileName() == null) ? 
            "" : Base64.encodeObject(doc.getFileName(), Base64.DONT_BREAK_LINES);
    headers[0] = new Header(CASTOR_FILE_NAME, encFileName);
    headers[1] = new Header(CASTOR_UNC_SIZE,"" + doc.getSize());
    headers[2] = new Header(CASTOR_CMP_SIZE,"" + doc.getCompressedSize());
    headers[3] = new Header(CASTOR_STORAGE, 
        "comp=" + doc.getCompressionMethod() + ";" +
        "encr=" + doc.getEncryptionMethod());
    // The doc ID goes out as CAStor-Hash and comes back as the tag ID in convertToAsDoc, not as
    // the doc ID.
    headers[4] = new Header(CASTOR_HASH, doc.getDocID());
    headers[5] = new Header(CASTOR_USER, doc.getMeta().getProperty("uuid", ""));

    return headers;
  }
  
  /**
   * Return true if a Caringo blob is already stored in the engine.
   * This use useful when a system administrator migrates a database. The 
   * recently migrated database and the newly installed engine are now out of 
   * sync. A bit of logic can synchronize them, as long as some network 
   * bandwidth is acceptable.
   * @param clipID is a UUID that identifies the blob within the engine's device.
   * @return true if data exists in the storage device.
   */
  public boolean getInstanceExistsUsingClipID(String clipID) 
    throws TransientRetainServerException, IOException {
      ScspClient client = CaringoDBEngine.getFactory(cfg, dbEngine).getClient();
      BasicScspResponseOutputStream handler = new BasicScspResponseOutputStream();
      try {
          client.info(clipID, handler);
      } catch (ScspExecutionException ex) {
          throw new IOException(ErrorHandle.exceptionToString(ex));
      }
    int statusCode = handler.getStatusCode();
    // Any status below 300 counts as present, 404 as absent, and everything else throws.
    if (statusCode<300) {
      return true;
    } else if (statusCode == 404) {
      return false;
    } else {
      throwError(statusCode);
      // throwError always throws; this return only satisfies the compiler.
      return true;
    }
  }

  /**
   * Return the contents of a Caringo document.
   * @return an input stream with the document contents.
   */
  public InputStream retrieveDocument() throws IOException, 
    TransientRetainServerException
  {
    int statusCode = 0;
      ScspClient client = CaringoDBEngine.getFactory(cfg, dbEngine).getClient();
    ScspResponseInputStream response;
      try {
          response = client.read(getUUID());
      } catch (ScspExecutionException ex) {
          throw new IOException(ErrorHandle.exceptionToString(ex));
      }
    statusCode = response.getStatusCode();
    if (statusCode >= 300) {
        // The connection is released before throwing, since the caller never receives the
        // response.
        response.disconnect();
      throwError(statusCode);
    }
    // The caller owns this stream and must close it.
    return response.getInputStream();
  }

  /**
   * Delete the single reference to the mail attachments
   * @return true if the blob was deleted or does not exist.
   */
  public boolean deleteDocument() throws IOException, 
    TransientRetainServerException
  {
    int statusCode = 0;
      ScspClient client = CaringoDBEngine.getFactory(cfg, dbEngine).getClient();
    BasicScspResponseOutputStream handler = new BasicScspResponseOutputStream();
    try {
      client.delete(getUUID(), handler);
      // A 404 means the blob is already gone and counts as deleted before the general status
      // check.
      if (handler.getStatusCode()==404) { 
        logger.debug("Blob deleted already. Return true");
        return true; // 404 = does not exist
      }
    } catch (ScspExecutionException ex) {
        throw new IOException(ErrorHandle.exceptionToString(ex));
    }
    statusCode = handler.getStatusCode();
    if (statusCode >= 300) {
      throwError(statusCode);
    }
    return true;
  }

  /**
   * Get basic information about the physical blob object inside of Caringo. 
   * CAUTION: Almost all of the caringo headers are saved.
   * @return the header information known to Caringo associated with the blob.
   */
  public ASDoc getDocumentInfo() throws IOException, 
    TransientRetainServerException
  {
    int statusCode = 0;
      ScspClient client = CaringoDBEngine.getFactory(cfg, dbEngine).getClient();
      BasicScspResponseOutputStream handler = new BasicScspResponseOutputStream();
      try {
          client.info(getUUID(), handler);
      } catch (ScspExecutionException ex) {
          throw new IOException(ErrorHandle.exceptionToString(ex));
      }
    // The threshold here is 400, so 3xx responses still have their headers converted.
    if ((statusCode = handler.getStatusCode()) >= 400) {
      throwError(statusCode);
    }
    return convertToAsDoc(handler.getHeaders());
  }

  private ASDoc convertToAsDoc(Header[] headers)
  {
      ASDoc doc = new ASDoc();
      doc.setMeta(new Properties());
      if (headers == null) {
          return doc;
      }
      for (int i=0; i<headers.length; i++) {
          String headerName;
          String headerValue;
          Header myHeader = headers[i];
          headerName = myHeader.getName();
          headerValue = myHeader.getValue();
          // Only non-empty values are trimmed; null values pass through as they are.
          if (Service.hasLength(headerValue)) {
              headerValue = headerValue.trim();
          }
          // Header names match case-sensitively, except Content-Type.
          if (headerName.equals(CASTOR_FILE_NAME)) {
              if (headerValue != null) {
                  String fn = decodeFileName(headerValue);
                  doc.setFileName(fn);
              }
          } else if (headerName.equals("Content-UUID")) {
              doc.setDocID(headerValue);
          } else if (headerName.equalsIgnoreCase("Content-Type")) {
              doc.setContentType(headerValue);
          } else if (headerName.equals(CASTOR_UNC_SIZE)) {
              doc.setSize(StringUtils.stringToInt(headerValue, 0));
          } else if (headerName.equals(CASTOR_CMP_SIZE)) {
              doc.setCompressedSize(StringUtils.stringToInt(headerValue, 0));
          } else if (headerName.equals(CASTOR_USER)) {
              Properties m = doc.getMeta(); // user's property
              m.setProperty("uuid", headerValue); // setting a UUID
          } 
          
          // The storage header looks like "comp=a;encr=b". Empty parts and parts without exactly
          // one "=" are ignored.
          if (headerName.equals(CASTOR_STORAGE)) {
              String[] arr = headerValue.split(";");
              for (int j=0; j<arr.length; j++) {
                  if (arr[j].length() == 0) {
                      continue;
                  }
                  String[] arr2 = arr[j].split("=");
                  if (arr2.length == 2) {
                      String v = arr2[1].trim();
                      if (arr2[0].equals("comp")) {
                          doc.setCompressionMethod(v);
                      }
                      if (arr2[0].equals("encr")) {
                          doc.setEncryptionMethod(v);
                      }
                  }
              }
          } else if (headerName.equals(CASTOR_HASH)) {
              doc.setTagID(headerValue);
          }
      }
      return doc;
  }

  /**
   * Decode a file name header written by convertASDocToHeaders. Only a
   * serialized String is accepted.
   */
  private static String decodeFileName(String encoded) {
      ObjectInputStream ois = null;
      try {
          byte[] bytes = Base64.decode(encoded);
          // A header that cannot be decoded yields a null file name.
          if (bytes == null) {
              return null;
          }
          // A String is written without a class descriptor, so it reads without resolveClass. Any
          // stream that needs a class or proxy is rejected.
          ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
              @Override
              protected Class<?> resolveClass(ObjectStreamClass desc)
                      throws IOException, ClassNotFoundException {
                  throw new InvalidClassException(desc.getName(),
                          "Unexpected class in file name header");
              }

              @Override
              protected Class<?> resolveProxyClass(String[] interfaces)
                      throws IOException, ClassNotFoundException {
                  throw new InvalidClassException("Unexpected proxy class in file name header");
              }
          };
          Object o = ois.readObject();
          // Any other object type yields null instead of a ClassCastException.
          return (o instanceof String) ? (String) o : null;
      } catch (IOException ex) {
          logger.warn("Unable to decode file name header: " + ex);
          return null;
      } catch (ClassNotFoundException ex) {
          logger.warn("Unable to decode file name header: " + ex);
          return null;
      } finally {
          if (ois != null) {
              try {
                  ois.close();
              } catch (IOException ex) {
                  // ignore
              }
          }
      }
  }

  /**
   * Get this object's UUID. The UUID is used to retrieve data from the Caringo
   *  device.
   * @return the Caringo UUID associated with the attachment.
  */
  private String getUUID()
  {
      return asDoc.getDocID();
  }
}
