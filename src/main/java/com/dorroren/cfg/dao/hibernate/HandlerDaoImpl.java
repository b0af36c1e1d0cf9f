/*
 * Data access for Handler entities identified by a handlerId string. getByHandlerId returns the
 * first match or null, and getAllSorted lists every handler with caller-supplied ordering.
 * createOrGet uses the lookup to insert a handler only when its id is not yet stored.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Handler;

import java.util.List;

public class HandlerDaoImpl extends GenericDao<Handler>
{
	@Override
	protected Class<Handler> getDomainClass()
	{
		return Handler.class;
	}

    public Handler getByHandlerId(String handlerId) throws RetainConfigDataAccessException
    {
		try
        {
    		 Object[] criteria = new Object[1];
    		 criteria[0] = handlerId;
               	 
    		 // No order by is used, so with duplicate handlerIds the returned row is whichever
    		 // comes first from the database.
    		 List<Handler> list =  (List<Handler>)getHibernateTemplate().find("from Handler as h where h.handlerId = ?", criteria);
            if (list == null || list.isEmpty()){
                return null;
            }
            else{
                return list.get(0);
            }
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    	
    }
    
    /**
     * 
     * @param sortCriteria order by expressions, joined with commas
     * @return all handlers, sorted
     * @throws com.dorroren.cfg.dao.RetainConfigDataAccessException
     */
    public List<Handler> getAllSorted( String[] sortCriteria  ) throws RetainConfigDataAccessException
    {
        try
        {
        	StringBuffer sb = new StringBuffer("from Handler h");
            if ( sortCriteria != null && sortCriteria.length > 0 )
            {
            	sb.append( " order by " );
            	int i = 0;
            	for (String orderBy : sortCriteria)
				{
					// Each expression is copied into the HQL as given, so {"h.handlerId", "h.size
					// desc"} yields from Handler h order by h.handlerId,h.size desc.
					sb.append( orderBy);
					i++;
					if ( i < sortCriteria.length )
					{
						sb.append(",");
					}
				}
            }
            
           
          
            @SuppressWarnings("unchecked")
			List<Handler> list = (List<Handler>)getHibernateTemplate().find( sb.toString() );
            return list;
           
        }
        catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    }
   
   
    
    /**
     * if the handler exists, do nothing i.e. do not change
     * the value or description
     */
    public boolean createOrGet( String handlerId, String classname, String description, long size) throws RetainConfigDataAccessException
    {
    	try
    	{
    		Handler h = getByHandlerId(handlerId);
    		boolean newItem = false;
    		// Only a new handler gets the given fields, and its reserved column is filled with a
    		// single space.
    		if ( h ==  null)
    		{
    			h = new Handler();
    			newItem = true;
    			h.setClassName(classname);
    			h.setDescription(description);
    			h.setHandlerId(handlerId);
    			h.setReserved(" ");
    			h.setSize(size);
    		}
    		// This runs for existing handlers too, passing them unchanged to saveOrUpdate; the
    		// result is true only when a handler was created.
    		save(h);
    		return newItem;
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
    
    
   

  
}
