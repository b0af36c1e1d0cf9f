/*
 * Helpers for placing mail in Livelink through EasyLAPI. They split Windows-style paths into
 * folder names, find or provision a user's personal e-mail volume, store content as a normal
 * version or through an LEA archive server, and merge metadata into an object's ExtendedData.
 * getBestEMailVolume picks the lookup call from a global setting, creates the user and volume
 * after a failed lookup, and may leave the connection impersonating that user. The FSArchive probe
 * runs once and is cached in a static field.
 */
package com.dorroren.engine.livelink;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.Service;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.opentext.api.FSARCHIVE;
import com.opentext.api.LLValue;
import com.opentext.ll.EasyLAPI;
import com.opentext.ll.EasyLEA;
import com.opentext.ll.LLDoc;
import com.opentext.ll.LLEmail;
import com.opentext.ll.LLObject;
import com.opentext.ll.LLStatusException;
import com.opentext.ll.PersonalEMailVolume;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class LivelinkUtils {

	private static final MNLogger logger = MNLoggerImpl.getMNLogger(LivelinkUtils.class);

	/**
	 * Each ':' becomes a space, the ends are trimmed and leading backslashes are dropped, then the
	 * string is split at each single '\' or '/'. Example: 'C:\Data\Mail' gives {"C ", "Data",
	 * "Mail"}. A blank input gives an empty array, and a doubled separator gives an empty element.
	 */
	public static String[] splitDirPath(String dirPathArg) {
		String[] path = new String[0];

		String dirPath = dirPathArg.replace(':', ' ').trim();
		if (dirPath.length() > 0) {
			while (dirPath.length() > 0 && dirPath.charAt(0) == '\\') {
				dirPath = dirPath.substring(1);
			}
			path = dirPath.split("[\\\\//]|[\\\\//][\\\\//]");
		}

		return path;
	}

	/*
	 * METHODS FOR NORMALIZING VARIOUS LIVELINK VALUES
	 */

	public void fixMimeType(EasyLAPI easyLAPI, int volID, int docID) {
		// Version argument 0 is used both to read the record and to write it back, with only
		// MimeType changed.
		LLValue versionInfo = easyLAPI.getEasyDoc().GetVersionInfo(volID, docID, 0);
		versionInfo.setString("MimeType", "text/plain");
		easyLAPI.getEasyDoc().UpdateVersionInfo(volID, docID, 0, versionInfo);
	}

	/**
	 * The lookup is selected by the exact setting value: null or the LLEmail name uses LLEmail,
	 * two other names use PersonalEMailVolume or EasyLAPI, and anything else throws
	 * RuntimeException.
	 */
	private static int getPersonalEmailVolumeIDUsingConfiguredAPI(EasyLAPI easyLAPI, String user) {
		String api = EngineGlobals.LIVELINK_getPersonalEMailVolumeID_API;
		if (api == null || api.equals("LLEmail.getPersonalEmailVolumeID")) // if not set use default API.
		{
			return LLEmail.getPersonalEmailVolumeID(easyLAPI, user);
		} else if (api.equals("PersonalEMailVolume.getPersonalEMailVolumeID")) {
			return new PersonalEMailVolume(easyLAPI).getPersonalEMailVolumeID(user);
		} else if (api.equals("EasyLAPI.getPersonalVolID")) {
			// getPersonalVolID answers for the impersonated user, so the lookup runs as user and
			// then switches back to easyLAPI.getUser().
			easyLAPI.ImpersonateUser(user);
			logger.trace("ImpersonateUser: " + user);
			int volID = easyLAPI.getPersonalVolID();
			easyLAPI.ImpersonateUser(easyLAPI.getUser());
			logger.trace("ImpersonateUser: " + easyLAPI.getUser());
			return volID;
		} else {
			throw new RuntimeException("unknown livelink.getPersonalEMailVolumeID.API provider. Check your settings.");
		}
	}

	/**
	 * If the lookup throws RuntimeException, this creates the Livelink user and a personal e-mail
	 * volume and looks up again. An LLStatusException during that recovery is logged and the first
	 * exception is rethrown. When FSArchive is absent, the connection is still impersonating user
	 * on return.
	 */
	public static int getBestEMailVolume(EasyLAPI easyLAPI, String user) {
		logger.trace("getPersonalEMailVolID: " + user);
		int volID;
		try {
			volID = getPersonalEmailVolumeIDUsingConfiguredAPI(easyLAPI, user);
		} catch (RuntimeException e) {
			logger.warn("Error accessing user account. Has the corresponding Livelink account " + user + " been created?");
			logger.info("trying to create the user now.");
			try {
				// random printable ASCII password from a secure source
				easyLAPI.CreateUser(user, RandomStringUtils.random(12, 32, 127, false, false, null, new SecureRandom()));
				LLEmail.createPersonalEmailVolume(easyLAPI, user);
				volID = getPersonalEmailVolumeIDUsingConfiguredAPI(easyLAPI, user);
			} catch (LLStatusException llse) {
				logger.error(llse.getMessage(), llse);
				// original exception is probably more descriptive
				throw e;
			}

		}
		logger.debug("getPersonalEMailVolID: " + user + ": " + volID);

		// The first call asks FSARCHIVE for its provider config. Every status except one specific
		// code counts as installed, and that answer is reused afterwards.
		if (isFSArchiveModuleInstalled == null) {
			FSARCHIVE fsArchive = new FSARCHIVE(easyLAPI.lls);
			LLValue objInfo = new LLValue();
			int status = fsArchive.GetProviderConfig(objInfo);
			isFSArchiveModuleInstalled = (status != -2147482648);
		}
		if (isFSArchiveModuleInstalled == false) {
			logger.trace("ImpersonateUser: " + user);
			easyLAPI.ImpersonateUser(user);
		}

		return volID;
	}

	/**
	 * Null until the first probe; shared by all callers.
	 */
	private static Boolean isFSArchiveModuleInstalled = null;

	/**
	 * Returns path minus its first element, e.g. {"C ", "Data", "Mail"} becomes {"Data", "Mail"}.
	 * An empty array throws NegativeArraySizeException.
	 */
	public static String[] mapPathToFolder(String path[]) {
		String folders[];
		boolean createAnEmailFolder = false;
		int diff = 0;
		if (createAnEmailFolder) {
			folders = new String[path.length];
			folders[0] = "EMails";
			diff = 0;
		} else {
			folders = new String[path.length - 1];
			diff = -1;
		}
		for (int i = 1; i < path.length; i++) {
			folders[i + diff] = path[i];
		}
		return folders;
	}

	/*
	 * LIVELINK SPECIFIC CONTENT PROCESSING METHODS
	 */

	public static LLValue processStandardLivelink(EasyLAPI easyLAPI, LLDoc llDoc, InputStream is, boolean isBodyText, int volID, int docID, String verFilename) {
		LLValue fileInfo = new LLValue().setAssocNotSet();
		fileInfo.add("CreatedDate", llDoc.createdDate);
		fileInfo.add("ModifiedDate", llDoc.modifiedDate);
		fileInfo.add("Creator", llDoc.creator);

		long timeStamp = System.currentTimeMillis();
		logger.trace("easyLAPI.CreateVersion: ");

		LLValue createVersion = easyLAPI.CreateVersion(volID, docID, verFilename, is, (int) llDoc.size, fileInfo);

		if (logger.isTraceEnabled()) {
			logger.trace("easyLAPI.CreateVersion: " + (System.currentTimeMillis() - timeStamp));
		}
		return createVersion;
	}

	public static void processLEALivelink(EasyLAPI easyLAPI, LLDoc llDoc, InputStream is, LLConfig llConfig, boolean isBodyText, int volID, int docID, LLValue initialVersionInfo) {
		try {
			// Archive priority: the category's rule when llDoc has a category, then
			// llConfig.leaArchive, then the default rule. Each later choice is used only if the
			// earlier one gave an empty value.
			String leaArchive = llConfig.leaArchive;
			if (Service.hasLength(llDoc.category)) {
				leaArchive = easyLAPI.getLogicalArchiveForCategoryFromRule(llDoc.category);
			}
			if (!Service.hasLength(leaArchive)) {
				leaArchive = llConfig.leaArchive;
			}
			if (!Service.hasLength(leaArchive)) {
				leaArchive = easyLAPI.getLogicalArchiveForDefaultFromRule();
			}

			long timeStamp = System.currentTimeMillis();
			logger.trace("EasyLEA.sendStreamToLEA...");
			String archiveDocID = EasyLEA.sendStreamToLEA(llConfig.leaServer, llConfig.leaPort, leaArchive, llDoc.fileName, is, llDoc.size, false);
			logger.trace("EasyLEA.sendStreamToLEA took: " + (System.currentTimeMillis() - timeStamp));

			LLValue versionInfo = initialVersionInfo;
			// The record from AddVersionFromLEA gets the source file's dates and creator and is
			// saved for version argument 0.
			versionInfo = easyLAPI.AddVersionFromLEA(docID, llDoc.fileName, leaArchive, archiveDocID, (int) llDoc.size);
			versionInfo.add("FileCreateDate", llDoc.createdDate);
			versionInfo.add("FileModifyDate", llDoc.modifiedDate);
			versionInfo.add("FileCreator", llDoc.creator);
			easyLAPI.getEasyDoc().UpdateVersionInfo(volID, docID, 0, versionInfo);

			logger.trace("using AddVersionFromLEA: " + llDoc.fileName + " in " + leaArchive + " for " + llDoc.category);
		} catch (IOException e) {
			logger.error(e);
			e.printStackTrace();
			throw new RuntimeException("could not send document to archive, error: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * GWAM modes add data only when gwamEMailText is true: Catalog 1, the main-mail flag and
	 * OTEmailHasAttachments 0. Other modes add the NW* fields, skipping empty values except
	 * NWServer. The record is then written back.
	 */
	public static void addExtendedData(EasyLAPI easyLAPI, String mode, LLDoc llDoc, boolean gwamEMailText, LLObject llObject) {
		LLValue objInfo = easyLAPI.getEasyDoc().GetObjectInfo(llObject.getVolID(), llObject.getObjID());

		try {
			LLValue ED = objInfo.toValue("ExtendedData");
			// A type code of 0 is replaced by a new empty assoc so that fields can be added.
			if (ED.type() == 0) {
				ED = new LLValue().setAssoc();
			}

			if (mode.startsWith("GWAM")) {
				if (gwamEMailText) {
					objInfo.setInteger("Catalog", 1);
					LLEmail.setCompoundEmailMainMail(easyLAPI, llObject);
					// Set OTEmailHasAttachments to 0 as there are no
					// attachments
					try {
						ED.add("OTEmailHasAttachments", 0);
					} catch (RuntimeException e) {
						// if field doesn't exist we don't care
						logger.error(e);
					}
				}
			} else {
				if (Service.hasLength(llDoc.archiver)) {
					ED.add("NWArchiver", llDoc.archiver);
				}

				if (Service.hasLength(llDoc.creator)) {
					ED.add("NWCreator", llDoc.creator);
				}

				ED.add("NWServer", llDoc.serverName);

				if (Service.hasLength(llDoc.volume)) {
					ED.add("NWVolume", llDoc.volume);
				}

				if (Service.hasLength(llDoc.zid)) {
					ED.add("NWZID", llDoc.zid);
				}
			}

			objInfo.setValue("ExtendedData", ED);
			// Name is dropped so that UpdateObjectInfo receives the record without that field.
			objInfo.remove("Name");
			easyLAPI.getEasyDoc().UpdateObjectInfo(llObject.getVolID(), llObject.getObjID(), objInfo);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException("could not add doc meta data, error: " + e.getLocalizedMessage());
		}
	}

	public LLValue getJobConfig(EasyLAPI easyLAPI, int fsaVolID, int pipelineID, String jobName) {
		try {
			return easyLAPI.getExtendedData(fsaVolID, pipelineID, jobName);
		} catch (Throwable e) {
			throw e;
		}
	}
}
