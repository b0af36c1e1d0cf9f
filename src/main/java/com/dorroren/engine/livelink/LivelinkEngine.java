package com.dorroren.engine.livelink;

import com.dorroren.cfg.StorageConfigFactory;
import com.dorroren.dao.RTNDocument;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.engine.StorageEngine;
import com.dorroren.io.InputStreamMerger;
import com.dorroren.io.LimitedInputStream;
import com.dorroren.io.ReplaceReturnCharsInputStream;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.DMS;
import com.dorroren.utils.LocalizeBundle;
import com.dorroren.utils.Service;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.ArchiveResult;
import com.pelvidex.archive.MetaNames;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.archive.StorageInfo;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.opentext.api.LLValue;
import com.opentext.ll.EasyLAPI;
import com.opentext.ll.LLDoc;
import com.opentext.ll.LLEmail;
import com.opentext.ll.LLEmailFolder;
import com.opentext.ll.LLLocation;
import com.opentext.ll.LLObject;
import com.opentext.ll.LLStatusException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.DocumentException;

public class LivelinkEngine extends StorageEngine {

	private EasyLAPI easyLAPI = null;

	private final static MNLogger logger = MNLoggerImpl.getMNLogger(LivelinkEngine.class);

	private final static Pattern REMOVE_NONLATIN = Pattern.compile("[^\\u0000-\\u00ff]");

	/**
	 * replaces all characters not in ISO-8859-1 with "_"
	 * 
	 * @param text
	 *            to replace
	 * @return replaced String
	 */
	public String filterNonLatinChars(String text) {
		if (text == null) return null;
		return REMOVE_NONLATIN.matcher(text).replaceAll("_");
	}

	@Override
	public ArchiveResult archiveEmail(StorageConfig scfg, ASDoc asDoc, InputStream is, StorageInfo storageInfo) throws StorageException {
		Properties meta = asDoc.getMeta();
		int status = 0;
		if (asDoc.getSize() < 0 || !storageInfo.isStoreData()) {
			status = 1;
		} else {
			String comment = "";
			String rulename = meta.getProperty("rulename");
			comment = rulename;
			LLConfig llcfg = (LLConfig) scfg;
			this.easyLAPI = new EasyLAPI(llcfg.server, llcfg.useHTTP, llcfg.port, llcfg.path, null, llcfg.admin, llcfg.pass);
			this.easyLAPI.setLogTimings(llcfg.logTimings);

			LLDoc llDoc = new LLDoc();

			llDoc.archiver = asDoc.getArchiver();
			llDoc.category = asDoc.getCategory();

			if (!Service.hasLength(llDoc.category)) llDoc.category = comment;

			llDoc.cc = meta.getProperty("cc");
			llDoc.createdDate = new Date(Long.parseLong(meta.getProperty("created")) * 1000);
			llDoc.creator = meta.getProperty("userid");
			llDoc.docID = "";
			llDoc.fileName = filterNonLatinChars(asDoc.getFileName());

			if (Service.hasLength(meta.getProperty("contentID"))) {
				String contentID = meta.getProperty("contentID");

				if (Service.hasLength(llDoc.fileName) && llDoc.fileName.startsWith("IMAGE")) {
					if (contentID.startsWith("<")) contentID = contentID.substring(1);
					if (contentID.endsWith(">")) contentID = contentID.substring(0, contentID.length() - 1);

					contentID = MetaNames.AT_SEP.split(contentID, 2)[0];
					llDoc.fileName = contentID;
				}
			}
			if ("Mime.822".equalsIgnoreCase(llDoc.fileName) || "Header".equals(llDoc.fileName)) {
				llDoc.fileName += ".txt";
			}
			/*
			 * bodytext wird generell als mail.txt abgespeichert.
			 */
			if ("bodytext/plain".equals(meta.getProperty("contentType"))) {
				llDoc.fileName = "mail.txt";
			}

			llDoc.from = meta.getProperty("from");
			llDoc.mainMsgID = meta.getProperty("llMainMailID");
			llDoc.modifiedDate = new Date(Long.parseLong(meta.getProperty("delivered")) * 1000);
			llDoc.msgID = meta.getProperty("msgid");
			llDoc.selectedFolder = "";
			llDoc.serverName = "GWServerName";
			llDoc.size = asDoc.getSize();
			llDoc.subject = filterNonLatinChars(meta.getProperty("subject").replace(':', ' '));

			if (llDoc.subject.trim().length() == 0 || "_".equals(llDoc.subject)) llDoc.subject = "Ohne Betreff";

			llDoc.dirPath = filterNonLatinChars(meta.getProperty("llMainMailDirPath")) + '\\'
					+ llDoc.subject.replace(':', ' ').replace('\\', '_').replace('/', '_');

			// replace english keywords in dirPath:
			if (llcfg.translateFolders) {
				replaceEnglishFolderNameWithLocale(llcfg, llDoc);
			}

			llDoc.subject = StringUtils.cut(llDoc.subject, 240).trim();
			llDoc.submailPath = meta.getProperty("llSubMailPath");
			llDoc.to = meta.getProperty("recipients");

			try {
				addDocument(llDoc, asDoc, is, llcfg);
			} catch (IOException e) {
				throw new StorageException(e);
			}
			return new ArchiveResult(1, null, null);
		}
		return new ArchiveResult(status, null, null);
	}

	/**
	 * replaces all english keywords of folders by the localized version
	 * 
	 * @param llcfg
	 *            Livelink configuration
	 * @param llDoc
	 *            LLDoc which contains dirPath
	 */
	private static void replaceEnglishFolderNameWithLocale(LLConfig llcfg, LLDoc llDoc) {
		String engineLang = llcfg.folderLocaleString;
		String[] pathParts = llDoc.dirPath.split("\\\\");
		for (int i = 0; i < pathParts.length; i++) {
			String pathPart = pathParts[i];
			if (MetaNames.folderTypeConstants.contains(pathPart)) {
				// translate this key:
				String key = "livelink.folder." + pathPart;
				String replacement = LocalizeBundle.alizeString(engineLang, "messages/livelink", key);
				pathParts[i] = replacement;
			}
			if ("Sent Items".equals(pathPart)) {
				String key = "livelink.folder.SentItems";
				String replacement = LocalizeBundle.alizeString(engineLang, "messages/livelink", key);
				pathParts[i] = replacement;
			}
		}
		llDoc.dirPath = StringUtils.join(pathParts, "\\");
	}

	/**
	 * add a document to livelink
	 * 
	 * @param llDoc
	 *            LLDoc object
	 * @param asDoc
	 *            ASDoc object
	 * @param pis
	 *            document InputStream
	 * @param llConfig
	 *            LLConfig object
	 * @return ID of the inserted Document
	 * @throws IOException
	 */
	public int addDocument(LLDoc llDoc, ASDoc asDoc, InputStream pis, LLConfig llConfig) throws IOException {
		InputStream is = pis;
		sanitizeValues(llDoc);

		int folderID = 0, docID;
		int volID = 0;
		int volObjID = 0;
		LLEmailFolder lsefs = null;
		LLLocation lll = null;

		String[] path = null;
		String mode = "NWFSA"; // default
		String[] folders = null;

		path = LivelinkUtils.splitDirPath(llDoc.dirPath);

		volID = this.easyLAPI.getEnterpriseVolID();
		volObjID = -volID;

		// Subject must be present, must not contain ":" (except at the start)
		// and must not exceed 240 characters.
		if (llDoc.subject == null || llDoc.subject.indexOf(':') > 0 || llDoc.subject.length() > 240) {
			throw new RuntimeException("error in subject: " + llDoc.subject);
		}

		// find mail location in archive volume

		if ("GWServerName".equals(llDoc.serverName)) {
			if (llDoc.volID != 0 && llDoc.folderID != 0) {
				mode = "GWAM_CE";
				lll = new LLLocation(llDoc.volID, llDoc.folderID);
				lll.swapIfProjectFolder(this.easyLAPI);
				folderID = lll.getOrCreateEmailFolderFromLocation(this.easyLAPI, llDoc, "");
			} else {
				mode = "GWAM_SE";
				folders = LivelinkUtils.mapPathToFolder(path);
				volID = LivelinkUtils.getBestEMailVolume(this.easyLAPI, llDoc.creator);
				volObjID = -volID;
				lsefs = new LLEmailFolder(this.easyLAPI);
				folderID = lsefs.getOrCreateEmailFolder(volID, volObjID, folders, llDoc,
						llConfig.setComment ? llDoc.category : "")[0];
			}
		} else {
			folderID = this.easyLAPI.getOrCreateSubFolder(volID, volObjID, folders);
			throw new RuntimeException("NetWare archiving currently not supported by Retain.");
		}

		logger.trace("entering mode: " + mode);
		boolean gwamEMailText = false;
		if (mode.startsWith("GWAM")) {
			if (llDoc.fileName.equals("mail.txt") || llDoc.fileName.endsWith(".mail.txt")) {
				gwamEMailText = true;
			}
		}
		if (gwamEMailText) {
			// set the email properties on the folder
			try {
				logger.trace("setEmailProperties2Retain...");
				LLEmail.setEmailProperties2Retain(this.easyLAPI, llDoc, folderID, 0);
				logger.trace("setEmailProperties2Retain done.");
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		if (gwamEMailText) {
			llDoc.fileName = llDoc.subject + ".txt";
		} else {
			if (llDoc.fileName.equals("DistributionInfo.xml")) {
				llDoc.fileName = "DistributionInfo.html";
			}
		}

		try {
			logger.trace("FolderID: " + folderID);
			docID = this.easyLAPI.getObjectIDByName(volID, folderID, llDoc.fileName);
		} catch (Exception e) {
			if (!"-1".equals(e.getMessage())) {
				throw new LLStatusException("Error: Could not add document!", e);
			}
			LLValue createInfo = new LLValue().setAssocNotSet();
			if (Service.hasLength(llDoc.category)) {
				if (llConfig.setCategory) {
					LLValue catVersion = this.easyLAPI.getCategory(llDoc.category);
					LLValue categories = new LLValue().setList();
					categories.add(catVersion);

					createInfo.setAssoc();
					createInfo.add("Categories", categories);
				}
				if (llConfig.setComment) {
					try {
						LLValue request = new LLValue().setAssocNotSet();
						request.add("Comment", llDoc.category);
						createInfo.add("request", request);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			}

			logger.trace("CreateObjectEx: " + llDoc.fileName);
			LLValue objInfo = this.easyLAPI.CreateObjectEx(volID, folderID, 0, 144, llDoc.fileName, createInfo);

			docID = objInfo.toInteger("ID");
		}

		String verFilename = llDoc.fileName;

		if (llConfig.useHTTP) {
			verFilename = verFilename.replace('\u20ac', 'E').replaceAll("\u00df", "ss").replaceAll("\u00c4", "Ae")
					.replaceAll("\u00d6", "Oe").replaceAll("\u00dc", "Ue").replaceAll("\u00e4", "ae")
					.replaceAll("\u00f6", "oe").replaceAll("\u00fc", "ue");
		}

		LLValue versionInfo = null;

		is = handleRetainInputStream(llDoc, asDoc, gwamEMailText, is);

		if (llConfig.leaActive) {
			LivelinkUtils.processLEALivelink(easyLAPI, llDoc, is, llConfig, gwamEMailText, volID, docID, versionInfo);
		} else {
			LivelinkUtils.processStandardLivelink(easyLAPI, llDoc, is, gwamEMailText, volID, docID, verFilename);
		}

		LivelinkUtils.addExtendedData(this.easyLAPI, mode, llDoc, gwamEMailText, new LLObject(volID, folderID, docID));

		return docID;
	}

	private InputStream handleRetainInputStream(LLDoc llDoc, ASDoc asDoc, boolean gwamEMailText, InputStream pis)
			throws IOException {
		InputStream is = pis;
		if (llDoc.size <= 0) {
			if (gwamEMailText) {
				is = prependHeaderStream(is, llDoc, asDoc);
			} else {
				is = new ByteArrayInputStream(" ".getBytes());
				llDoc.size = 1;
			}
		} else {
			try {
				is = new LimitedInputStream(new GZIPInputStream(is), llDoc.size);
				if (gwamEMailText) {
					is = prependHeaderStream(is, llDoc, asDoc);
				} else if (llDoc.fileName.equals("DistributionInfo.html")) {
					// convert from xml:
					try {
						StringBuffer convert = DistributionInfoConverter.convert(is);

						byte[] bytes = convert.toString().getBytes("UTF-8");
						is = new ByteArrayInputStream(bytes);
						llDoc.size = bytes.length;
					} catch (DocumentException de) {
						de.printStackTrace();
					}
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e );
				throw e;
			}
		}
		return is;
	}

	private void sanitizeValues(LLDoc llDoc) {
		llDoc.fileName = llDoc.fileName.replace(':', ' ');
	}

	/**
	 * getInputStream for LivelinkUtils: this is for prepending headers to the bodytext.
	 * 
	 * @param bodyTextStream
	 *            raw bodytext input stream
	 * @param llDoc
	 *            Livelink document
	 * @param asDoc
	 *            Archiv document
	 * @return new inputStream for LivelinkUtils
	 * @throws IOException
	 */
	private InputStream prependHeaderStream(InputStream bodyTextStream, LLDoc llDoc, ASDoc asDoc) throws IOException {
		// read additional properties
		LLConfig myL = LLConfig.getCfg();

		// prepending disabled?
		if (!myL.prependHeaders) {
			return bodyTextStream;
		}

		FastDateFormat fdf = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss", null, null);
		Properties meta = asDoc.getMeta();
		StringBuilder headerBuffer = new StringBuilder(2048);

		String engineLocale = myL.folderLocaleString;

		// create getHeader, fill headerBuffer

		appendLineToBuffer(
				headerBuffer,
				LocalizeBundle.alizeString(engineLocale, "messages/storage", "Common.From"),
				meta.getProperty("senderDisplay"));
		boolean firstEntryOfAddressTarget = false;
		for (int i = 0; i < MetaNames.addressTargetTypeConstants.size(); i++) {
			firstEntryOfAddressTarget = true;
			StringTokenizer tok = new StringTokenizer(llDoc.to, ";");
			while (tok.hasMoreElements()) {
				// each recipient starts with its addressTargetType followed by ':'
				String nextRecipient = tok.nextToken();
				int indexOfFirstColon = 0; // !!! never change - needed in substring() !!
				int targetType_int = 0;
				String targetType = ""; // for log only

				// get to addressTargetType
				try {
					if (nextRecipient.indexOf(':') < 1) {
						continue;
					}
					targetType = nextRecipient.substring(0, nextRecipient.indexOf(':'));
					targetType_int = Integer.parseInt(targetType);
				} catch (Exception nfe) {
					// on wrong record log a warning.
					logger.warn("got wrong addressTargetType: " + targetType);
					continue;
				}

				// getTypeOk - check for corresponding header line
				if (targetType_int == i) {
					if (firstEntryOfAddressTarget) {
						headerBuffer.append(LocalizeBundle.alizeString(engineLocale, "messages/storage", getLocKey(i)));
						headerBuffer.append(' ');
					} else {
						headerBuffer.append(", ");
					}
					firstEntryOfAddressTarget = false;
					String displayName = nextRecipient.substring(indexOfFirstColon + 2);
					logger.trace("pure Recipient: " + displayName);
					String[] displayNameParts = displayName.split(":");
					if (displayNameParts.length > 1) {
						headerBuffer.append(displayNameParts[1]);
					} else {
						headerBuffer.append(displayNameParts[0]);
					}
				}
			}
			if (!firstEntryOfAddressTarget) {
				headerBuffer.append("\r\n");
			}
		}
		appendLineToBuffer(headerBuffer,
				LocalizeBundle.alizeString(engineLocale, "messages/storage", "Column.Date") + ':',
				fdf.format(llDoc.modifiedDate));
		appendLineToBuffer(headerBuffer,
				LocalizeBundle.alizeString(engineLocale, "messages/storage", "Common.Subject"), llDoc.subject);
		appendLineToBuffer(headerBuffer,
				LocalizeBundle.alizeString(engineLocale, "messages/storage", "Column.Folder") + ':',
				llDoc.dirPath.substring(0, llDoc.dirPath.lastIndexOf('\\')));
		String typeKey = getTypeKey(meta.getProperty("itemType"));

		appendLineToBuffer(headerBuffer,
				LocalizeBundle.alizeString(engineLocale, "messages/storage", "Column.EMailType") + ':',
				LocalizeBundle.alizeString(engineLocale, "messages/storage", typeKey));

		appendLineToBuffer(headerBuffer, "MsgID:", llDoc.msgID);

		headerBuffer.append("\r\n\r\n");

		// fill leading header

		String realHeader = headerBuffer.toString();

		if (logger.isTraceEnabled()) {
			logger.trace("header for LiveLink:\n" + realHeader);
		}

		// stream

		InputStreamMerger ism = new InputStreamMerger();
		ism.appendInputStream(UTF8BOM.getUTF8BOMInputStream());

		ByteArrayInputStream bis = null;
		// read with UTF-8
		try {
			ism.appendInputStream(bis = new ByteArrayInputStream(realHeader.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException ue) {
			// read with default locale. - never happens
			ism.appendInputStream(bis = new ByteArrayInputStream(realHeader.getBytes()));
		}

		ByteArrayOutputStream bodyTextBAOS = StreamUtils
				.readCompleteInputStream(new ReplaceReturnCharsInputStream(bodyTextStream));
		ism.appendInputStream(new ByteArrayInputStream(bodyTextBAOS.toByteArray()));

		// set size for setSize
		llDoc.size = 3 + bis.available() + bodyTextBAOS.size(); // UTF8BOM is 3 bytes

		return ism;
	}

	private String getTypeKey(String itemType) {
		int it = StringUtils.stringToInt(itemType, -1);
		return "render_bottom.itemtype." + DMS.safeListReturn(MetaNames.itemTypeConstants, it, 0, "Livelink.gettypekey");
	}

	private String getLocKey(int i) {
		String prefix = "unknown";
		switch (i) {
		case 0:
			prefix = "Common.To";
			break;
		case 1:
			prefix = "Common.CC";
			break;
		case 2:
			prefix = "Common.BCC";
			break;
		default:
			break;
		}
		return prefix;
	}

	/**
	 * simply appends headerNamePlusValuePlusNewLine to StringBuilder
	 * 
	 * @param headerBuffer
	 *            StringBuilder
	 * @param headerName
	 *            String
	 * @param headerValue
	 *            String
	 * 
	 */
	private void appendLineToBuffer(StringBuilder headerBuffer, String headerName, String headerValue) {
		headerBuffer.append(headerName);
		headerBuffer.append(' ');
		headerBuffer.append(headerValue);
		headerBuffer.append("\r\n");
	}

	@Override
	public boolean getInstanceExists(StorageConfig storageConfig, String docID) throws StorageException {
		return false;
	}

	@Override
	public ASDoc getDocumentInfo(StorageConfig storageConfig, String docId) throws StorageException {
		ASDoc doc = new ASDoc();

		return doc;
	}

	@Override
	public InputStream getDocument(StorageConfig storageConfig, String docID) throws StorageException {
		throw new StorageException(new Exception("Unimplemented"));
	}

	@Override
	public void getCompressedDocument(StorageConfig storageConfig, String clipID, OutputStream os)
			throws StorageException {

	}

	@Override
	public boolean deleteDocument(StorageConfig storageConfig, String docID) throws StorageException {
		logger.warn("deleteDocument not implemented for Livelink engine");
		return false;
	}

	@Override
	public void destroy(StorageConfig storageConfig) {
		// nothing to do
	}

	@Override
	public void init(StorageConfig cfg) {
		Security.setProperty("networkaddress.cache.ttl", "" + EngineGlobals.DNS_CACHE_SECONDS);
	}

	@Override
	public void setDocument(RTNDocument doc) {

	}

	@Override
	public InputStream getCompressedDocument(StorageConfig storageConfig, String docID) throws StorageException {

		return null;
	}

	@Override
	public String getStorageType() {
		return "livelink";
	}

	@Override
	public StorageConfig newStorageConfig() {
		return StorageConfigFactory.getConfig("livelink");
	}

}
