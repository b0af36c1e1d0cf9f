/*
 * Streams one old table's rows to a caller in blocks of consecutive ids, with this thread as
 * producer and the caller as consumer. run() opens a session to ask the migration for the minimum
 * id, maximum id and highest document id. It then builds a ranged select per block, reads it in a
 * fresh read-only session, and hands each non-empty block over a SynchronousQueue, ending with a
 * shared marker list. The caller starts the thread, loops on next() and get() to take rows one at
 * a time, then calls close(), which waits for run() to end. Errors and interrupts clear mayRun,
 * which both sides check.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.engine.EngineGlobals;
import com.dorroren.hibernate.HappyHibernate;
import com.dorroren.management.db.migrate.core.MigrationProgressConstants.MigrationSteps;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.type.Type;

/**
 * Only next(), get() and close() do real work as a ScrollableResults; the others are empty or
 * return null, false or zero, so rows can be read only forward, whole, through get().
 */
public class RangeCursor extends Thread implements ScrollableResults {
	private static final MNLogger log = MNLoggerImpl.getMNLogger(RangeCursor.class);
	/**
	 * Compared by identity, so an empty block returned by a query is never taken for the end
	 * marker.
	 */
	private static final List<Object[]> FINAL_MARKER = new ArrayList<Object[]>();

	/**
	 * Read once when the class loads, from the setting "migration.rangesize" with 5000 as default;
	 * it is the width of each id range.
	 */
	public static final int blockSize = EngineGlobals.getMiscInt("migration.rangesize", 5000);
	
	private final String oldTableRawSelect;
	private final SessionFactory sf;
	/**
	 * Exclusive upper bound of the last range built; starts at the minimum id from run().
	 */
	private long currentEndId = 0;

	
	private String idColumnName = null;
	
	/**
	 * The block the consumer is draining; read and changed only under receiverlock.
	 */
	private List<Object[]> outgoing = null;
	private final Object receiverlock = new Object();
	private final DatabaseMigration dbMigration;
	private final MigrationSteps tableName;
	/**
	 * Has no capacity, so put() in run() waits until next() takes the block, and the producer gets
	 * at most one block ahead of the consumer.
	 */
	private final SynchronousQueue<List<Object[]>> handOverPoint = new SynchronousQueue<List<Object[]>>();
	private volatile boolean mayRun = true;
	/**
	 * Set in run()'s finally block, so close() returns even after a failure.
	 */
	private volatile boolean isDone = false;
	private String oldTableCount;
	private long maxId;
	/**
	 * Third value from determineMinMax; used only to cap document_id for attachments.
	 */
	private long maxDocId;

	public RangeCursor(final String rawSelect, final MigrationSteps newTableName, final DatabaseMigration dbMigration, final SessionFactory sessionFactory, final String oldTableCountSelect) {
		this.oldTableRawSelect = rawSelect;
		this.dbMigration = dbMigration;
		this.sf = sessionFactory;
		this.tableName = newTableName;
		this.oldTableCount = oldTableCountSelect;
		// Resolves the old id column once, by position in the parallel lists of
		// MigrationSQLConstants.
		idColumnName = MigrationSQLConstants.oldIdColumns.get(MigrationSQLConstants.newTables.indexOf(newTableName.name()));
	}

	@Override
	public boolean next() throws HibernateException {
		try {
			synchronized (receiverlock) {
				while (mayRun && (outgoing == null || outgoing.size() == 0)) {
					// The one-second timeout lets a cleared mayRun be seen within about a second
					// even when no block arrives; a timeout leaves outgoing null and the loop
					// polls again.
					outgoing = handOverPoint.poll(1000, TimeUnit.MILLISECONDS);
					if (outgoing == FINAL_MARKER)
						mayRun = false;
				}
				
				// Checked before outgoing is used, since after a stop outgoing may be null or the
				// marker.
				if (!mayRun)
					return false;

				// Reached with mayRun still true only when the loop ended on a non-empty block, so
				// this yields true.
				return outgoing.size() > 0;
			}
		} catch (InterruptedException e) {
			// An interrupt while waiting ends this cursor and cancels the whole migration.
			this.mayRun = false;
			dbMigration.setCanceled(true); // the migration stops too, not only this step
			log.info("Got interrupted. Finishing...");
			return false;
		}
	}

	@Override
	public Object[] get() throws HibernateException {
		synchronized (receiverlock) {
			Object[] retVal = outgoing.remove(0);
			return retVal;
		}
	}

	/**
	 * Does nothing; rows leave the cursor only through get().
	 */
	public void remove() {
		// not supported
	}

	@Override
	public void interrupt() {
		super.interrupt();
		mayRun = false;
	}

	@Override
	public void run() {
		try {
			List<Object[]> buffer = null;
			long[] minMax = null;
			// A separate short session and transaction only for the bounds, closed before any
			// block is read.
			Session ourSession = sf.openSession();
			try {
				ourSession.beginTransaction();
				minMax = dbMigration.determineMinMax(ourSession, tableName, oldTableCount);
				ourSession.getTransaction().commit();
			} finally {
				new HappyHibernate(ourSession).closeHibernate(false, true);
			}
			
			// The first range starts at this minimum minus one, so the minimum id itself is
			// included unless the resume point is higher.
			currentEndId = minMax[0];
			maxId = minMax[1];
			maxDocId = minMax[2];

			while (mayRun) {
				// skip over all empty nextGetBlocks
				do {
					// Empty blocks come from gaps in the ids wider than one range; skipping them
					// means the consumer only ever receives rows or the marker.
					buffer = getNextBlockOfRows();
				} while (buffer != FINAL_MARKER && mayRun && (buffer == null || buffer.size() == 0));

				// Waits until next() takes the block; interrupting this thread ends the wait with
				// InterruptedException.
				handOverPoint.put(buffer);

				// Stops right after the marker has been handed over, so nothing is put after it.
				if (buffer == FINAL_MARKER || false == mayRun)
					break;
			}
		} catch (Exception e) {
			log.error("", e);
			// Only put() throws InterruptedException here, so an interrupt during the hand-over
			// stops the thread without canceling the migration.
			if (!(e instanceof InterruptedException))
				dbMigration.setCanceled(true); // a failed read must not look like the end of the data
			// Clearing mayRun makes next() stop polling and return false.
			mayRun = false;
			log.info("Got interrupted. Finishing...");
		} finally {
			isDone = true;
		}
		log.info("RangeCursor is Finishing...");
	}

	protected List<Object[]> getNextBlockOfRows() {
		// Returns null once the ranges are used up, which becomes the end marker.
		final String selectBlockQuery = formSelectBlockStatement(this.oldTableRawSelect);

		if (selectBlockQuery == null)
			return FINAL_MARKER;

		log.info("execute: " + selectBlockQuery);
		
		List<Object[]> sorted = null;
		List<Object[]> retVal = null;
		Session ourSession = null;
		try {
			// Each block gets its own session and transaction, closed in the finally block even
			// when the query throws, which then reaches run()'s catch.
			ourSession = sf.openSession();

			ourSession.beginTransaction();
			// On MySQL the query runs without setting a fetch size; elsewhere the fetch size is
			// DatabaseMigration.BATCHSIZE.
			if (dbMigration.isMySQL()) {
				retVal = ourSession.createSQLQuery(selectBlockQuery).setCacheMode(CacheMode.IGNORE).setReadOnly(true).list();
			} else {
				retVal = ourSession.createSQLQuery(selectBlockQuery).setFetchSize(DatabaseMigration.BATCHSIZE).setCacheMode(CacheMode.IGNORE).setReadOnly(true).list();
			}
			
			// sort according to position - this means for example that the new
			// item ids have the same order as their old ids
			
			if (DatabaseMigration.useDatabaseSort == false && (retVal.size() <= 0 || true == retVal.get(0)[0] instanceof BigInteger)) {
				// Entered when database sorting is off and the block is empty or its first column
				// is a BigInteger; other blocks keep the order the query returned.
				sorted = new ArrayList<Object[]>();
				while (retVal.size() > 0) {
					Object[] x = retVal.remove(0);
					int pos;
					// Insertion sort on the first column: x goes before the first element with a
					// larger id, after any equal ones, so ids 7, 3, 5 end up as 3, 5, 7 and equal
					// ids keep their order.
					for (pos = 0; pos < sorted.size(); pos++) {
						if (((BigInteger) x[0]).longValue() < ((BigInteger) sorted.get(pos)[0]).longValue())
							break;
					}
					sorted.add(pos, x);
				}
			}  else {
				sorted = retVal;
			}
			// Commits the read-only transaction before the session is closed.
			ourSession.getTransaction().commit();
		} finally {
			new HappyHibernate(ourSession).closeHibernate(false, true);
		}
		return sorted;
	}
	
	

	private String formSelectBlockStatement(String oldTableSelect) {
		// After the last range currentEndId is maxId + 1, so the next call ends the stream.
		if (currentEndId > maxId)
			return null;

		String stableSelect = oldTableSelect;
		
		// For documents and datastore references on Oracle the passed select is replaced by the
		// variant reading f_date.
		if (tableName.equals(MigrationSteps.t_document) && dbMigration.isOracle()) {
			stableSelect = MigrationSQLConstants.OLD_DOCUMENT_SELECT_ORACLE;
		} else if (tableName.equals(MigrationSteps.t_dsref) && dbMigration.isOracle()) {
			stableSelect = MigrationSQLConstants.OLD_DATASTORE_SELECT_ORACLE;
		} 
		
		// A higher processed id from the resume details moves the start forward, so rows already
		// migrated are not read again.
		long startItemId = Math.max(dbMigration.persistResumeDetails.getMaxProcessedID(tableName), currentEndId - 1);
		
		// Example with min 1, max 12000, block 5000 and nothing processed: ranges are >0 and
		// <5000, >4999 and <9999, >9998 and <12001, then null.
		currentEndId = Math.min((startItemId + blockSize), (maxId + 1));

		// Fills the "> {}" of a resume fragment, giving for example "doc_id > 4999 and
		// doc_id<9999".
		String range = String.valueOf(startItemId) + " and " + idColumnName + "<" + currentEndId;
		// email id < current end -> value used for loop - can be in next block for example t_recipients  
		if (tableName.equals(MigrationSteps.t_message_attachments)) {
			range = range + " and document_id <="+maxDocId;
		}

		// Stays empty for any other table, so the select's {} is then simply removed.
		String resumeWhereAddition = "";
		
		if (tableName.equals(MigrationSteps.t_document)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_DOCUMENT_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_folder)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_FOLDER_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_message)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_EMAIL_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_message_attachments)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_ATTACHMENT_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_message_properties)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_MESSAGE_PROPERTY_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_message_recipients)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_MESSAGE_RECIPIENT_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_message_properties_sender_uuid)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_SENDER_UUID_RESUME.replaceFirst("\\{\\}", range);
		} else if (tableName.equals(MigrationSteps.t_dsref)) {
			resumeWhereAddition = MigrationSQLConstants.OLD_DATASTORE_RESUME.replaceFirst("\\{\\}", range);
		}

		// replaceFirst takes a regex, hence the escaped braces; the replacement text holds only
		// digits, names, spaces, '<', '=' and '.', none of them special in a replacement.
		stableSelect = stableSelect.replaceFirst("\\{\\}", resumeWhereAddition);

		log.info("Final select statement for old data: " + stableSelect);
		return stableSelect;
	}

	
	@Override
	public void close() {
		// Returns only after run() has ended; if the producer is waiting to hand over a block that
		// is never taken, interrupt() is what ends it.
		while (false == isDone) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps waiting rather than returning early.
				Thread.currentThread().interrupt();
			}
		}
		log.info("RangeCursor about closing");
		log.info("RangeCursor closeing input");
	}

	/**
	 * Positioning is not supported; this and the methods below only satisfy the interface.
	 */
	@Override
	public void afterLast() throws HibernateException {
	}

	@Override
	public void beforeFirst() throws HibernateException {
	}

	@Override
	public boolean first() throws HibernateException {
		return false;
	}

	@Override
	public Object get(int i) throws HibernateException {
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(int i) throws HibernateException {
		return null;
	}

	@Override
	public BigInteger getBigInteger(int i) throws HibernateException {
		return null;
	}

	@Override
	public byte[] getBinary(int i) throws HibernateException {
		return null;
	}

	@Override
	public Blob getBlob(int i) throws HibernateException {
		return null;
	}

	@Override
	public Boolean getBoolean(int i) throws HibernateException {
		return null;
	}

	@Override
	public Byte getByte(int i) throws HibernateException {
		return null;
	}

	@Override
	public Calendar getCalendar(int i) throws HibernateException {
		return null;
	}

	@Override
	public Character getCharacter(int i) throws HibernateException {
		return null;
	}

	@Override
	public Clob getClob(int i) throws HibernateException {
		return null;
	}

	@Override
	public Date getDate(int i) throws HibernateException {
		return null;
	}

	@Override
	public Double getDouble(int i) throws HibernateException {
		return null;
	}

	@Override
	public Float getFloat(int i) throws HibernateException {
		return null;
	}

	@Override
	public Integer getInteger(int i) throws HibernateException {
		return null;
	}

	@Override
	public Locale getLocale(int i) throws HibernateException {
		return null;
	}

	@Override
	public Long getLong(int i) throws HibernateException {
		return null;
	}

	@Override
	public int getRowNumber() throws HibernateException {
		return 0;
	}

	@Override
	public Short getShort(int i) throws HibernateException {
		return null;
	}

	@Override
	public String getString(int i) throws HibernateException {
		return null;
	}

	@Override
	public String getText(int i) throws HibernateException {
		return null;
	}

	@Override
	public TimeZone getTimeZone(int i) throws HibernateException {
		return null;
	}

	@Override
	public Type getType(int arg0) {
		return null;
	}

	@Override
	public boolean isFirst() throws HibernateException {
		return false;
	}

	@Override
	public boolean isLast() throws HibernateException {
		return false;
	}

	@Override
	public boolean last() throws HibernateException {
		return false;
	}

	@Override
	public boolean previous() throws HibernateException {
		return false;
	}

	@Override
	public boolean scroll(int arg0) throws HibernateException {
		return false;
	}

	@Override
	public boolean setRowNumber(int arg0) throws HibernateException {
		return false;
	}

}
