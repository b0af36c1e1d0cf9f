package com.dorroren.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

	/**
	 * Nothing is kept or counted, and writes never fail.
	 */
	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}
}
