/*
 * Background task that takes a document and a flag from the task container, serializes the
 * document to XML in a temp file, and stores it in the active storage partition under a path built
 * from the XML's own hash. A URI lock on the target file is held during the existence check and
 * the copy, and a finally block releases it. When either the blob or the XML file is new, a line
 * linking the document hash to the XML hash is appended to a mapping file chosen by hash prefix,
 * under a lock on that file's name. IO errors are reported rather than thrown.
 */
package com.dorroren.tasks;

import com.dorroren.caching.PartitionCache;
import com.dorroren.caching.URILock;
import com.dorroren.engine.standard.ArchiveFileBase;
import com.dorroren.engine.standard.XMLFile;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Files;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;

public class XMLMappingTask implements TaskHandler {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(XMLMappingTask.class);
	/**
	 * Resolved once at class load to the canonical form of java.io.tmpdir, where the temporary XML
	 * files are created.
	 */
	private static final String TEMP_DIR = getTempDir();
	private static final String XML_FILE_EXT = ".xml";


	/**
	 * The hash returned by writing the temp file names the final file, so identical XML from
	 * different documents maps to one path and is copied only once.
	 */
	private void writeXMLObject(ASDoc asDoc, Boolean blobFileExists, String hash, String path, ASConfig m_ascfg) throws IOException, FileNotFoundException, UnsupportedEncodingException {
		boolean xmlFileExists = false;
		String xmlHash = "";
		String mypath = ArchiveFileBase.appendFileSeparator(path, File.separator);
		File tempFilePath = new File(TEMP_DIR);
		File xmlTempFile = File.createTempFile("bgXMLtemp", XML_FILE_EXT, tempFilePath);

		xmlHash = XMLFile.writeXML(xmlTempFile, asDoc).getHash();

		//XML save
		String xmlPath = ArchiveFileBase.getDocIdPath(mypath, xmlHash);
		File xmlFile = new File(xmlPath + xmlHash + XML_FILE_EXT);

		try {
			// Holding the lock on the final path keeps the exists check and the copy together, so
			// two tasks with the same XML hash cannot both copy.
			grabLock(xmlFile.toString());
			if (xmlFile.exists()) {
				xmlFileExists = true;
			} else {
				//move new file in place
				Files.mkdirsWithRetry(new File(xmlPath));  //make sure directory structure exists
				FileUtils.copyFile(xmlTempFile, xmlFile);
				if (!xmlFile.setReadOnly()) xmlFile.hashCode();     //failure to make the file read only is ignored
			}

			// The temp file is deleted in both branches, and a failed delete is only reported, so
			// the mapping step still runs.
			if (!xmlTempFile.delete())
				ErrorHandle.reportError("backgroundtask", "Couldnt delete " + xmlTempFile.getPath());
		} finally {
			URILock.releaseURI(xmlFile.toString());
		}

		//Only record the mapping if the blob or the xml file is new.
		//This avoids taking the mapping file lock when unnecessary.
		if (!blobFileExists || !xmlFileExists) {
			writeXMLMappingFile(m_ascfg.getXmlPath(), hash, xmlHash);
		}

	}

	@Override
	public boolean executeTask(TaskObject task, ASConfig m_ascfg) {
		// Index 0 must hold the ASDoc and index 1 a Boolean telling whether its blob file already
		// existed.
		Object[] container = task.getTaskContainer();
		ASDoc asDoc = (ASDoc) container[0];
		Boolean blobFileExists = (Boolean) container[1];
		String docHash = asDoc.getHash();
		String path = PartitionCache.getInstance().getActiveStoragePartitionPath(m_ascfg.getStorageType());

		try {
			writeXMLObject(asDoc, blobFileExists, docHash, path, m_ascfg);
		} catch (FileNotFoundException e) {
			ErrorHandle.reportError("processXMLTask", e);
		} catch (UnsupportedEncodingException e) {
			ErrorHandle.reportError("processXMLTask", e);
		} catch (IOException e) {
			ErrorHandle.reportError("processXMLTask", e);
		}

		return false;

	}

	private static String getTempDir() {
		String key = "java.io.tmpdir";
		String value = System.getProperty(key);
		try {
			return new File(value).getCanonicalPath();
		} catch (IOException e) {
			log.fatal("GetTempDir failed in FileArchive");
			return "goo";
		}
	}


	private void grabLock(String lockName) throws IOException {
		grabLock(lockName, 120000L);
	}

	/**
	 * Retries until reserveURIWithRetry returns true; an interrupt restores the thread's interrupt
	 * flag, releases the name and surfaces as an IOException for the caller to handle.
	 */
	private void grabLock(String lockName, long staletimeout) throws IOException {
		try {
			//keep retrying until the lock is reserved
			while (!URILock.reserveURIWithRetry(lockName, 10000, false, staletimeout))
			{
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			URILock.releaseURI(lockName);
			throw new java.io.IOException("Thread interrupted");
		}
	}

	private void writeXMLMappingFile(String xmlMappingPath, String docHash, String xmlHash) throws IOException, FileNotFoundException, UnsupportedEncodingException {
		// Entries are split across files by the first two characters of the document hash; a hash
		// starting "ab" goes to mapping.ab.xml in the configured XML path.
		String mappingFileName = ArchiveFileBase.appendFileSeparator(xmlMappingPath, File.separator) + "mapping." + docHash.substring(0, 2) + ".xml";
		File mappingFile = new File(mappingFileName);

		//add to xml mapping file
		Writer w = null;
		try {
			grabLock(mappingFileName);
			// The check must run under the lock and before the append stream is opened, since
			// opening creates the file; only a new file gets the XML declaration and the opening
			// mapping tag.
			boolean exists = mappingFile.exists();

			w = new OutputStreamWriter(new FileOutputStream(mappingFile, true), "UTF-8");
			if (!exists) w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<mapping>\r\n");
			// The time attribute is in whole seconds since the epoch.
			w.write("  <map docHash=\"" + docHash + "\" xmlHash=\"" + xmlHash + "\" time=\"" + (System.currentTimeMillis() / 1000) + "\" />\r\n");
		} finally {
			StreamUtils.close(w);
			URILock.releaseURI(mappingFileName);
		}

	}

}
