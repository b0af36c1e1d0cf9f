package com.dorroren.engine.broker;

import com.dorroren.engine.EngineGlobals;
import com.pelvidex.archive.ASDoc;

import org.hibernate.Session;

/**
 * Bridge interface that allows code outside of the engine to execute code for
 * each independent storage engine.
 */
public interface StorageBroker {

  /**
   * Bridge method for adding a MailGlue object ID to the mailglue queue
   * @param id
   */
  public void addEMailToQueue(Object id);

  /**
   * Bridge method for incrementing an engine-specific global counter.
   * @param statType the static StatBridge variable indicating what statistic
   *        needs to be incremented.
   */
  public void incrementStat(EngineGlobals.StatBridge statType);

  /**
   * Bridge method for auditing that a new email has been stored in the engine
   * @param nodeID node AspaceID
   * @param asDoc blob information
   * @param subject the email's subject
   * @param docHash the hash identifying this blob
   * @param ip IP address of the machine that connected to the engine
   */
  public void auditNewMail(Session hsession, long nodeID, ASDoc asDoc,
      String subject, String docHash, String ip);

  /**
   * Bridge method for determining if the engine is in "read-only".
   * @return true if engine is not available for new data to be stored.
   */
  public boolean isInMaintenanceMode();

  /**
   * Bridge method for used for storage engines that migrate data from engine to
   * engine
   * @return true is there is still data to be migrated into the database from
   *         another engine. false otherwise.
   */
  public boolean isDbMigrationRequired();

  /**
   * A DB index may not be full, but indexing operations can be turned off by a
   * system administrator. This method determines if engine is configured
   * to allow indexing operations to occur. 
   * @return true is data can be indexed.
   */
  public boolean indexNotFull();

  /**
   * Enforces Aspace's built in authentication mechanism.
   * All storage engines must check authentication.
   * @param operation the operation attempting used for auditing and logging.
   * @param access the requested level of access needed to do the operation.
   * @param password the password supplied.
   * @return true if authentication suceeded, false otherwise.
   */
  public boolean checkAccess(String operation, int access, String password);
  
  /**
   * Utility method that ensures a string does not contain malicious input.
   * @param original string to be transformed.
   * @return string that is safe to use in a regex expression.
   */
  public String sanitize(String original);
}
