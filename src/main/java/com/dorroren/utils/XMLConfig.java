package com.dorroren.utils;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.thoughtworks.xstream.XStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Base of the settings classes kept as XStream XML files. A class's file is &lt;simple class name&gt;.cfg in
 * ${retain.server.home}/WEB-INF/cfg (the server's web root; the working directory when the property is not set).
 */
public class XMLConfig {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(XMLConfig.class);

	private static final String SERVER_HOME_PROPERTY = "retain.server.home";

	private static File getConfigFile(String className) {
		String home = System.getProperty(SERVER_HOME_PROPERTY, System.getProperty("user.dir"));
		String name = className.substring(className.lastIndexOf('.') + 1) + ".cfg";
		return new File(new File(new File(home, "WEB-INF"), "cfg"), name);
	}

	/**
	 * Loads the settings object of the given class from its file.
	 * @throws FileNotFoundException when the file does not exist
	 */
	public static Object load(String className) throws FileNotFoundException, IOException {
		File f = getConfigFile(className);
		if (!f.isFile()) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		Object o = deserializeXMLFromDisk(f);
		if (o == null || !o.getClass().getName().equals(className)) {
			throw new IOException(f.getAbsolutePath() + " does not hold a " + className);
		}
		log.debug("Loaded " + f.getAbsolutePath());
		return o;
	}

	public static Object deserializeXMLFromDisk(File f) throws IOException {
		InputStream is = new FileInputStream(f);
		try {
			return XStreamHelper.getXStream().fromXML(is);
		} catch (XStreamException e) {
			throw new IOException("Cannot read " + f.getAbsolutePath(), e);
		} finally {
			is.close();
		}
	}

	/** The value of key in the map, or defaultValue when it has none. */
	public static String returnMapMemberString(Map<String, String> map, String key, String defaultValue) {
		String value = map.get(key);
		return value != null ? value : defaultValue;
	}
}
