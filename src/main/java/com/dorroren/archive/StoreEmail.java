package com.dorroren.archive;

import com.dorroren.caching.ABCache;
import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.JobOptionDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.JobOption;
import com.dorroren.cfg.model.enumerator.AddressBookSystemTypes;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.EngineUtils;
import com.dorroren.engine.StorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.engine.standard.ArchiveFile;
import com.dorroren.exceptions.FatalIOException;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.io.LimitedInputStream;
import com.dorroren.io.StreamUtils;
import com.dorroren.perf.Performance;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.dorroren.utils.XStreamHelper;
import com.dorroren.web.HTTPUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.ArchiveResultContainer;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.jobs.ArchiveError;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives one part from a worker: one metadata line, compressedSize bytes of gzip body, then five
 * flush bytes. It writes the answer to out, as ArchiveResultContainer XML or, in the older form,
 * as short "WORD:" strings.
 */
public class StoreEmail {

   //older archivie version 1 workers do not understand this
   private static final boolean DO_NEW_BEHAVIOR = !EngineGlobals.DISABLE_NEW_PUT_BEHAVIOR;

   private static final boolean ABORT_FATAL_ERRORS = !EngineGlobals.DISABLE_ABORT_FATAL;
   /**
    * These shared containers are serialized on every reply, so they must never be modified.
    */
   private static final ArchiveResultContainer TRANSIENT_ERROR = new ArchiveResultContainer(
         ArchiveResultContainer.TRANSIENT, new ArchiveResult(0, null, null));
   private static final ArchiveResultContainer FATAL_ERROR = new ArchiveResultContainer(ArchiveResultContainer.ERROR,
         new ArchiveResult(0, null, null));
   public static final ArchiveResultContainer IDLE = new ArchiveResultContainer(ArchiveResultContainer.IDLE,
         new ArchiveResult(0, null, null));
   private static final ArchiveResultContainer ABORT = new ArchiveResultContainer(ArchiveResultContainer.ABORT,
         new ArchiveResult(0, null, null));
   private static final ArchiveResultContainer BAD_PASSWORD = new ArchiveResultContainer(
         ArchiveResultContainer.BAD_PASSWORD, new ArchiveResult(0, null, null));

   private static final MNLogger logger = MNLoggerImpl.getMNLogger(StoreEmail.class);
   private static final Performance perfTL = Performance.createInstance();
   private static final String PROBLEM_MESSAGES = "\\Problem Messages";

   /**
    * Used only modulo 10, so wrapping changes only which request checks for an abort.
    */
   private static final AtomicLong archiveCounter = new AtomicLong(0);//could wrap around without causing problems

   private static final boolean DEBUG_LOG = EngineGlobals.getMisc("debug.store.output");

   private static final String[] NOT_ABOVE_ROOT;

   static {
      // sorted so that it can be searched with Arrays.binarySearch
      List<String> folderNames = new ArrayList<String>();
      folderNames.add("Mailbox");
      folderNames.add("Cabinet");
      folderNames.add("Calendar");
      folderNames.add("Draft");
      folderNames.add("Documents");
      folderNames.add("SentItems");
      folderNames.add("CheckList");
      folderNames.add("Contacts");
      folderNames.add("Trash");

      // Sorting after the adds keeps Arrays.binarySearch valid whatever order the names are added
      // in.
      Collections.sort(folderNames);
      NOT_ABOVE_ROOT=new String[folderNames.size()];
      folderNames.toArray(NOT_ABOVE_ROOT);
   }

   /**
    * Every exit except a failed password check and an IOException reads the stream to its end or
    * past the flush bytes, so no unread bytes are left behind.
    */
   public static void handlePUT(ASConfig cfg, InputStream inputstream, long contentLength, int apiVersion,
         StorageInfo storageInfo, Writer out, String emailSystem, String abSystemStr) {
      boolean extendedResult = true;

      // emailSystem must not be null: guessJobType calls equals on it before the try.
      int workerType = guessWorkerType(emailSystem);
      int jobType = guessJobType(emailSystem);

      if (EngineGlobals.PERFORMANCE_COUNTER) {
         perfTL.start("handlePUT");
      }

      InputStream isLimited = null;
      InputStream rawis = null;
      ASDoc asDoc = new ASDoc();
      Thread.currentThread().setName("Store_" + System.currentTimeMillis());

      Properties meta = null;
      try {
         logger.trace("receiving document...");
         rawis = inputstream;
         // During maintenance or a pending migration the part is discarded and the worker is told
         // to go idle.
         if (EngineUtils.getBroker().isInMaintenanceMode() || EngineUtils.getBroker().isDbMigrationRequired()) {
            //have to drain the stream anyway
            byte[] dummyRead = new byte[0XFFFF];
            while ((rawis.read(dummyRead) != -1)) {
               //burn the cycles
            }

            if (DO_NEW_BEHAVIOR) {
               out.write(ArchiveFile.getXStream().toXML(IDLE));
            }
            else {
               out.write("IDLE:");
            }
            if (EngineGlobals.PERFORMANCE_COUNTER) {
               perfTL.stop("handlePUT");
               perfTL.logLine();
            }
            return;
         }

         // Older workers get the plain form, because version 1 workers do not understand the XML
         // form.
         if (apiVersion < 2 && DO_NEW_BEHAVIOR) {
            logger.debug("Aborting job, worker too old");
            //have to drain the stream anyway
            byte[] dummyRead = new byte[0XFFFF];
            while ((rawis.read(dummyRead) != -1)) {
               //burn the cycles
            }

            out.write("ABORT:");
            if (EngineGlobals.PERFORMANCE_COUNTER) {
               perfTL.stop("handlePUT");
               perfTL.logLine();
            }
            return;
         }

         if (!EngineUtils.getBroker().indexNotFull()) {
            logger.fatal("Aborting job, index full");
            //have to drain the stream anyway
            byte[] dummyRead = new byte[0XFFFF];
            while ((rawis.read(dummyRead) != -1)) {
               //burn the cycles
            }

            if (DO_NEW_BEHAVIOR) {
               out.write(ArchiveFile.getXStream().toXML(ABORT));
            }
            else {
               out.write("ABORT:");
            }
            if (EngineGlobals.PERFORMANCE_COUNTER) {
               perfTL.stop("handlePUT");
               perfTL.logLine();
            }
            return;
         }

         //To limit the number of times this is called, only Do it once
         String metaData = StreamUtils.readOneLineOfInputStream(rawis);
         asDoc.setMeta(HTTPUtils.queryStringToProperties(metaData, "UTF-8"));
         meta = asDoc.getMeta();
         if (DEBUG_LOG && asDoc != null) {
            logger.info(XStreamHelper.toXML(asDoc));
         }

         if (logger.isInfoEnabled()) {
            logger.info("#begin archiving: " + describe(meta));
            logger.info("userID: " + meta.getProperty("userid"));
         }

         // On a bad password checkAccess has already answered and closed the stream without
         // draining it.
         if (!checkAccess(cfg, out, rawis, asDoc, workerType)) {
            return;
         }
      }
      catch (IOException e) {
         ErrorHandle.reportError("StoreEmail", e);
         logger.error("error on: " + describe(meta), e);
         StreamUtils.close(rawis);

         if (EngineGlobals.PERFORMANCE_COUNTER) {
            perfTL.stop("handlePUT");
            perfTL.logLine();
         }
         return;
      }

      populateDocument(asDoc);
      // These run after populateDocument and overwrite the worker's values, so convertFromMeta
      // sees the caller's abSystem. Properties rejects null values, so both arguments must be
      // non-null.
      asDoc.getMeta().setProperty("emailSystem", emailSystem);
      asDoc.getMeta().setProperty("abSystem", abSystemStr);

      AddressBookSystemTypes abSystem = StoreEmail.convertFromMeta(meta);

      if (logger.isTraceEnabled()) {
        logger.trace("file received: \"" + asDoc.getFileName() + "\" (" + asDoc.getSize() + " bytes)");
        logger.trace("file received, ContentLength: " + contentLength + " bytes");
        logger.trace("request.getContentLength() - (metaDataLength+2) = " + asDoc.getCompressedSize());
        logger.trace("asDoc.compressedSize = " + asDoc.getCompressedSize());
      }

      // The engine can read at most compressedSize bytes. A missing compressedSize becomes 0,
      // which leaves no body.
      isLimited = new LimitedInputStream(rawis, asDoc.getCompressedSize(), false);

      if (EngineGlobals.PERFORMANCE_COUNTER) {
        perfTL.start("STORE_EMAIL");
      }

      ArchiveResult emailArchived = new ArchiveResult(0, null, null);
      boolean exitEarly = false;
      String jobID = meta.getProperty("jobid");

      try {
        asDoc.setDirPathIDs(getDirPathID(asDoc));
        asDoc.getMeta().setProperty("dirPathIDStr", asDoc.getDirPathIDs());

        // For example, user "bob" gets "\bob\Problem Messages".
        if ("\\Root\\CorruptContainer".equals(asDoc.getDirPathIDs())) {
          // corrupt messages go to the owner's problem messages folder
          asDoc.setDirPath("\\" + ABCache.getGWUserFromUID(meta.getProperty("uuid"), abSystem).getUserID()+PROBLEM_MESSAGES);
        }

        StorageConfig c = null;
        c = StorageConfigFactory.getConfig(cfg.getStorageType());

        StorageEngine engine = StorageEngineFactory.getEngine(cfg.getStorageType());

        // Only StorageException is caught; anything else passes through after the finally block
        // has drained and closed the stream.
        emailArchived = engine.archiveEmail(c, asDoc, isLimited, storageInfo);

        logger.debug("archiving document...done");
      }
      catch (StorageException e) {
        handleArchiveExceptions(out, asDoc, jobID, jobType, e);
        exitEarly = true;
      }
      finally {
        // Draining comes before closing. The five bytes read are the flush bytes only if the
        // engine consumed all compressedSize bytes.
        drainStream(rawis);
        StreamUtils.close(isLimited);
        StreamUtils.close(rawis);
      }

      // After a StorageException, handleArchiveExceptions has already written the answer.
      if (!exitEarly) {
        try {
           String nonAbort = DO_NEW_BEHAVIOR ? ArchiveFile.getXStream().toXML(
                 new ArchiveResultContainer(ArchiveResultContainer.OK, emailArchived)) : "OK:";
           checkAbort(out, jobType, jobID, nonAbort);

           if (!DO_NEW_BEHAVIOR) {
              // Appended after whatever checkAbort wrote, for example "OK:1:<emailID>:<parentID>".
              out.write((emailArchived.getNewCount() > 0) ? "1" : "0");

              if (extendedResult) {
                 out.write(":" + emailArchived.getEmailID() + ":" + emailArchived.getParentID());
              }
           }
        }
        catch (IOException e) {
           ErrorHandle.reportError("StoreEmail", e);
        }
      }

      if (logger.isInfoEnabled()) {
         Properties p = (asDoc == null) ? new Properties() : asDoc.getMeta();
         logger.info("#done archiving: " + p.getProperty("msgid") + " " + p.getProperty("hash"));
      }

      if (EngineGlobals.PERFORMANCE_COUNTER) {
        perfTL.stop("STORE_EMAIL");
        perfTL.stop("handlePUT");
        perfTL.logLine();
      }
   }

    /**
     * Determines the address book system type for a message. If the worker
     * did not send abSystem, a type is guessed from the emailSystem property
     * to provide as much compatibility as possible.
     * @param meta, the metadata sent by the worker for a particular message
     * @return the address book system type, or null if none could be determined
     */
    public static AddressBookSystemTypes convertFromMeta(Properties meta){
       //Convert to new address book prop
       String abSystem = meta.getProperty("abSystem", null);
       AddressBookSystemTypes type = null;
       // Without abSystem the type is guessed from emailSystem. The first of several candidates is
       // taken; no candidate gives null.
       if(abSystem == null){
          String emailSystem = meta.getProperty("emailSystem", null);

          //Want to guess an address book type based on the old messaging system type
          //this appears to be the only way to do it, and is not fool proof :(
          MessagingSystemTypes messageType = EngineUtils.convertStringTypeToMessagingEnum(emailSystem);
          List<AddressBookSystemTypes> list = messageType.toAddressBookType();
          if(list.size() > 1){
             //we have a problem. We don't know which type of ab we have: guess
             logger.warn("INCONSISTENCY: We have an ambiguous conversion going on. " +
             "The Worker should be sending abSystem. It's" +
             "not, and the conversion from emailSystem to abSystem is ambiguous");
             type = list.get(0);
             logger.warn("GUESSING at: " + type);
          } else if(list.size() == 1){
             type = list.get(0);
          }

       } else {
          //we got a value for abSystem: use it
          type = AddressBookSystemTypes.gw;
          try {
             // An unknown name makes valueOf throw, which leaves the gw default.
             type = AddressBookSystemTypes.valueOf(abSystem);
          } catch(RuntimeException e) {
             logger.error("", e);
          }
       }
       return type;
    }

    /**
     * Mapping: exchange 2, netboxblue 3, mobile 4, googleapps 5, blackberry 6, anything else 0.
     */
    private static int guessJobType(String emailSystem) {
       if (emailSystem.equals(MessagingSystemTypes.exchange.name())) {
          return 2;
       }
       else if (emailSystem.equals(MessagingSystemTypes.netboxblue.name())) {
          return 3;
       }
       else if (emailSystem.equals(MessagingSystemTypes.mobile.name())) {
          return 4;
       }
       else if (emailSystem.equals(MessagingSystemTypes.googleapps.name())) {
          return 5;
       }
       else if (emailSystem.equals(MessagingSystemTypes.blackberry.name())) {
          return 6;
       }
       else {
          return 0;
       }
    }

    private static int guessWorkerType(String emailSystem) {
       // the worker type is currently the same for every messaging system
       return 0;
    }

   /**
      Discard dummy bytes that the worker sends after the zipped mime to flush a pipe or stream so that
      it doesn't leave unread bytes on the stream, which causes the stream to become untrustworthy
   */
   private static void drainStream(InputStream rawis) {
      // discard dummy bytes
      int dummyBytes = 0;
      // The worker sends five flush bytes after the body. Fewer before end of stream, or an
      // IOException, is logged as a warning and not thrown.
      int numberOfDummybytes = 5;
      try {
         int b = rawis.read();

         while ((dummyBytes < numberOfDummybytes) && (b != -1)) {
            dummyBytes++;
            b = rawis.read();
         }
      }
      catch (IOException e) {
         logger.warn(e);
      }
      if (dummyBytes < numberOfDummybytes) {
         logger.warn("could only read " + dummyBytes + " dummyBytes instead of " + numberOfDummybytes);
      }
      else {
         logger.trace("All dummy bytes read (" + dummyBytes + ")");
      }
   }

   private static void populateDocument(ASDoc asDoc) {
      Properties meta = asDoc.getMeta();
      // Missing or unparsable sizes fall back to 0. A negative size marks a suppressed attachment.
      asDoc.setSize(StringUtils.stringToInt(meta.getProperty("filesize"), 0));

      if (asDoc.getSize() < 0) {
        logger.debug("Attachment has not been transmitted, because profile requested suppression of attachments.");
      }

      asDoc.setFileName(meta.getProperty("filename"));
      // A missing compressedSize becomes 0, which limits the body read to nothing.
      asDoc.setCompressedSize(StringUtils.stringToInt(meta.getProperty("compressedSize"), 0));
      asDoc.setArchiver(meta.getProperty("archiver"));
      asDoc.setArchiverID(meta.getProperty("archiverID"));
      asDoc.setCategory(meta.getProperty("categories"));
      asDoc.setDirPath(meta.getProperty("dirPath") == null ? "" : meta.getProperty("dirPath"));

      // Get the compression and encryption properties from the config file, not the meta data
      // that comes from the worker
      ASConfig cfg = ASConfig.getCfg();
      // Taken from the server configuration, so the worker cannot choose compression or
      // encryption.
      asDoc.setEncryptionMethod(cfg.getEncryptionMethod());
      asDoc.setCompressionMethod(cfg.getCompressionMethod());

      // A missing property is stored as the text "null".
      asDoc.setServerName("" + meta.getProperty("serverName"));
      asDoc.setCreator("" + meta.getProperty("ownerId"));
      asDoc.setVolume("" + meta.getProperty("volName"));

      // THIS IS TEMPORARY!! FIXME!! THESE TEMP FILES SHOULD NOT RECEIVE Zids
      asDoc.setZid("noZID");

      // Seconds since the epoch, not milliseconds.
      long now = System.currentTimeMillis() / 1000;
      asDoc.setCreatedDate(now);
      asDoc.setModifiedDate(now);
   }

   /**
      Check if the user has the access to the archive server.
      @return true if access ok, false otherwise
   */
   private static boolean checkAccess(ASConfig cfg, Writer out, InputStream rawis, ASDoc asDoc, int workerType)
         throws IOException {

      Properties meta = asDoc.getMeta();
      String archiverID = meta.getProperty("archiverID");
      boolean ok = EngineUtils.getBroker().checkAccess(archiverID, workerType, meta.getProperty("password"));

      if (!ok) {
        ArchiveError ae = new ArchiveError("AC01", "Invalid Password");
        logger.error(ae.toString());

        try {
           if (DO_NEW_BEHAVIOR) {
              out.write(ArchiveFile.getXStream().toXML(BAD_PASSWORD));
           }
           else {
              out.write(ArchiveFile.getXStream().toXML(ae));
           }
        }
        finally {
          // The stream is closed even if writing the answer fails.
          StreamUtils.close(rawis);
        }

        return false;
      }
      return true;
   }

   /**
      Handle all exceptions thrown during the archival process, and pass a suitable response code to the worker
      to cause it to take the appropriate action to ensure that archiving can continue (abort, email held etc.)

   */
   private static void handleArchiveExceptions(Writer out, ASDoc asDoc, String jobID, int jobType, StorageException e) {
     // The cause, not the StorageException itself, decides the answer.
     Throwable t = e.getCause();
     try {
        // Goes through checkAbort: in maintenance mode the worker gets IDLE instead, and on every
        // tenth call a stored abort replaces the error answer.
        checkAbort(out, jobType, jobID, getExceptionAction(t));
     }
     catch (IOException ee) {
        ErrorHandle.reportError("hae", ee);
     }

     ErrorHandle.reportError("StoreEmail", t);

     if (asDoc != null) {
      logger.error("Above error occurred while processing: " + describe(asDoc.getMeta()) + " \"" + asDoc.getFileName()
            + "\" " + asDoc.getDirPath());
     }
   }

   /** The archiver, message and hash a part's metadata names, as the log shows a part (never its password). */
   private static String describe(Properties meta) {
      // Leaves the password out; null metadata gives "".
      return (meta == null) ? "" : meta.getProperty("archiverID") + " " + meta.getProperty("msgid") + " "
            + meta.getProperty("hash");
   }

   private static String getExceptionAction(Throwable t) {
      if (t != null) {
        if (t instanceof FatalIOException) {
           logger.error("This exception will cause the worker to abort the job. The exception is " +
                 "probably because of an IOException during storage, which implies the IO connection " +
                 "is broken, out of space, or unreliable");
           // Always the XML form, whatever DO_NEW_BEHAVIOR is.
           return ArchiveFile.getXStream().toXML(ABORT);
        }
        else if (t instanceof FatalRetainServerException) {
           logger.error("This exception will cause the worker to discard the message. The exception " +
                 "is probably because the original message is corrupt in some way, in which case " +
                 "there is nothing that can be done about it.");

           if (ABORT_FATAL_ERRORS) {
              if (DO_NEW_BEHAVIOR) {
                 return ArchiveFile.getXStream().toXML(ABORT);
              }
              else {
                 return "ABORT:";
              }
           }
           else {
              if (DO_NEW_BEHAVIOR) {
                 return ArchiveFile.getXStream().toXML(FATAL_ERROR);
              }
              else {
                 return "ERROR:";
              }
           }
        }
      }

      // A null cause, or any other cause, is treated as transient.
      logger.info("This Exception is transient and will be re-tried. Therefore error-count will not be increased");

      if (DO_NEW_BEHAVIOR) {
         return ArchiveFile.getXStream().toXML(TRANSIENT_ERROR);
      }
      else {
         return "TRANSIENT:";
      }
   }

   /**
      To minimise the number of times we check the database for the abort status (which can be detrimental
      to real work singularly performed by the ASDocDatabase threads), this function merely checks to see
      if the number of emails passed is a multiple of 10 before talking to the database. So on average
      an abort job should be recognised after 5 emails.

   */
   private static boolean checkAbort(Writer out, int jobType, String jobID, String noneAbortAnswer) throws IOException {
      boolean aborted = false;

      if (EngineUtils.getBroker().isInMaintenanceMode()) {
         if (DO_NEW_BEHAVIOR) {
            out.write(ArchiveFile.getXStream().toXML(IDLE));
         }
         else {
            out.write("IDLE:");
         }
      }
      else if ((archiveCounter.incrementAndGet() % 10) == 0) {
        JobOptionDaoImpl dao = DbManagerSpringImpl.getInstance().getJobOptionDao();

        JobOption option = null;
        try {
           // A failed lookup leaves option null, and the normal answer is written.
           option = dao.getByJobIdAndPropertyName(jobID, "abortjob", jobType);
        }
        catch (RetainConfigDataAccessException ex) {
           ErrorHandle.reportError("StoreEmail.checkAbort", ex);
        }

        // Only the exact value "true" aborts.
        if ((option != null) && "true".equals(option.getPropertyValue())) {
           logger.info("ABORT REQUESTED for " + jobID);
           if (DO_NEW_BEHAVIOR) {
              out.write(ArchiveFile.getXStream().toXML(ABORT));
           }
           else {
              out.write("ABORT:");
           }

           aborted = true;
        }
        else {
           logger.trace("abort: false");
           out.write(noneAbortAnswer);
        }
      }
      else {
        out.write(noneAbortAnswer);
      }

      return aborted;
   }

   private static String getDirPathID(ASDoc asDoc) throws StorageException {
      Properties meta = asDoc.getMeta();
      // Priority: corrupt flag "1", then dirPathIDStr, then dirPathIDs. With none of them the
      // StorageException is answered as transient.
      if ("1".equals(meta.getProperty("corrupt"))) {
         return "\\Root\\CorruptContainer";
      } else if(Service.hasLength(meta.getProperty("dirPathIDStr"))) {
         return fixNonRootFolder(asDoc);
      } else if(Service.hasLength(meta.getProperty("dirPathIDs"))) {
         return meta.getProperty("dirPathIDs");
      } else {
        throw new StorageException(new IOException("The Folder Path properties is empty or null"));
      }
   }

   private static String fixNonRootFolder(ASDoc asDoc) {
      Properties meta = asDoc.getMeta();
      String u = meta.getProperty("dirPathIDStr");

      // Only GroupWise folders are corrected, and only while CORRECT_SYSTEM_FOLDERS is on.
      if (!MessagingSystemTypes.gw.name().equals(meta.getProperty("emailSystem", ""))) {
         // Fixes are only applied to GroupWise system folders
         return u;
      }
      if (!EngineGlobals.CORRECT_SYSTEM_FOLDERS) {
         // switch to turn off fixing of GroupWise System Folders to ensure they are stored
         // exactly as provided by the worker
         return u;
      }

      String[] newArray = DBStorageEngine.PATH_SPLIT_REGEX.split(u);
      int len = newArray.length;

      // A path with a leading separator produces an empty first entry

      int adj = newArray[0].length() == 0 ? 3 : 2;

      if (len <= adj) {
        // nothing to see here
      }
      else {
        StringBuilder sb = new StringBuilder(128);

        // search from the last entry backwards for a system folder, ignoring
        // PersonalFolder - a false root folder
        boolean changed = false;
        int i = 0;
        for (i = len - 1; i >= adj; i--) {
          String current = newArray[i];

          if (!"PersonalFolder".equals(current) && (Arrays.binarySearch(NOT_ABOVE_ROOT, current) >= 0)) {
            changed = true;
            break;
          }
        }

        if (changed) {
           for (int j = i; j < len; j++) {
              sb.append("\\");
              sb.append(newArray[j]);
           }

           String v = meta.getProperty("dirPath");

           if (Service.hasLength(v)) {
              newArray = DBStorageEngine.PATH_SPLIT_REGEX.split(v);

              // dirPath is rewritten only when it has as many entries as dirPathIDStr, so entries
              // correspond by index.
              if (newArray.length == len) {
                // fix \Root\\Mailbox or \Root\PersonalFolder\Mailbox, set back to \Root\Mailbox
                u = "\\Root" + sb.toString();

                sb = new StringBuilder(128);
                for (int j = i; j < len; j++) {
                   sb.append("\\");
                   sb.append(newArray[j]);
                }

                // Example: dirPath entries "", "bob", "PersonalFolder", "Mailbox", "Inbox" with i
                // = 3 give "\bob\Mailbox\Inbox".
                String add = newArray[0];
                if (newArray[0].length() == 0) {
                   // {0] is empty string, need corrrection
                   add = add + "\\" + newArray[1];
                }

                v = add + sb.toString();
                meta.setProperty("dirPath", v);
                asDoc.setDirPath(v);
                logger.info("Corrected System Folder Path: " + u + ", " + v);
              }
           }
        }
      }
      // u is changed only where dirPath was corrected as well; otherwise dirPathIDStr is returned
      // as sent.
      return u;
   }

}
