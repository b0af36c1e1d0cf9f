package com.dorroren.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 of serialized values, as stored in metadata headers and comments: encodeObject writes the Java
 * serialization of the value (gzipped with GZIP), lines broken at 76 characters unless DONT_BREAK_LINES.
 * Decoding accepts only serialized Strings.
 */
public class Base64 {

	public static final int GZIP = 2;
	public static final int DONT_BREAK_LINES = 8;

	public static String encodeObject(Serializable o) {
		return encodeObject(o, 0);
	}

	public static String encodeObject(Serializable o, int options) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gz = (options & GZIP) != 0 ? new GZIPOutputStream(baos) : null;
			ObjectOutputStream oos = new ObjectOutputStream(gz != null ? gz : baos);
			oos.writeObject(o);
			oos.close();
			byte[] bytes = baos.toByteArray();
			if ((options & DONT_BREAK_LINES) != 0) {
				return java.util.Base64.getEncoder().encodeToString(bytes);
			}
			return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bytes of a Base64 text (line breaks allowed), gunzipped when they are gzip data; null when the text is
	 * not Base64.
	 */
	public static byte[] decode(String s) {
		byte[] bytes;
		try {
			bytes = java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
			try {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				bytes = out.toByteArray();
			} catch (IOException e) {
				// not gzip after all: keep the raw bytes
			}
		}
		return bytes;
	}

	/**
	 * The String serialized in a text encodeObject wrote.
	 * @throws IllegalArgumentException when the text does not hold a serialized String
	 */
	public static Object decodeToObject(String s) {
		byte[] bytes = decode(s);
		if (bytes == null) {
			throw new IllegalArgumentException("Not Base64");
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
					throw new InvalidClassException(desc.getName(), "Only String values are accepted");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
					throw new InvalidClassException("proxy", "Only String values are accepted");
				}
			};
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Not a serialized String", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Not a serialized String", e);
		}
	}
}
