/*
 * Stores and reads named date and time format expressions, each row identified by a name and a
 * type. getDateAndTimeExpressionsByLocale fetches, in one query, the date row named by one locale
 * and the time row named by another. createOrSet is an upsert on the name and type pair and
 * reports whether it created a row. getByFormatName matches on name alone and returns the first
 * hit.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.DatetimeFormat;

import java.util.List;

public class DatetimeFormatDaoImpl extends GenericDao<DatetimeFormat> {

	public List<DatetimeFormat> getDateAndTimeExpressionsByLocale(String dateLocale, String timeLocale) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = { dateLocale, timeLocale };
			// Either branch can match, so the list may hold zero, one or two rows, for example a
			// date row for dateLocale plus a time row for timeLocale.
			List<DatetimeFormat> infoList = getHibernateTemplate().find("from DatetimeFormat where (type='date' AND name=?) OR (type='time' AND name=?)", criteria);
			return infoList;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public boolean createOrSet(String name, String type, String expression) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = { name, type };
			List<DatetimeFormat> list = getHibernateTemplate().find("from DatetimeFormat where name = ? AND type = ?", criteria);
			// If duplicates exist for the pair, only the first match is updated.
			DatetimeFormat info = (list == null || list.isEmpty()) ? null : list.get(0);
			boolean newItem = false;
			if (info == null){
				info = new DatetimeFormat();
				info.setName(name);
				info.setType(type);
				newItem = true;
			}
			info.setExpression(expression);
			save(info);
			// true only when a new row was created; false when an existing expression was
			// overwritten.
			return newItem;
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public DatetimeFormat getByFormatName(String name) throws RetainConfigDataAccessException {
		try{
			List<DatetimeFormat> list = getListByFormatName(name);
			// Because only the name is matched, a name used for both a date and a time format
			// yields whichever row the query returns first.
			if (list == null || list.isEmpty())
				return null;
			else
				return (DatetimeFormat)list.get(0);
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<DatetimeFormat> getListByFormatName(String formatName) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = {formatName};
			List<DatetimeFormat> list = getHibernateTemplate().find("from DatetimeFormat where name = ?", criteria);
			return list;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @see com.dorroren.cfg.dao.hibernate.GenericDao#getDomainClass()
	 */
	@Override
	protected Class<DatetimeFormat> getDomainClass() {
		return DatetimeFormat.class;
	}
}
