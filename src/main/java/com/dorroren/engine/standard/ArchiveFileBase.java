package com.dorroren.engine.standard;

import com.dorroren.caching.URILock;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shared parts of the standard blob files: where a hash lives below a base path
 * (base/h0h1/h2h3/), the XML header written in front of each blob, the URI lock
 * and the encryption hooks.
 */
public class ArchiveFileBase {

    protected static final MNLogger logger = MNLoggerImpl.getMNLogger(ArchiveFileBase.class);

    /** Number of hash characters used for each directory level */
    private static final int CHARS_PER_LEVEL = 2;
    /**
     * With two levels of two characters, hash "abcdef" is stored below "ab/cd/".
     */
    private static final int LEVELS = 2;

    private static final long LOCK_RETRY = 10000L;
    private static final long STALE_LOCK_TIMEOUT = 120000L;

    /**
     * Returns path with sep appended, unless it is empty or already ends with a separator.
     */
    public static String appendFileSeparator(String path, String sep) {
	// A null or empty base gives "", so getDocIdPath then yields a relative path such as "ab/cd/".
	if (path == null || path.length() == 0) {
	    return "";
	}
	if (path.endsWith(sep) || path.endsWith("/") || path.endsWith("\\")) {
	    return path;
	}
	return path + sep;
    }

    /**
     * The directory (ending with the platform separator) holding the files of hash below basePath.
     */
    public static String getDocIdPath(String basePath, String hash) {
	return getDocIdPath(basePath, hash, File.separator);
    }

    /**
     * The directory (ending with sep) holding the files of hash below basePath.
     */
    public static String getDocIdPath(String basePath, String hash, String sep) {
	return appendFileSeparator(basePath, sep) + hashDirs(hash, sep);
    }

    /**
     * Like getDocIdPath, for relative (URL) paths: leading separators of basePath are dropped.
     */
    public static String getDocIdPathSpecial(String basePath, String hash, String sep) {
	String base = basePath == null ? "" : basePath;
	while (base.startsWith(sep)) {
	    base = base.substring(sep.length());
	}
	return getDocIdPath(base, hash, sep);
    }

    /**
     * "abcdef" gives "ab/cd/", "abc" gives "ab/c/", and an empty hash gives "".
     */
    private static String hashDirs(String hash, String sep) {
	StringBuilder sb = new StringBuilder();
	for (int level = 0; level < LEVELS; level++) {
	    int start = level * CHARS_PER_LEVEL;
	    if (start >= hash.length()) {
		break;
	    }
	    sb.append(hash, start, Math.min(start + CHARS_PER_LEVEL, hash.length())).append(sep);
	}
	return sb.toString();
    }

    /**
     * Writes the ASDoc as XML followed by one NUL byte; returns the number of bytes written.
     * Characters outside ASCII are written as character references, so the header reads back
     * the same whatever the platform charset.
     */
    public int writeHeaderToBLOB(OutputStream os, ASDoc asDoc) throws IOException {
	// The header must not contain a NUL byte, because getHeader stops at the first NUL after the
	// closing tag. For example, "é" is written as "&#233;". The returned count includes the NUL,
	// so a 500-byte header returns 501, and addDocument adds that to the compressed size when
	// checking the file length.
	String xml = ArchiveFile.getXStream().toXML(asDoc);
	StringBuilder sb = new StringBuilder(xml.length() + 16);
	for (int i = 0; i < xml.length();) {
	    int cp = xml.codePointAt(i);
	    if (cp < 0x80) {
		sb.append((char) cp);
	    } else {
		sb.append("&#").append(cp).append(';');
	    }
	    i += Character.charCount(cp);
	}
	byte[] header = sb.toString().getBytes("US-ASCII");
	os.write(header);
	os.write(0);
	return header.length + 1;
    }

    /**
     * Waits until the lock on the given name is reserved.
     */
    public void grabLock(String lockName) throws IOException {
	try {
	    while (!URILock.reserveURIWithRetry(lockName, LOCK_RETRY, false, STALE_LOCK_TIMEOUT)) {
		logger.debug("Waiting for lock on " + lockName);
	    }
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	    URILock.releaseURI(lockName);
	    throw new IOException("Thread interrupted");
	}
    }

    /**
     * Hook for encrypting the blob body; blobs are stored as given.
     */
    public OutputStream encryptDocumentStream(ASDoc asDoc, OutputStream os) {
	return os;
    }

    /**
     * Hook for decrypting the blob body; blobs are stored as given.
     */
    public InputStream decryptDocumentStream(InputStream is, ASDoc asDoc) {
	return is;
    }
}
