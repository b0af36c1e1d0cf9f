package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;
import com.dorroren.cfg.model.Language;

import java.util.List;

public class LanguageDaoImpl extends GenericDao<Language> {
	
	@Override
	protected Class<Language> getDomainClass() {
		return Language.class;
	}

	@SuppressWarnings("unchecked")
    public List<Language> getByExposeType(int exposeType) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = {exposeType};
			List<Language> infoList = (List<Language>) getHibernateTemplate()
				.find("from Language where expose = ?" , criteria);
			return infoList;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	/**
	 * Records a Language data
	 * @param languageCode
	 * @param description
	 * @param exposeMe
	 * @return	true if the entity was created; false if it already existed
	 * @throws RetainConfigDataAccessException
	 */
	public boolean createOrSet(String languageCode, String description, boolean exposeMe) throws RetainConfigDataAccessException {
		try {
			// check to see if a Language exists
			Language info = getByLanguageCode(languageCode);

			boolean newItem = false;
			if (null == info) {
				newItem = true;
				info = new Language();
				info.setName(languageCode);
			} 
			info.setDescription(description);
			info.setExpose(exposeMe ? 1 : 0);
			save(info);
			return newItem;
		} catch (RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}
	
	
	/**
	 * Returns  a Language by languageCode
	 * @param languageCode
	 * @return the first matching Language, or null if none
	 * @throws RetainConfigDataAccessException
	 */
	public Language getByLanguageCode(String languageCode) throws RetainConfigDataAccessException {
		try {
			
			List<Language> list = getListByLanguageCode(languageCode);
			
			if (list == null || list.isEmpty()) {
				return null;
			}
			return list.get(0);
		} catch (RetainConfigDataAccessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

	/**
	 * Returns list of Language by languageCode
	 * @param languageCode
	 * @return matching Language entries
	 */
	@SuppressWarnings("unchecked")
    public List<Language> getListByLanguageCode(String languageCode) throws RetainConfigDataAccessException {
		try {
			Object[] criteria = new Object[] {languageCode} ;
			List<Language> list = (List<Language>) getHibernateTemplate()
				.find("from Language where name = ?" , criteria);
			
			return list;
		} catch (Exception ex) {
			throw new RetainConfigDataAccessException(ex);
		}
	}

}
