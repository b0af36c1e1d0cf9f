/*
 * Looks up JobMember rows of a job by job id and job type, plus either the member type or the user
 * scope, always fetching the owning job in the same query. Hibernate errors are rethrown wrapped
 * in RetainConfigDataAccessException without being logged.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.JobMember;

import java.util.List;

public class JobMemberDaoImpl extends GenericDao<JobMember> {
	
	@Override
	protected Class<JobMember> getDomainClass() {
		return JobMember.class;
	}
	
	public List<JobMember> getByJobIdAndType(final String jobId, int jobType, int memberType) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobType, memberType};
			List<JobMember> jobOptionList = (List<JobMember>) getHibernateTemplate()
				.find("Select o from JobMember as o join fetch o.job as j where j.jobId = ? and j.type=? and o.type = ? order by o.order " , criteria);

			return jobOptionList;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	public boolean hasNoMembers(final String jobId, int jobType, int userScope) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {jobId, jobType, userScope};
			List<JobMember> jobOptionList = (List<JobMember>) getHibernateTemplate()
				.find("Select o from JobMember as o join fetch o.job as j where j.jobId = ?  and j.type=? and o.userScope = ? " , criteria);

			if (null == jobOptionList || jobOptionList.isEmpty()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
}
