/*
 * Lists messages through a caller-supplied Hibernate session in two ways: a paged browse of one
 * mapping's folder within a date range, and a fetch of messages whose ids arrive as a
 * comma-separated string. Both sort newest relevantDate first, break ties by id, and strip
 * duplicate root entities from the result.
 */
package com.dorroren.message.dao;

import com.dorroren.caching.UUIDCache;
import com.dorroren.dao.RTNID;
import com.dorroren.dao.RTNMessage;
import com.dorroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class BrowseQuickSearchDao {
	private final static String QUICK_SEARCH_PART2 = ") order by relevantDate desc,id desc";
	private final static String QUICK_SEARCH_PART1 = "from Message where message_id in (";
	private final static String BROWSE_BY_UUID_DATE_PARENTFOLDER = "select m from Message m where m.UUIDMapping=:uid and m.parentFolder is :folder and m.relevantDate >= :lowbound and m.relevantDate <= :upbound order by m.relevantDate desc,m.id desc";
	
	private final Session session;
	public BrowseQuickSearchDao(Session session) {
		this.session = session;
	}

	public List<RTNMessage> browseByUUIDDateAndParentFolder(String internalUUID, RTNID parentFolder, long dateBeginSeconds, long dateEndSeconds,
			int offSet, int maximumResultsToReturn) {
		Query q = null;

		q = session.createQuery(BROWSE_BY_UUID_DATE_PARENTFOLDER).setReadOnly(true);
		q.setLong("lowbound", dateBeginSeconds);
		q.setLong("upbound", dateEndSeconds);
		// internalUUID is resolved through UUIDCache to its mapping id. The folder id is parsed
		// with -1 as the fallback.
		q.setLong("uid", UUIDCache.getOrFetchOrCreateUUIDMapping(internalUUID, (short) 0, session).getUuidMappingID());
		q.setLong("folder", StringUtils.stringToLong(parentFolder.getId() + "", -1L));
		
		q.setFirstResult(offSet);
		q.setMaxResults(maximumResultsToReturn);

		// Duplicates are removed after paging, so a page can hold fewer than
		// maximumResultsToReturn entries.
		List<RTNMessage> list_q = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list()); 

		return list_q;
	}

	public List<RTNMessage> quickSearchUsingSearchResults(String inSet, int maximumResultsToReturn) {

		// Blank parts are skipped, so "12, ,34," yields ids 12 and 34. A non-numeric part makes
		// Long.valueOf throw NumberFormatException.
		if (StringUtils.isEmpty(inSet) || inSet.equals(","))
			return new ArrayList<RTNMessage>();
		List<Long> ids = new ArrayList<Long>();
		for (String part : inSet.split(",")) {
			String id = part.trim();
			if (id.length() > 0)
				ids.add(Long.valueOf(id));
		}
		if (ids.isEmpty())
			return new ArrayList<RTNMessage>();
		Query q = null;
		String hibQuery = null;
		hibQuery = QUICK_SEARCH_PART1 + ":ids" + QUICK_SEARCH_PART2;

		q = session.createQuery(hibQuery).setReadOnly(true);
		// Ids are bound as a parameter list, not spliced into the text.
		q.setParameterList("ids", ids);
		q.setFirstResult(0);
		
		q.setMaxResults(maximumResultsToReturn);
		List<RTNMessage> list_q = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list()); 
		return list_q;
	}

}
