/*
 * Maps a delimited folder-name path and a parallel path of folder subtypes onto persisted Folder
 * rows for one user mapping. Each level is looked up under the folder resolved before it, a new
 * Folder is saved where nothing matches, and the deepest folder is returned. Root and non-root
 * lookups use different queries, chosen by engine settings (multiple-root mode, partitioning by
 * year, type-query disable) and by whether the mail system is gw. A second entry point finds the
 * parent message of sub-mails from ids held in metadata properties. All reads and saves go through
 * the session given at construction.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.dao.social.UUIDMapping;
import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.RetainDBStorageUtils;
import com.dorroren.exceptions.FatalRetainServerException;
import com.dorroren.exceptions.RetainServerException;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.List;
import java.util.Properties;

import org.hibernate.Query;
import org.hibernate.Session;

public class StoreMailDao {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(StoreMailDao.class);
	/**
	 * This is read once when the class loads; when true, the subtype-based child query is skipped
	 * and children are matched by name.
	 */
	private static final boolean USE_TYPE_QUERY_DISABLE = EngineGlobals.getMisc("db.node.bind.type.disable");
	static {
		log.info("DisableSubTypePatch; " + USE_TYPE_QUERY_DISABLE);
	}
	
	private static final String QUERY_FIND_PARENT_NODE_CHILD_OF_ROOT = "from Folder where name = :name and uuid_mapping_id = :uuid and parentFolder = :parent ";
	private static final String QUERY_FIND_PARENT_NODE_NOT_CHILD_OF_ROOT_TYPE = "from Folder where uuid_mapping_id = :uuid and parentFolder =:parent and subtype = :subtype  order by folderID";
	private static final String QUERY_FOR_TOP_NODE = "from Folder where uuid_mapping_id = :uuid and parentFolder is null order by folderID";
	private static final String QUERY_FOR_PARENT_MULTIPLE_NODE_OK = "from Folder where name = :name and uuid_mapping_id = :uuid and parentFolder is null and subtype=2 ";
	private final String QUERY_FIND_PARENT_EMAIL = "from Message m where m.id=:parent";
	private final Session session;

	public StoreMailDao(Session session) {
		this.session = session;
	} 
	
	public Session getSession(){return session;}
	
	/**
	 * Checks that the name path, the id path and the "uuid" property are non-empty and that both
	 * paths split into the same number of elements. It then walks from element 1 on, resolving or
	 * creating one Folder per element under the previous one, and returns the last one resolved.
	 */
	public Folder getOrCreateFolder(String delimitedFolderString, String delimitedFolderIDsString, Properties meta) throws RetainServerException {
		String UUID = meta.getProperty("uuid");
			
		if ( delimitedFolderString == null || delimitedFolderString.trim().length() == 0){
			throw new FatalRetainServerException("folder string (path) is null or empty");
		} 
		if  ( delimitedFolderIDsString == null || delimitedFolderIDsString.trim().length() == 0){
			throw new FatalRetainServerException("folder string (id) is null or empty");
		}			
		if (!Service.hasLength(UUID)) {
			throw new FatalRetainServerException("UUID is null");
		}
		String[] nameParts = DBStorageEngine.PATH_SPLIT_REGEX.split(delimitedFolderString);
		int partLength = nameParts.length;
		
		String[] subtypeParts = DBStorageEngine.PATH_SPLIT_REGEX.split(delimitedFolderIDsString);
		if ( partLength != subtypeParts.length){
			throw new FatalRetainServerException("Mismatch in length of subtypeParts vs nameParts -- "+delimitedFolderString+" -- "+delimitedFolderIDsString);
		}
		// Journaling is read from the second subtype element, so a path with a single element is
		// never journaling.
		boolean isJournaling = subtypeParts.length > 1 && "JournalingMailboxRoot".equals(subtypeParts[1]);
		boolean isGW = MessagingSystemTypes.gw.name().equals(meta.getProperty("emailSystem", "goo"));
		
		Folder parentFolder = null;
		Folder c = null;
		// Only this exact id path marks a corrupt container, which keeps findRootNode from
		// correcting the root's name.
		boolean corruptContainer = "\\Root\\CorruptContainer".equals(delimitedFolderIDsString);
		
		boolean isStringVersion = (meta.getProperty("dirPathIDStr") != null);
		boolean addedYear = false;
		int i = 1; // path element 0 is skipped
		// Set to true right after the root lookup and back to false after each non-root lookup, so
		// it is true only for the first child lookup.
		boolean childOfRoot = false;
		while (i < partLength) {
			int subtype = -50;
			String name = "";
			boolean dontIncrement = false;
			// when partitioning by year, a year folder is inserted before path element 2
			if (EngineGlobals.PARTITION_MAILBOX_BY_YEAR && (i == 2) && !addedYear){
				if (partLength >= 2){
					addedYear = true;
					// When the helper gives a positive year, a normal-subtype folder named after
					// it is resolved at this point and i is not advanced. Path element 2 is
					// therefore handled on the next pass under the year folder, and addedYear
					// keeps the insertion to one.
					int y = RetainDBStorageUtils.addYearToFolderPath(meta);
					if ( y > 0){
						dontIncrement = true;
						subtype = MetaNames.SUBTYPE_FOLDER_NORMAL;
						name = y + "";
					} 
				}
			}
			if (!dontIncrement){
					subtype = getSubTypeForNewNode(subtypeParts, i, isStringVersion);
					name = nameParts[i];					
			}
			
			// The first pass has no parent and resolves the root; every later pass searches among
			// the children of the folder resolved before it.
			if (parentFolder != null) {
				c = findNonRootNode(UUID, name, parentFolder, subtype, childOfRoot, isGW);
				childOfRoot = false;
			} else {
				c = findRootNode(UUID, name, partLength, corruptContainer, isJournaling);
				childOfRoot = true;
			}
			
			// Nothing matched, so a new folder is built under the current parent and saved; it
			// then becomes the parent for the next element.
			if (c == null) {
				Folder folder = new Folder();
				folder.setParentFolder(parentFolder);
				folder.setName(name);
				UUIDMapping uuidm = UUIDCache.getOrFetchOrCreateUUIDMapping(UUID, (short) 0, session);
				folder.setUUIDMapping(uuidm);
				c = folder;
				if ( parentFolder == null) {
					if (log.isDebugEnabled()){
						log.debug("New Root Node being created: " + folder);
					}
					// A new root always gets subtype 2, whatever the id path said, and a warning
					// is logged.
					if ( subtype != 2) {
						log.warn("There was a root node with a bad subtype - this implies Groupwise has database corruption. We cannot fix it, we can ignore it... "+folder);
						subtype = 2;
					} 
				}
				folder.setSubtype(subtype);
				session.save(folder);								
			}
			parentFolder = c;
			if (!dontIncrement){ i++;}
		}
		return c;
	}
	
	/**
	 * Looks the message up by database id alone; uuid, box type and the parent message id are
	 * checked and used in log text but do not narrow the query. Any exception from the query is
	 * reported and then treated as not found. The caller therefore gets either a Message or a
	 * FatalRetainServerException.
	 */
	private Message getParentOfSubMails(String parentMessageID, String uuid, String boxtype, long parentDBID) throws RetainServerException{
		// A parentDBID of -1 arrives from the public overload when "parentEMail" is missing or not
		// a number, and it is rejected here.
		if (!Service.hasLength(uuid) || !Service.hasLength(boxtype) || parentDBID < 0) {
			throw new FatalRetainServerException("UUID or boxtype or parentdbid bad");
		}
		
		Query q = session.createQuery(QUERY_FIND_PARENT_EMAIL);
		q.setLong("parent", parentDBID).setMaxResults(1);
		Message m = null;
		try {
			RTNMessage mail = (RTNMessage)q.uniqueResult();
			if ( mail instanceof Message ) {
				m = (Message) mail;
			} 
			
		} catch (Exception e) {
			log.debug("for parentMail.msdID(child.dirPath): "+parentMessageID + ", uuid: "+uuid+", boyType: " + boxtype + "uuid: " + uuid.hashCode());
			ErrorHandle.reportError("getParentofSubMails", e);			
		}
		if (m == null) {
			throw new FatalRetainServerException("Parent Message is missing for: "
					+ parentMessageID + " and " + uuid + " ,boxtype: " + boxtype
					+ "uuid: " + uuid.hashCode());			
		}

		return m;
	}

	/**
	 * For gw systems with an eligible subtype and the type query enabled, loads all children of
	 * the parent with that subtype, ordered by folder id. It returns an exact case-sensitive name
	 * match if there is one, and otherwise the one with the lowest id, even under another name. In
	 * all other cases it queries by exact name and picks by subtype through getBestNonRootNode.
	 */
	private Folder findNonRootNode(String UUID, String pname, Folder parent, int subtype, boolean childOfRoot, boolean isGW) {
		Folder folder = null;
		List<Folder> qq = null;
		String name = pname;

		UUIDMapping uuidm = UUIDCache.getOrFetchOrCreateUUIDMapping(UUID, (short) 0, session);
				
		if ( (isGW) &&  !USE_TYPE_QUERY_DISABLE && RetainDBStorageUtils.eligibleForTypeQuery(subtype)) {
			qq = session
					.createQuery(
							QUERY_FIND_PARENT_NODE_NOT_CHILD_OF_ROOT_TYPE)
					.setLong("uuid", uuidm.getUuidMappingID())
					.setInteger("subtype", subtype)
					.setEntity("parent", parent).list();
			
			if ((qq == null) || qq.isEmpty() ) {
				return null;				
			} else {
				// Try for case/sensitive hit
				for (Folder f2 : qq) {
			
					if (f2.getName().equals(name)) {
						return f2;
					}
				}
				
				// Several siblings of the same subtype with no name match are only logged; the
				// first by folder id is still returned.
				if ( qq.size() > 1) {
					log.warn("Looks like a possible multiple object issue here");
				}
				return qq.get(0);
			}	
		} else {
			qq = session.createQuery(QUERY_FIND_PARENT_NODE_CHILD_OF_ROOT)
					.setLong("uuid", uuidm.getUuidMappingID())
					.setString("name", name)
					.setEntity("parent", parent).list();
	
			if (qq != null) {
				folder = getBestNonRootNode(qq, subtype, name);
			}

		}
		return folder;
	}

	/**
	 * In string form, the subtype is the position of the id-path text in folderTypeConstants;
	 * otherwise the text is parsed as an int. A missing index, an unknown name or an unparsable
	 * number all give -1, which is replaced by the unknown-folder subtype and logged.
	 */
	private int getSubTypeForNewNode(String[] idParts, int index, boolean isStringVersion) {
		int subtype = -1;
		String p = ""; 
		
		if (idParts != null && idParts.length > index) {
			p = idParts[index];
			if (isStringVersion) {
				subtype = MetaNames.folderTypeConstants.indexOf(p);
			} else {
				subtype = StringUtils.stringToInt(p, -1);
			}
		}

		if (subtype == -1) {
			String c = (idParts == null) ? "null idparts" : "length="
					+ idParts.length + "p=" + p;
			subtype = MetaNames.SUBTYPE_FOLDER_UNKNOWN;
			log.warn("Couldn't get SubTypeForNewNode..." + index + " " + c);
		}
		return subtype;
	}


	/**
	 * Takes the uuid, the parent box type and the parent's database id from "parentEMail" and
	 * delegates to the private lookup. The box type comes from "parentBoxTypeString" or
	 * "parentBoxType" and defaults to sent; the database id is -1 if absent or not numeric.
	 */
	public Message getParentOfSubMails(String parentMessageMessageID, Properties meta) throws RetainServerException {
		
		return getParentOfSubMails(parentMessageMessageID, 
				meta.getProperty("uuid"), 
				RetainDBStorageUtils.getMetaTypeAsInt(meta, MetaNames.messageBoxTypeConstants, "parentBoxTypeString", 
												"parentBoxType", MetaNames.BOXTYPE_SENT)+"",
							   StringUtils.stringToLong(meta.getProperty("parentEMail"), -1)); 
	}
	
	/**
	 * In multiple-root mode 2, searches subtype-2 roots with the given name; in other modes it
	 * takes all parentless folders of the user, ordered by id. Either list goes through
	 * getBestRootNode. In mode 0, a found root is passed to correctName with the path's name,
	 * unless the path is journaling, a corrupt container or a single element.
	 */
	private Folder findRootNode(String UUID, String name, int partLength, boolean corruptContainer, boolean isJournaling) {
		Folder folder = null;
		List<Folder> qq;
		UUIDMapping uuidm = UUIDCache.getOrFetchOrCreateUUIDMapping(UUID, (short) 0, session);
		if (EngineGlobals.MULTIPLE_ROOT == 2) {
			String q = QUERY_FOR_PARENT_MULTIPLE_NODE_OK;
			qq = null;
			qq = session.createQuery(q)
					.setString("name", name)
					.setLong("uuid", uuidm.getUuidMappingID()).list();

			if (qq != null && qq.size() > 0) {
				folder = getBestRootNode(qq);
			}
		} else {
			String q = QUERY_FOR_TOP_NODE;
			qq = null;
			qq = session.createQuery(q)
					.setLong("uuid", uuidm.getUuidMappingID()).list();

			if (qq != null && qq.size() > 0) {
				folder = getBestRootNode(qq);
			}
			if (folder != null && EngineGlobals.MULTIPLE_ROOT == 0) {
				if (isJournaling) {
					return folder;
				} 
				if (!corruptContainer && partLength > 1) {
					RetainDBStorageUtils.correctName(folder, session, name);
				}
			}
		}
		return folder;
	}
	
	/**
	 * Looks only at folders of the wanted subtype. It returns the first that also matches the
	 * name, or the first at all when the name is null. Failing that it returns the last
	 * same-subtype folder seen, or null if there is none.
	 */
	private Folder getBestNonRootNode(List<Folder> qq, int subtype, String name) {
		Folder result = null;

		for (int i = 0; i < qq.size(); ++i) {
			Folder n = qq.get(i);
			if (n.getSubtype() == subtype) {
				if (name == null) {
					return n;
				} else if (n.getName().equals(name)) {
					return n;
				}
				result = n;
			}
		}
		return result;
	}	
	
	/**
	 * Returns the first subtype-2 root in list order. If there is none and exactly one subtype-0
	 * root exists, that root is changed to subtype 2, saved and returned. Otherwise it gives null
	 * and the caller creates a new root. For example, subtypes [0, 5] promote the 0 folder, while
	 * [0, 0] give null.
	 */
	private Folder getBestRootNode(List<Folder> qq){
		Folder result = null;
		Folder subType0 = null;
		
		int subType0Count = 0;
		for(int i = 0; i < qq.size();++i){
			result = qq.get(i);
			switch ( result.getSubtype()){
				case 0: subType0 = result; ++subType0Count; break;
				case 2: return result;  // we found a good case - return it.
			}		
		}
		
		if ( (subType0 != null) && (subType0Count == 1)){
			log.warn("Coerce Root Node ST0=>ST2");
			subType0.setSubtype(2);
			session.save(subType0);
			return subType0;
		}
		
		return null;
	}
}
