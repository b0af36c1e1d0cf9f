// Local replacement for the OpenText EasyLAPI library (com.opentext.ll), for development and tests only.
package com.opentext.ll;

/** Looks up the personal e-mail volume of a user. */
public class PersonalEMailVolume
{
	private final EasyLAPI lapi;

	public PersonalEMailVolume(EasyLAPI lapi)
	{
		this.lapi = lapi;
	}

	public int getPersonalEMailVolumeID(String user)
	{
		return LLEmail.getPersonalEmailVolumeID(lapi, user);
	}
}
