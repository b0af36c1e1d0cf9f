/*
 * Holds the inputs for schema generation: a list of mapping resource names, a base Hibernate
 * property set and a set of merge properties layered over it. Both add methods create their
 * Properties lazily, so an instance built with the no-argument constructor can be filled one key
 * at a time.
 */
package com.dorroren.cfg.dao.hibernate;

import com.dorroren.cfg.dao.interfaces.ConfigSchema;
import com.dorroren.cfg.model.enumerator.HibernatePropertiesKeyEnum;

import java.util.List;
import java.util.Properties;

public class HibernateConfigSchema implements ConfigSchema 
{
    public HibernateConfigSchema() 
    {
        super();
    }
    private List<String> mappingXmlFileList;
    private Properties hibernateProperties;
    private Properties mergeProperties;


    public List<String> getMappingXmlFileList() 
    {
        return mappingXmlFileList;
    }
    public void setMappingXmlFileList(List<String> mappingXmlFileList) 
    {
        this.mappingXmlFileList = mappingXmlFileList;
    }
    public Properties getHibernateProperties() 
    {
        return hibernateProperties;
    }
    public void setHibernateProperties(Properties hibernateProperties) 
    {
        this.hibernateProperties = hibernateProperties;
    }
    public void addHibernateProperty(String key,String value) {
        if (getHibernateProperties()==null)
        {
            hibernateProperties = new Properties();
        }
        // A second put with the same key replaces the earlier value, and a null key or value
        // throws NullPointerException from Properties.
        hibernateProperties.put(key, value);
    }
    public Properties getMergeProperties() 
    {
        return mergeProperties;
    }
    public void setMergeProperties(Properties mergeProperties) 
    {
        this.mergeProperties = mergeProperties;
    }
    public void addMergeProperty(HibernatePropertiesKeyEnum key,String value) {
        // A null key or value is skipped without error; the stored key is the enum's string value.
        if (key!=null && value!=null)
        {
            if (mergeProperties==null)
                mergeProperties = new Properties();
            mergeProperties.put(key.getStrValue(),value);
        }
        
    }
}
