/*
 * Queries and updates blob-store bookkeeping, meaning DataStoreReference rows and their
 * DataStoreContainer, through a caller-supplied Hibernate session without managing transactions
 * itself. Each reference query fetch-joins the container, so it is loaded with the reference.
 * Callers use it to find references by hash, pick compression and deletion candidates, bump a
 * container's deleted count and obtain the type-0 container.
 */
package com.dorroren.message.dao;

import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.model.DataStoreContainer;
import com.dorroren.datastore.model.DataStoreReference;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class DataStoreDao {

	private final Session session;

	public DataStoreDao(Session session) {
		this.session = session;
	}

	/**
	 * A bulk HQL update changes the database row directly, so a DataStoreContainer already loaded
	 * in the session keeps its old deletedCount.
	 */
	private static final String INCREMENT_CONTAINER_DELETED_COUNT = "update DataStoreContainer c set c.deletedCount = c.deletedCount + 1 where c.id= :id";

	public List<DataStoreReference> getReferencesByHash(String hash) {
		Query q = session.createQuery("Select r from DataStoreReference r join fetch r.container c where r.hash=:hash").setString("hash", hash).setMaxResults(10000);
		java.util.List<DataStoreReference> referenceList = q.list();
		// An empty result becomes null here, unlike getAllReferencesByHash, which returns an empty
		// list. At most 10000 rows come back.
		if (referenceList != null && !referenceList.isEmpty())
			return referenceList;
		return null;
	}

	public DataStoreReference getFirstNonDeletedReferenceByHash(String hash) {
		// With no order by, the database decides which of several matching rows is returned. The
		// one-row cap keeps uniqueResult from throwing.
		Query q = session
				.createQuery("Select r from DataStoreReference r join fetch r.container c where r.hash=:hash and r.state=0").setMaxResults(1).setString("hash", hash);

		return (DataStoreReference) q.uniqueResult();
	}

	public DataStoreReference getFirstReferenceByHash(String hash) {
		Query q = session.createQuery("Select r from DataStoreReference r join fetch r.container c where r.hash=:hash").setString("hash", hash).setMaxResults(1);

		return (DataStoreReference) q.uniqueResult();
	}

	public int incrementContainerDeletedCount(long containerID) {
		Query query = session.createQuery(INCREMENT_CONTAINER_DELETED_COUNT);
		query.setLong("id", containerID);
		return query.executeUpdate();
	}

	/**
	 * The size bound is inclusive and zero-size references are excluded. Only state 0 references
	 * in type-0 containers qualify.
	 */
	private static final String GET_NONDELETED_SMALLITEMS_INLARGESTORE = "Select r from DataStoreReference r join fetch r.container c where r.sze <= :sze and r.sze > 0 and r.state=0 and c.containerType=0";

	public List<DataStoreReference> getRelevantCandidatesForCompression(long sizeThreshold, int maxResultsToReturn) {
		Query query = session.createQuery(GET_NONDELETED_SMALLITEMS_INLARGESTORE).setLong("sze", sizeThreshold);
		query.setMaxResults(maxResultsToReturn);
		java.util.List<DataStoreReference> list = query.list();
		return list;
	}

	/**
	 * Picks state 1 references whose usage value is at or below the given timestamp.
	 */
	private static final String GET_DELETED_UNUSEDITEMS = "Select r from DataStoreReference r join fetch r.container c where r.state=1 and r.usage <= :usage";

	public List<DataStoreReference> getRelevantCandidatesForDeletionByUsage(long usageTimestamp, int maxResultsToReturn) {
		Query query = session.createQuery(GET_DELETED_UNUSEDITEMS).setLong("usage", usageTimestamp);
		query.setMaxResults(maxResultsToReturn);
		java.util.List<DataStoreReference> list = query.list();
		return list;
	}

	private static final String GET_LARGEBLOB_CONTAINER = "Select c from DataStoreContainer c where c.containerType=0";

	public DataStoreContainer getOrCreateLargeBlobContainer() throws DBStoreException {
		// Get the first large-blob container, creating one if none exists

		Query q = session.createQuery(GET_LARGEBLOB_CONTAINER).setMaxResults(1);

		DataStoreContainer container = (DataStoreContainer) q.uniqueResult();

		// A new container gets type 0, zero counts and a single-space path. save attaches it to
		// the session and leaves committing to the caller.
		if (container == null) {
			container = new DataStoreContainer();
			container.setContainerType(0);
			container.setDeletedCount(0L);
			container.setFileCount(0L);
			container.setPath(" ");
			session.save(container);
		}
		return container;
	}

	public List<DataStoreReference> getAllReferencesByHash(String hash, boolean includeDeletedItems) throws DBStoreException {

		String hib = "Select r from DataStoreReference r join fetch r.container c where r.hash=:hash";

		// Without includeDeletedItems only state 0 references are returned; no row cap applies.
		if (!includeDeletedItems) {
			hib += " and r.state=0";
		}
		Query q = session.createQuery(hib).setString("hash", hash);
		java.util.List<DataStoreReference> reference = q.list();
		if (reference == null)
			return new ArrayList<DataStoreReference>();
		return reference;

	}

}
