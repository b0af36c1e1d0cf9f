/*
 * Keeps whole blobs and their ASDoc in a static map keyed by blob id, so every instance in the JVM
 * sees the same data. add buffers the full stream into a byte array before storing it. get, info,
 * exists and delete work on the map directly, relying on the concurrent map instead of locks.
 */
package com.dorroren.datastore.impl;

import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.interfaces.Datastore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A simple map based memory store
 */
public class MemoryDataStore implements Datastore {

	/**
	 * Copies the bytes when built and again on each read, so neither the adder nor a reader can
	 * change the stored content; the ASDoc is kept as given.
	 */
	public static class BytePlusASDocArray {
		private final byte[] byteArray;

		private final ASDoc asDoc;

		public BytePlusASDocArray(byte[] byteArray, ASDoc asDoc) {
			this.byteArray = byteArray.clone();
			this.asDoc = asDoc;
		}

		public byte[] getByteArray() {
			return this.byteArray.clone();

		}

		public ASDoc getAsDoc() {
			return asDoc;
		}

	}

	private static final MNLogger logger = MNLoggerImpl
			.getMNLogger(MemoryDataStore.class);

	private static final ConcurrentMap<DataStoreBlobID, BytePlusASDocArray> dataMap = new ConcurrentHashMap<DataStoreBlobID, BytePlusASDocArray>();

	@Override
	public long add(InputStream is, DataStoreBlobID id, ASDoc asDoc)
			throws DataStoreException {
		logger.info("The following item is being stored in memory: ");

		ByteArrayOutputStream memory = new ByteArrayOutputStream();
		try {
			SStreamer streamer = new SStreamer();
			streamer.copy(is, memory);

		} catch (IOException e) {
			throw new DataStoreException(e);
		} finally {
			StreamUtils.close(is);
		}

		// putIfAbsent keeps the first content stored for an id; a second add with the same id
		// still reads and closes its stream but leaves the earlier entry, and returns 0.
		dataMap.putIfAbsent(id,
				new BytePlusASDocArray(memory.toByteArray(), asDoc));

		return 0;
	}

	@Override
	public int delete(DataStoreBlobID id) throws DataStoreException {
		Object o = dataMap.remove(id);
		// Gives 1 when nothing was stored under the id and 0 when an entry was removed, the same
		// values as DataStoreImpl's DELETE_NODBREF and DELETE_OK.
		return o == null ? 1 : 0;
	}

	@Override
	public boolean exists(DataStoreBlobID id) throws DataStoreException {
		return dataMap.containsKey(id);
	}

	@Override
	public InputStream get(DataStoreBlobID id) throws DataStoreException {
		BytePlusASDocArray b = dataMap.get(id);
		// An unknown id gives null here, where DataStoreImpl returns an empty stream.
		if (b == null) 
			return null;
		return new ByteArrayInputStream(b.getByteArray());
	}

	@Override
	public ASDoc info(DataStoreBlobID id) throws DataStoreException {
		BytePlusASDocArray b = dataMap.get(id);
		if (b == null)
			return null;

		return b.getAsDoc();
	}

}
