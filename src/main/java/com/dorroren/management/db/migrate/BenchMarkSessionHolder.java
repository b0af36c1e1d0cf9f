/*
 * Session holder that answers every attribute lookup with the fixed string "benchmark".
 */
package com.dorroren.management.db.migrate;

public class BenchMarkSessionHolder implements IMigrationSessionHolder {

    @Override
    public String getAttribute(String attr) {
        return "benchmark";
    }

}
