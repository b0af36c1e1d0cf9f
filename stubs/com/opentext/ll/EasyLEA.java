// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
// The archive server is the local folder ${stubs.root} (default java.io.tmpdir) + the LEA server name; a
// stream is stored as <LEA folder>/<logical archive>/<document ID>/<file name>.
package com.opentext.ll;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

/** Sends content to the archive server (LEA) and returns its document ID there. */
public class EasyLEA
{
	/** The port and the last flag only matter to the real client. */
	public static String sendStreamToLEA(String server, int port, String archive, String fileName, InputStream is,
			int size, boolean flag) throws IOException
	{
		if (server == null || server.trim().length() == 0)
			throw new IOException("no archive server");
		if (archive == null || archive.trim().length() == 0)
			throw new IOException("no logical archive");
		String docID = UUID.randomUUID().toString().replace("-", "");
		File dir = new File(new File(EasyLAPI.serverFolder(server), EasyLAPI.diskName(archive)), docID);
		if (!dir.mkdirs())
			throw new IOException("cannot create " + dir);
		Files.copy(is, new File(dir, EasyLAPI.diskName(fileName)).toPath());
		return docID;
	}
}
