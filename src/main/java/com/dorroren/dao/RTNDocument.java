package com.dorroren.dao;

/**
 * A stored blob as the storage engines see it.
 */
public interface RTNDocument {
}
