/*
 * Builds a fresh PostgreSQL configuration database with ConfigDB's setup and finalizeSetup. It
 * then uses the DAOs of DbManagerSpringImpl to check that the defaults are present and that users,
 * groups, schedules and jobs saved in one transaction read back in the next. newConfigDb must run
 * before any DAO use, because it points the Spring context at the new database by turning off the
 * retained instance and calling reinit. Each DAO use sits between a TransactionHolder begin and
 * commit. The test ends by running the migration's raw SQL on the same database, so the job and
 * option saved here are the rows that SQL switches.
 */
package com.dorroren.cfg.dao.interfaces;

import static org.junit.Assert.*;

import com.dorroren.TestEnv;
import com.dorroren.cfg.dao.hibernate.TransactionHolder;
import com.dorroren.cfg.model.GroupBase;
import com.dorroren.cfg.model.GroupMember;
import com.dorroren.cfg.model.Job;
import com.dorroren.cfg.model.JobMember;
import com.dorroren.cfg.model.JobOption;
import com.dorroren.cfg.model.Schedule;
import com.dorroren.cfg.model.User;
import com.dorroren.cfg.model.enumerator.JobMemberTypeEnum;
import com.dorroren.db.config.ConfigDB;
import com.dorroren.management.db.migrate.core.DatabaseConfiguration;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.shell.Migration3Utils;
import com.pelvidex.cfg.ASConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The configuration database on PostgreSQL, through DbManagerSpringImpl's Spring context. */
public class ConfigDbTest {

	/** An empty database gets the schema and the defaults, as a new server sets it up (ConfigDB). */
	public static DbManagerSpringImpl newConfigDb(String name) throws Exception {
		TestEnv.newDatabase(name);
		ASConfig cfg = TestEnv.newConfig(TestEnv.newFolder(name), name, name);
		RetainDataSourcePostProcessor.setAlwaysUseInstance(false); // wired from ASConfig, not from a set instance
		DbManagerSpringImpl db = DbManagerSpringImpl.getInstance();
		db.reinit(); // the context may be wired to another test's database
		ConfigDB.getInstance().setup(cfg, true);
		// finalizeSetup runs in its own committed transaction and is given "21", which the test
		// later reads back as the schemaVersion global.
		TransactionHolder tx = new TransactionHolder();
		tx.begin();
		ConfigDB.getInstance().finalizeSetup("test", "21");
		tx.commit();
		return db;
	}

	@Test
	public void createPopulateSaveAndReadBack() throws Exception {
		DbManagerSpringImpl db = newConfigDb("cfgdb_conf");
		TransactionHolder tx = new TransactionHolder();

		tx.begin();
		assertEquals("21", db.getDbInfoDao().getGlobalByPropertyName("schemaVersion").getPropertyValue());
		assertNotNull(db.getGroupBaseDao().getByNaturalId("default"));
		assertEquals(14, db.getLanguageDao().getAll().size());
		// createOrSet is expected to return false for "pt"; the next two asserts check the
		// description it stored and the value 1 that the true flag is stored as.
		assertFalse(db.getLanguageDao().createOrSet("pt", "Portuguese", true));
		assertEquals("Portuguese", db.getLanguageDao().getByLanguageCode("pt").getDescription());
		assertEquals(1, db.getLanguageDao().getByLanguageCode("pt").getExpose());
		assertNotNull(db.getHandlerDao().getByHandlerId("pdf"));
		assertFalse(db.getAclRightDao().getByExposeType(1).isEmpty());

		db.getUserDao().save(new User("alice"));
		GroupBase g = new GroupBase("staff");
		// Each member points back to the group and is added to it, so the one save of the group
		// writes both members; bob has no User row, yet the group lookup for bob works on members
		// alone.
		for (String u : new String[] {"alice", "bob"}) {
			GroupMember m = new GroupMember();
			m.setUserID(u);
			m.setGroup(g);
			g.addMember(m);
		}
		db.getGroupBaseDao().save(g);
		Schedule s = new Schedule();
		s.setScheduleId("nightly");
		s.setStartWhen("23:30");
		db.getScheduleDao().save(s);
		// The job has type 1, the type the deletion-job SQL selects, and names its schedule by id
		// string; option and member are linked both ways before the single save.
		Job j = new Job();
		j.setJobId("job1");
		j.setType(1);
		j.setScheduleId("nightly");
		JobOption o = new JobOption();
		o.setPropertyName("enabled");
		o.setPropertyValue("true");
		o.setJob(j);
		j.addOption(o);
		JobMember jm = new JobMember();
		jm.setJobMemberId("staff");
		jm.setType(2);
		jm.setJob(j);
		j.addJobMember(jm);
		db.getJobDao().save(j);
		tx.commit();

		tx.begin();
		assertNotNull(db.getUserDao().getByNaturalId("alice"));
		assertEquals(2, db.getGroupMemberDao().getByGroupId("staff").size());
		assertTrue(db.getGroupMemberDao().getAllGroupsForUser("bob").contains("staff"));
		assertEquals("23:30", db.getScheduleDao().getByScheduleId("nightly").get(0).getStartWhen());
		// Finds jobs whose schedule member is "nightly" among jobs of type 1, and the job saved
		// above is expected first.
		assertEquals("job1", db.getJobDao().getAssociatedJobsByMemberType(JobMemberTypeEnum.SCHEDULE, "nightly", Arrays.asList(1)).get(0).getJobId());
		assertEquals("true", db.getJobOptionDao().getByJobIdAndPropertyName("job1", "enabled", 1).getPropertyValue());
		assertEquals("staff", db.getJobMemberDao().getByJobIdAndType("job1", 1, 2).get(0).getJobMemberId());
		tx.commit();

		// the migration's raw SQL on t_jobs / t_joboptions: deletion jobs (type 1) are switched off and back on
		DatabaseConfiguration conf = new DatabaseConfiguration("org.postgresql.Driver", TestEnv.url("cfgdb_conf"), TestEnv.PG_USER, "");
		// Only the slot that the migration tests fill with the configuration database is set here;
		// the others are null and the interval 0.
		MigrationParameters mp = new MigrationParameters(null, conf, null, null, null, false, 0);
		// disableDeletionJob reports 1, the one type 1 job, and the option is then read back
		// through the DAO in a fresh transaction.
		assertEquals(1, Migration3Utils.disableDeletionJob(mp));
		assertEquals("false", optionValue(db));
		Migration3Utils.reenableDeletionJob(mp);
		assertEquals("true", optionValue(db));
	}

	/**
	 * Reads job1's enabled option inside its own transaction, committing in finally so the
	 * transaction ends even when the lookup throws.
	 */
	private static String optionValue(DbManagerSpringImpl db) {
		TransactionHolder tx = new TransactionHolder();
		tx.begin();
		try {
			return db.getJobOptionDao().getByJobIdAndPropertyName("job1", "enabled", 1).getPropertyValue();
		} finally {
			tx.commit();
		}
	}
}
