package com.dorroren.cfg.model.enumerator;

/**
 * What an index handler entry (HandlerIndex.type, stored as the ordinal) matches:
 * 0 a file extension, 1 a MIME type, as in the pre-2.0 t_Index.f_Type column.
 */
public enum HandlerType {
	/**
	 * The order fixes the stored ordinals, so append new kinds only at the end.
	 */
	FILE_EXTENSION,
	MIME_TYPE;
}
