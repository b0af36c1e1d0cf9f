package com.dorroren.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Turns a writer (the run() of a subclass writing to getOutputStream()) into an InputStream for the caller.
 * An IOException set by the writer is thrown to the reader; the reader gives up when nothing arrives
 * within the timeout.
 */
public class StreamConverterThread extends Thread {

	private final Object[] objects;
	private final long timeout;
	private final PipedInputStream pis;
	private final PipedOutputStream pos;
	/**
	 * volatile because the writer thread sets it and the reader thread reads it.
	 */
	private volatile IOException ioException;
	/**
	 * Null until start(); waitForData does not wait before then.
	 */
	private Thread writer;

	/**
	 * objects is kept for the subclass's run(). timeout is in ms, and 0 or less means no limit.
	 */
	public StreamConverterThread(Object[] objects, long timeout) {
		this.objects = objects;
		this.timeout = timeout;
		this.pos = new PipedOutputStream();
		// 64 KiB pipe buffer: the writer blocks once the reader falls that far behind.
		try {
			// the waits hold no lock: the writer needs the stream's monitor to hand over data
			this.pis = new PipedInputStream(pos, 64 * 1024) {
				// waitForData runs first, so the reader gives up after the timeout instead of
				// blocking inside the piped read.
				public int read() throws IOException {
					waitForData();
					return check(super.read());
				}

				public int read(byte[] b, int off, int len) throws IOException {
					waitForData();
					return check(super.read(b, off, len));
				}
			};
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void waitForData() throws IOException {
		// With timeout 0 or less, the wait ends only on data, writer end or an error.
		long end = System.currentTimeMillis() + timeout;
		try {
			// Polls every 5 ms. It stops waiting when data is there, the writer has ended, or an
			// error is set, and the piped read then decides what to return.
			while (pis.available() == 0 && writer != null && writer.isAlive() && ioException == null) {
				if (timeout > 0 && System.currentTimeMillis() > end) {
					throw new IOException("timed out waiting for data");
				}
				Thread.sleep(5);
			}
		} catch (InterruptedException e) {
			throw new IOException("interrupted");
		}
	}

	private int check(int n) throws IOException {
		// -1 with an error set means the writer failed, so the reader gets the writer's exception
		// instead of a clean end.
		if (n == -1 && ioException != null) {
			throw ioException;
		}
		return n;
	}

	/** Runs the subclass's run() in a writer thread and closes the pipe after it. */
	public void start() {
		// The writer thread takes this object's name. This Thread itself is never started; only
		// its run() is called.
		writer = new Thread(getName()) {
			public void run() {
				try {
					StreamConverterThread.this.run();
				} finally {
					// Closing pos in finally lets the reader see end of stream even when run()
					// throws.
					StreamUtils.close(pos);
				}
			}
		};
		// Daemon, so a stuck writer does not keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
	}

	public Object[] getObjects() {
		return objects;
	}

	public InputStream getInputStream() {
		return pis;
	}

	public OutputStream getOutputStream() {
		return pos;
	}

	/**
	 * Must be called by run() before it returns, so the reader gets the error at end of stream
	 * instead of -1.
	 */
	public void setIOException(IOException e) {
		this.ioException = e;
	}
}
