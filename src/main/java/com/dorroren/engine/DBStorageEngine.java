/*
 * Declares the database side of a storage engine: looking up stored documents by hash within a
 * Hibernate session, and storing an archived document under a parent path.
 */
package com.dorroren.engine;

import com.dorroren.dao.social.Document;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;

import java.util.Vector;
import java.util.regex.Pattern;

import org.hibernate.Session;

/**Database part for {@link StorageEngine}
 *
 */
public interface DBStorageEngine {

	public static final String CORRUPT_ITEM = "\\Root" + "\\CorruptContainer";
	

	/**
	 * Matches either a backslash or a forward slash, so both path styles split the same way.
	 */
	public static final Pattern PATH_SPLIT_REGEX = Pattern.compile("[\\\\]|[/]");
	public static final Pattern REGEX_SPLIT_HEADER_VALUES = Pattern.compile("\\|\\|");
	/**
	 * Split on this four-bar separator before using REGEX_SPLIT_HEADER_VALUES, because the two-bar
	 * pattern would cut each four-bar separator into an empty field.
	 */
	public static final Pattern REGEX_SPLIT_HEADERS = Pattern.compile("\\|\\|\\|\\|");

	public static final Vector<String> DELTABLE = new Vector<String>();


	public Document getDocumentUsingTagID(Session hs, String hddhash, short nodeType); // NOPMD
	public Document getDocument(Session hs, String hddHash, short nodetype); // NOPMD

	public ArchiveResult dbStore(ASDoc doc, String parentPath, StorageInfo storageInfo) throws StorageException;
}
