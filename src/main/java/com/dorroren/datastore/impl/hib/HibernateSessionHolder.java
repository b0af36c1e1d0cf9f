/*
 * Owns one Hibernate session opened from the configuration's session factory and wraps it in
 * HappyHibernate. begin, commit and flush turn a RuntimeException into DBStoreException and set an
 * exception flag, which HibernateDBStore can also set. commitOrRollback and close pass that flag
 * to closeHibernate, with false and true as the second argument.
 */
package com.dorroren.datastore.impl.hib;

import com.dorroren.datastore.exceptions.DBStoreException;
import com.dorroren.datastore.interfaces.ISessionHolder;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.hibernate.HappyHibernate;

import org.hibernate.Session;

public class HibernateSessionHolder implements ISessionHolder {

	/**
	 * Package-visible so HibernateDBStore.newSet can save through it directly.
	 */
	final Session session;

	private final HappyHibernate hh;

	private final DataStoreConfiguration config;

	/**
	 * Once set it stays true, since nothing here clears it except a call to setException(false).
	 */
	private boolean exception = false;

	public HibernateSessionHolder(DataStoreConfiguration config) {
		this.config = config;
		this.session = config.getSessionFactory().openSession();
		this.hh = new HappyHibernate(session);
	}
	
	@Override
	public void begin() throws DBStoreException {
		try {
			session.beginTransaction();
		}
		catch (RuntimeException e) {
			exception = true;
			throw new DBStoreException(e);
		}
	}

	@Override
	public void commit() throws DBStoreException {
		try {
			session.getTransaction().commit();
		}
		catch (RuntimeException e) {
			exception = true;
			throw new DBStoreException(e);
		}
	}

	@Override
	public void flush() throws DBStoreException {
		try {
			session.flush();
		}
		catch (RuntimeException e) {
			exception = true;
			throw new DBStoreException(e);
		}
	}

	@Override
	public void commitOrRollback() {
		hh.closeHibernate(exception, false);		
	}

	@Override
	public void close() {
		hh.closeHibernate(exception, true);
	}

	@Override
	public Session getSession() {
		return session;
	}

	public void setException( boolean exception) {
		this.exception = exception;
	}

	public DataStoreConfiguration getConfig() {
		return config;
	}

}
