/*
 * Runs an interactive console program that sets up logging in a working directory and loads
 * migration parameters from XML, or derives them from ASConfig. It then loops over a settings menu
 * until the user exits or a migration succeeds. Choosing to proceed calls doStuff, which runs
 * ordered checks that each return a reason code on failure, then disables deletion jobs and calls
 * migrate. migrate copies the settings into a fresh MigrationParameters and starts
 * DatabaseMigrationManager through either a Swing window or the console. It blocks until the stats
 * thread ends, and the settings are written back through Migration3Utils when the loop ends.
 */
package com.dorroren.management.db.migrate.shell;

import com.dorroren.branding.BrandingFactory;
import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.hibernate.HibernateUtil;
import com.dorroren.management.db.migrate.console.ConsoleMigrationBridge;
import com.dorroren.management.db.migrate.console.ConsoleStatsRefresher;
import com.dorroren.management.db.migrate.core.DatabaseConfiguration;
import com.dorroren.management.db.migrate.core.DatabaseMigration;
import com.dorroren.management.db.migrate.core.DatabaseMigrationManager;
import com.dorroren.management.db.migrate.core.IMigrationBridge;
import com.dorroren.management.db.migrate.core.MigrationParameters;
import com.dorroren.management.db.migrate.gui.GUIMigrationBridge;
import com.dorroren.management.db.migrate.gui.GUIStatsRefresher;
import com.dorroren.management.db.migrate.gui.MigrationGUI;
import com.dorroren.migrate.InstallEnvironment;
import com.dorroren.utils.SMTPParams;
import com.dorroren.utils.StringUtils;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class MigrationEntry
{
	/**
	 * Routed through MigrateMNLogger, so every out and log call below reaches both the wrapped
	 * logger and standard output.
	 */
	private static final MNLogger log = MigrateMNLogger.getInstance(MigrationEntry.class);

	public static void main(String[] args) throws RetainMessageDataAccessException, InterruptedException, IOException
	{
		String trueTempFileDir = System.getProperty("java.io.tmpdir");
		// The working directory is the retain.migrationdir system property when set, else
		// java.io.tmpdir, made canonical. It holds the log file and is the directory handed to
		// both parameter loaders.
		File tmpFileDir = new File(System.getProperty("retain.migrationdir", trueTempFileDir)).getCanonicalFile();

		// Only the exact value "1" turns forced datastore mode on; an unset variable or any other
		// value leaves it off.
		boolean forceDataStore = "1".equals(System.getenv().get("RETAIN_FORCE_DATASTORE"));

		System.out.println("Force Datastore=" + forceDataStore);
		System.out.println("Temp File Dir=" + tmpFileDir);

		// Appenders are installed before intro prints anything.
		setupLogging(tmpFileDir);

		intro();

		MigrationParameters mp = null;
		boolean fromFile = false;
		// A non-null result means the parameters came from XML in the working directory. fromFile
		// then suppresses the root account and interface prompts below.
		mp = Migration3Utils.getInitialParametersFromXML(tmpFileDir.getPath()); //try to re-resume migration
		if (mp == null)
		{
			mp = Migration3Utils.getInitialParametersfromASConfig(tmpFileDir.getPath());
		}
		else
		{
			fromFile = true;
		}

		// Reset to the working directory whichever source supplied the parameters.
		mp.setDirectory(tmpFileDir.getPath());

		if ((new File(mp.getDirectory(), "migration3Resume.xml")).exists())
		{
			System.out.println("NOTE: Resume File exists. Will try to resume previous migration.");
		}

		String dbDriver = mp.getMessageDB().getDriverClass();
		// The MySQL root account is asked for only with the MySQL driver and only for freshly
		// derived parameters. The password passed in is the message database's own when its user
		// is already root, otherwise "password".
		if ("com.mysql.jdbc.Driver".equals(dbDriver) && !fromFile)
		{
			DatabaseConfiguration mySQL = Migration3Utils.fromKeyboard("root", mp.getMessageDB().getDbuser().equals("root") ? mp.getMessageDB().getDbpassword() : "password");
			mp.setRootConfiguration(mySQL);
		}

		if (forceDataStore)
		{
			System.out.println("WILL FORCE DATASTORE");
			mp.setStorageType("standard");
			mp.setDataStoreOnly(true);
			File f = new File(mp.getDirectory(), "migration3Resume.xml");
			if (f.exists())
			{
				// createTempFile reserves a unique rtn*.xml name beside the resume file. Deleting
				// that empty file frees the name so renameTo can move the resume file onto it,
				// leaving no file under migration3Resume.xml.
				File g = File.createTempFile("rtn", ".xml", f.getParentFile());
				g.delete();
				f.renameTo(g);
				System.out.println("Renaming resume file " + g);
			}
		}

		// The GUI is the default except on Linux. Freshly derived parameters let the user change
		// this, along with the stats interval (15 seconds by default) and the exit-on-zero flag.
		boolean useGUI = !InstallEnvironment.INSTANCE.isLinux();
		long statsInterval = 15;
		boolean exitWhenZero = false;

		if (!fromFile)
		{
			useGUI = Migration3Utils.useGUI(useGUI);
			mp.setUseGUI(useGUI);
			statsInterval = Migration3Utils.statsInterval(statsInterval);
			mp.setStatsInterval(statsInterval);
			exitWhenZero = Migration3Utils.exitWhenZero(exitWhenZero);
			mp.setExitAutomaticallyIfZeroMigrated(exitWhenZero);
		}

		// Each pass shows the settings unless the previous pass suppressed them, then the menu,
		// then reads a choice. The loop ends on choice 6 or after doStuff returns
		// Integer.MAX_VALUE.
		int i = -1;
		boolean displaySettings = true;
		do
		{
			if (displaySettings)
			{
				displaySettings(mp);
			}
			displaySettings = true;
			out("");
			displayMenu();
			i = Migration3Utils.menuChoice(6, 1);
			out("");

			switch (i)
			{
				case 1:
					DatabaseConfiguration d = Migration3Utils.fromKeyboard(mp.getMessageDB());
					mp.setMessageDB(d);
					dbDriver = mp.getMessageDB().getDriverClass();
					// Re-entering the message store also re-evaluates root access. For MySQL the
					// prompt starts from the existing root credentials, or from root with the same
					// password rule as at startup; for any other driver the root configuration is
					// dropped.
					if ("com.mysql.jdbc.Driver".equals(dbDriver))
					{
						String u = mp.getRootConfiguration() == null ? "root" : mp.getRootConfiguration().getDbuser();
						String p = mp.getRootConfiguration() == null ? (mp.getMessageDB().getDbuser().equals("root") ? mp.getMessageDB().getDbpassword() : "password")
								: mp.getRootConfiguration().getDbpassword();
						DatabaseConfiguration mySQL = Migration3Utils.fromKeyboard(u, p);
						mp.setRootConfiguration(mySQL);
					}
					else
					{
						mp.setRootConfiguration(null);
					}
					break;
				case 2:
					d = Migration3Utils.fromKeyboard(mp.getConfigurationDB());
					mp.setConfigurationDB(d);
					break;
				case 3:
					SMTPParams p = Migration3Utils.fromKeyboard(mp.getMailing());
					mp.setMailing(p);
					break;
				case 4:
					useGUI = Migration3Utils.useGUI(mp.isUseGUI());
					statsInterval = Migration3Utils.statsInterval(mp.getStatsInterval());
					exitWhenZero = Migration3Utils.exitWhenZero(mp.isExitAutomaticallyIfZeroMigrated());
					mp.setUseGUI(useGUI);
					mp.setStatsInterval(statsInterval);
					mp.setExitAutomaticallyIfZeroMigrated(exitWhenZero);
					break;
				// Choices 5 and 6 do nothing here: 5 is handled after the switch, and 6 ends the
				// loop through its condition.
				case 5:
					break;
				case 6:
					break;
				// Any value outside 1 to 6 ends the program with an exception.
				default:
					throw new IllegalStateException("Don't understand that option");
			}
			if (i == 5)
			{
				int results = doStuff(mp);
				// Success leaves the loop without going through choice 6, so the program moves
				// straight to shutdown.
				if (results == Integer.MAX_VALUE)
				{
					break;
				}
				else
				{
					// Code 25 from the DB version check adds the MySQL 5.5 notice and skips the
					// settings display on the next pass, so only the menu follows the notice.
					if (results == 25)
					{
						log("You are running a version of MySQL older than version 5.5.");
						log("Retain only supports MySQL 5.5 and above.");
						log("Please contact support for any assistance needed.");
						displaySettings = false;
					}
					log("ABORTING MIGRATION...");
					log("Please contact support.REASON = " + results);
					// Pauses 20 × 500 = 10,000 ms, that is ten seconds, before the menu returns.
					Thread.sleep(20 * 500);
				}
			}
		} while (i != 6);

		log("Migration Program ending...will take a minute or so to shutdown...");

		// migrate sets bridges only on its own copy of the parameters, never on mp; mp's bridge is
		// cleared here before the settings are written.
		mp.setBridge(null);

		Migration3Utils.writeMigrationParameters(mp);
	}

	/**
	 * Runs the pre-migration checks and the migration. Returns Integer.MAX_VALUE
	 * on success, otherwise a reason code. disableDeletionJob returns 1 if there
	 * was an enabled deletion job, which is re-enabled afterwards.
	 */
	private static int doStuff(MigrationParameters mp)
	{
		log("Testing connectivity...");
		// Both a connectivity failure and an earlier run return 0. The later checks return 10, 20,
		// 25 and 40 in the order they run.
		if (!Migration3Utils.testConnectivity(mp))
		{
			return 0;
		}
		if (Migration3Utils.hasRunBefore(mp))
		{
			log("Migration has run before. ABORTING.");
			return 0;
		}

		log("Upgrading Schema....This may take a while...");
		if (!Migration3Utils.upgradeSchema(mp.getMessageDB()))
		{
			return 10;
		}

		log("Checking Triggers");
		if (!Migration3Utils.testTriggers(mp))
		{
			return 20;
		}

		log("Checking DB Version...");
		if (!Migration3Utils.testDBVersion(mp))
		{
			return 25;
		}

		// checked before the deletion jobs are disabled, so that a refusal leaves them as they were
		log("Checking mail parameters...");
		if (!Migration3Utils.checkMailParameters(mp.getMailing()))
		{
			return 40;
		}

		log("Disabling deletion jobs....PLEASE DO NOT REENABLE UNTIL MIGRATION IS COMPLETE!");
		int r;
		// Any negative result returns 30 before anything is migrated. Non-negative values other
		// than 1 proceed, but the jobs are not re-enabled afterwards.
		if ((r = Migration3Utils.disableDeletionJob(mp)) < 0)
		{
			return 30;
		}

		log("Ready to migrate...");

		Migration3Utils.DataValidator dv = new Migration3Utils.AlwaysValidInput();

		// Waits for ENTER with a validator that accepts any input, then prints 20 blank lines to
		// push earlier text off the visible console.
		Migration3Utils.getChoice("Press ENTER ", null, dv);
		for (int i = 0; i < 20; i++)
		{
			System.out.println("");
		}

		// migrate blocks until its stats thread ends, so deletion jobs are re-enabled only after
		// that.
		migrate(mp);

		if (r == 1)
		{
			log("Reenable deletion jobs...");
			Migration3Utils.reenableDeletionJob(mp);
		}

		return Integer.MAX_VALUE;
	}

	private static void migrate(MigrationParameters mp)
	{
		Migration3Utils.wireUpMessageStore(mp);

		// The launchers set the bridge on this copy later.
		MigrationParameters params = new MigrationParameters(mp.getMessageDB(), mp.getConfigurationDB(), null, mp.getMailing(), mp.getDirectory(), mp.isUseGUI(), mp.getStatsInterval());

		params.setExitAutomaticallyIfZeroMigrated(mp.isExitAutomaticallyIfZeroMigrated());

		params.setStorageType(mp.getStorageType());
		params.setDataStoreOnly(mp.isDataStoreOnly());

		DatabaseConfiguration m = mp.getMessageDB();
		// Root access keeps the message database's driver and URL but takes the user and password
		// from the root configuration. For example, a root entry of root/secret gives root/secret
		// on the message database URL. Without a root configuration, the message database settings
		// themselves serve as root.
		if (mp.getRootConfiguration() != null)
		{
			DatabaseConfiguration r = mp.getRootConfiguration();
			params.setRootConfiguration(new DatabaseConfiguration(m.getDriverClass(), m.getDburl(), r.getDbuser(), r.getDbpassword()));
		}
		else
		{
			params.setRootConfiguration(m);
		}
		
		IMigrationBridge bridge = null;
		// The cleanup runs even if launching throws. The manager is closed, the Hibernate session
		// factory is destroyed and ASConfig is cleared, and only then are the final stats printed
		// to the console, whichever interface ran.
		try
		{
			if (params.isUseGUI())
			{
				bridge = launchGUI(params);
			}
			else
			{
				bridge = launchConsole(params);
			}
		}
		finally
		{
			DatabaseMigrationManager.close();
			HibernateUtil.destroySessionFactoryPermanently();
			ASConfig.injectCfg(null);
			new ConsoleStatsRefresher(bridge).printStats(); // print stats at the end of the migration
		}
	}

	private static IMigrationBridge launchConsole(MigrationParameters params)
	{
		params.setBridge(new ConsoleMigrationBridge(log, params));
		// The bridge is stored on params before start, since start receives params. The join below
		// holds this method until the stats thread stops, which StatsRefreshThread does once it is
		// interrupted or a refresh throws.
		Thread stats = new StatsRefreshThread(params.getStatsInterval(), new ConsoleStatsRefresher(params.getBridge()));
		log("Beginning Migration...");
		DatabaseMigrationManager.getInstance().start(params);
		stats.start();
		
		// Don't return until the Thread is finished.
		try
		{
			stats.join();			
		}
		catch (InterruptedException e)
		{
			//do nothing
		}		
		// Also reached when join is interrupted, because the interrupt is caught and discarded.
		return params.getBridge();
	}

	/**
	 * Launches the Migration GUI
	 */
	private static IMigrationBridge launchGUI(final MigrationParameters params)
	{
		final MigrationGUI gui = new MigrationGUI();
		try
		{
			// invokeAndWait adds the listeners and shows the window on the event thread and
			// returns only afterwards, so the window is up before the migration starts. A failure
			// here is only logged, and the migration still proceeds.
			EventQueue.invokeAndWait(new Runnable()
			{

				@Override
				public void run()
				{
					// Closing the window and pressing Complete run the same sequence after a yes
					// answer: hide, mark close called, cancel the migration, push a last stats
					// refresh through the bridge, then dispose. A no answer leaves everything
					// running.
					gui.addWindowListener(new WindowAdapter()
					{
						@Override
						public void windowClosing(WindowEvent e)
						{
							int confirmed = JOptionPane.showConfirmDialog(gui, "Are you sure you want to exit?", "User Confirmation", JOptionPane.YES_NO_OPTION);
							if (confirmed == JOptionPane.YES_OPTION)
							{
								gui.setVisible(false);
								gui.setCloseCalled(true);
								DatabaseMigrationManager.getInstance().cancel();
								((GUIMigrationBridge) params.getBridge()).refreshStats();
								gui.dispose();
							}
						}
					});

					gui.getBtnComplete().addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							int confirmed = JOptionPane.showConfirmDialog(gui, "Are you sure you want to exit?", "User Confirmation", JOptionPane.YES_NO_OPTION);
							if (confirmed == JOptionPane.YES_OPTION)
							{
								gui.setVisible(false);
								gui.setCloseCalled(true);
								DatabaseMigrationManager.getInstance().cancel();
								((GUIMigrationBridge) params.getBridge()).refreshStats();
								gui.dispose();

							}
						}
					});

					gui.setVisible(true);

				}
			});
		}
		catch (Exception e1)
		{
			log.error("", e1);
		}
		// The GUI bridge logs through a logger for DatabaseMigration rather than through
		// MigrateMNLogger, so its messages are not echoed to standard output by that wrapper.
		MNLogger r = MNLoggerImpl.getMNLogger(DatabaseMigration.class);
		r.info("Starting up migration .... please wait...");
		params.setBridge(new GUIMigrationBridge(r, params, gui));
		GUIStatsRefresher g = new GUIStatsRefresher((GUIMigrationBridge) params.getBridge());
		StatsRefreshThread stats = new StatsRefreshThread(params.getStatsInterval(), g);
		log("Begin Migration...");
		// Same order as launchConsole: the bridge is set on params, the migration starts, then the
		// stats thread.
		DatabaseMigrationManager.getInstance().start(params);
		stats.start();

		// The text area is touched only on the event thread; invokeLater returns without waiting.
		EventQueue.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				gui.getTxtLogs().append("Beginning migration...");
			}
		});

		// One refresh runs on this thread at once, alongside the stats thread's own refreshes.
		g.refresh();

		try
		{
			stats.join();
		}
		catch (InterruptedException e)
		{
			//do nothing
		}

		return params.getBridge();
	}

	private static void displayMenu()
	{
		out("1. Message Store settings");
		out("2. Configuration settings");
		out("3. Mailer settings");
		out("4. Interface settings");
		out("5. Proceed with Migration");
		out("6. Exit");
	}

	private static void displaySettings(MigrationParameters mp)
	{
		out("");
		out("Migration Settings");
		out("");
		out("Message Store Database");
		mp.getMessageDB().prettyPrint();
		out("");

		// The root access block appears only when a root configuration is set.
		if (mp.getRootConfiguration() != null)
		{
			out("Root MySQL Access");
			out("User: " + mp.getRootConfiguration().getDbuser()) ;
			out("Password: " + mp.getRootConfiguration().getDbpassword()) ;
			out("");
		}

		out("Configuration Database");
		mp.getConfigurationDB().prettyPrint();
		out("");
		out("Mailer");
		// Server, From and To show *** MISSING *** when empty; User and Password are printed as
		// stored.
		out("Server: " + checkMissing(mp.getMailing().getMailServer()));
		out("From: " + checkMissing(mp.getMailing().getFrom()));
		out("To: " + checkMissing(mp.getMailing().getRecipients()));
		out("User: " + mp.getMailing().getSmtpUser());
		out("Password: " + mp.getMailing().getSmtpPassword());
		out("");
		out("Interface");
		out("Use GUI: " + mp.isUseGUI());
		out("Stats Refresh (secs.): " + mp.getStatsInterval());
		out("Exit when zero items: " + mp.isExitAutomaticallyIfZeroMigrated());
		out("");
		out("PLEASE VERIFY ALL SETTINGS BEFORE CHOOSING");
		out("TO PROCEED WITH MIGRATION");
	}

	private static String checkMissing(String string)
	{
		// Returns the placeholder for whatever StringUtils.isEmpty reports as empty, else the
		// value unchanged.
		return StringUtils.isEmpty(string) ? "*** MISSING ***" : string;
	}

	private static void out(String s)
	{
		// All screen text goes through MigrateMNLogger, which both logs it and prints it.
		log.info(s);
	}

	private static void intro()
	{
		out("Welcome to the " + BrandingFactory.getInstance().getProductName() + " 3 Migration Program");
		out("");
		out("Migration can take a considerable amount of time if you have a");
		out("large [hundreds of GB] database. This program is designed to ");
		out("migrate the data from your " + BrandingFactory.getInstance().getProductName());
		out("system. It can be run either on the same machine as your old");
		out("system, or on a new system.");
		out("");
		out("By default this program consumes about 1 GB of memory.");
		out("This memory is not available to other programs on the same ");
		out("hardware, including your old system.");
		out("Because of this memory (and IO) contention, larger organizations");
		out("may want to consider running this program on a different");
		out("(UPS backed) machine.");
		out("");
		out("The program will need access to the database server, and a copy ");
		out("of your ASConfig.cfg file, normally");
		out("stored in the WEB-INF/cfg directory of your server.");
		out("");
		// The pause accepts any input, so ENTER alone continues.
		Migration3Utils.DataValidator dv = new Migration3Utils.AlwaysValidInput();

		Migration3Utils.getChoice("Press ENTER ", null, dv);
		out("");

		out("To proceed, the program needs access to the ASConfig.cfg file");
		out("You'll be given a chance to confirm your entries before");
		out("proceeding with the migration.");
		out("");
		out("NOTE: You may have to change IP Addresses of the database");
		out("server, and you may have to grant rights to the database");
		out("server to connect if you are running this program ");
		out("from another machine!");
		out("");
	}

	/**
	 * Print to log and console
	 */
	public static void log(String string)
	{
		log.info(string);
	}

	/**
	 * Runs the commands in list order on a single Statement inside Hibernate's doWork, and an
	 * empty list returns before any Statement is created. The first command that throws stops the
	 * loop; the error is logged, not rethrown, and the finally block still commits what ran before
	 * it and closes the Statement.
	 */
	public static void executeSQL(Session session, final List<String> commands)
	{
		session.doWork(new Work()
		{

			@Override
			public void execute(Connection connection) throws SQLException
			{
				if (commands.isEmpty())
					return;
				Statement statement = connection.createStatement();
				try
				{
					for (String sqlCommand : commands)
					{
						log.info(sqlCommand);
						statement.execute(sqlCommand);
					}
				}
				catch (Exception ex)
				{
					log.error("Error while running index/trigger commands: ", ex);
				}
				finally
				{
					if (connection != null)
					{
						connection.commit();
					}
					if (statement != null)
					{
						statement.close();
					}
				}

			}
		});

	}

	private static void setupLogging(File tmpFileDir)
	{
		// Removes every existing root appender first, so only the two added below receive log4j
		// output.
		Logger.getRootLogger().removeAllAppenders();
		Appender b = null;

		// Keeps the latest 5000 formatted lines in memory, dropping the oldest beyond that.
		MigrationMemoryAppender m = new MigrationMemoryAppender(5000);

		try
		{
			// Each run gets a new migrate3-*.log in the working directory, opened for append, with
			// createTempFile supplying the unique name.
			b = new FileAppender(new PatternLayout("%d{ISO8601} %c{1} - %m%n"), File.createTempFile("migrate3-", ".log", tmpFileDir).getAbsolutePath(), true);
			b.setName("FileApp");

			m.setName("MemoryApp");
			m.setLayout(new PatternLayout("%d{ISO8601} %c{1} - %m%n"));

			Logger.getRootLogger().addAppender(b);
			Logger.getRootLogger().addAppender(m);

			out("\nLogging to: " + ((FileAppender) b).getFile() + "\n");

		}
		catch (IOException e)
		{
			// If the log file cannot be created, neither appender is added, and the root logger is
			// left with none.
			e.printStackTrace();
		}

	}

}
