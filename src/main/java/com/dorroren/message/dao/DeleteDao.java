/*
 * Handles deletion bookkeeping through a caller-supplied Hibernate session. It finds or creates
 * the shared dumpster folder, moves doomed messages into it, and pages through its contents to
 * delete them. It also purges zero-reference documents, recipients and values. Moving a message
 * into the dumpster rewrites it so its former placement survives in its name.
 * deleteOrphanedDocuments skips documents that DBStorageEngine or StorageEngineFactory still
 * track, and reports which deleted documents were the last row for their hash.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNContainer;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Document;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.StorageEngineFactory;
import com.dorroren.utils.StringUtils;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class DeleteDao {
	private static final MNLogger logger = MNLoggerImpl.getMNLogger(DeleteDao.class);
	private final static String GET_CHILDREN_OF_DUMPSTER = "Select n From Message n where n.parentFolder=:parent order by n.id";
	private final static String GET_DUMPSTER = "from Folder where UUIDMapping=:uuid and  subtype=-1 order by id";
	private final static String GET_IMMEDIATE_CHILDREN_MESSAGES_FROM_PARENT_PK = "Select m from Message m where m.parentMessage.id=:id";
	/**
	 * Static lock shared by every DeleteDao in the JVM, so the dumpster lookup and creation run
	 * one thread at a time.
	 */
	private final static Object all_threads = new Object();
	private final static String DELETE_DOCUMENT = "delete Document d where d.id=:id";
	private final static String GET_DOCUMENT = "from Document d where d.hash=:hash";
	private final static String GET_UNUSED_DOCUMENTS = "from Document d where d.referenceCount = 0";
	private final static String DELETE_UNUSED_RECIPIENTS = "delete Recipient r where r.referenceCount = 0";
	private final static String DELETE_UNUSED_VALUES = "delete Value v where v.referenceCount = 0";
	
	private final Session session;
	public DeleteDao(Session session) {
		this.session = session;
	}

	public RTNContainer getOrCreateDumpsterNode() {
		synchronized (all_threads) {
			UUIDMapping uuidMapping = UUIDCache.getOrFetchOrCreateUUIDMapping("Dumpster", (short) 0, session);
			// Subtype -1 marks the dumpster. Ordering by id with a one-row cap picks the lowest id
			// if several exist.
			Query q = session.createQuery(GET_DUMPSTER).setLong("uuid", uuidMapping.getUuidMappingID()).setMaxResults(1);

			RTNFolder n = (RTNFolder) q.uniqueResult();
			if (n == null) {
				
				 n = new Folder(uuidMapping,-1);
				 n.setNaturalId("Dumpster"); 
				 n.setName("Dumpster");
				 n.setParentContainer(null); 
				 session.save(n); 
			}
			return n;
		}
	}

	//
	// reassign deleted item to the dumpster folder
	//
	public void reassignNodeToDumpster(RTNContainer dumpster, RTNMessage doomedNode) {
		String natID = doomedNode.getNaturalId();
		// The prefix check keeps a repeated call from stacking d_d_; the thread id below follows
		// the same rule.
		if (natID != null && !natID.startsWith("d_"))
			doomedNode.setNaturalId("d_" + natID);
		if (doomedNode instanceof Message) {
			Message m = (Message) doomedNode;
			// The old folder id, parent message id and mapping id are captured before the setters
			// below overwrite them, each written as null when absent. Folder 7, no parent message
			// and mapping 3 give 7|null|3|. The subject then goes to enforceLimit with 254 minus
			// the prefix length, here 245.
			String legacyData = (m.getParentFolder()==null?"null":(""+m.getParentFolder().getFolderID()))+"|" + (m.getParentMessage()==null?"null":(""+m.getParentMessage().getMessageID()))+"|"
						+(m.getUUIDMapping()==null?"null":(""+m.getUUIDMapping().getUuidMappingID()))+ "|";
			String subject = StringUtils.enforceLimit(m.getName(), 254-legacyData.length(), false, true);
			m.setName(legacyData + subject);
			// When doomedNode is a Message, dumpster must be a Folder, or this cast throws
			// ClassCastException.
			Folder f = (Folder) dumpster;
			String threadID = m.getThread();
			if (threadID != null && !threadID.startsWith("d_"))
				m.setThread("d_" + threadID);
			m.setDeleted(true);
			m.setParentFolder(f);
			m.setParentMessage(null);
			m.setUUIDMapping(f.getUUIDMapping());
		}
		doomedNode.setParentContainer(dumpster);
	}
	
	//
	// Delete a bunch of orphaned documents and return the documents whose blobs may also be deleted
	//
	public List<Document> deleteOrphanedDocuments(int howMany) throws InterruptedException {
		int retries = 0;
		List<Document> mayDeleteBlobs = null;

		// Each pass fetches up to howMany zero-reference documents. An empty fetch returns null
		// rather than an empty list.
		for (;;) {
			mayDeleteBlobs = new ArrayList<Document>();
			int didntDelete = 0;

			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException("Avaunt ye!");

			//
			// Assemble a list of 'potential' documents to delete
			//
			List<Document> potentialDeletes = session.createQuery(GET_UNUSED_DOCUMENTS).setMaxResults(howMany).list();

			//
			// when the list is empty, we're done
			//
			if (potentialDeletes.isEmpty()) {
				return null;
			}

			//
			// For each document, perform a bunch of sanity checks
			//
			for (Document document : potentialDeletes) {
				if (document == null)
					continue;
				
				//
				// Check if we shouldn't delete this document because of deltas that are in flight or other pending work
				//
				String key1 = document.getHash() + "." + document.getTagID();
				// key2 falls back to the hash when the tag id is empty.
				String key2 = StringUtils.isEmpty(document.getTagID()) ? document.getHash() : document.getTagID();

				if (DBStorageEngine.DELTABLE.contains(key1)
						|| StorageEngineFactory.deletionSafetyCache.containsKey(key2)) {
					//
					// Can't delete - another process/thread is busy with this resource
					//
					++didntDelete;
					logger.warn("" + document + " in safety cache..");

				} else {
					//
					// One final check to see if there are multiple (paranoia)
					//
					List<Document> linked = session.createQuery(GET_DOCUMENT).setMaxResults(2).setString("hash", document.getHash()).list();
					// The lookup runs before deleteDocument, so its count includes this document.
					// Two rows are enough to tell sole from shared, and the row is deleted either
					// way.
					if (linked.size() == 1) 
						mayDeleteBlobs.add(document); // if only one, it's also safe to delete the blob (if applicable)
					if (logger.isTraceEnabled())
						logger.trace("Deleting " + document);
					deleteDocument(document);
				}
			}
			// Skipped documents keep a zero count and return on the next fetch. Only a pass where
			// every candidate was skipped waits. retries goes from 0 to 4 over four two-minute
			// sleeps, and the fifth all-skipped pass returns null. An interrupt during the sleep
			// raises InterruptedException.
			if (didntDelete > 0) {
				//
				// We couldn't delete because of other processes/threads. Wait a bit
				//
				if (didntDelete == potentialDeletes.size()) {
					if (retries > 3) {
						logger.fatal("Retried 3x - something is whacky");
						return null;
					}
					logger.info("Deletion queue is filled with undeletable items - wait two minutes");
					Thread.sleep(2 * 60 * 1000);
					++retries;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return mayDeleteBlobs;
	}

	//
	// Delete a Document from the document tables
	//
	private int deleteDocument(Document doc) {
		// A bulk HQL delete by id that bypasses the session's copy of the entity; returns the
		// number of rows removed.
		return session.createQuery(DELETE_DOCUMENT).setLong("id", doc.getId()).executeUpdate();
	}

	
	public void deletePooledItems() {
		deletedPooledRecipients();
		deletedPooledValues();
	}

	private void deletedPooledValues() {
		session.createQuery(DELETE_UNUSED_VALUES).executeUpdate();
	}

	//
	// Delete recipients with a reference count of zero
	//
	private void deletedPooledRecipients() {
		session.createQuery(DELETE_UNUSED_RECIPIENTS).executeUpdate();
	}
	
	public List<RTNMessage> getDumpsterChildren(RTNID parent, int offset, int limit) {
		// A null parent or unparseable id becomes -1.
		long nodeID = parent == null ? -1L : StringUtils.stringToLong(parent.getId() + "", -1L);

		// Ordering by id gives offset paging a fixed order.
		Query q = session.createQuery(GET_CHILDREN_OF_DUMPSTER).setFirstResult(offset).setMaxResults(limit).setLong("parent", nodeID); 
		java.util.List< RTNMessage> list = q.list();
		return list;
	}
	
    public void deleteMessage(RTNMessage doomedNode) {
		session.delete(doomedNode);
    }
    
	public List<RTNMessage> getChildListFromParentPKID(RTNID parent) {
		long parentID = parent == null ? -1L : StringUtils.stringToLong(parent.getId() + "", -1L);
		Query q = session.createQuery(GET_IMMEDIATE_CHILDREN_MESSAGES_FROM_PARENT_PK).setLong("id", parentID);
		java.util.List<RTNMessage> list = q.list();
		return list;
	}

}
