package com.dorroren.utils;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * XML (de)serialization of the server's own objects with one shared XStream: no aliases, so the root element is
 * the class name; files are UTF-8; unknown elements are ignored.
 */
public class XStreamHelper {

	private static final XStream xstream = new XStream();

	static {
		xstream.allowTypesByWildcard(new String[] { "com.pelvidex.**", "com.dorroren.**" });
		xstream.ignoreUnknownElements();
	}

	static XStream getXStream() {
		return xstream;
	}

	public static String toXML(Object o) {
		return xstream.toXML(o);
	}

	public static void toXMLFile(Object o, String path) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			xstream.toXML(o, w);
		} finally {
			w.close();
		}
	}

	/**
	 * Reads the object of the given class from the file; objects the reflection converter handles are filled into a
	 * new instance of clazz.
	 */
	public static Object fromXMLFile(Class<?> clazz, String path) throws InstantiationException, IllegalAccessException {
		return clazz.cast(xstream.fromXML(new File(path), clazz.newInstance()));
	}
}
