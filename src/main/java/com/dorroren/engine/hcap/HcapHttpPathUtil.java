package com.dorroren.engine.hcap;

import com.dorroren.engine.standard.ArchiveFileBase;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.io.FilenameUtils;

/**
 * Utilities for dealing with paths as used by the HCAP REST API
 *
 */
public class HcapHttpPathUtil
{
  /** logger for this class */
  private final static MNLogger logger = MNLoggerImpl.getMNLogger(HcapHttpPathUtil.class);

  /** Constant for the name of the HCAP custom metadata file, tied to the document itself */
  public static final String CUSTOM_METADATA_NAME = "custom-metadata.xml";


  /**
   * Returns the HCAP directory URL for a document, under either the
   * data or the metadata tree.
   */
  public static String hcapDirPath(ASDoc asDoc, String hash, boolean metadataExists)
  {
    // The extension is stripped so the directory is keyed on the bare hash, e.g. "abc123.dat"
    // becomes "abc123".
    String sans = FilenameUtils.removeExtension(hash);
    // false selects the data tree and true the metadata tree. The result is the document URL, then
    // the tree prefix, then the doc-id path joined with "/".
    String path = metadataExists == false
                  ? "/fcfs_data/"
                  : "/fcfs_metadata/";
    return asDoc.getURL() + path + ArchiveFileBase.getDocIdPathSpecial(asDoc.getBasePath(), sans, "/");
  } // end of hcapDirPath() method

  /**
   * Returns a URL path to an FCFS HCAP file.
   * You could return any file type from this call, we just happen 
   * to know the extension for the data files at this time.
   * 
   * @param asDoc  a document pojo object
   * @param hash  the hash value for the file
   * @return </code>String</code> with a location of the file, in HCAP terms
   */
  public static String buildDataPath(ASDoc asDoc, String hash)
  {
    String dirPath = hcapDirPath(asDoc, hash, false);
    // The hash is stripped again here because the directory path does not include the file name.
    // Any extension the hash carries is replaced by ".dat", so "abc" and "abc.txt" give the same
    // file name.
    String sans = FilenameUtils.removeExtension(hash);

    return dirPath +
        sans + ".dat";
  } // end of buildDataPath() method


  /**
   * Returns a URL path to an FCFS HCAP file.  It does not verify 
   * that the file actually exists.
   * 
   * @param asDoc  a document pojo object
   * @return </code>String</code> with a location of the file, in HCAP terms
   */
  public static String buildDataPath(ASDoc asDoc)
  {
    String hash = asDoc.getHash();

    return buildDataPath(asDoc, hash);
  } // end of buildDataPath() method


  /**
   * Returns a URL path to an FCFS HCAP file.  It does not verify 
   * that the file actually exists.
   * 
   * @param asDoc  a document pojo object
   * @return </code>String</code> with a location of the file, in HCAP terms
   */
  public static String buildMetaDataPath(ASDoc asDoc)
  {
    String hash = asDoc.getHash();
    String dirPath = hcapDirPath(asDoc, hash, true);
    String sans = FilenameUtils.removeExtension(hash);

    // In the metadata tree the data file name acts as a directory that holds the custom metadata
    // file.
    return dirPath +
           sans + ".dat"
           + "/" + CUSTOM_METADATA_NAME;
  } // end of buildMetaDataPath() method


  /**
   * Searches for <code>basePath</code> in the provided <code>path</code>.
   * Once it has found and walked past <code>basePath</code> within
   * <code>path</code> it counts <code>dirDelimiter</code> occurrences.
   * The most trailing <code>dirDelimiter</code> is ignored.
   * 
   * @param path path to count sub-directories within
   * @param basePath the base path that should not be counted against
   * @param dirDelimiter (i.e. "/" in Unix or "\" on Windows)
   * @return the quantity of sub-directories below <code>basePath</code>
   */
  public static int countSubDirsPastBase(String path, String basePath, String dirDelimiter)
  {
    int count = 0;
    int skip = basePath.length();
    final int width = dirDelimiter.length();

    // Example: for path "/base/a/b/", basePath "/base" and delimiter "/", this gives 0. Adding 5 +
    // 1 gives 6, so the search starts at index 7.
    int pos = path.lastIndexOf(basePath);
    pos += skip + width; // b/c the ending '/' was skipped

    while ((pos = path.indexOf(dirDelimiter, pos+width)) > -1)
    {
       count++;
    }

    // The loop exits only when pos is -1, so this adds one for every path. For "/base/a/b/" the
    // two delimiters found give a result of 3.
    if (path.length() > pos)
    {
       count++;
    }
    return count;
  } // end of countSubDirsPastBase() method


  /**
   * Returns the <code>path</code> string without the last directory.
   * This does not validate that the last element is actually 
   * a directory and not a file. Simple returns <code>path</code> 
   * minus the last directory, determined by <code>dirDelimiter</code>.
   * 
   * @param ppath path to strip last directory from
   * @param dirDelimiter (i.e. "/" in Unix or "\" on Windows)
   * @return the remainder of <code>path</code> minus the last directory
   */
  public static String snipLastElement(String ppath, String dirDelimiter)
  {
    String path = ppath;
    int pos = 0;

    if (path.length() < 1) { return path; }

    // The trailing delimiter is dropped first so that "a/b/" gives "a" rather than "a/b". A lone
    // "/" gives "".
    if (path.endsWith(dirDelimiter))
    {
      pos = path.lastIndexOf(dirDelimiter);
      path =  path.substring(0, pos);

      if (path.length() < 1) { return path; }
    }

    pos = path.lastIndexOf(dirDelimiter);
    // With no delimiter left, the path is returned unchanged, e.g. "abc" stays "abc".
    if (pos == -1) { return path; }

    return path.substring(0, pos);
  } // end of snipLastElement() method


  /**
   * Remove all leading and trailing spaces and all leading and trailing
   * slashes ('/').  Primarily used in cleaning up a "path" element
   * for HCAP.
   * 
   * @param ppath the string to trim spaces and slashes from
   * @return the <code>ppath</code> element mins spaces and slashes
   */
  private static String trimSpacesAndSlashes(String ppath)
  {
    int len = 0;

    if (ppath == null) { return null; }

    if ((len = ppath.length()) == 0) { return ppath; }

    String path = ppath;
    int old_len = len;
    // This repeats because trimming spaces can expose slashes and the reverse. Example: " / a / "
    // becomes " a " on the first pass and "a" on the second.
    while (path.startsWith("/") ||
           path.startsWith(" ") ||
           path.endsWith("/") ||
           path.endsWith(" "))
    {
      path = path.trim();

      while (path.startsWith("/"))
      {
        path = path.replaceFirst("/", "");
      } // end of inner while() loop

      while (path.endsWith("/"))
      {
        path = path.substring(0, path.length()-1);
      } // end of inner while() loop

      len = path.length();

      // not changing, so get out
      if (len == old_len) { break; }

      old_len = len;
    } // end of outer while() loop

    return path;
  } // end of trimSpacesAndSlashes() method


  /**
   * Takes a file path and returns a cleaned up version of
   * the path that is suitable for HCAP API usage.  Specifically:
   * <ol>
   *   <li>Replaces Windows '\' with Unix '/'</li>
   *   <li>Strips all double '/'s with single '/'s</li>
   *   <li>Remove all leading/trailing slashes ('/') and spaces (' ')</li>
   *   <li>Leaves the filename and file extension intact</li>
   * </ol>
   * <p/>  
   * 
   * This does not remove space padding, however it will remove
   * space padding that is only in front of or behind the slashes.
   * 
   * @param ppath the path to clean up
   * @return <code>String</code> a cleaner version of <code>ppath</code>
   */
  public static String sanitizePath(String ppath)
  {
    if (ppath == null)
    {
      return null;
    }
    // Backslashes become "/" first so that the collapsing and trimming below also catch Windows
    // separators.
    String path = FilenameUtils.separatorsToUnix(ppath);

    // remove all double // with single /
    path = path.replaceAll("//", "/");

    path = HcapHttpPathUtil.trimSpacesAndSlashes(path);
    return path.trim();
  } // end of sanitizePath() method


  /**
   * Drains the stream and closes it.
   */
  public static void drainStream(InputStream is)
  {
    if (is == null) { return; }

    byte buf[] = new byte[8192];
    try
    {
      // The body is read to its end before close. A read error is only logged, and the stream is
      // closed either way.
      while (is.read(buf) != -1) { /* empty body */ }
    }
    catch (IOException ioe)
    {
      logger.warn(ioe);
    }
    finally
    {
      StreamUtils.close(is);
    }
    return;
  } // end of drainStream() method


  /**
   * Drains the request/response stream.
   * 
   * @param method the http method
   */
  public static void drainStream(HttpMethodBase method)
  {
    if (method != null)
    {
      try
      {
        // The response body stream may be null when there is no body. The stream overload returns
        // at once on null.
        drainStream(method.getResponseBodyAsStream());
      }
      catch (IOException ioe)
      {
        // no response body to drain; ignored
      }
    }
    return;
  } // end of drainStream() method

 
} // end of HcapHttpPathUtil class
