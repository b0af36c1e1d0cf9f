/*
 * Names the migration steps and gives their display text. stepArray holds ten labels whose
 * positions match the ordinals of the first ten MigrationSteps constants, from drop at 0 to index
 * at 9; completed, at ordinal 10, has no label.
 */
package com.dorroren.management.db.migrate.core;

public class MigrationProgressConstants {
	
	/** Display text for each migration step **/
	private static final String step1 = "Preparing for migration";
	private static final String step2 = "Folders";
	private static final String step3 = "Messages";
	private static final String step4 = "Documents";
	private static final String step5 = "Datastore";
	private static final String step6 = "Message Attachments";
	private static final String step7 = "Message Properties";
	private static final String step8 = "Message Recipients";
	private static final String step9 = "Sender UUIDs";
	private static final String step10 = "Rebuilding indexes";
	
	public static final String[] stepArray = new String[]{ step1, step2, step3, step4, step5, step6, step7, step8, step9, step10 };
	
	/**
	 * Ordinals index the per-step arrays in LoggingMigrationBridge, so adding or reordering
	 * constants shifts those slots.
	 */
	public enum MigrationSteps
	{
		drop,
		t_folder,
		t_message,
		t_document,
		t_dsref,
		t_message_attachments,
		t_message_properties,
		t_message_recipients,
		t_message_properties_sender_uuid,
		index,
		completed;
		
	}
}
