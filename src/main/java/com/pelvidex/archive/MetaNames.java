package com.pelvidex.archive;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Names and type lists shared between the workers' metadata and the message store. A type is stored as its
 * index in the list, so the lists only ever grow at the end.
 */
public class MetaNames {

	/**
	 * Compiled once so callers can split on '@' and ':' without compiling a pattern on each call.
	 */
	public static final Pattern AT_SEP = Pattern.compile("@");
	public static final Pattern COLON_SEP = Pattern.compile(":");

	/** Item types (Message.subtype). */
	public static final List<String> itemTypeConstants = Collections.unmodifiableList(Arrays.asList(
			"Unknown", "Mail", "Appointment", "Task", "Note", "PhoneMessage", "PhoneCall", "SMS", "IM",
			"Contact", "Group", "Dummy", "Fax", "Voicemail", "Tweet", "Facebook", "Document", "BBM"));

	/**
	 * Each constant is an index into itemTypeConstants: 1 "Mail", 10 "Group", 11 "Dummy", 14
	 * "Tweet". Reordering the list breaks them and the stored values.
	 */
	public static final int SUBTYPE_MAIL = 1;
	public static final int GROUP_ITEM = 10;
	public static final int DUMMY_ITEM = 11;
	public static final int TWEET_ITEM = 14;

	/** Box types (Message.boxType). */
	public static final List<String> messageBoxTypeConstants = Collections.unmodifiableList(Arrays.asList(
			"Incoming", "Outgoing", "Draft", "Personal"));

	/**
	 * Index 1 of messageBoxTypeConstants, "Outgoing".
	 */
	public static final int BOXTYPE_SENT = 1;

	/** Folder types (Folder.subtype). */
	public static final List<String> folderTypeConstants = Collections.unmodifiableList(Arrays.asList(
			"Normal", "Root", "Mailbox", "Cabinet", "Calendar", "CheckList", "Contacts", "Documents", "Draft",
			"SentItems", "Trash", "Junk", "Unknown"));

	/**
	 * Indexes into folderTypeConstants: 0 is "Normal" and 12 is "Unknown", the last entry. A new
	 * type goes after index 12.
	 */
	public static final int SUBTYPE_FOLDER_NORMAL = 0;
	public static final int SUBTYPE_FOLDER_UNKNOWN = 12;

	/** Recipient types, the number before the first ':' of each recipient. */
	public static final List<String> addressTargetTypeConstants = Collections.unmodifiableList(Arrays.asList(
			"To", "CC", "BC"));
}
