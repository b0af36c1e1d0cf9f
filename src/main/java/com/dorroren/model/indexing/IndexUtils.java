/*
 * Stateless static helpers for indexing. Each method derives a label, map, ordering or flag from
 * its input and returns it without touching shared state. The hold and indexability methods branch
 * on the concrete message class, so only Email, Node and Message are acted on.
 */
package com.dorroren.model.indexing;

import com.dorroren.dao.Email;
import com.dorroren.dao.Node;
import com.dorroren.dao.RTNAttachment;
import com.dorroren.dao.RTNMessage;
import com.dorroren.dao.social.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class IndexUtils {

	public final static Pattern COMMA_SEP = Pattern.compile(",");
	public static final String BODYTEXT_PLAIN = "bodytext/plain";
	public static final String BODYTEXT_HTML = "bodytext/html";

	public static String fileSizeToString(final long fileSize) {
		// Buckets step by a factor of ten from 102400 bytes. For example, 500000 falls in [102400,
		// 1024000) and yields medium, while any negative size yields small.
		if (fileSize < 102400l) {
			return "small";
		} else if (fileSize >= 102400l && fileSize < 1024000l) {
			return "medium";
		} else if (fileSize >= 1024000l && fileSize < 10240000l) {
			return "large";
		} else if (fileSize >= 10240000l && fileSize < 102400000l) {
			return "vlarge";
		} else if (fileSize >= 102400000l) {
			return "huge";
		}
		return null;
	}

	public static String getExtension(final String filename) {
		String ext = null;
		if (filename != null && filename.length() > 0) {
			// Uses the last dot, so archive.tar.gz gives gz. Null, empty or dotless names give
			// null.
			final int indexOfDot = filename.lastIndexOf(".");
			if (indexOfDot == -1) {
				return null;
			}
			ext = filename.substring(indexOfDot + 1);
		}
		return ext;
	}

	/**
	 * A positive v1 is overwritten by mask. A non-positive v1 that shares a bit with mask (by
	 * absolute value) is kept; otherwise mask is added to it. Examples: v1=-2, mask=4 gives 2&4=0,
	 * so the result is 4+(-2)=2. v1=-4, mask=4 is kept as -4. v1=0 gives mask.
	 */
	public static short maskIndexedValue(final short v1, final short mask) {
		short result = v1;
		if (v1 > 0) {
			result = mask;
		} else if ((Math.abs(v1) & Math.abs(mask)) != 0) {
			// mask value exists already
		} else {
			result = (short) (mask + v1);
		}
		return result;
	}

	public static HashMap<String, String> convertFlagsToHashMap(String value) {
		HashMap<String, String> statusFlags = new HashMap<String, String>();
		statusFlags.put("status_read", "0");
		statusFlags.put("status_accepted", "0");
		statusFlags.put("status_private", "0");
		statusFlags.put("status_opened", "0");
		statusFlags.put("status_completed", "0");
		statusFlags.put("status_forwarded", "0");
		statusFlags.put("status_delegated", "0");
		statusFlags.put("status_deleted", "0");
		statusFlags.put("status_replied", "0");
		// Tokens are not trimmed or checked. For example, "read, x" sets status_read and adds a
		// new key "status_ x". Unknown tokens add keys beyond the nine defaults.
		if (value != null) {
			String[] myArray = COMMA_SEP.split(value);
			for (int i = 0; i < myArray.length; i++) {
				statusFlags.put("status_" + myArray[i], "1");
			}
		}
		return statusFlags;
	}

	public static List<RTNAttachment> getGroupedAttachments(
			Set<RTNAttachment> atts) {
		return getGroupedAttachments(atts, false);
	}

	/**
	 * Output order is the plain body, then the HTML body, then content-ID attachments, then the
	 * rest. Each of the last two groups is sorted using its first element as the Comparator. If
	 * several attachments share a body type, only the last one seen is kept. Unnamed attachments
	 * skip both the body checks and the mime.822 skip.
	 */
	public static List<RTNAttachment> getGroupedAttachments(
			Set<RTNAttachment> atts, boolean skipMIME822) {
		RTNAttachment bodyText = null;
		RTNAttachment bodyHTML = null;
		List<RTNAttachment> itemsWithCID = new ArrayList<RTNAttachment>();
		List<RTNAttachment> allOthers = new ArrayList<RTNAttachment>();

		List<RTNAttachment> result = new ArrayList<RTNAttachment>();
		if (atts != null && atts.size() != 0) {
			Iterator<RTNAttachment> turnip = atts.iterator();
			while (turnip.hasNext()) {
				RTNAttachment a = turnip.next();
				String filename = a.getName();
				if (filename != null) {
					if (skipMIME822) {
						if (filename.equalsIgnoreCase("mime.822")) {
							continue;
						}
					}
					String fullCT = a.getMajorContentType() + "/"
							+ a.getMinorContentType();
					if (fullCT.equals(BODYTEXT_PLAIN)) {
						bodyText = a;
						continue;
					} else if (skipMIME822 && "bodytext/internet".equals(fullCT)) {
						continue;
					} else if (fullCT.equals(BODYTEXT_HTML)) {
						bodyHTML = a;
						continue;
					}

				}
				String cid = a.getContentID();
				if (cid != null) {
					cid = cid.trim();
					if (cid.length() > 0) {
						itemsWithCID.add(a);
						continue;
					}
				}
				allOthers.add(a);
			}

			if (bodyText != null) {
				result.add(bodyText);
			}
			if (bodyHTML != null) {
				result.add(bodyHTML);
			}
			if (itemsWithCID.size() > 0) {
				Collections.sort(itemsWithCID, itemsWithCID.get(0));
				result.addAll(itemsWithCID);
			}
			if (allOthers.size() > 0) {
				Collections.sort(allOthers, allOthers.get(0));
				result.addAll(allOthers);
			}
		}
		return result;
	}

	/**
	 * Email uses its node's deleted flag and Node uses its own, so for those types deletion and
	 * hold are one flag. Message has a separate hold flag, and any other type reports false.
	 */
	public static boolean isLitigationHeld(RTNMessage email) {
		if (email instanceof Email) {
			if (((Email) email).getNode().isDeleted()) {
				return true;
			}
		}
		if (email instanceof Node) {
			if (((Node) email).isDeleted()) {
				return true;
			}
		}

		if (email instanceof Message) {
			if (((Message) email).isLitigationHold()) {
				return true;
			}
		}

		return false;
	}

	public static void setLitigationHold(RTNMessage email, boolean apply) {
		// Only the first matching type is updated. Other RTNMessage types are left unchanged
		// without error.
		if (email instanceof Email) {
			((Email) email).getNode().setDeleted(apply);
		} else if (email instanceof Node) {
			((Node) email).setDeleted(apply);
		} else if (email instanceof Message) {
			((Message) email).setLitigationHold(apply);
		}
	}

	/**
	 * Only non-deleted social messages that are not flagged as unindexable
	 * and not of subtype 30 or 31 are indexable.
	 */
	public static boolean indexable(RTNMessage email) {
		if (email.getIndexed() == -256) {
			return false;
		}
		if (email.getSubtype() == 30) {
			return false;
		}
		if (email.getSubtype() == 31) {
			return false;
		}
		if (email instanceof Message) {
			if (((Message) email).isDeleted()) {
				return false;
			}
			return true;
		}
		return false;
	}

	public static String canonicalizephoneNumber(final String phoneNumber) {
		if (phoneNumber == null) {
			return "";
		}
		StringBuilder s = new StringBuilder(phoneNumber.length());
		char[] c = phoneNumber.toCharArray();
		// Keeps every character Character.isDigit accepts and turns a lowercase x into " x". For
		// example, "+1 (555) 123-4567 x89" becomes "15551234567 x89". An uppercase X is dropped.
		for (char d : c) {
			if (Character.isDigit(d)) {
				s.append(d);
			}
			if (d == 'x') {
				s.append(' ');
				s.append('x');
			}
		}
		return s.toString();
	}
}
