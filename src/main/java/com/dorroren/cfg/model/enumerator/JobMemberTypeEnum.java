package com.dorroren.cfg.model.enumerator;

/**
 * The configuration items a job refers to (JobDaoImpl.getAssociatedJobsByMemberType).
 */
public enum JobMemberTypeEnum {
	/**
	 * Names are uppercase, so Enum.valueOf matches only the exact uppercase text.
	 */
	PROFILE,
	SCHEDULE,
	WORKER;
}
