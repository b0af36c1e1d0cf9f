/*
 * Reads and bulk-deletes the active partition rows of one server, both restricted to partition
 * type 0.
 */
package com.dorroren.message.dao;

import com.dorroren.dao.Partition;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class PartitionDao {
    /**
     * Only partitions with the 'standard' storage type are read, with the oldest beginTime first.
     */
    static private final String GET_PARTITION =
        "select p from Partition p where p.serverID=:pid and p.storageType=:stid and " +
        "p.partitionType=:ptid and p.active=:act order by p.beginTime asc";

    /**
     * Unlike GET_PARTITION, this has no storageType condition, so it removes active type-0
     * partitions of every storage type for the server.
     */
    static private final String DELETE_PARTITION = "delete Partition p where p.serverID=:pid and " +
    		"p.partitionType=:ptid and p.active=:act";
    final private Session session;
    
    public PartitionDao(Session session) {
        this.session = session;
    }

    public  List<Partition> getActivePartitionByServerID(String serverID) {
        String hibQuery = GET_PARTITION;
        Query q = session.createQuery(hibQuery).setReadOnly(true);
        q.setString("pid", serverID);
        q.setString("stid", "standard");
        q.setLong("ptid", 0);
        q.setBoolean("act", true);
        // The transformer drops repeated root entities from the list.
        List<Partition> list = DistinctRootEntityResultTransformer.INSTANCE.transformList(q.list());
        return list;
    }
    
    public  int deleteActivePartitionByServer(String serverID) {
        String hibQuery = DELETE_PARTITION;
        Query q = session.createQuery(hibQuery);
        q.setString("pid", serverID);
        q.setLong("ptid", 0);
        q.setBoolean("act", true);
        // A bulk HQL delete runs directly in the database and returns the number of rows removed;
        // entities already loaded in the session are not updated by it.
        int delRecords = q.executeUpdate();
		
		return delRecords;
    }
}
