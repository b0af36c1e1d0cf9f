/*
 * Each call returns a new stream over the shared three-byte bom array, with its own read position.
 */
package com.dorroren.engine.livelink;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class UTF8BOM {
    protected static final byte[] bom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    public static InputStream getUTF8BOMInputStream() {
	return new ByteArrayInputStream(bom);
    }
}
