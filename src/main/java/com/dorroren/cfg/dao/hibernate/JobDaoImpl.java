/*
 * Reads Job records with HQL through the inherited Hibernate template, filtering by job
 * identifier, type, worker, or a profile, worker or schedule member. It also builds a map from job
 * id to friendly name out of job options. Queries that take a list of types append one placeholder
 * per type and fill a parameter array in the same order, so the placeholder count and the array
 * length must stay equal. Every failure is rethrown as RetainConfigDataAccessException.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Job;
import com.dorroren.cfg.model.JobOption;
import com.dorroren.cfg.model.enumerator.JobMemberTypeEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobDaoImpl extends GenericDao<Job> {
	
	@Override
    protected Class<Job> getDomainClass() {
        return Job.class;
    }

    @SuppressWarnings("unchecked")
    public List<Job> getAllNonDeletionJobs(){
		try{
			// Excludes type 1 and orders by id; a null result becomes an empty list, so callers
			// never get null.
			List<Job> list = (List<Job>) getHibernateTemplate().find("from Job as j where j.type != 1 order by j.id");
			if (list != null)
				return list;
			return new ArrayList<Job>();
		}catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public Job getByJobIdAndType(String jobId, int jobType) throws RetainConfigDataAccessException{
		List<Job> list = null;
		try{
			list = (List<Job>) getHibernateTemplate().find("from Job as j where j.jobId = ? and j.type = ? ", new Object[]{jobId, jobType});
			// No order is given, so when several rows match, the query does not fix which one
			// comes first.
			if (list == null || list.isEmpty())
				return null;
			return list.get(0);
		}catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Job getByJobId(String jobId) throws RetainConfigDataAccessException{
		try{
			List<Job> list = (List<Job>) getHibernateTemplate().find("from Job as j where j.jobId = ?",jobId);
			if (list == null || list.isEmpty())
				return null;
			return list.get(0);
		}catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Job> getByWorkerIdAndTypes(String workerId,
			List<Integer> jobTypes) throws RetainConfigDataAccessException {
		try{
			 // The array holds the worker id plus one slot per type. Example: workerId "w" with
			 // types [2,5] gives "from Job as j where j.workerId = ?  and j.type in (?,?)" and
			 // criteria ["w",2,5]. A null or empty list leaves only the worker filter and a
			 // one-slot array.
			 Object[] criteria = new Object[1+(jobTypes==null ? 0 : jobTypes.size())];
			 criteria[0] = workerId;
			 int i = 1;
			 StringBuilder sql = new StringBuilder("from Job as j where j.workerId = ? ");
        	 if (jobTypes!=null)
	        {
			     if (jobTypes.size()>0)
        	    {
			         sql.append(" and j.type in (");
        	    }
	            for (Integer jobType : jobTypes)
	            {
	                if (i!=1)
	                {
	                    sql.append(",");    
	                }
	                criteria[i]=jobType;
	                i++;
	                sql.append("?");
	            }
                if (jobTypes.size()>0)
                {
                    sql.append(")");    
                }
	           
	        }
			List<Job> list = (List<Job>) getHibernateTemplate().find(sql.toString(),criteria);
			return list;
		}catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Job> getByJobType(int jobType) 
	throws RetainConfigDataAccessException
	{
		try{
			List<Job> list = (List<Job>) getHibernateTemplate().find("from Job as j where j.type = ? order by j.id",new Object[]{jobType});
			return list;
		}catch(Exception ex){
			throw new RetainConfigDataAccessException(ex);
		}
	}

   public Map<String,String> getAllJobsFriendlyNames(int jobType,String filterByName) throws RetainConfigDataAccessException
   {
       try
       {
           Map<String,String> nameMap = new LinkedHashMap<String, String>();
           // Parameters go in the order type, then the lowercased filter if one is given, then the
           // option name, which matches the placeholder order built below.
           Object[] criteria = new Object[filterByName!=null ? 3 : 2];
           criteria[0] = jobType;
           int i=1;
           if (filterByName!=null)
           {
               criteria[i++] = filterByName.toLowerCase();
           }
           criteria[i++] = "friendlyname";
           StringBuffer sql = new StringBuffer(256);
           sql.append("from Job as j join fetch j.options as o where j.type=? ");

           if (filterByName!=null)
           {
               // The filter is used as a LIKE pattern exactly as given, so callers supply their
               // own wildcards; for example "rep%" matches friendly names that start with rep in
               // any case.
               sql.append(" and lower(o.propertyValue) LIKE ? ");
           }
           sql.append(" and o.propertyName = ? order by o.propertyValue");
           
           @SuppressWarnings("unchecked") 
           List<Job> list = (List<Job>) getHibernateTemplate().find(
                   sql.toString(), 
                   criteria);
           
           if (list==null || list.isEmpty())
           {
               return nameMap;
           }
           // The fetch join can return the same Job once per matching option row. Putting by job
           // id collapses these repeats, and a LinkedHashMap keeps a key's first position when it
           // is put again.
           for (Job job : list)
           {
               for (JobOption option : job.getOptions())
               {
                   if ("friendlyname".equalsIgnoreCase(option.getPropertyName()))
                   {
                       nameMap.put(job.getJobId(), option.getPropertyValue());
                   }
               }
           }
           return nameMap;
       }
       catch (Exception ex)
       {
           throw new RetainConfigDataAccessException(ex);
       }
   }
   
   public List<Job> getAssociatedJobsByMemberType(JobMemberTypeEnum memberType, String memberId, List<Integer> jobTypes) 
   throws RetainConfigDataAccessException
   {
        try{
            // A null jobTypes list or a null memberType throws NullPointerException inside the
            // try, and it is wrapped below.
            Object[] criteria = new Object[1+jobTypes.size()];
            StringBuffer sb = new StringBuffer();
            sb.append("from Job as j ");
            switch (memberType)
            {
                case PROFILE: 
                    sb.append(" where j.profileId = ?");
                    criteria[0] = memberId;
                    break;
                case WORKER: sb.append(" where j.workerId = ?");
                    criteria[0] = memberId;
                    break;
                case SCHEDULE: sb.append(" where j.scheduleId = ?");
                    criteria[0] = memberId;
                    break;
            }
            
            int i=1;
            // Example: WORKER, "w7" and [3,4] give "from Job as j  where j.workerId = ? and j.type
            // in ( ?,?)" with criteria ["w7",3,4].
            sb.append(" and j.type in ( ");
            for (Integer type : jobTypes)
            {
            	if (i!=1){
            		sb.append(",");
            	}
            	sb.append("?");
                criteria[i++]=type;
            }
            sb.append(")");
            @SuppressWarnings("unchecked")
			List<Job> list = (List<Job>) getHibernateTemplate().find(sb.toString(),criteria);
            if (list != null){
                return list;
            }
            return new ArrayList<Job>();
        }catch(Exception ex){
            throw new RetainConfigDataAccessException(ex);
        }
    }
}
