/*
 * Process-wide singleton that caches tag definitions loaded from the database: one list of scope 0
 * tags and a map of tag lists keyed by group internal UID. Each set loads lazily on first read or
 * after a clear, and each load opens its own Hibernate session and transaction. Global and group
 * data use separate locks, so a load of one does not block the other. Readers get a new list copy
 * on every call.
 */
package com.dorroren.tagging;

import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.cfg.model.InternalUID;
import com.dorroren.dao.social.TagDef;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.message.dao.TagDao;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class TagCache {

	private final static TagCache INSTANCE = new TagCache();

	private TagCache() {
	}

	public static TagCache getInstance() {
		return INSTANCE;
	}

	private final List<TagDef> globalTags = new ArrayList<TagDef>();
	private final Object gtag_sync = new Object();
	/**
	 * False until a load commits, and it stays false after a failed load so that the next read
	 * retries.
	 */
	private boolean globalsInitialized = false;

	private final Map<String, List<TagDef>> groupmap = new HashMap<String, List<TagDef>>();
	/**
	 * A key is present only after a successful group load; a missing key makes the next read load
	 * the group.
	 */
	private final Map<String, Boolean> groupInitialized = new HashMap<String, Boolean>();
	private final Object grp_sync = new Object();

	public List<TagDef> getGlobalTagDefinitions() {
		synchronized (gtag_sync) {
			if (!globalsInitialized) {
				refreshGlobalTags();
			}
			// A copy, so callers can add or remove entries without touching the cache; the TagDef
			// objects themselves are shared.
			return new ArrayList<TagDef>(this.globalTags);
		}
	}

	public void clearGlobalTagCache() {
		synchronized (gtag_sync) {
			// The old list stays in place until the next read replaces it.
			globalsInitialized = false;
		}
	}

	public void refreshGlobalTags() {
		synchronized (gtag_sync) {
			// Cleared first, so a failed load leaves the cache empty rather than stale.
			globalTags.clear();
			List<TagDef> list = null;
			Session session = null;
			boolean fromException = false;
			try {
				session = getNewSession();
				session.beginTransaction();

				list = new TagDao(session).getAllTagsByScope(0);

				session.getTransaction().commit();
				this.globalsInitialized = true;
			} catch (RuntimeException e) {
				ErrorHandle.reportError("refreshGlobalTags", e);
				fromException = true;
			} catch (RetainMessageDataAccessException e) {
				ErrorHandle.reportError("refreshGlobalTags", e);
				fromException = true;
			} finally {
				// Runs on both success and failure, and passes whether an error occurred.
				new HappyHibernate(session).closeHibernate(fromException);
			}
			if (list != null) {
				globalTags.addAll(list);
			}
		}
	}

	private Session getNewSession() throws HibernateException,
			RetainMessageDataAccessException {
		return HibernateUtil.getSessionFactory(ASConfig.getCfg()).openSession();
	}

	public List<TagDef> getGroupTagDefinitions(
			final InternalUID internalGroupUID) {
		synchronized (grp_sync) {
			Boolean init = this.groupInitialized.get(internalGroupUID
					.getInternalUID());
			// Only a missing entry triggers a load; if that load fails, the entry stays missing
			// and an empty list is returned.
			if (init == null) {
				refreshGroupTags(internalGroupUID);
			}
			List<TagDef> list = groupmap.get(internalGroupUID
					.getInternalUID());
			return list == null ? new ArrayList<TagDef>()
					: new ArrayList<TagDef>(list);
		}
	}

	public void clearGroupTag(final InternalUID internalGroupUID) {
		synchronized (grp_sync) {
			String guuid = internalGroupUID.getInternalUID();
			this.groupmap.remove(guuid);
			this.groupInitialized.remove(guuid);
		}
	}

	public void refreshGroupTags(final InternalUID internalGroupUID) {
		synchronized (grp_sync) {
			String guuid = internalGroupUID.getInternalUID();
			// Drops the old entry before loading. Java monitors are reentrant, so this nested
			// synchronized call on grp_sync does not deadlock.
			clearGroupTag(internalGroupUID);

			List<TagDef> list = null;

			Session session = null;
			boolean fromException = false;
			try {
				session = getNewSession();
				session.beginTransaction();
				UUIDMapping uuidMapping = UUIDCache
						.getOrFetchOrCreateUUIDMapping(internalGroupUID
								.getInternalUID(), (short) 0, session);

				list = new TagDao(session).getAllTagsByOwner(uuidMapping,
						0);

				session.getTransaction().commit();

				// Only a non-null result marks the group as loaded.
				if (list != null) {
					this.groupInitialized.put(guuid, Boolean.TRUE);
					this.groupmap.put(guuid, list);
				}

			} catch (RuntimeException e) {
				ErrorHandle.reportError("refreshGlobalTags", e);
				fromException = true;
			} catch (RetainMessageDataAccessException e) {
				ErrorHandle.reportError("refreshGlobalTags", e);
				fromException = true;
			} finally {
				new HappyHibernate(session).closeHibernate(fromException);
			}

		}
	}
}
