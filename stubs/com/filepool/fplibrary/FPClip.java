// Local replacement for the EMC Centera SDK (com.filepool.fplibrary), for development and tests only.
// A written clip is the folder <pool folder>/<clip ID> holding clip.properties (description, retention,
// tags and their attributes) and one tag.<n>.blob file per blob. The clip ID is the SHA-1 of that content.
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/** A Centera clip: description attributes, a retention period and a flat list of tags. */
public class FPClip
{
	private static final String CDF = "clip.properties";

	final FPPool pool;
	final List<FPTag> tags = new ArrayList<FPTag>();
	private final Properties description = new Properties();
	private final FPTag root;
	private final boolean opened;
	private final long created;
	private long retentionSeconds;

	/** Creates a new, empty clip. */
	public FPClip(FPPool pool, String name) throws FPLibraryException
	{
		pool.checkOpen();
		this.pool = pool;
		this.root = new FPTag(this, "eclip");
		this.opened = false;
		this.created = System.currentTimeMillis();
		description.setProperty("name", name);
	}

	/** Opens a written clip for reading. */
	public FPClip(FPPool pool, String clipID, int openMode) throws FPLibraryException
	{
		this.pool = pool;
		this.root = new FPTag(this, "eclip");
		this.opened = true;
		File dir = clipDir(pool, clipID);
		Properties cdf = load(dir);
		created = Long.parseLong(cdf.getProperty("created"));
		retentionSeconds = Long.parseLong(cdf.getProperty("retention.period"));
		int count = Integer.parseInt(cdf.getProperty("tag.count"));
		for (String key : cdf.stringPropertyNames())
		{
			if (key.startsWith("description."))
				description.setProperty(key.substring("description.".length()), cdf.getProperty(key));
		}
		for (int i = 0; i < count; i++)
		{
			FPTag tag = new FPTag(this, cdf.getProperty("tag." + i + ".name"));
			String prefix = "tag." + i + ".attr.";
			for (String key : cdf.stringPropertyNames())
			{
				if (key.startsWith(prefix))
					tag.attributes.setProperty(key.substring(prefix.length()), cdf.getProperty(key));
			}
			File blob = new File(dir, "tag." + i + ".blob");
			tag.blob = blob.isFile() ? blob : null;
			tags.add(tag);
		}
	}

	public static boolean Exists(FPPool pool, String clipID) throws FPLibraryException
	{
		return new File(clipDir(pool, clipID), CDF).isFile();
	}

	/** Deletes a clip; refused while its retention period runs (-1 = for ever). */
	public static void Delete(FPPool pool, String clipID) throws FPLibraryException
	{
		File dir = clipDir(pool, clipID);
		Properties cdf = load(dir);
		long period = Long.parseLong(cdf.getProperty("retention.period"));
		long until = Long.parseLong(cdf.getProperty("created")) + period * 1000L;
		if (period < 0 || until > System.currentTimeMillis())
			throw new FPLibraryException(FPLibraryException.FP_OPERATION_NOT_ALLOWED, "clip " + clipID + " is under retention");
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files)
			f.delete();
		if (!dir.delete())
			throw new FPLibraryException(FPLibraryException.FP_FILESYS_ERR, "cannot delete " + dir);
	}

	/** The top tag: the root of a new clip (new tags go under it), the first tag of an opened one. */
	public FPTag getTopTag()
	{
		return opened && !tags.isEmpty() ? tags.get(0) : root;
	}

	public void setDescriptionAttribute(String attrName, String value)
	{
		description.setProperty(attrName, value == null ? "" : value);
	}

	public void setRetentionPeriod(long seconds)
	{
		retentionSeconds = seconds;
	}

	/** Writes the clip and returns its ID, a content address. */
	public String Write() throws FPLibraryException
	{
		pool.checkOpen();
		TreeMap<String, String> cdf = new TreeMap<String, String>();
		cdf.put("created", String.valueOf(created));
		cdf.put("retention.period", String.valueOf(retentionSeconds));
		cdf.put("tag.count", String.valueOf(tags.size()));
		for (String key : description.stringPropertyNames())
			cdf.put("description." + key, description.getProperty(key));
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			for (int i = 0; i < tags.size(); i++)
			{
				FPTag tag = tags.get(i);
				cdf.put("tag." + i + ".name", tag.name);
				for (String key : tag.attributes.stringPropertyNames())
					cdf.put("tag." + i + ".attr." + key, tag.attributes.getProperty(key));
				if (tag.blob != null)
					cdf.put("tag." + i + ".blob.sha1", hex(digest(tag.blob)));
			}
			sha.update(cdf.toString().getBytes("UTF-8"));
			String clipID = hex(sha.digest());
			File dir = new File(pool.dir, clipID);
			if (new File(dir, CDF).isFile())
				return clipID; // same content is stored once
			File tmp = new File(pool.dir, clipID + ".tmp");
			tmp.mkdirs();
			for (int i = 0; i < tags.size(); i++)
			{
				if (tags.get(i).blob != null)
					Files.copy(tags.get(i).blob.toPath(), new File(tmp, "tag." + i + ".blob").toPath());
			}
			Properties p = new Properties();
			p.putAll(cdf);
			OutputStream os = new FileOutputStream(new File(tmp, CDF));
			try
			{
				p.store(os, "Centera clip " + clipID);
			} finally
			{
				os.close();
			}
			if (!tmp.renameTo(dir))
				throw new IOException("cannot rename " + tmp + " to " + dir);
			return clipID;
		} catch (IOException e)
		{
			throw new FPLibraryException(FPLibraryException.FP_FILESYS_ERR, e);
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Drops the blobs of tags that were never written. */
	public void Close() throws FPLibraryException
	{
		for (FPTag tag : tags)
			tag.discardTempBlob();
	}

	private static File clipDir(FPPool pool, String clipID) throws FPLibraryException
	{
		pool.checkOpen();
		if (clipID == null || !clipID.matches("[A-Za-z0-9]+"))
			throw new FPLibraryException(FPLibraryException.FP_PARAM_ERR, "invalid clip ID " + clipID);
		return new File(pool.dir, clipID);
	}

	private static Properties load(File dir) throws FPLibraryException
	{
		File f = new File(dir, CDF);
		if (!f.isFile())
			throw new FPLibraryException(FPLibraryException.FP_CLIP_NOT_FOUND_ERR, "clip not found: " + dir.getName());
		Properties p = new Properties();
		try
		{
			InputStream in = new FileInputStream(f);
			try
			{
				p.load(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			throw new FPLibraryException(FPLibraryException.FP_FILESYS_ERR, e);
		}
		return p;
	}

	private static byte[] digest(File file) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		InputStream in = new DigestInputStream(new FileInputStream(file), md);
		try
		{
			byte[] buf = new byte[8192];
			while (in.read(buf) > 0)
			{
				// digest while reading
			}
		} finally
		{
			in.close();
		}
		return md.digest();
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
