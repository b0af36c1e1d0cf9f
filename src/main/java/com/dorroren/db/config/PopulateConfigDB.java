/*
 * Seeds the configuration database with default rows: server settings, ACL right definitions,
 * languages, date/time formats, text-extraction handlers with their file-extension and MIME-type
 * mappings, a default group, an administrator account, and one module record per messaging system
 * type with its options. A single eagerly built instance exposes one public method per area, and
 * each method fetches its DAO from DbManagerSpringImpl and writes fixed values. Some methods read
 * what others wrote. indexingApps looks up handlers by the ids that handlersForIndexing writes.
 * admin grants only the ACL rights already stored with expose type 1, and joins the 'default'
 * group only if it exists, so it has nothing to grant or join unless aclRights and group ran
 * first. Module setup leaves any messaging system that already has a module untouched, and only
 * the gw path reads existing settings.
 */
package com.dorroren.db.config;

import com.dorroren.branding.BrandingFactory;
import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.hibernate.AclRightDaoImpl;
import com.dorroren.cfg.dao.hibernate.DatetimeFormatDaoImpl;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupAclDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupPropertyDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.HandlerDaoImpl;
import com.dorroren.cfg.dao.hibernate.HandlerIndexDaoImpl;
import com.dorroren.cfg.dao.hibernate.ITransactionHolder;
import com.dorroren.cfg.dao.hibernate.LanguageDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.dao.hibernate.UserACLDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserPropertyDaoImpl;
import com.dorroren.cfg.dao.interfaces.DbManagerSpringImpl;
import com.dorroren.cfg.model.AclRight;
import com.dorroren.cfg.model.DbInfo;
import com.dorroren.cfg.model.GroupAclRight;
import com.dorroren.cfg.model.GroupBase;
import com.dorroren.cfg.model.GroupMember;
import com.dorroren.cfg.model.GroupProperty;
import com.dorroren.cfg.model.GroupUID;
import com.dorroren.cfg.model.Handler;
import com.dorroren.cfg.model.ModuleBase;
import com.dorroren.cfg.model.ModuleOption;
import com.dorroren.cfg.model.User;
import com.dorroren.cfg.model.UserAclRight;
import com.dorroren.cfg.model.UserProperty;
import com.dorroren.cfg.model.enumerator.HandlerType;
import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.cfg.model.enumerator.UIDTypes;
import com.dorroren.engine.EngineGlobals;
import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state: every method looks up its DAOs afresh, so the methods can be called in
 * any order the dependencies above allow.
 */
public class PopulateConfigDB {
	
	/**
	 * Written by dbInfo as the string "3500" into the LuceneVersion row.
	 */
	public static final int LUCENE_VERSION = 3500;
	
	/**
	 * Private so that m_instance is the only instance; callers go through getInstance.
	 */
	private PopulateConfigDB () {
	}
	
	/**
	 * Built when the class loads, so getInstance never returns null and needs no locking.
	 */
	public static final PopulateConfigDB m_instance = new PopulateConfigDB();
	
	public static PopulateConfigDB getInstance() {
		return m_instance;
	}	
	
	/**
	 * Writes eleven server settings through createOrSet. The first ten are keyed by this server's
	 * ID from ASConfig; the last is keyed by "0". The third argument is 1 for the eight
	 * enable/schedule settings and 0 for the two timestamps and the version row.
	 */
	public void dbInfo() throws RetainConfigDataAccessException {
		String server = ASConfig.getCfg().getServerID();
		DbInfoDaoImpl dao = DbManagerSpringImpl.getInstance().getDbInfoDao();
		dao.createOrSet("EnableCompression", "true", 1, server);
		dao.createOrSet("EnableBackupEBDB", "true", 1, server);
		dao.createOrSet("EnableBackupIndex", "true", 1, server);
		dao.createOrSet("EnableBackupDayEBDB", "1", 1, server);	
		dao.createOrSet("EnableBackupDayIndex", "1", 1, server);
		dao.createOrSet("MaintainAt", "01:00", 1, server);
		dao.createOrSet("Indexing", "background", 1, server);
		dao.createOrSet("EnableBackupOptimize", "true", 1, server);
		// Both timestamps start at "0", the value a reader of these rows would see before any
		// compression or backup has been recorded.
		dao.createOrSet("LastCompressTime", "0", 0, server);
		dao.createOrSet("LastBackupTime", "0", 0, server);
		// Concatenating with "" turns the int constant into a string, so 3500 is stored as "3500".
		// Unlike the rows above, this one uses "0" rather than the server ID as its last argument.
		dao.createOrSet("LuceneVersion", ""+LUCENE_VERSION, 0, "0");
	}
	
	/**
	 * Calls deleteByGroupId("default") before building a new GroupBase, so repeated runs start
	 * from a fresh row rather than stacking a second 'default' group. The group row is saved
	 * before its properties and ACL rights, which reference it.
	 */
	public void group() throws RetainConfigDataAccessException {
		GroupBaseDaoImpl dao = DbManagerSpringImpl.getInstance().getGroupBaseDao();
		dao.deleteByGroupId("default");
		
		GroupBase group = new GroupBase("default");
		
		dao.save(group);
			
		saveGroupProperty(group, "Language", "en");
		saveGroupProperty(group, "ViewDays", "month");
		// These three names match rights that aclRights defines, so they only line up with the
		// definitions when both methods have run.
		saveGroupACLProperty(group, "user.forward");
		saveGroupACLProperty(group, "user.print");
		saveGroupACLProperty(group, "user.attachment");
	}
	
	/**
	 * Defines 24 ACL rights, each as name, display text and a boolean. admin.grouptagdef is the
	 * only one written with false.
	 */
	public void aclRights() throws RetainConfigDataAccessException {
		AclRightDaoImpl dao = DbManagerSpringImpl.getInstance().getAclRightDao();
		dao.createOrSet("user.forward"             , "Forward Messages"                     , true);
		dao.createOrSet("admin.manageusers"        , "Manage Users and Groups"              , true);
		dao.createOrSet("admin.manageworkers"      , "Manage Workers, Schedules, Profiles, Jobs", true);
		dao.createOrSet("admin.manageserver"       , "Manage Server"                       , true);
		dao.createOrSet("user.readworker"          , "Read Configuration (Redline)"        , true);
		dao.createOrSet("admin.audit"              , "Access all audit logs"               , true);
		dao.createOrSet("admin.search"             , "Search all Mailboxes"                , true);
		dao.createOrSet("user.audit"	           , "View own audit log"                  , true);
		dao.createOrSet("user.attachment"          , "View/Save Attachments"               , true);
		dao.createOrSet("user.print"               , "Print Messages"                      , true);
		dao.createOrSet("user.restore"             , "Restore Personal Messages"           , true);
		dao.createOrSet("admin.restore"            , "Restore Any Message"                 , true);
		dao.createOrSet("admin.delete"             , "Deletion Management"                 , true);
		dao.createOrSet("admin.publish"            , "Publish Messages"                    , true);
		dao.createOrSet("user.export"              , "Export Messages"                     , true);
		dao.createOrSet("admin.litigate"           , "Apply/Remove litigation hold"        , true);
		dao.createOrSet("user.deletepersonal"      , "Delete personal messages"            , true);
		dao.createOrSet("user.deleteother"         , "Delete messages in other mailboxes"  , true);
		dao.createOrSet("user.usertagdef"          , "Add/Edit/Remove User Tag Definitions", true);
		dao.createOrSet("admin.globaltagdef"       , "Add/Edit/Remove Global Tag Definitions", true);
		// The only right here with false as its third argument.
		dao.createOrSet("admin.grouptagdef"        , "Add/Edit/Remove Group Tag Definitions" , false);
		dao.createOrSet("admin.seeconfidential"    , "See Confidential Items [other]"        , true);
		dao.createOrSet("user.applyconfidential"   , "ApplyConfidential [other]"             , true);
		dao.createOrSet("user.selfconfidential"    , "ApplyConfidential [self]"              , true);
	}
	
	/**
	 * Registers fourteen language codes with display names. Six (en, de, es, fr, nl, cs) are
	 * written with true and the other eight with false. The group and admin defaults both use
	 * "en".
	 */
	public void language() throws RetainConfigDataAccessException {
		LanguageDaoImpl dao = DbManagerSpringImpl.getInstance().getLanguageDao();
		dao.createOrSet("en"      , "English"         , true);
		dao.createOrSet("de"      , "German"          , true);
		dao.createOrSet("es"      , "Spanish"         , true);
		dao.createOrSet("fr"      , "French"          , true);
		dao.createOrSet("nl"      , "Dutch"           , true);
		dao.createOrSet("pt"      , "Portugese"       ,false);
		dao.createOrSet("ru"      , "Russian"         ,false);
		dao.createOrSet("zh"      , "Chinese"         ,false);
		dao.createOrSet("ja"      , "Japanese"        ,false);
		dao.createOrSet("cs"      , "Czech"           ,true);
		dao.createOrSet("sk"      , "Slovak"          ,false);
		dao.createOrSet("pl"      , "Polish"          ,false);
		dao.createOrSet("no"      , "Norwegian"       ,false);
		dao.createOrSet("it"      , "Italian"         ,false);
	}
	
	/**
	 * Stores named formats as label, kind ("time" or "date") and pattern. The patterns use
	 * java.text date-format letters, where MM is month, mm is minutes and MMM is a short month
	 * name.
	 */
	public void dateTime() throws RetainConfigDataAccessException {
		DatetimeFormatDaoImpl dao = DbManagerSpringImpl.getInstance().getDatetimeFormatDao();
		dao.createOrSet("24 Hour"         , "time", "HH:mm");
		// In this pattern hh is the 12-hour clock and a is the AM/PM marker, so 14:05 would render
		// as "02:05 PM".
		dao.createOrSet("12 Hour"         , "time", "hh:mm a");
		dao.createOrSet("Year-Month-Day"  , "date", "yyyy-MM-dd");
		dao.createOrSet("Year/Month/Day"  , "date", "yyyy/MM/dd");
		dao.createOrSet("Year-Day-Month"  , "date", "yyyy-dd-MM");
		dao.createOrSet("Year/Day/Month"  , "date", "yyyy/dd/MM");
		dao.createOrSet("Day-ShortMonth-Year", "date", "dd-MMM-yyyy");
	}
	
	/**
	 * Registers eleven extractor handlers by id, class name and label through createOrGet. The
	 * numeric argument is 20840 for "text" and 208400 for every other handler, ten times larger.
	 */
	public void handlersForIndexing() throws RetainConfigDataAccessException {
		HandlerDaoImpl dao = DbManagerSpringImpl.getInstance().getHandlerDao();
		dao.createOrGet("text"    , "com.dorroren.extractor.TextExtractor", "Text filter", 20840L);
		dao.createOrGet("html"    , "com.dorroren.extractor.HTMLExtractor", "HTML filter", 208400L);
		dao.createOrGet("xml"     , "com.dorroren.extractor.XMLExtractor" , "XML filter" , 208400L);
		dao.createOrGet("rtf"     , "com.dorroren.extractor.RTFExtractor" , "RTF filter" , 208400L);
		dao.createOrGet("pdf"     , "com.dorroren.extractor.PDFExtractor" , "PDF filter" , 208400L);
		dao.createOrGet("word"    , "com.dorroren.extractor.MSWordExtractor", "MS Word filter", 208400L);
		dao.createOrGet("ooffice" , "com.dorroren.extractor.OOExtractor" , "OpenOffice filter", 208400L);
		dao.createOrGet("openxml" , "com.dorroren.extractor.OXMLExtractor" , "OpenXML Filter", 208400L);
		dao.createOrGet("excel"   , "com.dorroren.extractor.MSExcelExtractor" , "Excel Filter", 208400L);
		dao.createOrGet("wperf"   , "com.dorroren.extractor.WPExtractor" , "WordPerfect Filter", 208400L);
		dao.createOrGet("exalead" , "com.dorroren.extractor.ExaleadExtractor" , "Exalead Filter", 208400L);
	}
	/**
	 * Maps file extensions and MIME types onto the handlers written by handlersForIndexing. Each
	 * mapping is passed true, -1L, -1L, the pattern, and the ordinal of its HandlerType. Because
	 * ordinals are stored, reordering the HandlerType constants would change how existing rows are
	 * read.
	 */
	public void indexingApps() throws RetainConfigDataAccessException {
		/* Defaults are registered by MIME-TYPE and FILE_EXTENSION only */
		/* text */
		HandlerIndexDaoImpl dao = DbManagerSpringImpl.getInstance().getHandlerIndexDao();
		HandlerDaoImpl handlerdao = DbManagerSpringImpl.getInstance().getHandlerDao();
		// h is passed on without a null check, so this lookup assumes handlersForIndexing has
		// already stored a "text" handler; the same holds for each later getByHandlerId.
		Handler h = handlerdao.getByHandlerId("text");
		// createOrNothing is called once per pattern, so one handler can own several extensions
		// and MIME types, as "text" does here with five extensions and one MIME type.
		dao.createOrNothing(h, true, -1L, -1L, "txt",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "log",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "cfg",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "eml",               HandlerType.FILE_EXTENSION.ordinal());    
		dao.createOrNothing(h, true, -1L, -1L, "ini",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "text/plain",  HandlerType.MIME_TYPE.ordinal());
		
		/* html */
		h = handlerdao.getByHandlerId("html");
		dao.createOrNothing(h, true, -1L, -1L, "htm",  HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "html", HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "text/html", HandlerType.MIME_TYPE.ordinal());

		/* Excel */
		h = handlerdao.getByHandlerId("excel");
		dao.createOrNothing(h, true, -1L, -1L, "xls", HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/excel", HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.ms-excel", HandlerType.MIME_TYPE.ordinal());

		/* WordPerfect */
		h = handlerdao.getByHandlerId("wperf");
		dao.createOrNothing(h, true, -1L, -1L, "application/wordperfect", HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "wpd", HandlerType.FILE_EXTENSION.ordinal());
		
		
		/* xml */
		h = handlerdao.getByHandlerId("xml");
		dao.createOrNothing(h, true, -1L, -1L, "xml",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "text/xml",                HandlerType.MIME_TYPE.ordinal());
		
		/* rtf */
		h = handlerdao.getByHandlerId("rtf");
		dao.createOrNothing(h, true, -1L, -1L, "rtf",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "text/rtf",             HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/rtf",             HandlerType.MIME_TYPE.ordinal());
		
		/* pdf */
		h = handlerdao.getByHandlerId("pdf");
		dao.createOrNothing(h, true, -1L, -1L, "pdf",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/x-pdf",               HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/pdf",               HandlerType.MIME_TYPE.ordinal());
		
		/* msWord */
		h = handlerdao.getByHandlerId("word");
		dao.createOrNothing(h, true, -1L, -1L, "doc",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/msword",               HandlerType.MIME_TYPE.ordinal());
		
			
		/* ooffice */
		h = handlerdao.getByHandlerId("ooffice");
		dao.createOrNothing(h, true, -1L, -1L, "odt",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "ods",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "odp",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.oasis.opendocument.text",               HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.oasis.opendocument.spreadsheet",               HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.oasis.opendocument.presentation",               HandlerType.MIME_TYPE.ordinal());
	
		/* OpenXML */
		h = handlerdao.getByHandlerId("openxml");
		dao.createOrNothing(h, true, -1L, -1L, "docx",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "xlsx",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "pptx",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.openxmlformats-officedocument.wordprocessingml.document",               HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",               HandlerType.MIME_TYPE.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.openxmlformats-officedocument.presentationml.presentation",               HandlerType.MIME_TYPE.ordinal());
		
		
		/* exalead */
		h = handlerdao.getByHandlerId("exalead");
		dao.createOrNothing(h, true, -1L, -1L, "ppt",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "pot",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "pps",               HandlerType.FILE_EXTENSION.ordinal());
		dao.createOrNothing(h, true, -1L, -1L, "application/vnd.ms-powerpoint",               HandlerType.MIME_TYPE.ordinal());
	}
	/**
	 * Creates or replaces the account in three phases. Any existing user is removed outside the
	 * transaction. The user row, its group membership, ACL rights and properties are then written
	 * in one transaction. Last, login, expiry and the offline password are set through separate
	 * calls after the commit.
	 */
	public void admin(String myUserAccount, String myPassword) throws RetainConfigDataAccessException {
		/* Save a UserInfo Base */
		UserDaoImpl userDao = DbManagerSpringImpl.getInstance().getUserDao();
		ITransactionHolder txMgr = new TransactionHolder();
		
		AclRightDaoImpl aclDao = DbManagerSpringImpl.getInstance().getAclRightDao();
		// The rights list is read before the transaction begins; only rights stored with expose
		// type 1 are granted.
		List<AclRight> acllist = aclDao.getByExposeType(1);
		
		GroupBaseDaoImpl groupdao = DbManagerSpringImpl.getInstance().getGroupBaseDao();

		try {
			//Delete existing first
			ConfigDBPropertyManager.deleteUserFromDB(myUserAccount);
			//get a new tx
			txMgr.begin();
		
			// The fields set here give the new account CanExpire 1 with ExpireTime 0 and
			// LastLoginTime 0; updateExpire later in this method passes the same 1 and 0.
			User user = new User();
			user.setCanExpire(1);
			user.setExpireTime(0);
			user.setLastLoginTime(0);
			user.setUserId(myUserAccount);
			
			userDao.save(user);
			
			// If the 'default' group is missing, the user is created without any group membership.
			// Membership is added through the group's member list and the group is saved; unlike
			// saveGroupMember, no user UUID is set.
			GroupBase g = groupdao.getByNaturalId("default");
			if(g!=null) {
				GroupMember gm = new GroupMember();
				gm.setGroup(g);
				gm.setUserID(myUserAccount);
				g.addMember(gm);
				groupdao.save(g);
			}
			
			// Writes one UserAclRight row for each right in acllist, so an empty list leaves the
			// account with no rights.
			for (AclRight aclRight : acllist) {
				saveUserACLProperty(user, aclRight.getName());
			}
			
			// Marks the account for offline authentication; the matching offline password is set
			// after the commit.
			saveUserProperty(user, "AuthMethod", "offline");
			saveUserProperty(user, "ForceAuthMethod", "1");
			saveUserProperty(user, "Language", "en");
		}
		catch(RuntimeException e) {
			// The RuntimeException is recorded on the holder before being rethrown, so
			// commitOrRollback in the finally block can see that the work failed.
			txMgr.setExceptionObject(e);
			throw e;
		}
		finally {
			// Runs on both success and failure paths, ending the transaction that begin opened.
			txMgr.commitOrRollback();
		}
		

		
		// Runs only after the transaction above has ended, and is skipped if that block threw.
		ConfigDBPropertyManager.updateLogin(myUserAccount);
		ConfigDBPropertyManager.updateExpire(myUserAccount, 1, 0);
		
		/* Set offline password */
		try {
			// The password helper is loaded by name at run time through EngineGlobals and called
			// through reflection as a static method, so this class has no compile-time dependency
			// on it.
			Class<?> c = EngineGlobals
					.getClassForName("com.dorroren.utils.SessionPropertyManager");
			Method m = c.getMethod("updateOfflinePassword", String.class, String.class);
			// The receiver is null because the method is static. Argument order is password first,
			// then account.
			m.invoke(null, myPassword, myUserAccount);
		} catch (Exception e) {
			// Any failure here is reported but not rethrown, so admin returns normally even if the
			// offline password was not stored.
			ErrorHandle.reportError("InvokeOfflinePassword", e);
		}
	}
	
	/**
	 * Each call writes a new UserAclRight row and does not check whether the user already has that
	 * right, so repeating a name repeats the row.
	 */
	public void saveUserACLProperty(User user, String ACLRight) throws RetainConfigDataAccessException {
		UserACLDaoImpl dao = DbManagerSpringImpl.getInstance().getUserACLDao();
		UserAclRight d = new UserAclRight();
		d.setName(ACLRight);
		d.setUser(user);
		dao.save(d);
	}
	
	public void saveGroupACLProperty(GroupBase group, String ACLRight) throws RetainConfigDataAccessException {
		GroupAclDaoImpl dao = DbManagerSpringImpl.getInstance().getGroupACLDao();
		GroupAclRight d = new GroupAclRight();
		d.setName(ACLRight);
		d.setGroup(group);
		dao.save(d);
	}
	
	/**
	 * Writes a new property row for the given name and value; the user must already be saved, as
	 * admin ensures before calling this.
	 */
	public void saveUserProperty(User user, String propertyName, String propertyValue) throws RetainConfigDataAccessException {
		UserPropertyDaoImpl userPropDao = DbManagerSpringImpl.getInstance().getUserPropertyDao();
		UserProperty userProp = new UserProperty(user, propertyName, propertyValue);
		userPropDao.save(userProp);
	}
	
	public void saveGroupProperty(GroupBase group, String propertyName, String propertyValue) throws RetainConfigDataAccessException {
		GroupPropertyDaoImpl groupPropDao = DbManagerSpringImpl.getInstance().getGroupPropertyDao();
		GroupProperty groupProp = new GroupProperty(group, propertyName, propertyValue);
		groupPropDao.save(groupProp);
	}
	
	/**
	 * Writes a GroupUID whose type is the ordinal of UIDTypes.secondary, so reordering that enum
	 * would change how stored rows are read.
	 */
	public void saveGroupSecondaryUIDProperty(GroupBase group, String UID, String name) throws RetainConfigDataAccessException {
		GroupUIDDaoImpl dao = DbManagerSpringImpl.getInstance().getGroupUIDDao();
		GroupUID g = new GroupUID();
		g.setUidType(UIDTypes.secondary.ordinal());
		g.setUserName(name);
		g.setUid(UID);
		g.setGroup(group);
		dao.save(g);
	}
	
	/**
	 * Unlike the membership added in admin, this saves the member row directly and records the
	 * user's UUID.
	 */
	public void saveGroupMember(GroupBase group, String userID, String uuid) throws RetainConfigDataAccessException {
		GroupMemberDaoImpl dao = DbManagerSpringImpl.getInstance().getGroupMemberDao();
		GroupMember gm = new GroupMember();
		gm.setGroup(group);
		gm.setUserID(userID);
		gm.setUserUUID(uuid);
		dao.save(gm);
	}
	

	
	/**
	 * Only the gw module depends on newSystem; the other five types get the same fixed defaults on
	 * every run.
	 */
	public void modules(boolean newSystem) {
		initExchange();
		initNBB();
		initBES();
		initGoogleApps();
		initMobile();
		initGroupWise(newSystem);
	}
	
	public void initNBB() {
		initModule(MessagingSystemTypes.netboxblue, "SocialMessage", "Social Messaging");
	}
	
	public void initBES() {
		initModule(MessagingSystemTypes.blackberry, "BlackBerry", "BlackBerry Enterprise Server");
	}
	
	
	private void initExchange() {
		initModule(MessagingSystemTypes.exchange, "EXCHANGE", "Exchange");
	}
	
	private void initGoogleApps() {
		initModule(MessagingSystemTypes.googleapps, "GOOGLEAPPS", "Google Apps");
	}		
	
	private void initMobile() {
		initModule(MessagingSystemTypes.mobile, "Mobile", "Mobile");
	}	

	/**
	 * Adds a module for the given messaging system type with friendly name, unconfigured and
	 * unexposed flags, and four default options. Nothing is written when any module of that type
	 * already exists.
	 */
	private void initModule(MessagingSystemTypes mst, String name, String friendlyName) {
		ModuleBaseDaoImpl moduleBaseDao = DbManagerSpringImpl.getInstance().getModuleBaseDao();
		ModuleOptionDaoImpl optionDao = DbManagerSpringImpl.getInstance().getModuleOptionDao();

		List<ModuleBase> moduleList = moduleBaseDao.getAllModulesByApplication(mst);
		
        ModuleBase moduleBase=null;
        // Existing modules are left as found; their options are not refreshed either.
        if (!moduleList.isEmpty())
        	return; /* dont remove and re-add */
        
        if (moduleBase==null) {
			moduleBase = new ModuleBase(mst, name);
			moduleBase.setInstallDate(System.currentTimeMillis());
        }
		// Configured and exposed are both set to 0 here, whereas initGroupWise sets them to 1 only
		// for existing systems.
		moduleBase.setFriendlyName(friendlyName);
		moduleBase.setConfigured(0);
		moduleBase.setExposed(0);
		
		moduleBaseDao.save(moduleBase);

		// Options already stored under this module name and type are keyed by property name, so
		// updateOrCreate updates those instead of adding duplicates.
		List<ModuleOption> general = optionDao.getGeneralProperties(name, mst);
		
		final Map< String, ModuleOption> optionMap = new HashMap< String, ModuleOption>();
		for( ModuleOption moduleOption : general ) {
			optionMap.put(moduleOption.getPropertyName(), moduleOption);
		}
		
		// Each option is built or updated in memory and then saved. For example,
		// enableAddressCache gets "true" with sub-category "flags" and type "address".
		optionDao.save(updateOrCreate("enableAddressCache", "true", "flags", "address", optionMap, moduleBase));
		optionDao.save(updateOrCreate("cacheAddressTime", "0", "times", "address", optionMap, moduleBase));
		optionDao.save(updateOrCreate("enableJobs", "true", "flags", "jobs", optionMap, moduleBase));
		optionDao.save(updateOrCreate("enableAuthentication", "true", "flags", "auth", optionMap, moduleBase));
	}

	/**
	 * Builds the gw module. On a new system it uses built-in defaults. Otherwise it marks the
	 * module configured and exposed, and takes LDAP, address-cache and proxy values from existing
	 * DbInfo rows and SOAP values from ASConfig.
	 */
	private void initGroupWise(final boolean newSystem) {
		ModuleBaseDaoImpl moduleBaseDao = DbManagerSpringImpl.getInstance().getModuleBaseDao();
		ModuleOptionDaoImpl optionDao = DbManagerSpringImpl.getInstance().getModuleOptionDao();

		List<ModuleBase> moduleList = moduleBaseDao.getAllModulesByApplication(MessagingSystemTypes.gw);
		
        ModuleBase gwModule=null;
        if (!moduleList.isEmpty())
        	return; /* dont remove and re-add */
        
        if (gwModule==null) {
			gwModule = new ModuleBase(MessagingSystemTypes.gw, "GROUPWISE");
			gwModule.setInstallDate(System.currentTimeMillis());
        }
        
        // Left at the ModuleBase defaults when newSystem is true.
        if (!newSystem) {
        	gwModule.setConfigured(1);
        	gwModule.setExposed(1);
        }
		
		gwModule.setFriendlyName("GroupWise");
		moduleBaseDao.save(gwModule);

		List<ModuleOption> general = optionDao.getGeneralProperties("GROUPWISE", MessagingSystemTypes.gw);
		// An absent list is treated like an empty one, so every option below is created fresh.
		if(general == null) {
			general = new ArrayList<ModuleOption>();
		}
		
		final Map< String, ModuleOption> optionMap = new HashMap< String, ModuleOption>();
		for( ModuleOption moduleOption : general ) {
			optionMap.put(moduleOption.getPropertyName(), moduleOption);
		}
		
		boolean enableAddress = true;
		long addressTimeMS = 0L;
		
		String ldapServer = "127.0.0.1";
		int ldapPort = 389;
		boolean enableLDAP = false;
		boolean ldapSSL = false;					
		String ldapUser = "cn=admin,o=examplecorp";
		String ldapPassword = "";
		String ldapSearch = "o=examplecorp";
		boolean enableProxy = false;
		int proxyCache = 7;

		DbInfoDaoImpl dbDao = DbManagerSpringImpl.getInstance().getDbInfoDao();
		// Each DbInfo row with a known property name replaces the matching default; rows with
		// other names are ignored, and any setting without a row keeps its default.
		if (!newSystem) {
            List<DbInfo> infoList = dbDao.getAll();
            for (DbInfo info : infoList) {
                String PN = info.getPropertyName();
                String PV = info.getPropertyValue();

                if (PN.equals("ldapServer")) {
                	ldapServer = PV;
                } else
                if (PN.equals("ldapPort")) {
                	// The current value (389 unless changed) is passed as the second argument to
                	// stringToInt, so an unparseable stored port does not necessarily replace it.
                	ldapPort = StringUtils.stringToInt(PV, ldapPort);
                } else
                if (PN.equals("ldapEnable")) {
                	enableLDAP = PV.equals("true");
                } else
                if (PN.equals("ldapAdminDN")) {
                	ldapUser = PV;
                } else
                if (PN.equals("ldapAdminPassword")) {
                	ldapPassword = PV;
                } else
                if (PN.equals("ldapSearchTop")) {
                	ldapSearch = PV;
                } else
                if (PN.equals("ldapSSL")) {
                	ldapSSL = PV.equals("true");
                } else
                if (PN.equals("EnableCacheAddressBook")) {
                	enableAddress = "true".equals(PV); 	
                } else
                if (PN.equals("EnableProxy")) {
                    enableProxy = "true".equals(PV);
                } else
                if (PN.equals("ProxyCache")) {
                    proxyCache = StringUtils.stringToInt(PV, proxyCache); 
                } else
                if (PN.equalsIgnoreCase("lastCacheTime")) {
                	// lastCacheTime is the only name matched ignoring case. Its value is
                	// multiplied by 1000, so a stored "3600" becomes 3600000. A zero default is
                	// passed for unparseable text.
                	addressTimeMS = StringUtils.stringToLong(PV,0L)*1000;
                }
            }
		}
		
		
		
		
		// Booleans and numbers are turned into strings by concatenation, so true is stored as
		// "true" and 3600000 as "3600000".
		optionDao.save(updateOrCreate("enableAddressCache", enableAddress+"", "flags", "address", optionMap, gwModule));
		optionDao.save(updateOrCreate("cacheAddressTime", addressTimeMS+"", "times", "address", optionMap, gwModule));
		optionDao.save(updateOrCreate("enableJobs", "true", "flags", "jobs", optionMap, gwModule));
		optionDao.save(updateOrCreate("enableAuthentication", "true", "flags", "auth", optionMap, gwModule));
		
		String soapHost = "127.0.0.1";
		String soapPort = "7191";
		String soapSSL = "0";
		String TAKey = "";
		// On a new system the trusted-application name comes from branding and the key stays
		// empty; both are replaced by ASConfig values otherwise.
		String TAName = BrandingFactory.getInstance().getTrustedAppKeyName();
		
		// All five SOAP values are replaced together from ASConfig when the system is not new.
		if (!newSystem) {
			final ASConfig cfg = ASConfig.getCfg();
			String h = cfg.getSoapHost();
			soapHost = h;
			
			String p = cfg.getSoapPort();
			soapPort = p;
			
			// getSoapSSL is concatenated with "" so its value is stored in string form like the
			// other options.
			String s = cfg.getSoapSSL()+"";
			soapSSL = s;
			
			String k = cfg.getTAKey();
			TAKey = k;
			
			String n = cfg.getSoapTAppName();
			TAName = n;
		}
		
		
		
		// SOAP options are grouped by sub-category "soap", with type "server" for host, port and
		// SSL and "credential" for the trusted-application key and name.
		optionDao.save(updateOrCreate("soapHost", soapHost, "soap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("soapPort", soapPort, "soap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("soapSSL", soapSSL+"", "soap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("trustKey", TAKey, "soap", "credential", optionMap, gwModule));
		optionDao.save(updateOrCreate("trustName", TAName, "soap", "credential", optionMap, gwModule));
		
		optionDao.save(updateOrCreate("enableProxy", enableProxy+"", "flags", "param", optionMap, gwModule));
		optionDao.save(updateOrCreate("proxyCache", proxyCache+"", "proxy", "param", optionMap, gwModule));
		
		optionDao.save(updateOrCreate("enableLDAP",enableLDAP+"", "flags", "ldap", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapSSL",ldapSSL+"", "ldap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapUser",ldapUser, "ldap", "credential", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapPassword",ldapPassword, "ldap", "credential", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapHost",ldapServer, "ldap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapPort",ldapPort+"", "ldap", "server", optionMap, gwModule));
		optionDao.save(updateOrCreate("ldapSearch",ldapSearch+"", "ldap", "server", optionMap, gwModule));
	}	
	
	/**
	 * Returns the option for key, updated or new; the caller saves it. An existing option from
	 * optionMap only gets its value replaced. A missing one is created in category "general" with
	 * "default" as third field and attached to the module through addOption.
	 */
	private ModuleOption updateOrCreate(final String key, final String newValue, final String subCategory, final String type, final Map<String, ModuleOption> optionMap, final ModuleBase exchangeModule) {
		ModuleOption value = optionMap.get(key);

		if (value == null) {
			value = new ModuleOption("general", subCategory, "default", type, key, newValue);
			// The module must be attached here because the new option is not in optionMap; calling
			// twice for the same key would create two options.
			exchangeModule.addOption(value);
		} else {
			value.setPropertyValue(newValue);
		}
		
		return value;
	}	
}
