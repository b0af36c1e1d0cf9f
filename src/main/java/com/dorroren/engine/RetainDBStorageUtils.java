/*
 * Static helpers that turn an item's metadata Properties into numeric types, a folder-path year
 * and the dates of a stored message, plus a folder rename saved through a Hibernate session. Type
 * strings are resolved by their position in a MetaNames constants list, with an older numeric key
 * as a fallback. Dates are handled as seconds since the epoch, and each relevant date set in
 * populateItemSpecificDates is passed through fixRelevantDate so a negative value does not remain.
 */
package com.dorroren.engine;

import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Folder;
import com.dorroren.dao.social.Message;
import com.dorroren.ews.ExchangeToGWTypeUtil;
import com.dorroren.utils.DMS;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.hibernate.Session;

public class RetainDBStorageUtils {

	private final static MNLogger log = MNLoggerImpl.getMNLogger(RetainDBStorageUtils.class);

	
	public static int getBoxTypeAsInt(Properties meta) {
		return getMetaTypeAsInt(meta, MetaNames.messageBoxTypeConstants, "boxTypeString", "boxType", MetaNames.BOXTYPE_SENT);
	}

	public static boolean eligibleForTypeQuery(int subtype) {
		// Accepts exactly the subtypes 1, 5, 6, 7, 8, 12, 13, 14, 15 and 17; every other value,
		// including 0 and negatives, returns false.
		return (subtype < 18 && (subtype == 1 || subtype == 5 || subtype == 6 || subtype == 7 || subtype == 8 || subtype == 12 || subtype == 13 || subtype == 14 || subtype == 15)) || subtype == 17;
	}
	
	public static int addYearToFolderPath(Properties meta) {
		int year = -1;
		// "delivered" is in seconds
		long delivered = StringUtils.stringToLong(meta.getProperty("delivered"), -1);
		if (delivered > -1) {
			Calendar c = Calendar.getInstance();
			// Seconds are scaled to milliseconds, and the year is read in the JVM's default time
			// zone.
			c.setTimeInMillis(delivered * 1000);
			year = c.get(Calendar.YEAR);
			// Bounds are inclusive; a delivered value of 0 falls in 1969 or 1970 depending on the
			// zone, which is below 1980, so -1 is returned.
			if (year > 2035 || year < 1980) { // implausible year
				return -1;
			}
		}
		return year;
	}

	/*
	 *  This is a method to clean up the Home Folder Name,
	 *  used when we start with old bad names in the DB.
	 */
	public static void correctName (Folder folder, Session session, String newName) {

		// The folder is saved only when the name differs and the new name fits in 255 characters;
		// a longer name is not applied.
		boolean dirtyNode = false;
		if (!folder.getName().equals(newName)) {
			if (newName.length() <= 255) {
				folder.setName(newName);
				dirtyNode = true;
			}
			if (log.isDebugEnabled()) {
				log.debug ("Updating Home Folder to "+newName);
			}
		}
		if (dirtyNode) {
			session.save(folder);
		}
	}
	
	/**
	 * The descriptive key wins whenever it has a value, and its index in cList becomes the type,
	 * so a string at index 3 returns 3. Only when that key is empty is the numeric legacy key
	 * parsed, and desperationFallback covers both an unlisted string and an unparsable legacy
	 * value.
	 */
	public static int getMetaTypeAsInt(Properties meta, List<String> cList, String metaKeyWithString, String metaKeyWithoutString, int desperationFallback) {
		String value = meta.getProperty(metaKeyWithString); 
		if (Service.hasLength(value)) {
			int index = cList.indexOf(value);
			if (index == -1) {
				log.warn("This item has an incorrect Type transferred = "+value+", from a list of "+cList.toString());
				index = desperationFallback;
			}
			return index;
		}
		
		// Legacy form: the numeric type is stored directly under the key
		log.warn("Using legacy form of " + metaKeyWithoutString + " -- worker should be updated. ");
		return StringUtils.stringToInt(meta.getProperty(metaKeyWithoutString), desperationFallback);
	}
	
	public static int getItemTypeAsInt(Properties meta) {
		return getMetaTypeAsInt(meta, MetaNames.itemTypeConstants, "itemTypeString", "itemType", MetaNames.SUBTYPE_MAIL);
	}
	
	public static void populateItemSpecificDates(Properties meta, Message email, int subType) {

		/* Now for item-specific functions. */
		if (subType == 0) {
			return;
		}
		String type = DMS.safeListReturn(MetaNames.itemTypeConstants, ExchangeToGWTypeUtil.collapseExchangeToGWType(subType), 0, "populateDurationBasedItems");

		// Sent items, received items both respond to RelevantDate
		email.setRelevantDate(StringUtils.stringToLong(meta.getProperty("delivered"), StringUtils.stringToLong(meta.getProperty("created"), 0)));
		// Delivered is preferred over created, and created over 0; a negative result is then
		// replaced, so delivered -5 with created 1200 ends as 1200.
		fixRelevantDate(email, email.getRelevantDate(), StringUtils.stringToLong(meta.getProperty("created"), 0));

		// Appointment, PhoneCall and Task take the relevant date from beginDate instead of
		// delivered and also record begin and end, while Note records only begin; running after
		// the general case, they overwrite its value.
		if (type.equals("Appointment") || type.equals("PhoneCall")) {
			email.setRelevantDate(StringUtils.stringToLong(meta.getProperty("beginDate"), StringUtils.stringToLong(meta.getProperty("created"), 0)));
			fixRelevantDate(email, email.getRelevantDate(), StringUtils.stringToLong(meta.getProperty("created"), 0));
			
			email.setBegin(StringUtils.stringToLong(meta.getProperty("beginDate"), 0)); // If this call doesn't matter, it should be 0.
			email.setEnd(StringUtils.stringToLong(meta.getProperty("endDate"), 0)); // If this call doesn't matter, it should be 0.
		}

		if (type.equals("PhoneMessage")) {
		}

		if (type.equals("Note")) {
			email.setRelevantDate(StringUtils.stringToLong(meta.getProperty("beginDate"), StringUtils.stringToLong(meta.getProperty("created"), 0)));
			fixRelevantDate(email, email.getRelevantDate(), StringUtils.stringToLong(meta.getProperty("created"), 0));
			
			email.setBegin(StringUtils.stringToLong(meta.getProperty("beginDate"), 0)); // If this call doesn't matter, it should be 0.
		}

		if (type.equals("Task")) {
			email.setRelevantDate(StringUtils.stringToLong(meta.getProperty("beginDate"), StringUtils.stringToLong(meta.getProperty("created"), 0)));
			fixRelevantDate(email, email.getRelevantDate(), StringUtils.stringToLong(meta.getProperty("created"), 0));
			email.setBegin(StringUtils.stringToLong(meta.getProperty("beginDate"), 0)); // If this call doesn't matter, it should be 0.
			email.setEnd(StringUtils.stringToLong(meta.getProperty("endDate"), 0)); // If this call doesn't matter, it should be 0.
		}
	}

	public static void fixRelevantDate(RTNMessage email, long relevantDateSeconds, long createdDateSeconds) {
		// Zero counts as valid, so only a negative relevant date falls through to created and then
		// to the current time in seconds; relevant -1 with created -1 yields now/1000.
		if (relevantDateSeconds >=0){
			email.setRelevantDate (relevantDateSeconds);
		} else {
			if (createdDateSeconds >= 0) {
				email.setRelevantDate (createdDateSeconds);
			} else {
				log.debug ("Both relevant and created ==0, setting relevant to current.");
				email.setRelevantDate(System.currentTimeMillis()/1000);
			}
		}
	}

}
