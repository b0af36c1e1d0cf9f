/*
 * Reuses the hybrid engine around a given DBStorageEngine unchanged, only reporting its storage
 * type as the string "netapp".
 */
package com.dorroren.cfg.engine.netapp;

import com.dorroren.engine.DBStorageEngine;
import com.dorroren.engine.standard.RetainDBHybridEngine;

public class NetAppStorageEngine extends RetainDBHybridEngine {

    public NetAppStorageEngine(DBStorageEngine dbEngine ) {
        super( dbEngine );
    }

    @Override
    public String getStorageType() {
        return "netapp";
    }
}
