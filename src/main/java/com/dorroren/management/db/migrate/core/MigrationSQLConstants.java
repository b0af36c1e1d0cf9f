/*
 * Holds the SQL text for copying rows from the old tables into the new t_-prefixed tables. Most
 * target tables get a count query, a select over the old table with a {} placeholder, a resume
 * fragment whose own {} takes an id range, and one or more insert statements. RangeCursor fills
 * the fragment with a range, puts it in place of the select's {} with replaceFirst, and swaps in
 * the Oracle select for documents and datastore references. Insert variants differ only in how the
 * row id is supplied: bound by the caller, from nextval('hibernate_sequence'), or from
 * HIBERNATE_SEQUENCE.NEXTVAL.
 */
package com.dorroren.management.db.migrate.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The three public lists at the end are parallel and read by position: RangeCursor finds a table's
 * index in newTables and takes oldIdColumns at that index, so t_message at index 1 ranges on
 * "Email.node_id" and t_message_recipients at index 6 on "t_recipients.email_id". A name missing
 * from newTables gives index -1, and the lookup then throws IndexOutOfBoundsException.
 */
public class MigrationSQLConstants {
	/**
	 * Starts with a space and names an index and its table, so it can be appended to other SQL
	 * text; unlike most entries it has no placeholder.
	 */
	static final String RECIPIENT_INDEX_CHECK = " idx_rMail_uuid_r ON t_recipient";

	// t_folder
	static final String OLD_FOLDER_COUNT = "Select count(node_id) from Node where type =1";
	/**
	 * The {} sits between where and the type filter, so its resume fragment must end with "and";
	 * filled with the range "0 and node_id<5000" it reads "where node_id > 0 and node_id<5000 and
	 * type =1".
	 */
	static final String OLD_FOLDER_SELECT = "Select node_id, parent_id, uuid, name, subtype from Node where {} type =1";
	/**
	 * The leading space lets this suffix be appended straight after the select; the other _ORDER
	 * constants follow the same pattern.
	 */
	static final String OLD_FOLDER_SELECT_ORDER = " order by node_id asc";

	/**
	 * The {} receives the whole range text, which supplies the lower bound, the second condition
	 * on the id column and its upper bound.
	 */
	static final String OLD_FOLDER_RESUME = "node_id > {} and";
	/**
	 * Five placeholders, bound by position in the column order listed.
	 */
	static final String NEW_FOLDER_INSERT = "INSERT INTO t_folder (folder_id, parent_id, uuid_mapping_id, f_name, f_subtype) VALUES (?,?,?,?,?)";

	// t_document
	static final String OLD_DOCUMENT_COUNT = "Select count(doc_id) from Document";
	/**
	 * Here the {} stands for the whole where clause, so the resume fragment starts with "where";
	 * with an empty fragment the select reads every document.
	 */
	static final String OLD_DOCUMENT_SELECT = "Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date from Document {}";
	static final String OLD_DOCUMENT_SELECT_ORDER = " order by doc_id asc";
	/**
	 * Identical to the plain document select except that the date column is read as f_date.
	 */
	static final String OLD_DOCUMENT_SELECT_ORACLE = "Select doc_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date from Document {}";
	/**
	 * Filled with "0 and doc_id<5000" this becomes "where doc_id > 0 and doc_id<5000".
	 */
	static final String OLD_DOCUMENT_RESUME = "where doc_id > {}";
	static final String NEW_DOCUMENT_INSERT = "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, date, f_state, f_referenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Eleven columns and eleven placeholders; it differs from the plain insert only in writing
	 * f_date instead of date.
	 */
	static final String NEW_DOCUMENT_INSERT_ORACLE = "INSERT INTO t_document (document_id, hash, tagID, storeType, serverID, compressionMethod, encryptionMethod, hashMethod, f_date, f_state, f_referenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

	// t_dsref
	static final String OLD_DATASTORE_SELECT_ORDER = " order by doc_id asc";
	/**
	 * The subquery takes the largest attachment size for each document; because this select
	 * already ends with its own order by, the {} range has to stay before it.
	 */
	static final String OLD_DATASTORE_SELECT = "Select hash, tagID, date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id), doc_id from Document {} order by doc_id asc";
	static final String OLD_DATASTORE_SELECT_ORACLE = "Select hash, tagID, f_date, (select max(f_size) from attachment where attachment.document_id = Document.doc_id),doc_id from Document {} order by doc_id asc";
	static final String OLD_DATASTORE_RESUME = "where doc_id > {}";
	/**
	 * Lists no ds_reference_id; the PG and Oracle variants fill that column from the sequence
	 * while keeping the same seven placeholders.
	 */
	static final String NEW_DATASTORE_INSERT = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id) VALUES (?,?,?,?,?,?,?)";
	// use native id generation for oracle sequence
	static final String NEW_DATATSTORE_INSERT_ORACLE = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES (?,?,?,?,?,?,?,HIBERNATE_SEQUENCE.NEXTVAL)";
	/**
	 * The sequence call sits last, matching ds_reference_id as the last column.
	 */
	static final String NEW_DATATSTORE_INSERT_PG = "INSERT INTO t_dsref (f_hash, f_ext, f_date, f_size, f_usage, f_state, entity_id, ds_reference_id) VALUES (?,?,?,?,?,?,?,nextval('hibernate_sequence'))";

	// t_message
	static final String OLD_EMAIL_COUNT = "Select count(node_id) from Email";
	/**
	 * Joins each Email row to its Node row on node_id and reads 19 columns; the shared column name
	 * is why the range qualifies it as Email.node_id.
	 */
	static final String OLD_EMAIL_SELECT = "Select Email.node_id, Node.parent_id, Node.uuid, Node.deleted, Email.f_read, Email.indexed, Email.msgid, Email.subject, Node.subtype, Email.boxType, Email.senderDisplay, Email.sender, Email.created, Email.delivered, Email.f_beg, Email.f_done, Email.attachmentCount, Email.stored, Email.expire from Email inner join Node ON Email.node_id = Node.node_id {}";
	static final String OLD_EMAIL_SELECT_ORDER = " order by Email.node_id asc";
	/**
	 * Qualified with the table name because both joined tables have a node_id column.
	 */
	static final String OLD_EMAIL_RESUME = "where Email.node_id > {}";
	/**
	 * Twenty-one columns and twenty-one placeholders, bound by position.
	 */
	static final String NEW_MESSAGE_INSERT = "INSERT INTO t_message (message_id, folder_id, parent_id, uuid_mapping_id, f_state, f_indexed, message_natural_id,message_natural_idH, f_subject, f_subtype, f_boxType, f_senderDisplay, f_sender, f_created, f_delivered, f_beg, f_done, f_stored, f_expire, f_relevantDate,msgversion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	// t_message_attachments
	static final String OLD_ATTACHMENT_COUNT = "Select count(email_id) from attachment";
	/**
	 * Ranged by email_id; RangeCursor also caps document_id at the highest document id it got for
	 * this step.
	 */
	static final String OLD_ATTACHMENT_SELECT = "Select document_id, email_id, name, contentID, majorContentType, minorContentType, f_size from attachment {}";
	static final String OLD_ATTACHMENT_SELECT_ORDER = " order by email_id asc";
	static final String OLD_ATTACHMENT_RESUME = "where email_id > {}";
	static final String NEW_MESSAGE_ATTACHMENT_INSERT = "INSERT INTO t_message_attachments (document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The PG and Oracle variants prepend the id from the sequence, so they take the same ten
	 * placeholders as the plain insert.
	 */
	static final String NEW_MESSAGE_ATTACHMENT_INSERT_PG = "INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (nextval('hibernate_sequence'),?,?,?,?,?,?,?,?,?,?)";
	static final String NEW_MESSAGE_ATTACHMENT_INSERT_ORACLE = "INSERT INTO t_message_attachments (message_attachment_id, document_id, message_id, f_name, contentID, majorContentType, minorContentType, f_size,f_charset,f_personal,f_date) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Deletes the attachment rows of one document once a document id replaces {}.
	 */
	static final String NEW_MESSAGE_ATTACHMENT_CLEAR = "DELETE from t_message_attachments where document_id = {}";

	// t_message_properties
	static final String OLD_MESSAGE_PROPERTY_COUNT = "Select count(email_id) from t_msg_properties";
	/**
	 * Rows are ordered by the property's own id while the range runs over email_id.
	 */
	static final String OLD_MESSAGE_PROPERTY_SELECT = "Select id, email_id, name, value, f_type, f_order from t_msg_properties {}";
	static final String OLD_MESSAGE_PROPERTY_SELECT_ORDER = " order by id asc";
	static final String OLD_MESSAGE_PROPERTY_RESUME = "where email_id > {}";
	// use native id generation for oracle sequence
	static final String NEW_MESSAGE_PROPERTY_INSERT = "INSERT INTO t_message_properties (message_id, value_id, name_id, f_type, f_order  ) VALUES (?,?,?,?,?)";
	/**
	 * Placeholder order matches the plain insert: message, value, name, type, order.
	 */
	static final String NEW_MESSAGE_PROPERTY_INSERT_PG = "INSERT INTO t_message_properties (message_property_id, message_id, value_id, name_id, f_type, f_order  ) VALUES (nextval('hibernate_sequence'),?,?,?,?,?)";
	static final String NEW_MESSAGE_PROPERTY_INSERT_ORACLE = "INSERT INTO t_message_properties (message_property_id, message_id, value_id, name_id, f_type, f_order  ) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?)";

	// t_message_properties_sender
	static final String OLD_SENDER_UUID_COUNT = "Select count(email_id) from t_recipients where f_type = 200"; // 200
																												// SENDER
																												// UUID
																												// TYPE
	static final String OLD_SENDER_UUID_SELECT = "Select email_id, recipientDisplay, f_type, recipient_id from t_recipients where {} f_type = 200"; // 200
																																					// SENDER
																																					// UUID
																																					// TYPE
	static final String OLD_SENDER_UUID_SELECT_ORDER = " order by email_id asc";
	/**
	 * Like the folder fragment it ends with "and", because the select's {} comes before the f_type
	 * filter.
	 */
	static final String OLD_SENDER_UUID_RESUME = "email_id > {} and";
	// use native id generation for oracle sequence
	static final String NEW_SENDER_UUID_INSERT = "INSERT INTO t_message_properties (message_id, name_id, value_id, f_type, f_order  ) VALUES (?,?,?,?,?)";
	/**
	 * Unlike the message property inserts, name_id is the second placeholder and value_id the
	 * third, so values must be bound in this order.
	 */
	static final String NEW_SENDER_UUID_INSERT_PG = "INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (nextval('hibernate_sequence'),?,?,?,?,?)";
	static final String NEW_SENDER_UUID_INSERT_ORACLE = "INSERT INTO t_message_properties (message_property_id, message_id, name_id, value_id, f_type, f_order  ) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?,?,?)";

	// t_message_recipients
	static final String OLD_MESSAGE_RECIPIENT_COUNT = "Select count(email_id) from t_recipients where f_type != 200 and f_type != 100 and f_type != 101 and f_type != 102";
	/**
	 * The left join yields one row per matching recipient property, or one row with a null value
	 * when there is none. Types 200 and 100 to 102 are excluded, and the sender and deprecated
	 * selects take exactly those, so the three selects cover disjoint sets of f_type values.
	 */
	static final String OLD_MESSAGE_RECIPIENT_SELECT = "Select t_recipients.email_id, t_recipients.recipientMail, t_recipients.recipientDisplay, t_recp_properties.value, t_recipients.f_type, t_recipients.recipient_id from t_recipients left join t_recp_properties on t_recipients.recipient_id = t_recp_properties.recip_id where {} t_recipients.f_type != 200 and t_recipients.f_type != 100 and t_recipients.f_type != 101 and t_recipients.f_type != 102";
	/**
	 * Ordered by recipient_id although the range runs over email_id.
	 */
	static final String OLD_MESSAGE_RECIPIENT_SELECT_ORDER = " order by t_recipients.recipient_id asc";
	/**
	 * Qualified with the table name because the join also brings in t_recp_properties.
	 */
	static final String OLD_MESSAGE_RECIPIENT_RESUME = "t_recipients.email_id > {} and";
	// use native id generation for oracle sequence
	static final String NEW_MESSAGE_RECIPIENT_INSERT = "INSERT INTO t_message_recipients (message_id, recipient_id, f_type) VALUES (?,?,?)";
	/**
	 * Same three placeholders as the plain insert; only the id comes from the sequence.
	 */
	static final String NEW_MESSAGE_RECIPIENT_INSERT_PG = "INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type) VALUES (nextval('hibernate_sequence'),?,?,?)";
	static final String NEW_MESSAGE_RECIPIENT_INSERT_ORACLE = "INSERT INTO t_message_recipients (message_recipient_id, message_id, recipient_id, f_type) VALUES (HIBERNATE_SEQUENCE.NEXTVAL,?,?,?)";

	/**
	 * Indexes recip_id, the column the recipient select joins t_recp_properties on.
	 */
	static final String OLD_RECIPIENT_PROPERTY_INDEX = "CREATE INDEX i_n_recip_p ON t_recp_properties(recip_id)";

	/**
	 * Has no where clause, so every folder row is removed.
	 */
	static final String NEW_FOLDER_CLEAR = "delete from t_folder";
	/**
	 * Each disable statement has an enable partner for the same constraint name, on T_FOLDER here
	 * and on T_MESSAGE below.
	 */
	static final String DISABLE_CONTRAINT_FK_FOLDER = "alter table T_FOLDER disable constraint FK_PARENT_ID_F";
	static final String ENABLE_CONTRAINT_FK_FOLDER = "alter table T_FOLDER enable constraint FK_PARENT_ID_F";
	static final String DISABLE_CONTRAINT_FK_MESSAGE = "alter table T_MESSAGE disable constraint FK_MESSAGE_ID_M";
	static final String ENABLE_CONTRAINT_FK_MESSAGE = "alter table T_MESSAGE enable constraint FK_MESSAGE_ID_M";

	/**
	 * The order by is already part of this select, so {} must be empty or a condition ending in
	 * "and".
	 */
	static final String DEPRECATED_UUID_SELECT = "Select recipient_id,recipientMail, recipientDisplay from t_recipients where {} f_type between 100 and 102 order by recipient_id asc";

	// ******************************************************************************
	// Class Members
	// ******************************************************************************

	// This table contains the id column names AS THEY ARE IN THE OLD DATABASE
	public static final List<String> oldIdColumns = Collections.unmodifiableList(Arrays.asList("node_id", "Email.node_id", "doc_id", "doc_id", "email_id", "email_id", "t_recipients.email_id", "email_id"));

	// This table contains the new TABLE names as they are in the NEW
	// DATABASE
	// NOTE: changes to this must be reflected in oldIdColumns and newIdColumns
	public static final List<String> newTables = Collections.unmodifiableList(Arrays.asList("t_folder", "t_message", "t_document", "t_dsref", "t_message_attachments", "t_message_properties", "t_message_recipients", "t_message_properties_sender_uuid"));

	// This table contains the id column names AS THEY ARE IN THE NEW
	// DATABASE
	public static final List<String> newIdColumns = Collections.unmodifiableList(Arrays.asList("folder_id", "message_id", "document_id", "document_id", "message_id", "message_id", "message_id", "message_id"));

}
