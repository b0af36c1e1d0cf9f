/*
 * Reads the rows of a native SQL query in fixed-size batches and exposes them one row at a time
 * through Hibernate's ScrollableResults interface. Each batch binds the query's named parameter
 * "id" to a key. After the first batch, that key is the tracking-column value of the last row of
 * the previous batch. next() walks the cached batch and loads a new one when it reaches the end.
 * An empty batch ends the scroll for good. Only next() and get() touch the shared cursor state,
 * and both are synchronized.
 */
package com.dorroren.management.db.migrate;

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

import org.hibernate.CacheMode;
import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBScrollableResults implements ScrollableResults {
    private final Session session;

    private final String query;

    /**
     * Key bound to the query's "id" parameter. It starts as the constructor value and is replaced
     * from the last cached row before each later batch loads.
     */
    private volatile Long id;

    /**
     * Passed to setMaxResults, so it caps the rows fetched per round trip.
     */
    private final int maxPerBatch;

    /**
     * Holds only the current batch, because each load clears it.
     */
    private List<Object[]> cache = new ArrayList<Object[]>();

    /**
     * -1 means "before the first row of this batch", so the next call to next() lands on index 0.
     */
    private volatile int positionInCache = -1;

    /**
     * Index within each row array of the Long key that seeds the next batch. A non-Long value
     * there makes the cast in setNewID throw ClassCastException.
     */
    private volatile int trackingColumn = 0;

    /**
     * Once set, it is never cleared: next() keeps returning false and get() keeps throwing.
     */
    private volatile boolean done = false;

    /**
     * No query runs here; the first batch loads on the first call to next().
     */
    public DBScrollableResults(final Session session, final String query, final Long id, final int maxPerBatch) {
        this.session = session;
        this.query = query;
        this.id = id;
        this.maxPerBatch = maxPerBatch;

    }

    public void afterLast() throws HibernateException {
    }

    public void beforeFirst() throws HibernateException {
    }

    public void close() throws HibernateException {
    }

    public boolean first() throws HibernateException {
        return false;
    }

    /**
     * Requires a prior next() that returned true.
     */
    public synchronized Object[] get() throws HibernateException {

        if (done) {
            throw new HibernateException("Out of gas");
        }

        // Only true before next() has ever succeeded, because after a load next() moves the
        // position to 0 before returning.
        if (positionInCache < 0) {
            throw new HibernateException("Position in Cache not correct. Call next()");
        }
        return null;
    }

    public Object get(int index) throws HibernateException {
        return null;
    }

    public BigDecimal getBigDecimal(int index) throws HibernateException {
        return null;
    }

    /**
     * Loads the next batch, continuing from the id in the tracking column of the last cached row.
     */
    private void getChunk() {
        // Before the first load the cache is empty, so the constructor's id is used. Later loads
        // must read the key before cache.clear() below discards the rows it comes from.
        if (!cache.isEmpty()) {
            setNewID();
        }

        // With maxPerBatch 500, a first batch of 500 rows whose last tracking value is 742 makes
        // the next load bind id = 742. A null id makes setLong's unboxing throw
        // NullPointerException.
        final List<?> list = session.createSQLQuery(query).addScalar("id", StandardBasicTypes.LONG)
                .setLong("id", id).setReadOnly(true).setCacheMode(CacheMode.IGNORE).setMaxResults(maxPerBatch).list();

        cache.clear();
        for (final Object row : list) {
            // Multi-column results arrive as Object[]. A single scalar is wrapped in a one-element
            // array, so trackingColumn 0 addresses it.
            cache.add(row instanceof Object[] ? (Object[]) row : new Object[] { row });
        }
        positionInCache = -1;
    }

    /**
     * Precondition: the cache is non-empty, which getChunk checks before calling.
     */
    private void setNewID() {
        final Object[] arr = cache.get(cache.size() - 1);
        id = (Long) arr[trackingColumn];
    }

    public BigInteger getBigInteger(int index) throws HibernateException {
        return null;
    }

    public byte[] getBinary(int index) throws HibernateException {
        return null;
    }

    public Blob getBlob(int index) throws HibernateException {
        return null;
    }

    public Boolean getBoolean(int index) throws HibernateException {
        return null;
    }

    public Byte getByte(int index) throws HibernateException {
        return null;
    }

    public Calendar getCalendar(int index) throws HibernateException {
        return null;
    }

    public Character getCharacter(int index) throws HibernateException {
        return null;
    }

    public Clob getClob(int index) throws HibernateException {
        return null;
    }

    public Date getDate(int index) throws HibernateException {
        return null;
    }

    public Double getDouble(int index) throws HibernateException {
        return null;
    }

    public Float getFloat(int index) throws HibernateException {
        return null;
    }

    public Integer getInteger(int index) throws HibernateException {
        return null;
    }

    public Locale getLocale(int index) throws HibernateException {
        return null;
    }

    public Long getLong(int index) throws HibernateException {
        return null;
    }

    public int getRowNumber() throws HibernateException {
        return 0;
    }

    public Short getShort(int index) throws HibernateException {
        return null;
    }

    public String getString(int index) throws HibernateException {
        return null;
    }

    public String getText(int index) throws HibernateException {
        return null;
    }

    public TimeZone getTimeZone(int index) throws HibernateException {
        return null;
    }

    public Type getType(int index) {
        return null;
    }

    public boolean isFirst() throws HibernateException {
        return false;
    }

    public boolean isLast() throws HibernateException {
        return false;
    }

    public boolean last() throws HibernateException {
        return false;
    }

    /**
     * Example: with 3 cached rows at position 2, next is 3, which is greater than 2. That triggers
     * a load, the position resets to -1, and the increment brings it to 0. If the load returns
     * nothing, done is set.
     */
    public synchronized boolean next() throws HibernateException {
        if (done) {
            return false;
        }

        final int next = positionInCache + 1;
        // This also fires on the very first call, where 0 is greater than -1 because the cache is
        // empty.
        if (next > cache.size() - 1) {
            getChunk();
            if (cache.isEmpty()) {
                done = true;
                return false;
            }

        }
        positionInCache++;
        return true;
    }

    public boolean previous() throws HibernateException {
        return false;
    }

    public boolean scroll(int positions) throws HibernateException {
        return false;
    }

    public boolean setRowNumber(int rowNumber) throws HibernateException {
        return false;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Unboxes the key, so it throws NullPointerException while id is null.
     */
    public long getId() {
        return id;
    }

    public int getMaxPerBatch() {
        return maxPerBatch;
    }

    public int getTrackingColumn() {
        return trackingColumn;
    }

    /**
     * Takes effect when the next batch loads, because setNewID reads it then.
     */
    public void setTrackingColumn(final int trackingColumn) {
        this.trackingColumn = trackingColumn;
    }
}
