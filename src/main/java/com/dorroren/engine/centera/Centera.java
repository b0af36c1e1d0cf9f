/*
 * Stores, reads, inspects and deletes single-blob clips on a Centera pool that it gets from the
 * shared CenteraPoolManager. store creates a clip with one child tag holding a Base64-encoded
 * filename and content type plus docID, size and cdate attributes, streams the blob into that tag
 * and returns the clip ID from Write. retrieve and getDocumentInfo reopen the clip by ID and read
 * the blob or the attributes back through its top tag. Each method opens its clip and tags inside
 * try and closes them in finally through the null-tolerant close overloads, which report close
 * failures rather than throw them.
 */
package com.dorroren.engine.centera;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.Base64;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.BasicConfigurator;

public class Centera
{
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(Centera.class);

	/**
	 * Applied to the pool's buffersize option before the attribute reads in getDocumentInfo.
	 */
	private static final int CDF_BUFFER = 256000;

	/**
	 * Name given to every clip created by store.
	 */
	private static final String clipName = "Store-Content-File";

	/**
	 * Name of the child tag under the top tag that store fills with the attributes and the blob.
	 */
	private static final String tagName = "StoreContentObject";

	/**
	 * Builds an ASDoc from the top tag's attributes: filename and contentType go through
	 * decodeString, size is narrowed to int and docID is copied as stored. The pool comes from
	 * getPool, which returns the same FPPool to every caller, so the buffersize option set here
	 * stays on that shared pool for later calls too.
	 */
	public static ASDoc getDocumentInfo(String poolAddress, String clipID) throws FPLibraryException
	{
		ASDoc asDoc = new ASDoc();
		asDoc.setMeta(new Properties());

		FPClip theClip = null;
		FPTag topTag = null;

		try
		{
			FPPool pool = CenteraPoolManager.getInstance().getPool(poolAddress);
			pool.setOption("buffersize", CDF_BUFFER);
			// open the clip for read by its ID
			theClip = new FPClip(pool, clipID, 2);

			// get the top level tag of the clip
			topTag = theClip.getTopTag();

			// read the stored attributes back into the document
			asDoc.setFileName(decodeString(topTag.getStringAttribute("filename")));
			String ct = decodeString(topTag.getStringAttribute("contentType"));
			// ct + "" stores the text "null" when decodeString returned null, because
			// Properties.setProperty does not accept a null value.
			asDoc.getMeta().setProperty("contentType", ct + "");
			// A stored size above Integer.MAX_VALUE wraps when it is cast to int.
			asDoc.setSize((int) topTag.getLongAttribute("size"));
			asDoc.setDocID(topTag.getStringAttribute("docID"));

		} finally
		{
			// The tag is closed before its clip, and both close overloads accept null, so a
			// failure while opening skips whichever handle was never created.
			close(topTag);
			close(theClip);
		}
		return asDoc;
	}

	/**
	 * Reverses the Base64.encodeObject encoding that store uses. It MIME-decodes the text, unwraps
	 * GZIP when the bytes start with the GZIP header, then deserializes exactly one object. A null
	 * input, and any Base64, stream, class or cast failure, yields null; failures are also logged.
	 */
	private static String decodeString(String encoded)
	{
		if (encoded == null)
			return null;
		ObjectInputStream ois = null;
		try
		{
			byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
			InputStream in = new ByteArrayInputStream(bytes);
			// 0x1f 0x8b is the GZIP header, so both compressed and plain serialized payloads are
			// accepted. For example, bytes beginning 1f 8b 08 are gunzipped before deserializing.
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
				in = new GZIPInputStream(in);
			ois = new ObjectInputStream(in)
			{
				// Only java.lang.String may be resolved; any other class in the stream raises
				// InvalidClassException, which the catch below turns into null.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!String.class.getName().equals(desc.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected class");
					return super.resolveClass(desc);
				}

				// Proxy class descriptors are refused in the same way.
				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					throw new InvalidClassException("proxy", "unexpected class");
				}
			};
			return (String) ois.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e)
		{
			logger.warn("", e);
			return null;
		} finally
		{
			StreamUtils.close(ois);
		}
	}

	/**
	 * Streams the top tag's blob into os. os is closed in finally even on success, so the call
	 * takes ownership of the stream and the caller must not write to it afterwards.
	 */
	public static void retrieve(String poolAddress,
			String clipID,
			OutputStream os) throws FPLibraryException, IOException
	{
		FPClip theClip = null;
		FPTag topTag = null;

		try
		{
			FPPool pool = CenteraPoolManager.getInstance().getPool(poolAddress);

			// open the clip for read by its ID
			theClip = new FPClip(pool, clipID, 2);

			// get the top level tag of the clip
			topTag = theClip.getTopTag();

			topTag.BlobRead(os);

		} finally
		{
			StreamUtils.close(os);
			close(topTag);
			close(theClip);
		}
	}

	/**
	 * Closes the tag if it is present; an FPLibraryException from Close is passed to ErrorHandle
	 * rather than thrown.
	 */
	public static void close(FPTag fpTag)
	{
		if (fpTag != null)
		{
			try
			{
				fpTag.Close();
			} catch (FPLibraryException e)
			{
				ErrorHandle.reportError("closeFPTag", e);
			}
		}
	}

	/**
	 * Same null check and error reporting as the FPTag overload, applied to a clip.
	 */
	public static void close(FPClip fpClip)
	{
		if (fpClip != null)
		{
			try
			{
				fpClip.Close();
			} catch (FPLibraryException e)
			{
				ErrorHandle.reportError("closeFPClip", e);
			}
		}
	}

	/**
	 * Creates a new clip and tags it with vendor, application name and version, plus an optional
	 * retention period. It then adds one child tag holding the attributes and the blob, and
	 * commits with Write, whose clip ID is returned. The finally block closes is, so the caller
	 * hands the stream over.
	 */
	public static String store(String poolAddress,
			long retentionDays,
			ASDoc asDoc,
			InputStream is) throws FPLibraryException, IOException
	{
		FPClip theClip = null;
		FPTag newTag = null, topTag = null;

		try
		{
			FPPool pool = CenteraPoolManager.getInstance().getPool(poolAddress);

			theClip = new FPClip(pool, clipName);

			// Set-up the description block elements that need to go in the clip

			theClip.setDescriptionAttribute("app-vendor", "DORROREN");

			theClip.setDescriptionAttribute("app-name", CenteraPoolManager.appName);

			theClip.setDescriptionAttribute("app-version", CenteraPoolManager.appVersion);

			if (retentionDays > 0)
			{
				// Retention is given in seconds: 30 days becomes 30 * 86400 = 2,592,000. Zero or
				// negative days leave the clip without an explicit period.
				theClip.setRetentionPeriod(retentionDays * 86400);
			}

			topTag = theClip.getTopTag();

			newTag = new FPTag(topTag, tagName);

			try
			{
				// The top tag is needed only as the parent of newTag, so it is closed straight
				// away. Nulling it in finally keeps the outer finally from closing it a second
				// time when Close throws.
				topTag.Close();
				topTag = null;
			} finally
			{
				topTag = null; // this must always be done, even if exception thrown
			}

			if (logger.isTraceEnabled())
				logger.trace("file: " + asDoc.getFileName() + " type: " + asDoc.getMeta().getProperty("contentType") + " hash: " + asDoc.getMeta().getProperty("old_hash") + " size: " + asDoc.getSize() + " retention:" + retentionDays);

			// A null or empty filename and content type are replaced by defaults, then encoded
			// with Base64.encodeObject, the form decodeString reads back.
			String filename = asDoc.getFileName();
			if (StringUtils.isEmpty(filename))
				filename = "none";
			newTag.setAttribute("filename", Base64.encodeObject(filename, Base64.DONT_BREAK_LINES));

			String ct = asDoc.getMeta().getProperty("contentType");
			if (StringUtils.isEmpty(ct))
				ct = "application/octet-stream";
			newTag.setAttribute("contentType", Base64.encodeObject(ct, Base64.DONT_BREAK_LINES));

			// docID takes the old_hash property, which RetainDBCenteraEngine.archiveEmail sets to
			// the document hash before it calls store.
			newTag.setAttribute("docID", asDoc.getMeta().getProperty("old_hash"));
			newTag.setAttribute("size", asDoc.getSize());
			newTag.setAttribute("cdate", asDoc.getCreatedDate());

			// Write comes after BlobWrite so the committed clip includes the blob; its return
			// value is the ID that retrieve, exists and delete take.
			newTag.BlobWrite(is);

			String clipID = theClip.Write();
			logger.info("CENTERA: SUCCESS " + clipID);

			return clipID;

		} finally
		{
			StreamUtils.close(is);
			close(newTag);
			close(topTag);
			close(theClip);
		}
	}

	/**
	 * Asks the library whether a clip with this ID is present in the pool; no clip is opened.
	 */
	public static boolean exists(String poolAddress, String clipID) throws FPLibraryException
	{
		FPTag topTag = null;

		try
		{

			// get the current server record to obtain the PEA info (if needed)
			FPPool pool = CenteraPoolManager.getInstance().getPool(poolAddress);

			return FPClip.Exists(pool, clipID);
		} finally
		{
			close(topTag);
		}
	}

	/**
	 * Deletes the clip by ID through the static library call. A missing clip surfaces as
	 * FPLibraryException, whose code -10021 RetainDBCenteraEngine.deleteDocument treats as
	 * success.
	 */
	public static void delete(String poolAddress, String clipID) throws FPLibraryException
	{
		FPClip theClip = null;
		FPTag topTag = null;

		try
		{

			// get the current server record to obtain the PEA info (if needed)
			FPPool pool = CenteraPoolManager.getInstance().getPool(poolAddress);

			FPClip.Delete(pool, clipID);

		} finally
		{
			close(topTag);
			close(theClip);
		}
	}

	/**
	 * Round-trip check. It stores the file named by args[0], reports whether the clip exists,
	 * retrieves it into args[1] and prints the document info. It then deletes the clip, reports
	 * existence again and expects a retrieve into args[2] to fail. Each missing argument falls
	 * back to a fixed path.
	 */
	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		String poolAddress = "203.0.113.60?c:\\us2_profile3_rdqeDcw.pea";
		long retentionDays = 0;

		ASDoc doc = new ASDoc();
		doc.setMeta(new Properties());

		String suffix = "\u001A";

		doc.setFileName("goo" + suffix);
		doc.setDocID("myhash");
		doc.setHash("myhash");
		Properties meta = doc.getMeta();
		meta.setProperty("old_hash", "myhash");
		doc.setSize(50000);
		
		meta.setProperty("contentType", "a");

		File file = new File(args.length > 0 ? args[0] : "c:\\utf8.html");

		InputStream is = null;

		String clipID = null;
		try
		{
			is = new FileInputStream(file);

			System.out.println("Storing " + file + " to centera ...");

			clipID = Centera.store(poolAddress, retentionDays, doc, is);

			System.out.println("Stored with " + clipID);
		} finally
		{
			StreamUtils.close(is);
		}

		OutputStream os = null;

		System.out.println("ClipID exists on centera: " + Centera.exists(poolAddress, clipID));

		file = new File(args.length > 1 ? args[1] : "C:\\fun.html");
		// An existing target file is removed first; a failed delete only prints a message, and
		// FileOutputStream then overwrites the file.
		if (file.exists())
		{
			if (!file.delete())
				System.out.println("hmm...bad");
		}
		System.out.println("Retrieving clip " + clipID + " ...");

		try
		{
			os = new FileOutputStream(file);
			retrieve(poolAddress, clipID, os);

			System.out.println("Retrieved to " + file + " ...");

		} finally
		{
			StreamUtils.close(os);
		}

		System.out.println("Get document info...");

		ASDoc docy = Centera.getDocumentInfo(poolAddress, clipID);
		System.out.println(docy);

		System.out.println("Deleting clip " + clipID + " ...");

		try
		{
			delete(poolAddress, clipID);
		} catch (FPLibraryException ex)
		{
			System.out.println("Error deleting " + ex.getErrorCode() + " " + ex.getLocalizedMessage());
			throw ex;
		}

		System.out.println("Delete successful");

		System.out.println("ClipID exists on centera: " + Centera.exists(poolAddress, clipID));

		file = new File(args.length > 2 ? args[2] : "C:\\booger.html");
		if (file.exists())
		{
			if (!file.delete())
				System.out.println("hmm...bad");
		}

		System.out.println("This next retrieve of clip " + clipID + " (to " + file + ") should fail");

		try
		{
			os = new FileOutputStream(file);
			retrieve(poolAddress, clipID, os);
		} catch (FPLibraryException ex)
		{
			// -10021, printed as CLIP_NOT_FOUND, is the only error that ends main normally; any
			// other code is rethrown.
			if (ex.getErrorCode() == -10021)
			{
				System.out.println("Retrieve failed - CLIP_NOT_FOUND, as expected");
				return;
			} else
			{
				System.out.println("Nope, an unexpected error " + ex.getErrorCode() + " " + ex.getErrorString());
				throw ex;
			}
		} finally
		{
			StreamUtils.close(os);
		}
	}
}
