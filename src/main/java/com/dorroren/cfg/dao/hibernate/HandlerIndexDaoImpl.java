package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Handler;
import com.dorroren.cfg.model.HandlerIndex;

import java.util.List;

public class HandlerIndexDaoImpl  extends GenericDao<HandlerIndex>
{
	@Override
	protected Class<HandlerIndex> getDomainClass()
	{
		return HandlerIndex.class;
	}
	
	/**
	 * get a single result by a payload and type. Note that you are responsible 
	 * for knowing if your types are unique and if you are having ambiguity 
	 * issues by using this method.
	 * @param payload
	 * @param handleTypeOrdinal
	 * @return the first match, or null
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public HandlerIndex getByHandlerPayloadAndType(String payload, int handleTypeOrdinal)  throws RetainConfigDataAccessException
	{
		try 
		{
			// Returns whichever match the query lists first. The query has no ordering, so with
			// collisions the result is not fixed.
			List<HandlerIndex> list = getListByHandlerPayloadAndType(payload, handleTypeOrdinal);
            if (list == null || list.isEmpty()) 
            {
                return null;
            }
            else 
            {
                return list.get(0);
            }
        } 
		catch (RetainConfigDataAccessException ex) 
		{
            throw ex;
        } 
        catch (Exception ex) 
        {
            throw new RetainConfigDataAccessException(ex);
        }
	}
	
	/**
	 * Does nothing when myHandler is null. Only the first entry matching the payload and type is
	 * checked, and an existing entry is saved unchanged.
	 */
	public void createOrNothing( Handler myHandler, boolean enabled, long fileSize, long streamSize, String payload,int handlerTypeOrdinal) throws RetainConfigDataAccessException
	{
		try
    	{
			HandlerIndex hi = null;
			if( myHandler != null)
			{
				// This lookup ignores myHandler. An entry with the same payload and type under
				// another handler counts as existing, so no entry is created for this one.
				hi = getByHandlerPayloadAndType(payload, handlerTypeOrdinal );
				if ( hi == null)
	    		{
					hi = new HandlerIndex();
					hi.setMyHandler(myHandler);
					// Enabled is stored as 1 or 0, not as a boolean.
					hi.setEnabled( enabled?1:0 );
					hi.setFileSize(fileSize);
					hi.setStreamSize(streamSize);
					hi.setReserved(" ");
					hi.setValue(payload);
					// Type is stored as the ordinal in text form, for example 2 becomes "2".
					// Lookups must convert the same way to match.
					hi.setType(handlerTypeOrdinal+"");
				}
				save(hi);
			}
		}
		catch (RetainConfigDataAccessException ex)
    	{
    		throw ex;
    	}
    	catch ( Exception ex)
    	{
    		throw new RetainConfigDataAccessException(ex);
    	}
	}
	
	/**
	 * It is possible for there to be collisions by handler payload
	 * and type. For example:
	 * [HandlerIndex : : value=ZIP : enabled=1 : rid=1 : filesize=1 : streamsize=1 : type=2  
	 * [HandlerIndex : : value=ZIP : enabled=1 : rid=0 : filesize=1 : streamsize=1 : type=1  
	 * In this case, the entity must decide which to return if there are two or more to return
	 * @param payload
	 * @param handlerTypeOrdinal
	 * @return the matching entries
	 * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	 */
	public List<HandlerIndex> getListByHandlerPayloadAndType( String payload, int handlerTypeOrdinal) throws RetainConfigDataAccessException
    {
    	try
        { 
    		 Object[] criteria = new Object[2];
    		 criteria[0] = payload;
    		 // Type is compared as text, so the int ordinal is converted to match how
    		 // createOrNothing stores it.
    		 criteria[1] = handlerTypeOrdinal+"";
             List<HandlerIndex> list =  (List<HandlerIndex>)getHibernateTemplate().find("from HandlerIndex where value = ? and type=?", criteria);
           return list;
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    	
    }
	
	 /**
	  * 
	  * @param handlerTypeOrdinal
	  * @return list of results for a specific type
	  * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
	  */
	 public List<HandlerIndex> getListByHandlerType( int handlerTypeOrdinal) throws RetainConfigDataAccessException
	 {
	    	try
	        { 
	    		 Object[] criteria = new Object[1];
	    		 // Same text conversion as in the lookup by payload, so an ordinal of 1 matches
	    		 // the stored "1".
	    		 criteria[0] = handlerTypeOrdinal+"";
	             List<HandlerIndex> list =  (List<HandlerIndex>)getHibernateTemplate().find("from HandlerIndex where type=?", criteria);
	             return list;
	        }
	        catch(Exception ex){
	            throw new RetainConfigDataAccessException(ex);
	        }
	    	
	 }
	
}
