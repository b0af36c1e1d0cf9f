package com.dorroren.engine.standard;

import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Writes the XML export of an archived document's metadata. The result describes the
 * written XML file; its hash (SHA-1 of the file, hex) names the file in the export tree.
 */
public class XMLFile {

    /**
     * Written before the XStream output so the file, its hash and its recorded size all cover the
     * prologue too.
     */
    private static final String XML_PROLOGUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";

    public static ASDoc writeXML(File file, ASDoc asDoc) throws IOException {
	// The text is encoded once, so the bytes written, hashed and counted are the same array.
	byte[] xml = (XML_PROLOGUE + ArchiveFile.getXStream().toXML(asDoc)).getBytes("UTF-8");
	OutputStream os = new FileOutputStream(file);
	try {
	    os.write(xml);
	} finally {
	    StreamUtils.close(os);
	}

	ASDoc xmlDoc = new ASDoc();
	xmlDoc.setHash(sha1Hex(xml));
	xmlDoc.setFileName(file.getName());
	xmlDoc.setContentType("text/xml");
	xmlDoc.setSize(xml.length);
	// The XML is stored uncompressed, so the compressed size equals the plain size.
	xmlDoc.setCompressedSize(xml.length);
	return xmlDoc;
    }

    private static String sha1Hex(byte[] data) throws IOException {
	try {
	    byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
	    StringBuilder sb = new StringBuilder(digest.length * 2);
	    for (byte b : digest) {
		// Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xf drops
		// sign bits, so -1 gives "ff"; a SHA-1 digest gives 40 characters.
		sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
	    }
	    return sb.toString();
	} catch (NoSuchAlgorithmException e) {
	    // Wrapped so callers only deal with IOException.
	    throw new IOException(e.getMessage());
	}
    }
}
