package com.pelvidex.archive;

/**
 * Marker for the settings of a storage engine.
 */
public interface StorageConfig {
}
