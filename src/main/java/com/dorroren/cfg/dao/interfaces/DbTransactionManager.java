/*
 * Groups data-layer work into business transactions; begin and commit may throw
 * RetainConfigDataAccessException, while rollback declares no checked exception.
 */
package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;

/**
 * Interface for high level business transactions.
 */
public interface DbTransactionManager
{
    void begin()
            throws RetainConfigDataAccessException;

    void commit()
            throws RetainConfigDataAccessException;

    void rollback();
}
