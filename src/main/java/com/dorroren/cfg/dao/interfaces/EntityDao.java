package com.dorroren.cfg.dao.interfaces;

import com.dorroren.cfg.dao.RetainConfigDataAccessException;

import java.util.List;

/**
 * EntityDao interface.
 *
 * Provides basic operations methods for the EntityDao<E> objects.
 */
public interface EntityDao<E>
{
    /**
     * Saves an entity Obj which encapsulates database object in memory.
     *
     * @param entity
     * @throws RetainConfigDataAccessException
     */
    public void save(E entity)
            throws RetainConfigDataAccessException;

    /**
     * Retrieves entity Obj from database which is specified by entity id.
     *
     * @param id
     * @param lock
     * @return E class
     * @throws RetainConfigDataAccessException
     */
    public E get(long id, boolean lock)
            throws RetainConfigDataAccessException;

    /**
     * Retrieves all entity Objs from database.
     *
     * @return List of E class
     * @throws RetainConfigDataAccessException
     */
    public List<E> getAll()
            throws RetainConfigDataAccessException;

    /**
     * Removes the entity object from the database.
     *
     * @param entity
     * @throws RetainConfigDataAccessException
     */
    public void delete(E entity)
            throws RetainConfigDataAccessException;
}
