/*
 * Supplies a named session attribute as a string.
 */
package com.dorroren.management.db.migrate;

public interface IMigrationSessionHolder {
    String getAttribute(String name);
}
