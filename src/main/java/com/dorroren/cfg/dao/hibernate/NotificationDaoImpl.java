/*
 * Stores and queries Notification rows for users: listing a user's notifications, counting unread
 * ones, finding one by its notification ID and selecting those older than a number of days. Save
 * and delete are overridden to pass the entity name explicitly to the Hibernate template. Every
 * failure is rethrown as RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Notification;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class NotificationDaoImpl extends GenericDao<Notification>{
	
	@Override
	protected Class<Notification> getDomainClass(){
		return Notification.class;
	}

	public List<Notification> getByUserId(String userID){
		try {
			Object[] criteria = new Object[1];
			criteria[0] = userID;
			// Ordered by the read flag, then time, with id breaking ties so equal times keep a
			// fixed order; a null result is replaced by an empty list.
			List<Notification> infoList = getHibernateTemplate()
					.find("from Notification n where n.user=? order by n.read,n.time,n.id", criteria);
			if (infoList != null) {
				return infoList;
			}
			return new ArrayList<Notification>();
		} catch (Exception ex) {
	       throw new RetainConfigDataAccessException(ex);
	    }
	}
	@Override
	public void save(Notification pojo)
			throws RetainConfigDataAccessException {
		try {
	        // saveOrUpdate inserts a new notification or updates an existing one, under the entity
	        // name taken from getDomainClass.
	        getHibernateTemplate().saveOrUpdate(getDomainClass().getName(), pojo);
	    } catch (Exception ex) {
           throw new RetainConfigDataAccessException(ex);
        }
	
	}
	
	@Override
	public void delete(Notification pojo)
			throws RetainConfigDataAccessException {
		try {
			getHibernateTemplate().delete(getDomainClass().getName(), pojo);
		} catch (Exception ex) {
            throw new RetainConfigDataAccessException(ex);
        }
	}
	
	public List<Notification> getByAge(int maxDaysAge){
		try {
			Object[] criteria = new Object[1];
			// The cutoff is in seconds since the epoch. For maxDaysAge 7, adj is 86400 * 7 =
			// 604800, and rows whose time is earlier than now minus 604800 are returned. The long
			// literal keeps the product from overflowing int.
			long now = System.currentTimeMillis()/1000L;
			long adj = (86400L*maxDaysAge);
			criteria[0] = now - adj;
			List<Notification> infoList = getHibernateTemplate()
					.find("from Notification n where n.time < ?", criteria);
			if (infoList != null) {
				return infoList;
			}
			return new ArrayList<Notification>();
		} catch (Exception ex) {
	       throw new RetainConfigDataAccessException(ex);
	    }
	}
	
	public Notification getByUserIdAndNotificationID(String user, String notificationID) {
		try {
			Object[] criteria = new Object[2];
			criteria[0] = user;
			criteria[1] = notificationID;
			
			List<Notification> infoList = getHibernateTemplate()
					.find("from Notification n where n.user=? and n.notificationID = ?", criteria);
			// Only the first match is returned if several rows share the user and notification ID;
			// null means no match.
			if (infoList == null || infoList.isEmpty()) {
				return null;
			}
			return infoList.get(0);
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
	

	public Long getActiveNotifications(final String userID) {
		try {
			// Runs a read-only count directly on the session; uniqueResult gives, as a Long, the
			// number of this user's notifications whose read flag is 0.
			return getHibernateTemplate().execute(new HibernateCallback<Long>() {
			
				public Long doInHibernate(Session session) throws HibernateException {
					String hibQuery = "select count(n) from Notification n where n.user=:user and n.read=0";
					Query q = session.createQuery(hibQuery).setReadOnly(true).setString("user", userID);
					return (Long)q.uniqueResult();
				}
				
			});
		} catch (Exception e) {
		   throw new RetainConfigDataAccessException(e);
		}
	}
	
}
