package com.dorroren.engine.hcap;

/**
 * Size and count limits and fixed directory names used when building data and metadata paths on
 * the store.
 */
public class HcapConstants {

	// maximum size of a directory or file name in bytes
	public static final int MAX_PATH_ELEMENT_LEN = 1024;
	
	public static final int MAX_FULL_PATH_LEN = 4095;

	public static final int MAX_METADATA_SIZE = 1000000000;

	public static final int MAX_DIRS_PER_NODE = 100000;

	public static final int MAX_OBJS_PER_DIR = 200000;

	public static final String DATA_MNT_POINT = "/fcfs_data";
	
	public static final String METADATA_MNT_POINT = "/fcfs_metadata";
	
	public static final String RESERVED_DIRNAME = ".directory-metadata";

	// characters not allowed in file and directory names
	public static final String ILLEGAL_IN_NAME = "/";

}
