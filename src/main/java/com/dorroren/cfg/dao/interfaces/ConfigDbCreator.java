/*
 * Contract for checking whether the configuration database exists, and for creating or updating
 * its schema from a held ConfigSchema.
 */
package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;

public interface ConfigDbCreator
{
    public boolean doesDbExist()
            throws RetainConfigDataAccessException;

    public void createSchema();

    public void updateSchema();

    public ConfigSchema getConfigSchema();

    public void setConfigSchema(ConfigSchema schema);
}
