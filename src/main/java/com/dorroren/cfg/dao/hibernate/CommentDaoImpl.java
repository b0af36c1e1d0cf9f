/*
 * Finds and removes Comment rows keyed by a natural id, optionally narrowed by an int type.
 * deleteByIdAndType reuses getByIdAndType to load the matches, deletes each one through the
 * inherited delete, and reports how many there were.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Comment;

import java.util.List;

public class CommentDaoImpl extends GenericDao<Comment> {

	public List<Comment> getByIdAndType(String naturalId, int type) throws RetainConfigDataAccessException {
		try{
			// type is autoboxed to Integer to fill the second placeholder.
			Object[] criteria = { naturalId, type };
			List<Comment> infoList = getHibernateTemplate().find("from Comment where naturalId = ? and type = ?", criteria);
			return infoList;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public List<Comment> getById(String naturalId) throws RetainConfigDataAccessException {
		try{
			Object[] criteria = { naturalId };
			List<Comment> infoList = getHibernateTemplate().find("from Comment where naturalId = ? ", criteria);
			return infoList;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("boxing")
	public int deleteByIdAndType(String id, int type) throws RetainConfigDataAccessException {
		try{
			// Failures inside the lookup are already wrapped and are rethrown unchanged by the
			// first catch.
			List<Comment> infoList = getByIdAndType(id, type);
			if(infoList == null)
				return 0;
			for(Comment info:infoList)
				delete(info);
			// Count of deleted rows: 0 when nothing matched, and 3 when three comments share the
			// id and type.
			return infoList.size();
		} catch(RetainConfigDataAccessException ex){
			throw ex;
		} catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * @see com.dorroren.cfg.dao.hibernate.GenericDao#getDomainClass()
	 */
	@Override
	protected Class<Comment> getDomainClass() {
		return Comment.class;
	}
}
