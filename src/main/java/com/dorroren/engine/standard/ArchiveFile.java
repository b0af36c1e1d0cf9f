/*
 * Stores each document as one blob file, hash.dat, in the directory that getDocIdPath derives from
 * a partition path and the hash. The blob holds an XML-serialized ASDoc header followed by the
 * content, and the content is wrapped by encryptDocumentStream when asDoc names an encryption
 * method. addDocument writes under a URI lock to a temporary file and renames it into place, or
 * only drains the input when the blob already exists. Readers parse the header with the shared
 * XStream instances, which leaves the stream just past the header, and they decrypt the content
 * when the header asks for it. Existence checks and deletion look at this object's partition or at
 * every standard partition.
 */
package com.dorroren.engine.standard;

import com.dorroren.caching.PartitionCache;
import com.dorroren.caching.URILock;
import com.dorroren.cfg.DBCommand;
import com.dorroren.cfg.DBSSQL;
import com.dorroren.cfg.NAConfig;
import com.dorroren.dao.Partition;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.exceptions.FatalIOException;
import com.dorroren.exceptions.NonFatalIOException;
import com.dorroren.io.NullOutputStream;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.tasks.TaskManager;
import com.dorroren.tasks.TaskObject;
import com.dorroren.utils.DateTimePeriod;
import com.dorroren.utils.Files;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.ArchiveResultContainer;
import com.pelvidex.jobs.ArchiveError;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ArchiveFile extends ArchiveFileBase {

    /**
     * A date of 0 makes the first constructor use the active standard partition instead of a date
     * lookup.
     */
    public static long STORE_IN_MOST_RECENT_PARTITION = 0;

    private final String hash;
    /**
     * Partition root directory; getDocIdPath combines it with hash to locate the blob.
     */
    private final String path;

    private static final XStream xstream = new XStream(new JDomDriver());
    private static final XStream xstreamDefault = new XStream();

    static {
	// Both parsers skip unknown elements, so headers with extra fields still load. Both are
	// limited by XStream's security setup to its default types plus classes under com.pelvidex and
	// com.dorroren. Only xstream gets the short aliases for config and result types.
	xstream.ignoreUnknownElements();
	xstreamDefault.ignoreUnknownElements();

	XStream.setupDefaultSecurity(xstream);
	XStream.setupDefaultSecurity(xstreamDefault);
	xstream.allowTypesByWildcard(new String[] { "com.pelvidex.**", "com.dorroren.**" });
	xstreamDefault.allowTypesByWildcard(new String[] { "com.pelvidex.**", "com.dorroren.**" });

	xstream.alias("DBSQL", DBSSQL.class);
	xstream.alias("DBCommand", DBCommand.class);
	xstream.alias("com.pelvidex.archive.ASDoc", ASDoc.class);
	xstream.alias("ASDoc", ASDoc.class);
	xstream.alias("ArchiveError", ArchiveError.class);
	xstream.alias("ArchiveResult", ArchiveResult.class);
	xstream.alias("ArchiveResultContainer", ArchiveResultContainer.class);

	xstreamDefault.alias("com.pelvidex.archive.ASDoc", ASDoc.class);
	xstreamDefault.alias("ASDoc", ASDoc.class);
    }

    public static XStream getXStream() {
	return xstream;
    }

    private final String storageType;

    public ArchiveFile(String hash, long date, String storageType) {
	this.storageType = storageType;
	this.hash = hash;
	// STORE_IN_MOST_RECENT_PARTITION selects the active 'standard' partition path. Any other date
	// looks up the partition for the one-instant period [date, date] and storageType.
	if (date == STORE_IN_MOST_RECENT_PARTITION) {
	    this.path = PartitionCache.getInstance().getActiveStoragePartitionPath("standard");
	} else {
	    Partition partition = PartitionCache.getInstance().getPartition(new DateTimePeriod(date, date), storageType);
	    this.path = partition.getPath();
	}
    }

    /**
     * Scans the chosen partitions in order and stops at the first hash.dat found, recording hash
     * as present in deletionSafetyCache while holding its lock. Returns false without touching the
     * cache when no blob exists.
     */
    public boolean getInstanceExists(boolean allPartitions) {
	List<String> fileList = getFileList(allPartitions);
	boolean exists = false;

	synchronized (StorageEngineFactory.deletionSafetyCache) {
	    for (String file : fileList) {
		String docIdPath = ArchiveFileBase.getDocIdPath(file, hash);
		exists = new File(docIdPath + hash + ".dat").exists();
		if (exists) {
		    StorageEngineFactory.deletionSafetyCache.put(hash, exists);
		    return exists;
		}
	    }
	}
	return false;
    }

    public void addDocument(ASDoc asDoc, InputStream is) throws IOException {
	addDocument(asDoc, is, false);
    }

    /**
     * The input must supply exactly asDoc.getCompressedSize() bytes. Otherwise NonFatalIOException
     * is thrown and the temporary file is removed. Once the lock is held, the caller's stream is
     * closed on every path.
     */
    public void addDocument(ASDoc asDoc, InputStream is, boolean writeXMLFile) throws IOException {

	boolean blobFileExists = false;

	String docPath = ArchiveFileBase.getDocIdPath(path, hash);
	String blobLockName = docPath + hash + ".dat";
	File dest = new File(blobLockName);
	File tmpDest = null;
	File dir = new File(docPath);

	// grabLock and the outer finally's URILock.releaseURI bracket all work on this blob path.
	grabLock(blobLockName);
	boolean keepFile = false;
	try {
	    if (dest.exists()) {
		blobFileExists = true;
	    } else {
		// A failed mkdirs is only logged; createTempFile then fails, and that failure surfaces as
		// FatalIOException.
		if (!Files.mkdirsWithRetry(dir)) {
		    logger.error("addDocument: Couldn't make path");
		}
	    }

	    long xmlByteCount = 0;
	    OutputStream fos = null;
	    try {
		if (!blobFileExists) {
		    // The temporary file sits in the target directory, so the final blob appears only
		    // through the rename, once it is complete.
		    tmpDest = File.createTempFile("sto", ".tmp", dir);
		    fos = new BufferedOutputStream(new FileOutputStream(tmpDest));
		    // The header is written before any encryption wrapper, so it stays readable. Its byte
		    // count feeds the size check below.
		    xmlByteCount = (int) writeHeaderToBLOB(fos, asDoc);
		    if (Service.hasLength(asDoc.getEncryptionMethod()) && 
			    !"none".equalsIgnoreCase(asDoc.getEncryptionMethod())
			    && !"null".equalsIgnoreCase(asDoc.getEncryptionMethod())) {
			fos = encryptDocumentStream(asDoc, fos);
		    }

		    SStreamer streamer = new SStreamer();
		    streamer.copy(is, fos);

		    if (streamer.getCount() != asDoc.getCompressedSize()) {
			throw new NonFatalIOException("The copied bytes count doesn't match the expected size: "
				+ streamer.getCount() + " - " + asDoc.getCompressedSize() + ", on file: " + docPath + hash + ".dat");
		    }

		    // fos is closed here so that the file length and the rename see all buffered bytes;
		    // the finally also closes it on failure paths.
		    StreamUtils.close(fos);
		    // The expected length is header bytes plus compressed size, e.g. 400 + 10,000 =
		    // 10,400.
		    if (logger.isInfoEnabled() && tmpDest.length() != asDoc.getCompressedSize() + xmlByteCount) {
			throw new NonFatalIOException("The file size doesn't match the expected size: " + tmpDest.length()
				+ " - " + (asDoc.getCompressedSize() + xmlByteCount) + ", on file: " + docPath + hash + ".dat");
		    }

		    // A failed rename throws IOException. The catch below turns it into FatalIOException,
		    // and the finally removes the temporary file.
		    keepFile = tmpDest.renameTo(dest);
		    if (!keepFile) {
			throw new IOException("Couldn't rename temporary file to: " + docPath + hash + ".dat");
		    }
		} else {
		    // An existing blob is kept as is, but the input is still read to the end so the
		    // caller's stream is fully consumed.
		    new SStreamer().copy(is, new NullOutputStream());
		}

		if ("netapp".equals(storageType)) {
		    NAConfig naConfig = NAConfig.getCfg();
		    // This runs whether or not the blob already existed. With SnapLock on, a positive
		    // expireDays queues a task whose expiry is in epoch seconds, e.g. 30 days adds 30 *
		    // 86400 = 2,592,000 s to now; 0 or less queues nothing.
		    long days = StringUtils.stringToLong(asDoc.getMeta().getProperty("expireDays"), 0);
		    if (naConfig.snaplock && days > 0) {
			logger.trace("Adding to Expire Queue");
                        TaskObject task = new TaskObject(TaskObject.TASK_SNAPLOCK, new Object[] { hash, 
                                (System.currentTimeMillis() / 1000l) + (days * 24 * 60 * 60) });
                        try {
                            TaskManager.getInstance().addEventToQueue(task);
                        } catch (InterruptedException e) {
                            throw new NonFatalIOException("interruption while adding to queue");
                        }
		    }
		}

	    } catch (NonFatalIOException e) {
		// Non-fatal errors pass through unchanged; any other IOException is wrapped as
		// FatalIOException.
		throw e;
	    } catch (IOException e) {
		throw new FatalIOException(e);
	    } finally {
		StreamUtils.close(fos);
		StreamUtils.close(is);
		// The temporary file is deleted only when this call created it and the rename did not
		// succeed.
		if (!blobFileExists && !keepFile && tmpDest != null) {
		    logger.info("Removing spurious file");
		    tmpDest.delete();
		}
	    }
	} finally {
	    URILock.releaseURI(blobLockName);
	}

	// The XML task is queued after the lock is released, carrying asDoc and whether the blob
	// already existed. An interrupt here becomes a plain IOException.
	if (writeXMLFile) {
                TaskObject task = new TaskObject(TaskObject.TASK_XML, new Object[] { asDoc, blobFileExists });
                try {
                    TaskManager.getInstance().addEventToQueue(task);
                } catch (InterruptedException e) {
                    throw new IOException("interruption while adding to queue");
                }
	}
    }

    /**
     * Byte patterns that getHeader matches as bytes stream by: the start of an internetHeaders
     * property and the closing ASDoc tags.
     */
    private static final byte[] FIX_BUG = "<property name=\"internetHeaders\" value=\"".getBytes();
    private static final byte[] END_ASDOC = "</ASDoc>".getBytes();
    private static final byte[] END_ASDOC2 = "</com.pelvidex.archive.ASDoc>".getBytes();

    /**
     * Reads the header one byte at a time. Zero bytes are skipped until the END_ASDOC closing tag
     * has been matched, and after that the next zero byte ends the header; without one, reading
     * continues to the end of the stream. The stream is left just after that zero byte, where
     * callers continue reading content.
     */
    private String getHeader(InputStream is) throws IOException {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	int b = 0;
	int bugPos = 0;
	boolean pastASDOC = false;
	int asdocEndPos = 0;
	int asdocEndPos2 = 0;
	while ((b = is.read()) >= 0) {
	    if (b != 0) {
		baos.write(b);
	    } else {
		if (pastASDOC) {
		    break;
		}
		continue;
	    }

	    // Once the whole internetHeaders prefix has been seen, fixBug closes the element with an
	    // empty value, so the stored header text never reaches the parser.
	    if (b == FIX_BUG[bugPos]) {
		bugPos++;
		if (bugPos >= FIX_BUG.length) {
		    fixBug(is, baos);
		    bugPos = 0;
		}
	    } else {
		bugPos = 0;
	    }

	    if (b == END_ASDOC[asdocEndPos]) {
		asdocEndPos++;
		if (asdocEndPos >= END_ASDOC.length) {
		    pastASDOC = true;
		    asdocEndPos = 0;
		}
	    } else {
		asdocEndPos = 0;
	    }

	    if (b == END_ASDOC2[asdocEndPos2]) {
		asdocEndPos2++;
		if (asdocEndPos2 >= END_ASDOC.length) {
		    pastASDOC = true;
		    asdocEndPos2 = 0;
		}
	    } else {
		asdocEndPos2 = 0;
	    }

	}

	return baos.toString();
    }

    /**
     * Appends "/> and discards input up to and including the next '>', e.g. value="Subject: x">
     * becomes value=""/>.
     */
    private void fixBug(InputStream is, ByteArrayOutputStream baos) throws IOException {
	baos.write('\"');
	baos.write('/');
	baos.write('>');

	int b = 0;
	while ((b = is.read()) > -1) {
	    if (b == '>') {
		return;
	    }
	}
    }

    public InputStream getDocument() throws FileNotFoundException, IOException {
	String docPath = ArchiveFileBase.getDocIdPath(path, hash);
	String lockFileName = docPath + hash + ".dat";
	File source = new File(lockFileName);
	return extractCompressedBlob(source, false);
    }

    public InputStream extractCompressedBlob(File source) throws FileNotFoundException, IOException {
	return extractCompressedBlob(source, false);
    }

    public InputStream extractCompressedBlob(File source, boolean includeHeader) throws FileNotFoundException,
	    IOException {
	// With includeHeader false, the header is parsed only to skip past it and to learn the
	// encryption method. An unparsable header leaves the stream after what getHeader consumed,
	// undecrypted.
	InputStream is = new BufferedInputStream(new FileInputStream(source));
	if (!includeHeader) {
	    // need to read header in order to skip the header
	    ASDoc asDoc = readXMLHeader(is);
            if (asDoc != null && Service.hasLength(asDoc.getEncryptionMethod()) 
                    && ! "null".equals(asDoc.getEncryptionMethod())
                    && ! "none".equals(asDoc.getEncryptionMethod())) {
		is = decryptDocumentStream(is, asDoc);
	    }
	}
	return is;
    }

    public InputStream extractCompressedBlob(InputStream is, boolean includeHeader) throws FileNotFoundException,
	    IOException {
	if (!includeHeader) {
	    // need to read header in order to skip the header
	    ASDoc asDoc = readXMLHeader(is);
	    if (asDoc != null && Service.hasLength(asDoc.getEncryptionMethod()) 
                    && ! "null".equals(asDoc.getEncryptionMethod())
                    && ! "none".equals(asDoc.getEncryptionMethod())) {
		return decryptDocumentStream(is, asDoc);
	    }
	}
	return is;
    }

    /**
     * Returns null instead of throwing when the header cannot be read or parsed. The JDom-backed
     * xstream is tried first, and xstreamDefault only if it fails.
     */
    public ASDoc readXMLHeader(InputStream is) {
	ASDoc asDoc = null;
	String header = "";
	try {
	    header = getHeader(is);
	    // Removes each '&#65535' sequence before parsing but leaves its ';', e.g. 'a&#65535;b'
	    // becomes 'a;b'.
	    if (header.indexOf("&#65535") != -1) {
		header = header.replaceAll("&#65535", "");
	    }
	    try {
		asDoc = (ASDoc) xstream.fromXML(header);
	    } catch (Exception e) {
		logger.error(header + "", e);
		asDoc = (ASDoc) xstreamDefault.fromXML(header);
	    }
	} catch (Throwable e) {
	    logger.error("XML Serialization issue - if document is encrypted, this operation will fail", e);
	    logger.error(header + "");
	}
	return asDoc;
    }

    public void getDocument(OutputStream os) throws IOException {
	new SStreamer().copy(getDocument(), os);
    }

    public String getDocumentName() throws IOException {
	return getDocumentInfo().getFileName();
    }

    /**
     * Opens this hash's blob and reads only its header; the stream is closed afterwards.
     */
    public ASDoc getDocumentInfo() throws IOException {
	String docPath = ArchiveFileBase.getDocIdPath(path, hash);
	File source = new File(docPath + hash + ".dat");
	return getDocumentInfo(source);
    }

    public ASDoc getDocumentInfo(File sourceBlob) throws IOException {
	InputStream is = null;
	ASDoc asDoc = null;
	try {
	    is = new BufferedInputStream(new FileInputStream(sourceBlob));
	    asDoc = readXMLHeader(is);
	} finally {
	    StreamUtils.close(is);
	}
	// An unparsable header yields an empty ASDoc rather than null.
	if (asDoc == null) {
	    return new ASDoc();
	}
	return asDoc;
    }

    /**
     * With allPartitions set and a non-empty standard partition list, returns every partition
     * path; otherwise returns only this object's own path.
     */
    private List<String> getFileList(boolean allPartitions) {
	List<String> fileList = new ArrayList<String>();

	if (allPartitions) {
	    List<Partition> list = PartitionCache.getInstance().getPartitionList("standard");
	    if (list != null && list.size() > 0) {
		for (Partition partition : list) {
		    fileList.add(partition.getPath());
		}
		return fileList;
	    }
	}
	String partitionPath = path;
	fileList.add(partitionPath);
	return fileList;
    }

    /**
     * Tries to delete hash.dat in each chosen partition. Returns true if any delete succeeded or
     * if the file existed nowhere, and false only when it existed somewhere and every delete
     * failed. Example: present in two partitions, one delete fails and one succeeds, result true.
     */
    public boolean deleteDocument(boolean allPartitions) {
	List<String> fileList = getFileList(allPartitions);
	boolean deleted = false;
	boolean existed = false;
	for (String file : fileList) {
	    String docPath = ArchiveFileBase.getDocIdPath(file, hash);
	    File f = new File(docPath + hash + ".dat");
	    if (f.exists()) {
		existed = true;
	    }
	    if (f.delete()) {
		deleted = true;
	    }
	}
	if (!existed){
	    logger.info("File was already gone from file system. Return true to caller");
	    deleted = true;
	}

	return deleted;
    }

    /**
     * Referencing an existing file
     */
    public ArchiveFile(String hash, String path, String storageType) {
	this.hash = hash;
	this.path = path;
	this.storageType = storageType;
    }

    /**
     * Returns the raw blob including the XML header, with no decryption.
     */
    public InputStream getFullDocument() throws IOException {
	String docPath = ArchiveFileBase.getDocIdPath(path, hash);
	String lockFileName = docPath + hash + ".dat";
	File source = new File(lockFileName);
	return extractCompressedBlob(source, true);
    }

    /**
     * Parses a fixed sample list containing '&#65535;' with the shared xstream and prints the
     * result; readXMLHeader's stripping is not applied here.
     */
    public static void main(String[] args) {
	String xml = "<list><string>&quot;New at Sample Store&apos;s&#65535;quot; &lt;news@mail.store.example&gt;</string></list>";
	System.out.println(xstream.fromXML(xml));
    }
}
