package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.dao.interfaces.EntityDao;
import com.dorroren.utils.Service;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Represents the basic operations we can perform on any entity in the DAO package.
 * These operations are modeled after the Hibernate approach to
 * persistence. Do not place any custom methods here. 
 */
public abstract class GenericDao <T> extends HibernateDaoSupport implements  EntityDao<T>
{
	private static final MNLogger log = MNLoggerImpl.getMNLogger(GenericDao.class);
	/**
	 * The default class we are operating on 
	 */
	protected Class<T> domainClass = null;
    
	/**
	 * This allows us, in the case we have specified
	 * a domain object with multiple classioms pointing
	 * back to the same database table, to be able to
	 * get around the ambiguity error that hibernate returns
	 */
	protected Class<T> hqlClass = null;
	
	
    /**
	 * Constructor that asks the subclass for
	 * its domain and hql classes
	 * 
	 */
	public GenericDao ()
	{
		// The constructor calls overridable methods, so getDomainClass and getHQLClass run before
		// subclass fields are initialized. They must return a constant and must not read subclass
		// instance state.
		domainClass = getDomainClass();
		hqlClass = getHQLClass();
	}
	
	/**
	 * Concrete subclasses may decide to
	 * specify their own non-generic class 
	 * for doing hql operations
	 * @return the class used in hql queries
	 */
	protected  Class<T> getHQLClass() 
	{
		// By default HQL queries use the same class as get. Overriding this changes only getAll
		// and getCountFromQuery, never get.
		return getDomainClass();
	}
	
	/**
	 * This could be easier to figure out automatically
	 * but this seems to work well and is simple
	 * @return the entity class this dao operates on
	 */
	protected abstract Class<T> getDomainClass();

	/**
	 * Saves or updates the entity
	 * @param pojo
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public void save ( T pojo )  throws RetainConfigDataAccessException
	{
		try
		{
		   // Every exception is wrapped in RetainConfigDataAccessException, as in the other
		   // methods here.
		   getHibernateTemplate().saveOrUpdate(pojo);
		}
		catch(Exception ex)
		{
			throw new RetainConfigDataAccessException(ex);
		}
		
	}
	
	/**
	 * Lock the entity after retrieving if the boolean is true, PESSIMISTIC_WRITE
	 * is used
	 * @param id
	 * @param doLock
	 * @return the entity or null
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public T get( long id, boolean doLock ) throws RetainConfigDataAccessException
	{
		T info = null;
		try
		{
		   // With doLock false no lock is taken. PESSIMISTIC_WRITE holds a row write lock until
		   // the surrounding transaction ends.
		   LockMode lockMode = LockMode.NONE;
		   if ( doLock )
		   {
			   lockMode = LockMode.PESSIMISTIC_WRITE;
		   }
		   // Hibernate get returns null when no row has this id, so callers must handle null.
		   T result = getHibernateTemplate().get( domainClass, id, lockMode );
		   info =  result;
		   
		}
		catch(Exception ex)
		{
			throw new RetainConfigDataAccessException(ex);
		}
		
		return info;
	}

	/**
	 * Deletes the entity
	 * @param pojo
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public void delete( T pojo ) throws RetainConfigDataAccessException
	{
		try
		{
		   getHibernateTemplate().delete(pojo);
		  
		}
		catch(Exception ex)
		{
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	/**
	 * @return all entities of the hql class
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public List<T> getAll(  ) throws RetainConfigDataAccessException
	{
		try
		{
		   // Uses hqlClass rather than domainClass, so a subclass can name the one class to query
		   // when several map to the same table.
		   List<T> list = (List<T>)getHibernateTemplate().find("from " + hqlClass.getName() + " e" );
		   return list;
		  
		}
		catch(Exception ex)
		{
			throw new RetainConfigDataAccessException(ex);
		}
	}


	/**
	 * Use with care!
	 * @return the number of records deleted
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public int deleteAll( ) throws RetainConfigDataAccessException
	{
		try
		{
			// Every entity is loaded and then deleted one at a time. The cost grows with the
			// table, and nothing is flushed here.
			List<T> list = getAll();
			if ( list == null ) return 0;
			if ( list.isEmpty() )
			{
				return 0;
			}
			Iterator<T> iter = list.iterator();
			while (iter.hasNext()) 
			{
				T p = iter.next();
				delete( p );
			}
			return list.size();
	    }
	    catch (RetainConfigDataAccessException e)
	    {
		throw e;
	    }
	    catch ( Exception ex)
	    {
	    	throw new RetainConfigDataAccessException(ex);
	    }
	}
	
	public void flush() throws RetainConfigDataAccessException
	{
		try
		{
			getHibernateTemplate().flush();
		}
		catch (Exception e)
		{
			throw new RetainConfigDataAccessException(e);
	    }
	}

	/**
	 * This method returns a complex array structure to accommodate
	 * different type of columns that can be retrieved in a single
	 * query. 
	 * @param hibQuery
	 * @param params
	 * @param keyColumns the parameter names the params are bound to
	 * @param offset 
	 * @param limit 
	 * @return a list of rows
	 */
	public List<Object[]> performGenericHQLNamedQuery( String hibQuery, List<Object> params, final String[] keyColumns, int offset, int limit ) throws RetainConfigDataAccessException
	{
		// "Named" refers to named parameters: a non-null keyColumns makes the callee bind each
		// param to the name at the same index.
		return performGenericHQLQuery2(hibQuery, params, keyColumns, offset, limit);
	}
	
	
	
	
	/**
	 * 
	 * @param hibQuery
	 * @param params 
	 * @param keyColumns in the right order of the columns in the result set
	 * @param offset 
	 * @param limit 
	 * @return a list of maps of column -> value in that row
	 */
	public List<Map<String,String>> performGenericHQLQuery( String hibQuery, List<Object> params, final String[] keyColumns,  int offset, int limit ) throws RetainConfigDataAccessException
	{ 
		List<Object[]> listOfObjectArrays = null;
		try
		{
		   // Passes null so the params are bound by position. Here keyColumns only name the result
		   // columns.
		   List<Object[]> listTemp = performGenericHQLQuery2 (hibQuery, params, null ,  offset, limit);
		   listOfObjectArrays = listTemp;
		   List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		   if ( listOfObjectArrays == null || listOfObjectArrays.size()==0) return result; 
		
		   for (Object row : listOfObjectArrays)
			{
				// A single-column select returns bare values rather than arrays, so those are
				// wrapped to allow indexing.
				Object[] objects = (row instanceof Object[]) ? (Object[])row : new Object[] { row };
				Map<String,String> map = new HashMap<String,String>(objects.length);
				// keyColumns must not be longer than a row, or indexing fails and the error is
				// wrapped below. Columns beyond keyColumns are dropped, and a null value becomes a
				// single space.
				for (int j=0;j< keyColumns.length; j++)
				{
					if ( objects[j] == null )
					{
						map.put( keyColumns[j], " ");
					}
					else
					{
						map.put( keyColumns[j], objects[j].toString() );
					}
				}
				result.add( map );
			}     
		   return result;
		}
	    catch (RetainConfigDataAccessException e)
	    {
	    	// listOfObjectArrays is still null if the query itself failed, so the log then shows
	    	// no rows.
	    	log.error(outputStuff(hibQuery, params, keyColumns, listOfObjectArrays),e);
		    throw e;
	    }
	    catch ( Exception ex)
		{
	    	log.error(outputStuff(hibQuery, params, keyColumns, listOfObjectArrays),ex);
			throw new RetainConfigDataAccessException(ex);
		}
		
	}
	
	/**
	 * This method returns a list of object arrays, based
	 * on the query you typed in the exact right order of the columns you requested
	 * the query to return. You should provide the actual SQL string for readability.
	 * @param hibQuery - the hql query
	 * @param params - a list of params matching ? in the hql query simple object
	 * @param offset - begin at row offset
	 * @param limit - return up to this many rows
	 * @return a list of rows
	 */
	public List<Object[]> performGenericHQLQuery( String hibQuery, List<Object> params,  int offset, int limit ) throws RetainConfigDataAccessException
	{ 
		return performGenericHQLQuery2 (hibQuery, params, null,   offset, limit);
	}
	
	
	

	public  List<Object[]> performGenericHQLQuery2( final String hibQuery, final List<Object> params,final String[] keyColumns,final int offset,final int limit ) throws RetainConfigDataAccessException
	{
		try
		{
			@SuppressWarnings("unchecked")
			List<Object[]> listOfObjectArrays = (List<Object[]>)getHibernateTemplate().execute(
			new HibernateCallback() 
			{		
				/* (non-Javadoc)
				 * @see org.springframework.orm.hibernate3.HibernateCallback#doInHibernate(org.hibernate.Session)
				 */
				public Object doInHibernate(Session session) throws HibernateException, SQLException 
				{
					Query q = session.createQuery( hibQuery );
					
					// Paging applies only when limit > 0, otherwise offset is ignored. For
					// example, offset 20 and limit 10 return the 21st to 30th rows.
					if ( limit > 0 )
					{
						q.setMaxResults( limit );
						q.setFirstResult( offset );
					}
					if( params != null && params.size() > 0 ) 
					{
					   int count = 0;
					   for (Object object : params)
					   {
						   // with key columns the params are bound by name, otherwise by position
						   if ( keyColumns != null )
						   {
							   // A List value binds as a parameter list, for clauses such as "in
							   // (:ids)". Params must not contain null, and keyColumns must have
							   // an entry for every param.
							   if ( List.class.isAssignableFrom( object.getClass() ))
							   {
							      q.setParameterList( keyColumns[count], (List)object );
							   }
							   else 
							   {
							      q.setParameter(  keyColumns[count], object );
							   }
						   }
						   else
						   {
							  // Positional parameters are numbered from 0 in the order of the ?
							  // placeholders.
							  q.setParameter( count, object ); 
						   }
						   
						   count++;
					   }
					}
						
					return q.list();
				}
	        });
	        return listOfObjectArrays;
		}
	    catch ( Exception ex)
		{
	    	
	    	log.error(outputStuff(hibQuery, params, null, null),ex);
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	/**
	 * Counts with the query select count(ab) from Entity ab,
	 * followed by the additional clause if it has length
	 * @param additionalClause
	 * @param params
	 * @return the count
	 */
	public Long getCountFromQuery( final String additionalClause, final List<Object> params  )
	{
		try 
		{
			String h = hqlClass.getName();
			Long val = getHibernateTemplate().execute( 
		        new HibernateCallback<Long>() {
		           public Long doInHibernate(Session session) throws HibernateException {
		        	   // additionalClause is appended verbatim after the alias ab. It must use ?
		        	   // placeholders, which are bound in order from 0. For example, "where
		        	   // ab.type = ?" with params [3].
		        	   String hibQuery = "select count(ab) from " + h + " ab " ;
		        	   if ( Service.hasLength(additionalClause))
		        	   {
		        		 hibQuery = hibQuery + additionalClause;
		        	   }
		        	   Query q = session.createQuery( hibQuery );
					
					   if( params != null && params.size() > 0 ) 
					   {
					      int count = 0;
					      for (Object object : params)
					      {
							   q.setParameter(  count, object );
						   
						   count++;
					   }
					}
						
					// uniqueResult expects a single row, so the clause must not add a group by
					// that yields several counts.
					return (Long)q.uniqueResult();
		        }
			} 
		);
			return val;
		}
		catch ( Exception e)
		{
			throw new RetainConfigDataAccessException(e);
		}
	      
	}
	
	
	
	
	
	/**
	 * Builds a diagnostic message describing a failed query
	 * @param hibQuery
	 * @param params
	 * @param keyColumns
	 * @param listOfObjectArrays
	 */
	protected String outputStuff(String hibQuery, List<Object> params, String[] keyColumns,
			List<Object[]> listOfObjectArrays)
	{
		// Null key columns, params, rows and values are each written as text, so the message can
		// always be built while an earlier failure is being handled.
		StringBuilder d = new StringBuilder(1024);
		d.append("Error occurred in this query " + hibQuery);
		d.append("\r\n");
		if ( keyColumns == null)
		{
			d.append("key columns: null\r\n");
		}
		else
		{
			d.append("key columns:\r\n");
			for (String string : keyColumns)
			{
				d.append(string);
				d.append("||");
			}
		}
			
		if ( params == null)
		{
			d.append("params: null\r\n");
		}
		else
		{
			d.append("params:\r\n");
			for (Object object : params)
			{
				d.append(((object==null)?"null object":object.toString()));
				d.append("\r\n");
			}
		}
		if ( listOfObjectArrays == null)
		{
			d.append("list of object arrays: null\r\n");
		}
		else
		{
			long element = 0;
			for(Object[] objects : listOfObjectArrays)
			{
				d.append("element array #"+element+"\r\n");
				if ( objects == null)
				{
					d.append("is null\r\n");
					continue;
				}
				else
				{
					for (int i=0;i<objects.length;i++)
					{
						d.append(".... has arrayelement " + i + ": " );
						Object o =  objects[i];
						if ( o == null)
						{
							d.append("null\r\n");
						}
						else
						{
							d.append(o.toString() + "\r\n");
						}
					}
				}
				element++;
			}
		}
		return d.toString();
		
	}
}
