package com.dorroren.dao.social;

import com.dorroren.utils.StringUtils;

/**
 * A mailbox/user uuid, stored once (t_uuid_mapping) and referenced by id from folders, messages,
 * recipients and tags. " " stands for "no uuid".
 */
public class UUIDMapping {

	private long uuidMappingID;
	private String uuid;

	public long getUuidMappingID() {
		return uuidMappingID;
	}

	public void setUuidMappingID(long uuidMappingID) {
		this.uuidMappingID = uuidMappingID;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		// Limited to 255 characters. The " " placeholder for no uuid is a real stored value, not
		// null.
		this.uuid = StringUtils.enforceLimit(uuid, 255);
	}

	@Override
	public String toString() {
		return "UUIDMapping [" + uuidMappingID + "=" + uuid + "]";
	}
}
