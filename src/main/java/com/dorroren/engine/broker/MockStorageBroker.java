package com.dorroren.engine.broker;

import com.dorroren.engine.EngineGlobals;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.hibernate.Session;

/**
 * Simple Mock implementation of StorageBroker that can be used by aspace and
 * junit test cases. You don't need to subclass this. Just be aware that if you
 * use it, it will do nothing and the calls will be written to the log.
 * Just create a new instance of this souped up bean and use it.
 */
public class MockStorageBroker implements StorageBroker
{
    private static final MNLogger log = MNLoggerImpl
            .getMNLogger(MockStorageBroker.class);

    public void addEMailToQueue(Object id)
    {
        log.info("MOCK addEMailToQueue: " + id);
    }

    public void auditNewMail(Session hsession, long nodeID, ASDoc asDoc,
            String subject, String docHash, String ip)
    {
        log.info("MOCK auditNewMail: node=" + nodeID + "\n" + asDoc
                + "\nsubject=" + subject + ",docHash=" + docHash + ",ip=" + ip);
    }

    public void incrementStat(EngineGlobals.StatBridge statType)
    {
        log.info("MOCK incrementStat: StatType=" + statType);
    }

    public boolean isInMaintenanceMode()
    {
        // Callers always see the engine as accepting new data.
        return false;
    }

    public boolean indexNotFull()
    {
        // Reporting false means callers see indexing as unavailable whenever this mock is used.
        return false;
    }

    public boolean checkAccess(String id, int workerType, String password)
    {
        log.info("Mock checkAccess: " + id + " " + workerType);
        // Every check passes and the password is never written to the log; only the id and worker
        // type are.
        return true;
    }

    public String sanitize(String subject)
    {
        return subject;
    }

    public boolean isDbMigrationRequired() 
    {
        return false;
    }
}
