/*
 * Lazily loads one Spring application context from the classpath resource config/config-dao.xml,
 * then serves every DAO, the transaction manager and the schema creator as beans looked up by name
 * in it. getInstance must be called first: it builds the context on first use, and every other
 * method reads that shared context field. Each getter casts the bean to a concrete class, so a
 * bean name or class that does not match the XML fails when the getter is called, not when the
 * context loads. reinit and destroy act on the same context, so they affect all callers at once.
 */
package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.dao.hibernate.AclRightDaoImpl;
import com.dorroren.cfg.dao.hibernate.AddressBookDaoImpl;
import com.dorroren.cfg.dao.hibernate.ApplicationUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.CommentDaoImpl;
import com.dorroren.cfg.dao.hibernate.DLDaoImpl;
import com.dorroren.cfg.dao.hibernate.DatetimeFormatDaoImpl;
import com.dorroren.cfg.dao.hibernate.DbInfoDaoImpl;
import com.dorroren.cfg.dao.hibernate.DeviceDaoImpl;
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
import com.dorroren.cfg.dao.hibernate.HibernateConfigDbCreator;
import com.dorroren.cfg.dao.hibernate.InternalUIDDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobMailboxDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobMemberDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.JobStatisticDaoImpl;
import com.dorroren.cfg.dao.hibernate.LanguageDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleBaseDaoImpl;
import com.dorroren.cfg.dao.hibernate.ModuleOptionDaoImpl;
import com.dorroren.cfg.dao.hibernate.NotificationDaoImpl;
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

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring implementation of DbManager interface.
 */
public class DbManagerSpringImpl
        implements DbManager
{
    /**
     * The shared Spring context. It is null until the first getInstance call and is never set back
     * to null, so destroy does not make getInstance rebuild it.
     */
    private ClassPathXmlApplicationContext context;

    /**
     * Created eagerly at class load with a null context, so the costly context load is put off
     * until getInstance.
     */
    private final static DbManagerSpringImpl singleton = new DbManagerSpringImpl();

    /**
     * Private, so the static singleton above is the only instance.
     */
    private DbManagerSpringImpl()
    {
    }

    /**
     * Called only from getInstance, while the class lock is held.
     */
    private void init()
    {
        // If the XML file is missing or invalid, Spring throws here before the assignment, so
        // context stays null and the next getInstance call tries again.
        context = new ClassPathXmlApplicationContext(
                new String[] {"config/config-dao.xml"});
        // Adds a JVM shutdown hook that closes the context when the JVM exits, so beans are torn
        // down even if destroy is never called.
        context.registerShutdownHook();
    }

    /**
     * Synchronized so that the null check and init run as one step, and concurrent first callers
     * cannot each load a context. Later calls return the same object with its existing context.
     */
    public static synchronized DbManagerSpringImpl getInstance()
    {
        // Tests the context rather than the instance, because the instance always exists from
        // class load.
        if (singleton.context == null)
        {
            singleton.init();
        }

        return singleton;
    }

    /**
     * Refreshes the shared context in place, reloading the XML definitions and recreating its
     * beans. DAO references that callers fetched earlier are not swapped for the new ones.
     */
    public void reinit()
    {
        context.refresh();
    }

    /**
     * Closes the shared context and its beans. The field keeps the closed context, so later
     * getInstance calls return this object without loading it again.
     */
    public void destroy()
    {
        context.destroy();
    }

    public DbTransactionManager getTransactionManager()
    {
        // The dbTransactionManager bean must implement DbTransactionManager, or the cast throws
        // ClassCastException.
        return (DbTransactionManager)context.getBean("dbTransactionManager");
    }

    public ConfigDbCreator getConfigDbCreator()
    {
        // Casts to the Hibernate class and then widens to ConfigDbCreator, so the
        // hibernateConfigCreator bean must be a HibernateConfigDbCreator specifically.
        return (HibernateConfigDbCreator)context.
                getBean("hibernateConfigCreator");
    }

    /**
     * Each DAO getter below follows the same pattern: look up a fixed bean name and cast. An
     * unknown name makes Spring throw NoSuchBeanDefinitionException. Whether repeated calls share
     * one instance is set by the bean's scope in the XML, not by this class.
     */
    public AclRightDaoImpl getAclRightDao()
    {
        return (AclRightDaoImpl)context.getBean("aclRightDao");
    }

    public AddressBookDaoImpl getAddressBookDao()
    {
        return (AddressBookDaoImpl)context.getBean("addressBookDao");
    }

    public CommentDaoImpl getCommentDao()
    {
        return (CommentDaoImpl)context.getBean("commentDao");
    }

    public DLDaoImpl getDLDao()
    {
        return (DLDaoImpl)context.getBean("dlDao");
    }

    public DatetimeFormatDaoImpl getDatetimeFormatDao()
    {
        return (DatetimeFormatDaoImpl)context.getBean("datetimeFormatDao");
    }

    public DbInfoDaoImpl getDbInfoDao()
    {
        return (DbInfoDaoImpl)context.getBean("dbInfoDao");
    }

    public DomainDaoImpl getDomainDao()
    {
        return (DomainDaoImpl)context.getBean("domainDao");
    }

    public EngineDaoImpl getEngineDao()
    {
        return (EngineDaoImpl)context.getBean("engineDao");
    }

    public GroupBaseDaoImpl getGroupBaseDao()
    {
        return (GroupBaseDaoImpl)context.getBean("groupBaseDao");
    }

    public GroupPropertyDaoImpl getGroupPropertyDao()
    {
        return (GroupPropertyDaoImpl)context.getBean("groupPropertyDao");
    }

    public GroupAclDaoImpl getGroupACLDao()
    {
        return (GroupAclDaoImpl)context.getBean("groupACLDao");
    }

    public GroupUIDDaoImpl getGroupUIDDao()
    {
        return (GroupUIDDaoImpl)context.getBean("groupUIDDao");
    }

    public HandlerDaoImpl getHandlerDao()
    {
        return (HandlerDaoImpl)context.getBean("handlerDao");
    }

    public HandlerIndexDaoImpl getHandlerIndexDao()
    {
        return (HandlerIndexDaoImpl)context.getBean("handlerIndexDao");
    }

    public JobDaoImpl getJobDao()
    {
        return (JobDaoImpl)context.getBean("jobDao");
    }

    public JobMemberDaoImpl getJobMemberDao()
    {
        return (JobMemberDaoImpl)context.getBean("jobMemberDao");
    }

    public JobOptionDaoImpl getJobOptionDao()
    {
        return (JobOptionDaoImpl)context.getBean("jobOptionDao");
    }

    public JobStatisticDaoImpl getJobStatisticDao()
    {
        return (JobStatisticDaoImpl)context.getBean("jobStatisticDao");
    }

    public LanguageDaoImpl getLanguageDao()
    {
        return (LanguageDaoImpl)context.getBean("languageDao");
    }

    public PostOfficeDaoImpl getPostOfficeDao()
    {
        return (PostOfficeDaoImpl)context.getBean("postOfficeDao");
    }

    public ProfileDaoImpl getProfileDao()
    {
        return (ProfileDaoImpl)context.getBean("profileDao");
    }

    public ScheduleDaoImpl getScheduleDao()
    {
        return (ScheduleDaoImpl)context.getBean("scheduleDao");
    }

    public ScheduleOptionDaoImpl getScheduleOptionDao()
    {
        return (ScheduleOptionDaoImpl)context.getBean("scheduleOptionDao");
    }

    public UserDaoImpl getUserDao()
    {
        return (UserDaoImpl)context.getBean("userDao");
    }

    public UserPropertyDaoImpl getUserPropertyDao()
    {
        return (UserPropertyDaoImpl)context.getBean("userPropertyDao");
    }

    public UserSqlDaoImpl getUserSqlDao()
    {
        return (UserSqlDaoImpl)context.getBean("userSqlDao");
    }

    public WorkerBaseDaoImpl getWorkerBaseDao()
    {
        return (WorkerBaseDaoImpl)context.getBean("workerBaseDao");
    }

    public WorkerOptionDaoImpl getWorkerOptionDao()
    {
        return (WorkerOptionDaoImpl)context.getBean("workerOptionDao");
    }

    public UserUIDDaoImpl getUserUIDDao()
    {
        // Bean names are case-sensitive and do not always follow the method name: this one is
        // useruidDao, and the next is useraclDao.
        return (UserUIDDaoImpl)context.getBean("useruidDao");
    }

    public UserACLDaoImpl getUserACLDao()
    {
        return (UserACLDaoImpl)context.getBean("useraclDao");
    }

    public GroupMemberDaoImpl getGroupMemberDao()
    {
        return (GroupMemberDaoImpl)context.getBean("groupMemberDao");
    }

    public SharedResourceDaoImpl getResourceDao()
    {
        // Looks up resourceDao, although the class is SharedResourceDaoImpl.
        return (SharedResourceDaoImpl)context.getBean("resourceDao");
    }

    /**
     * Package-private and absent from DbManager, so only code in this package can reach the raw
     * DataSource bean.
     */
    DataSource getDataSource()
    {
        return (DataSource)context.getBean("dataSource");
    }

    public ApplicationUIDDaoImpl getApplicationUIDDao()
    {
        // These bean names use a mixed-case Uid (applicationUidDao, internalUidDao), unlike the
        // all-lowercase useruidDao above.
        return (ApplicationUIDDaoImpl)context.getBean("applicationUidDao");
    }

    public InternalUIDDaoImpl getInternalUIDDao()
    {
        return (InternalUIDDaoImpl)context.getBean("internalUidDao");
    }

    public UIDBaseDaoImpl getUIDBaseDao()
    {
        return (UIDBaseDaoImpl)context.getBean("uidBaseDao");
    }

    public ModuleBaseDaoImpl getModuleBaseDao()
    {
        return (ModuleBaseDaoImpl)context.getBean("moduleBaseDao");
    }

    public ModuleOptionDaoImpl getModuleOptionDao()
    {
        return (ModuleOptionDaoImpl)context.getBean("moduleOptionDao");
    }

    public ExchangeDaoImpl getExchangeObjectDao()
    {
        // The bean name follows the method name, not the class name ExchangeDaoImpl.
        return (ExchangeDaoImpl)context.getBean("exchangeObjectDao");
    }

    /**
     * Not declared in DbManager, so callers need the concrete DbManagerSpringImpl type to reach
     * it.
     */
    public NotificationDaoImpl getNotificationDao()
    {
        return (NotificationDaoImpl)context.getBean("notificationDao");
    }

    /**
     * From here through getJobsCacheDao, every getter returns a DAO from the hibernate.stats
     * package.
     */
    public ErrorsDaoImpl getErrorsDao()
    {
        return (ErrorsDaoImpl)context.getBean("errorsDao");
    }

    public JobRunErrorsDaoImpl getJobRunErrorsDao()
    {
        return (JobRunErrorsDaoImpl)context.getBean("jobRunErrorsDao");
    }

    public JobRunIncrementsDaoImpl getJobRunIncrementsDao()
    {
        return (JobRunIncrementsDaoImpl)context.getBean("jobRunIncrementsDao");
    }

    public JobRunsDaoImpl getJobRunsDao()
    {
        return (JobRunsDaoImpl)context.getBean("jobRunsDao");
    }

    public MailboxRunErrorsDaoImpl getMailboxRunErrorsDao()
    {
        return (MailboxRunErrorsDaoImpl)context.
                getBean("mailboxRunErrorsDao");
    }

    public MailboxRunIncrementsDaoImpl getMailboxRunIncrementsDao()
    {
        return (MailboxRunIncrementsDaoImpl)context.
                getBean("mailboxRunIncrementsDao");
    }

    public MailboxRunsDaoImpl getMailboxRunsDao()
    {
        return (MailboxRunsDaoImpl)context.getBean("mailboxRunsDao");
    }

    public ServerUsageDaoImpl getServerUsageDao()
    {
        return (ServerUsageDaoImpl)context.getBean("serverUsageDao");
    }

    public ServersDaoImpl getServersDao()
    {
        return (ServersDaoImpl)context.getBean("serversDao");
    }

    public SeveritiesDaoImpl getSeveritiesDao()
    {
        return (SeveritiesDaoImpl)context.getBean("severitiesDao");
    }

    public ScheduledReportsDaoImpl getScheduledReportsDao()
    {
        return (ScheduledReportsDaoImpl)context.getBean("scheduledReportsDao");
    }

    public ScheduledRecipientsDaoImpl getScheduledRecipientsDao()
    {
        return (ScheduledRecipientsDaoImpl)context.getBean("scheduledRecipientsDao");
    }

    public ScheduledParametersDaoImpl getScheduledParametersDao()
    {
        return (ScheduledParametersDaoImpl)context.getBean("scheduledParametersDao");
    }

    public AddressBookCacheDaoImpl getAddressBookCacheDao()
    {
        return (AddressBookCacheDaoImpl)context.getBean("addressBookCacheDao");
    }

    public JobsCacheDaoImpl getJobsCacheDao()
    {
        return (JobsCacheDaoImpl)context.getBean("jobsCacheDao");
    }

    /**
     * Looks up the deviceDao bean. Like getNotificationDao, it can be reached only through this
     * class, not through DbManager.
     */
    public DeviceDaoImpl getDeviceDaoImpl() {
        return (DeviceDaoImpl)context.getBean("deviceDao");
    }

    public JobMailboxDaoImpl getJobMailboxDao()
    {
        return (JobMailboxDaoImpl)context.getBean("jobMailboxDao");
    }

    public ErrorMessageDaoImpl getErrorMessageDao()
    {
        return (ErrorMessageDaoImpl)context.getBean("errorMessageDao");
    }
}
