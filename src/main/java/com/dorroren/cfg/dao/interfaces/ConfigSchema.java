/*
 * Holds what is needed to build the configuration schema: a list of mapping XML file names, a set
 * of Hibernate properties, and a separate set of merge properties.
 */
package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.model.enumerator.HibernatePropertiesKeyEnum;

import java.util.List;
import java.util.Properties;

public interface ConfigSchema
{
    public List<String> getMappingXmlFileList();

    public void setMappingXmlFileList(List<String> mappingXmlFileList);

    public Properties getHibernateProperties();

    public void setHibernateProperties(Properties hibernateProperties);

    public void addHibernateProperty(String name, String value);

    public Properties getMergeProperties();

    public void setMergeProperties(Properties mergeProperties);

    /**
     * Merge entries are keyed by HibernatePropertiesKeyEnum, while addHibernateProperty takes a
     * free String name.
     */
    public void addMergeProperty(HibernatePropertiesKeyEnum key, String value);
}
