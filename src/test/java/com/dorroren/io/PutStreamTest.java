/*
 * Checks the framing a PUT body is read through, end to end. A message is gzipped by an SStreamer
 * and placed after a query-string line, with "NEXT" appended after it. The test reads the line
 * back and decompresses through a LimitedInputStream capped at the gzip length. The trailing bytes
 * must still be unread afterwards.
 */
package com.dorroren.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The streams StoreEmail's PUT rests on: a metadata line, then exactly compressedSize bytes of gzipped message read
 * through a LimitedInputStream, the rest of the request left unread.
 */
public class PutStreamTest {

	@Test
	public void metadataLineThenLimitedGzipBody() throws Exception {
		byte[] message = "Subject: hi\r\n\r\nbody ä\r\n".getBytes("UTF-8");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		SStreamer compressor = new SStreamer(0, null, true, false, true);
		compressor.copy(new ByteArrayInputStream(message), gz);
		// The compressing SStreamer's count is the uncompressed input length, so it equals
		// message.length rather than gz.size().
		assertEquals(message.length, compressor.getCount());

		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write("hash=abc&filename=a%20b.eml\r\n".getBytes("UTF-8"));
		request.write(gz.toByteArray());
		request.write("NEXT".getBytes("UTF-8"));
		InputStream raw = new ByteArrayInputStream(request.toByteArray());

		assertEquals("hash=abc&filename=a%20b.eml", StreamUtils.readOneLineOfInputStream(raw));
		// Capping the read at gz.size() stops the decompressor from consuming "NEXT", which the
		// last assertion expects to find still in raw.
		LimitedInputStream limited = new LimitedInputStream(raw, gz.size(), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SStreamer decompressor = new SStreamer(0, null, false, true, true);
		decompressor.copy(limited, out);
		assertArrayEquals(message, out.toByteArray());
		// The decompressing side also counts uncompressed bytes, so both counts match the original
		// message length.
		assertEquals(message.length, decompressor.getCount());
		assertEquals("NEXT", StreamUtils.readCompleteInputStream(raw, "UTF-8"));
	}
}
