package com.dorroren.cfg.model.enumerator;

/**
 * Kind of a user's or group's UID. The ordinal is stored as UserUID/GroupUID.uidType
 * (primary = 0 and proxy = 2, as UserUIDDaoImpl queries them).
 */
public enum UIDTypes {
	/**
	 * Reordering changes the meaning of stored ordinals, so add new kinds at the end.
	 */
	primary,
	secondary,
	proxy,
	confidentialUser,
	confidentialGroup;
}
