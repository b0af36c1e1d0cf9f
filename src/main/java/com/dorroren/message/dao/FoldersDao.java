/*
 * Lists the folders that belong to one UUID, always with read-only queries. Every method first
 * turns the UUID string into its mapping through UUIDCache and binds that mapping's numeric id, so
 * folders are matched on the mapping key rather than on the string. getRootFolder covers folders
 * with no parent, getFolderList covers one level below a given parent, and getAllFoldersList
 * covers every folder at any depth.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNFolder;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.social.UUIDMapping;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class FoldersDao {

    private final Session session;

    public FoldersDao(Session session) {
        this.session = session;
    }

    private static final String ROOT_FOLDER_BY_UUID = "from Folder"
            + " where UUIDMapping=:uid and parentFolder is null order by id";
    private static final String CHILD_FOLDER_BY_UUID_PARENT = "from Folder"
            + " where UUIDMapping=:uid and parentFolder is :parent order by id";
    /**
     * Sorting by name first and id second keeps the order fixed when two sibling folders share a
     * name.
     */
    private static final String CHILD_FOLDER_BY_UUID_PARENT_SORTBYNAME = "from"
            + " Folder where UUIDMapping=:uid and parentFolder is :parent"
            + " order by name,id";
    private static final String ALL_FOLDERS_BY_UUID = "from Folder"
            + " where UUIDMapping=:uid";

    /**
     * Gets a list of root level folders, sorted by ID.
     */
    public List<RTNFolder> getRootFolder(String internalUUID) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(internalUUID,
                (short) 0, session);
        String hibQuery = ROOT_FOLDER_BY_UUID;
        Query q = session.createQuery(hibQuery).setReadOnly(true);
        q.setLong("uid", uum.getUuidMappingID());
        List<RTNFolder> list = q.list();
        return list;
    }

    /**
     * Gets a list of child level folders based on parent ID. Direct level below
     * specified folder.
     */
    public List<RTNFolder> getFolderList(String internalUUID,
            boolean orderByName, RTNID parentID) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(internalUUID,
                (short) 0, session);
        // orderByName picks between the id-ordered and the name-ordered child query, and both take
        // the same two parameters.
        String hibQuery = orderByName ? CHILD_FOLDER_BY_UUID_PARENT_SORTBYNAME
                : CHILD_FOLDER_BY_UUID_PARENT;

        // A null parent binds -1 instead of a null, while parentless folders are what
        // getRootFolder selects with its is null test. A parent id whose string form is not
        // numeric makes Long.parseLong throw NumberFormatException.
        long hibernateId = parentID == null ? -1L
                : Long.parseLong(parentID.getId().toString());

        Query q = session.createQuery(hibQuery).setReadOnly(true);
        q.setLong("uid", uum.getUuidMappingID());
        q.setLong("parent", hibernateId);
        List<RTNFolder> list = q.list();

        return list;
    }

    /**
     * Fetches a list of all the folders. No ordering is imposed.
     */
    public List<RTNFolder> getAllFoldersList(String internalUUID) {
        UUIDMapping uum = UUIDCache.getOrFetchOrCreateUUIDMapping(internalUUID,
                (short) 0, session);
        Query q = session.createQuery(ALL_FOLDERS_BY_UUID).setReadOnly(true);
        q.setLong("uid", uum.getUuidMappingID());
        List<RTNFolder> list = q.list();
        return list;
    }

}
