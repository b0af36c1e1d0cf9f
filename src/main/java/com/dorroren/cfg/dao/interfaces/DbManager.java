/*
 * Defines the single entry point to the configuration data layer: control of the underlying bean
 * container's lifecycle, the transaction manager, the schema creator, and one accessor per DAO.
 * Transaction control is a separate object from the DAOs: begin, commit and rollback go through
 * getTransactionManager, not through any DAO getter. Every DAO getter returns a concrete class
 * from the hibernate or hibernate.stats package rather than an interface, so callers compile
 * against those implementations. DbManagerSpringImpl also offers notification, device and
 * DataSource accessors that are not declared here, so code holding only a DbManager cannot reach
 * them.
 */
package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.dao.hibernate.AclRightDaoImpl;
import com.dorroren.cfg.dao.hibernate.AddressBookDaoImpl;
import com.dorroren.cfg.dao.hibernate.ApplicationUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.CommentDaoImpl;
import com.dorroren.cfg.dao.hibernate.DLDaoImpl;
import com.dorroren.cfg.dao.hibernate.DatetimeFormatDaoImpl;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.hibernate.DomainDaoImpl;
import com.dorroren.cfg.dao.hibernate.EngineDaoImpl;
import com.dorroren.cfg.dao.hibernate.ErrorMessageDaoImpl;
import com.dorroren.cfg.dao.hibernate.ExchangeDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupAclDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupPropertyDaoImpl;
import com.dorroren.cfg.dao.hibernate.GroupUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.HandlerDaoImpl;
import com.dorroren.cfg.dao.hibernate.HandlerIndexDaoImpl;
import com.dorroren.cfg.dao.hibernate.InternalUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobMailboxDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobStatisticDaoImpl;
import com.dorroren.cfg.dao.hibernate.LanguageDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.PostOfficeDaoImpl;
import com.dorroren.cfg.dao.hibernate.ProfileDaoImpl;
import com.dorroren.cfg.dao.hibernate.ScheduleDaoImpl;
import com.dorroren.cfg.dao.hibernate.ScheduleOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.SharedResourceDaoImpl;
import com.dorroren.cfg.dao.hibernate.UIDBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserACLDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserPropertyDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserSqlDaoImpl;
import com.dorroren.cfg.dao.hibernate.UserUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.WorkerBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.WorkerOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.AddressBookCacheDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ErrorsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.JobRunErrorsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.JobRunIncrementsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.JobRunsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.JobsCacheDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.MailboxRunErrorsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.MailboxRunIncrementsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.MailboxRunsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ScheduledParametersDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ScheduledRecipientsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ScheduledReportsDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ServerUsageDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.ServersDaoImpl;
import com.dorroren.cfg.dao.hibernate.stats.SeveritiesDaoImpl;

public interface DbManager
{
    /**
     * In DbManagerSpringImpl this refreshes the one shared Spring context, so it rebuilds the
     * beans behind every getter below for all callers at once.
     */
    void reinit();

    /**
     * Closes the container for every caller. In DbManagerSpringImpl the closed context stays in
     * place, so a later getInstance call does not load it again.
     */
    void destroy();

    /**
     * Returns the object that groups work into high-level business transactions through begin,
     * commit and rollback.
     */
    DbTransactionManager getTransactionManager();

    /**
     * Gives access to the schema checks and creation. The Spring implementation requires this bean
     * to be a HibernateConfigDbCreator, not just any ConfigDbCreator.
     */
    ConfigDbCreator getConfigDbCreator();

    /**
     * The core configuration DAOs start here, each returned as a concrete class from the hibernate
     * package.
     */
    AclRightDaoImpl getAclRightDao();

    AddressBookDaoImpl getAddressBookDao();

    CommentDaoImpl getCommentDao();

    DLDaoImpl getDLDao();

    DatetimeFormatDaoImpl getDatetimeFormatDao();

    DbInfoDaoImpl getDbInfoDao();

    DomainDaoImpl getDomainDao();

    EngineDaoImpl getEngineDao();

    GroupBaseDaoImpl getGroupBaseDao();

    GroupPropertyDaoImpl getGroupPropertyDao();

    GroupAclDaoImpl getGroupACLDao();

    GroupUIDDaoImpl getGroupUIDDao();

    HandlerDaoImpl getHandlerDao();

    HandlerIndexDaoImpl getHandlerIndexDao();

    JobDaoImpl getJobDao();

    JobMemberDaoImpl getJobMemberDao();

    JobOptionDaoImpl getJobOptionDao();

    JobStatisticDaoImpl getJobStatisticDao();

    LanguageDaoImpl getLanguageDao();

    PostOfficeDaoImpl getPostOfficeDao();

    ProfileDaoImpl getProfileDao();

    ScheduleDaoImpl getScheduleDao();

    ScheduleOptionDaoImpl getScheduleOptionDao();

    UserDaoImpl getUserDao();

    UserPropertyDaoImpl getUserPropertyDao();

    UserSqlDaoImpl getUserSqlDao();

    WorkerBaseDaoImpl getWorkerBaseDao();

    WorkerOptionDaoImpl getWorkerOptionDao();

    /**
     * In the Spring implementation, this getter and getUserACLDao look up the all-lowercase bean
     * names useruidDao and useraclDao, so any rename in the XML must keep that spelling.
     */
    UserUIDDaoImpl getUserUIDDao();

    UserACLDaoImpl getUserACLDao();

    UIDBaseDaoImpl getUIDBaseDao();

    InternalUIDDaoImpl getInternalUIDDao();

    ApplicationUIDDaoImpl getApplicationUIDDao();

    GroupMemberDaoImpl getGroupMemberDao();

    /**
     * The method is named for resources, but it returns SharedResourceDaoImpl.
     */
    SharedResourceDaoImpl getResourceDao();

    ModuleBaseDaoImpl getModuleBaseDao();

    ModuleOptionDaoImpl getModuleOptionDao();

    /**
     * The method is named for exchange objects, but it returns ExchangeDaoImpl.
     */
    ExchangeDaoImpl getExchangeObjectDao();

    /**
     * From here through getJobsCacheDao, the DAOs come from the hibernate.stats package. Their
     * names cover runs, increments, errors, servers, severities, scheduled reports and caches.
     */
    ErrorsDaoImpl getErrorsDao();

    JobRunErrorsDaoImpl getJobRunErrorsDao();

    JobRunIncrementsDaoImpl getJobRunIncrementsDao();

    JobRunsDaoImpl getJobRunsDao();

    MailboxRunErrorsDaoImpl getMailboxRunErrorsDao();

    MailboxRunIncrementsDaoImpl getMailboxRunIncrementsDao();

    MailboxRunsDaoImpl getMailboxRunsDao();

    ServerUsageDaoImpl getServerUsageDao();

    ServersDaoImpl getServersDao();

    SeveritiesDaoImpl getSeveritiesDao();

    ScheduledReportsDaoImpl getScheduledReportsDao();

    ScheduledRecipientsDaoImpl getScheduledRecipientsDao();

    ScheduledParametersDaoImpl getScheduledParametersDao();

    AddressBookCacheDaoImpl getAddressBookCacheDao();

    JobsCacheDaoImpl getJobsCacheDao();

    /**
     * The last two getters return to the main hibernate package.
     */
    JobMailboxDaoImpl getJobMailboxDao();

    ErrorMessageDaoImpl getErrorMessageDao();


}
