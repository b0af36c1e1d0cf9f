// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
// The Livelink server is the local folder ${stubs.root} (default java.io.tmpdir) + the server name. Volumes,
// folders and documents are folders in it, each with its object info in a ".llinfo" file (a serialized
// LLValue); version n of a document is the sub-folder <document>/<n> holding the content file. Layout:
//   Enterprise/...                          enterprise workspace
//   Users/<user>/Personal Workspace/...     personal workspace, made by CreateUser (the login user always exists)
//   Users/<user>/E-Mail/...                 personal e-mail volume (LLEmail.createPersonalEmailVolume)
//   ids.properties                          object ID -> folder; a volume's ID is minus its root object's ID
// Optional settings a test may write there: categories.properties (category name=ID), lea-rules.properties
// (category.<name>=logical archive, default=logical archive), fsarchive.properties (see FSARCHIVE).
package com.opentext.ll;

import com.opentext.api.LLSession;
import com.opentext.api.LLValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/** Livelink calls used for archiving: users, volumes, folders, documents and versions. */
public class EasyLAPI
{
	static final int SUBTYPE_FOLDER = 0;
	static final int SUBTYPE_ENTERPRISE = 141;
	static final int SUBTYPE_PERSONAL = 142;
	static final int SUBTYPE_DOCUMENT = 144;
	static final int SUBTYPE_PROJECT = 202;
	static final int SUBTYPE_EMAIL_VOLUME = 751;

	private static final String INFO = ".llinfo";
	private static final String IDS = "ids.properties";
	private static final String ENTERPRISE = "Enterprise";
	private static final Object LOCK = new Object();

	public final LLSession lls;
	private final String server;
	private final String loginUser;
	private String currentUser;

	/** Nothing is contacted until the first call; useHTTP, port, path, proxy and password only matter on the wire. */
	public EasyLAPI(String server, boolean useHTTP, int port, String path, String proxy, String user, String password)
	{
		this.server = server == null ? "" : server.trim();
		this.lls = new LLSession(serverFolder(this.server));
		this.loginUser = user;
		this.currentUser = user;
	}

	/** Call timings are not logged by the local replacement. */
	public void setLogTimings(boolean logTimings)
	{
	}

	public String getUser()
	{
		return loginUser;
	}

	public void ImpersonateUser(String user)
	{
		personalWorkspace(user);
		currentUser = user;
	}

	public void CreateUser(String user, String password)
	{
		synchronized (LOCK)
		{
			if (findVolume(personalPath(user)) >= 0)
				throw new LLStatusException("user " + user + " already exists", null);
			createVolume(personalPath(user), SUBTYPE_PERSONAL, user);
		}
	}

	public int getPersonalVolID()
	{
		return -personalWorkspace(currentUser);
	}

	public int getEnterpriseVolID()
	{
		synchronized (LOCK)
		{
			int root = findVolume(ENTERPRISE);
			return -(root >= 0 ? root : createVolume(ENTERPRISE, SUBTYPE_ENTERPRISE, ENTERPRISE));
		}
	}

	/** Finds or creates the folders below parentID, one per name; returns the last one's ID. */
	public int getOrCreateSubFolder(int volID, int parentID, String[] folders)
	{
		int id = parentID;
		for (String name : folders == null ? new String[0] : folders)
		{
			synchronized (LOCK)
			{
				int child = findChild(id, name);
				id = child >= 0 ? child : create(volID, id, SUBTYPE_FOLDER, name);
			}
		}
		return id;
	}

	/** The ID of the object named name in the folder; LLStatusException "-1" if there is none. */
	public int getObjectIDByName(int volID, int folderID, String name)
	{
		int id = findChild(folderID, name);
		if (id < 0)
			throw new LLStatusException("-1", null);
		return id;
	}

	/** Creates an object; createInfo may carry "Categories" and "request" {"Comment"}. Returns its object info. */
	public LLValue CreateObjectEx(int volID, int parentID, int objType, int subType, String name, LLValue createInfo)
	{
		File dir = dir(create(volID, parentID, subType, name));
		LLValue update = new LLValue().setAssoc();
		if (createInfo != null && createInfo.type() == LLValue.LL_ASSOC)
		{
			if (createInfo.toValue("Categories").type() != LLValue.LL_UNDEFINED)
				update.setValue("Categories", createInfo.toValue("Categories"));
			LLValue request = createInfo.toValue("request");
			if (request.type() == LLValue.LL_ASSOC && request.toValue("Comment").type() != LLValue.LL_UNDEFINED)
				update.setValue("Comment", request.toValue("Comment"));
		}
		updateInfo(dir, update);
		return readInfo(dir);
	}

	/** Adds a version holding the stream's content; fileInfo fields are added to the version info. */
	public LLValue CreateVersion(int volID, int docID, String fileName, InputStream is, int size, LLValue fileInfo)
	{
		LLValue extra = new LLValue().setAssoc();
		if (fileInfo != null && fileInfo.type() == LLValue.LL_ASSOC)
		{
			for (Enumeration<String> e = fileInfo.enumerateNames(); e.hasMoreElements();)
			{
				String n = e.nextElement();
				extra.setValue(n, fileInfo.toValue(n));
			}
		}
		return addVersion(docID, fileName, is, size, extra);
	}

	/** Adds a version whose content is the document archiveDocID of the logical archive on the LEA server. */
	public LLValue AddVersionFromLEA(int docID, String fileName, String archive, String archiveDocID, int size)
	{
		LLValue extra = new LLValue().setAssoc();
		extra.add("ProviderName", "LEA");
		extra.add("LEAArchive", archive);
		extra.add("LEADocID", archiveDocID);
		return addVersion(docID, fileName, null, size, extra);
	}

	public String getLogicalArchiveForCategoryFromRule(String category) throws IOException
	{
		return loadProperties("lea-rules.properties").getProperty("category." + category);
	}

	public String getLogicalArchiveForDefaultFromRule() throws IOException
	{
		return loadProperties("lea-rules.properties").getProperty("default");
	}

	/** The category defined in categories.properties, as an assoc of ID and Name. */
	public LLValue getCategory(String name)
	{
		String id;
		try
		{
			id = loadProperties("categories.properties").getProperty(name);
		} catch (IOException e)
		{
			throw new LLStatusException("cannot read categories", e);
		}
		if (id == null)
			throw new LLStatusException("unknown category " + name, null);
		LLValue category = new LLValue().setAssoc();
		category.setInteger("ID", Integer.parseInt(id.trim()));
		category.setString("Name", name);
		return category;
	}

	/** The ExtendedData of the object named name in the folder objID. */
	public LLValue getExtendedData(int volID, int objID, String name)
	{
		return readInfo(dir(getObjectIDByName(volID, objID, name))).toValue("ExtendedData");
	}

	public EasyDoc getEasyDoc()
	{
		return new EasyDoc(this);
	}

	// ---- the local store ----

	static File serverFolder(String server)
	{
		return new File(System.getProperty("stubs.root", System.getProperty("java.io.tmpdir")), diskName(server));
	}

	/** A name as a file name: characters that files cannot hold become '_'. */
	static String diskName(String name)
	{
		String n = name == null ? "_" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		return n.length() == 0 || n.equals(".") || n.equals("..") ? "_" : n;
	}

	static String emailVolumePath(String user)
	{
		return "Users/" + diskName(user) + "/E-Mail";
	}

	private static String personalPath(String user)
	{
		return "Users/" + diskName(user) + "/Personal Workspace";
	}

	private File root()
	{
		if (server.length() == 0)
			throw new LLStatusException("no Livelink server configured", null);
		return lls.getRoot();
	}

	/** The root object ID of the user's personal workspace; unknown users fail, the login user is made on first use. */
	int personalWorkspace(String user)
	{
		if (user == null || user.trim().length() == 0)
			throw new LLStatusException("no user", null);
		synchronized (LOCK)
		{
			int root = findVolume(personalPath(user));
			if (root >= 0)
				return root;
			if (!user.equals(loginUser))
				throw new LLStatusException("unknown user " + user, null);
			return createVolume(personalPath(user), SUBTYPE_PERSONAL, user);
		}
	}

	/** The root object ID of the volume in the folder relPath, -1 if there is none. */
	int findVolume(String relPath)
	{
		File dir = new File(root(), relPath);
		return new File(dir, INFO).isFile() ? readInfo(dir).toInteger("ID") : -1;
	}

	/** Creates a volume; returns its root object ID (the volume ID is minus that). */
	int createVolume(String relPath, int subType, String name)
	{
		synchronized (LOCK)
		{
			File dir = new File(root(), relPath);
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new LLStatusException("cannot create " + dir, null);
			int id = register(dir);
			writeInfo(dir, newInfo(id, -1, -id, subType, name));
			return id;
		}
	}

	private int findChild(int parentID, String name)
	{
		File dir = new File(dir(parentID), diskName(name));
		return new File(dir, INFO).isFile() ? readInfo(dir).toInteger("ID") : -1;
	}

	private int create(int volID, int parentID, int subType, String name)
	{
		synchronized (LOCK)
		{
			File dir = new File(dir(parentID), diskName(name));
			if (dir.exists())
				throw new LLStatusException("an object named " + name + " already exists in " + parentID, null);
			if (!dir.mkdir())
				throw new LLStatusException("cannot create " + dir, null);
			int id = register(dir);
			writeInfo(dir, newInfo(id, parentID, volID, subType, name));
			return id;
		}
	}

	private LLValue newInfo(int id, int parentID, int volID, int subType, String name)
	{
		Date now = new Date();
		LLValue info = new LLValue().setAssoc();
		info.setInteger("ID", id);
		info.setInteger("ParentID", parentID);
		info.setInteger("VolumeID", volID);
		info.setInteger("SubType", subType);
		info.setString("Name", name);
		info.setString("CreatedBy", currentUser);
		info.add("CreateDate", now);
		info.add("ModifyDate", now);
		if (subType == SUBTYPE_DOCUMENT)
			info.setInteger("VersionNum", 0);
		return info;
	}

	private LLValue addVersion(int docID, String fileName, InputStream is, int size, LLValue extra)
	{
		synchronized (LOCK)
		{
			File doc = dir(docID);
			LLValue info = readInfo(doc);
			if (info.toInteger("SubType") != SUBTYPE_DOCUMENT)
				throw new LLStatusException("object " + docID + " is not a document", null);
			int number = info.toInteger("VersionNum") + 1;
			File dir = new File(doc, String.valueOf(number));
			long bytes = size;
			try
			{
				if (!dir.mkdir())
					throw new IOException("cannot create " + dir);
				if (is != null)
					bytes = Files.copy(is, new File(dir, diskName(fileName)).toPath());
			} catch (IOException e)
			{
				throw new LLStatusException("cannot store version " + number + " of " + docID, e);
			}
			String mime = URLConnection.guessContentTypeFromName(fileName);
			LLValue version = new LLValue().setAssoc();
			version.setInteger("DocID", docID);
			version.setInteger("VolumeID", info.toInteger("VolumeID"));
			version.setInteger("Version", number);
			version.setString("FileName", fileName);
			version.setInteger("FileDataSize", (int) bytes);
			version.setString("MimeType", mime == null ? "application/octet-stream" : mime);
			version.add("CreateDate", new Date());
			for (Enumeration<String> e = extra.enumerateNames(); e.hasMoreElements();)
			{
				String n = e.nextElement();
				version.setValue(n, extra.toValue(n));
			}
			writeInfo(dir, version);
			info.setInteger("VersionNum", number);
			info.add("ModifyDate", new Date());
			writeInfo(doc, info);
			return version;
		}
	}

	/** The folder of the object; LLStatusException if there is no such object. */
	File dir(int id)
	{
		try
		{
			String path = loadProperties(IDS).getProperty(String.valueOf(id));
			if (path == null)
				throw new LLStatusException("object " + id + " not found", null);
			return new File(root(), path);
		} catch (IOException e)
		{
			throw new LLStatusException("cannot read " + IDS, e);
		}
	}

	/** The folder of a version of a document; 0 is the current version. */
	File versionDir(int docID, int version)
	{
		File doc = dir(docID);
		int number = version != 0 ? version : readInfo(doc).toInteger("VersionNum");
		File dir = new File(doc, String.valueOf(number));
		if (number <= 0 || !new File(dir, INFO).isFile())
			throw new LLStatusException("document " + docID + " has no version " + version, null);
		return dir;
	}

	void setComment(int id, Object comment)
	{
		if (comment instanceof String && ((String) comment).length() > 0)
		{
			LLValue update = new LLValue().setAssoc();
			update.setString("Comment", (String) comment);
			updateInfo(dir(id), update);
		}
	}

	/** Stores the fields of update in the info of dir, except ID, ParentID, VolumeID and Name. */
	void updateInfo(File dir, LLValue update)
	{
		synchronized (LOCK)
		{
			LLValue info = readInfo(dir);
			for (Enumeration<String> e = update.enumerateNames(); e.hasMoreElements();)
			{
				String n = e.nextElement();
				if (!n.equals("ID") && !n.equals("ParentID") && !n.equals("VolumeID") && !n.equals("Name"))
					info.setValue(n, update.toValue(n));
			}
			writeInfo(dir, info);
		}
	}

	LLValue readInfo(File dir)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, INFO)));
			try
			{
				return (LLValue) in.readObject();
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			throw new LLStatusException("cannot read the object info in " + dir, e);
		} catch (ClassNotFoundException e)
		{
			throw new LLStatusException("cannot read the object info in " + dir, e);
		}
	}

	private void writeInfo(File dir, LLValue info)
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, INFO)));
			try
			{
				out.writeObject(info);
			} finally
			{
				out.close();
			}
		} catch (IOException e)
		{
			throw new LLStatusException("cannot write the object info in " + dir, e);
		}
	}

	/** Gives the folder the next free object ID. */
	private int register(File dir)
	{
		try
		{
			Properties ids = loadProperties(IDS);
			int id = Integer.parseInt(ids.getProperty("next", "2000"));
			String path = root().toPath().relativize(dir.toPath()).toString().replace(File.separatorChar, '/');
			ids.setProperty(String.valueOf(id), path);
			ids.setProperty("next", String.valueOf(id + 1));
			OutputStream out = new FileOutputStream(new File(root(), IDS));
			try
			{
				ids.store(out, "Livelink object IDs");
			} finally
			{
				out.close();
			}
			return id;
		} catch (IOException e)
		{
			throw new LLStatusException("cannot write " + IDS, e);
		}
	}

	private Properties loadProperties(String name) throws IOException
	{
		Properties p = new Properties();
		File f = new File(root(), name);
		if (f.isFile())
		{
			InputStream in = new FileInputStream(f);
			try
			{
				p.load(in);
			} finally
			{
				in.close();
			}
		}
		return p;
	}
}
