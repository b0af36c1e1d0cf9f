/*
 * Runs Apache Derby maintenance procedures (a table consistency check, an online backup, table
 * compression, a statement-cache flush and a checkpoint) and brings an older application schema up
 * to date. Each maintenance method works on a Connection supplied and kept open by the caller,
 * closes the statement or result set it opened in a finally block, and lets any SQLException reach
 * the caller. doSchemaUpdate runs version-gated blocks in ascending order and then rewrites the
 * stored schema version in one transaction. dropTable is a private helper that only doSchemaUpdate
 * calls, to clear a table before it is created again.
 */
package com.dorroren.db;

import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Has only static methods and holds no state apart from the logger, so its methods can be called
 * in any order.
 */
public class DerbyUtil {

  /**
   * One logger shared by every method; it records progress messages and the SQLException caught
   * while adding the language row.
   */
  private static final MNLogger log = MNLoggerImpl.getMNLogger(DerbyUtil.class);

  /**
   * Runs SYSCS_CHECK_TABLE once for every table in every schema by joining sysschemas to systables
   * on schemaid. Derby raises an SQLException for an inconsistent table, so a normal return means
   * every table checked out; the returned values themselves are ignored.
   */
  public static void checkDatabase(Connection con) throws SQLException {
    String myQuery = "SELECT schemaname, tablename,SYSCS_UTIL.SYSCS_CHECK_TABLE(schemaname, tablename) " + "FROM sys.sysschemas s, sys.systables t WHERE s.schemaid = t.schemaid";
    ResultSet rs = null;
    try {
      rs = JDBCUtils.executeQuery (con, myQuery, 0 );
      // Reading column 3 of each row makes the check run for that table, and any failure leaves
      // through the finally block, which still closes the result set.
      while (rs.next()) {
        rs.getInt(3);
      }
    }
    finally {
      JDBCUtils.close (rs);
    }
  }

  /**
   * Derby's online backup writes a copy of the open database under the given directory; a null
   * location throws NullPointerException here before any SQL runs.
   */
  public static void backUpDatabase(Connection con, String backupLocation) throws SQLException {
    // Backslashes are turned into forward slashes, so a Windows path such as C:\bak\db is passed
    // to Derby as C:/bak/db.
    String backupLoc = backupLocation.replace( '\\', '/' );
    log.trace ("Backing up Derby to " + backupLoc);
    String sqlstmt = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
    CallableStatement cs = null;

    try {
      cs = con.prepareCall( sqlstmt );
      cs.setString( 1, backupLoc );
      cs.execute();
    }
    finally {
      JDBCUtils.close( cs );
    }
  }

  /**
   * Compresses one table in the fixed ADMIN schema to give unused space back to the file system.
   */
  public static void compressDatabaseTable(Connection con, String tableName) throws SQLException {

    log.trace ("Compressing Derby...");
    String sqlstmt = "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)";
    CallableStatement cs = null;
    String schema = "ADMIN";
    try {
      cs = con.prepareCall( sqlstmt );
      cs.setString( 1, schema );
      // Derby compares this name with the stored table name as given, so the caller must pass it
      // in the case Derby stored it, usually upper case for unquoted names.
      cs.setString( 2, tableName );
      // A non-zero third argument selects sequential compression, which rebuilds one index at a
      // time and uses less memory than the default.
      cs.setShort( 3, (short) 1 );
      cs.execute();
    }
    finally {
      JDBCUtils.close( cs );
    }
  }

  /**
   * Empties Derby's cache of compiled statements so that later statements are compiled afresh.
   */
  public static void clearCache(Connection con) throws SQLException {
    log.trace ("Clear Derby Prepared Caches...");
    String sqlstmt = "CALL SYSCS_UTIL.SYSCS_EMPTY_STATEMENT_CACHE()";
    CallableStatement cs = null;
    try {
      cs = con.prepareCall( sqlstmt );
      cs.execute();
    }
    finally {
      JDBCUtils.close( cs );
    }
  }

  /**
   * Writes a checkpoint and then turns off log archiving; both calls share one variable, so the
   * first statement is closed by hand before the variable is reused, and the finally block closes
   * whichever statement is still held.
   */
  public static void checkpointDerby(Connection con) throws SQLException {
    CallableStatement cs = null;
    try {

      //Checkpoint first ...
      cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()");
      cs.execute();
      cs.close();

      //... then disable log archive mode
      cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_DISABLE_LOG_ARCHIVE_MODE(1)");
      cs.execute();

    }
    finally {
      JDBCUtils.close( cs );
    }

  }

  /**
   * Applies every upgrade step newer than storedVersion and then records finalSchemaVersion. The
   * blocks add up: a database at version 12 runs only the blocks for storedVersion < 13 and < 14,
   * while one at version 3 runs all of them in order. Failed update statements do not stop the run
   * and no exception reaches the caller; only the final version write decides whether that write
   * is committed or rolled back.
   */
  public static void doSchemaUpdate(Connection con, int storedVersion,int finalSchemaVersion) {

    String myQuery = "";

    // Creates t_Engines, t_Handler and t_DelJobMembers from scratch, seeds handler and index rows,
    // and adds a column to t_Jobs.
    if ( storedVersion < 4 ) {
      log.info("Add T_Engines table....");
      // Dropping first lets the CREATE run on a database that already holds an older copy of the
      // table.
      DerbyUtil.dropTable (con, "t_Engines");
      JDBCUtils.executeUpdate(con,
                              "CREATE TABLE t_Engines (f_ID "
                                  + "varchar(64) default '0'"
                                  + ",f_EngType varchar(10) default '0'"
                                  + ",PropertyName varchar(64) default '0'"
                                  + ",PropertyValue varchar(128) default '0'"
                                  + ",PropertyOrder int default 0"
                                  + ")",
                              0);

      JDBCUtils.executeUpdate(con, "CREATE INDEX i_eng on t_Engines(f_ID,f_EngType)",
                              0);

      log.info ("Add new indexing handlers...");
      DerbyUtil.dropTable (con, "t_Handler");

      JDBCUtils.executeUpdate (con, "CREATE TABLE t_Handler (f_Handler varchar(16) default '0',"
                               + "f_Class varchar(128) default '0',"
                               + "f_Size bigint default 0,"
                               + "f_Reserved varchar(64) default '0',"
                               + "f_Description varchar(128) default '0'"
                               + ")",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,"
                               + "f_Reserved,f_"
                               + "Description) VALUES "
                               + "('text','com.dorroren.extractor.TextExtractor',208400,'','Text filter'),"
                               + "('html','com.dorroren.extractor.HTMLExtractor',208400,'','HTML filter'),"
                               + "('xml','com.dorroren.extractor.XMLExtractor',208400,'','XML filter'),"
                               + "('rtf','com.dorroren.extractor.RTFExtractor',208400,'','RTF filter')",
                               0);

      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
                               + " VALUES "
                               + "('pdf','com.dorroren.extractor.PDFExtractor',208400,'','PDF filter'),"
                               + "('word','com.dorroren.extractor.MSWordExtractor',208400,'','MS Word filter'),"
                               + "('ooffice','com.dorroren.extractor.OOExtractor',208400,'','OpenOffice filter')",
                               0);

      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
                               + " VALUES "
                               + "('openxml','com.dorroren.extractor.OXMLExtractor',208400,'','OpenXML Filter')",
                               0);

      log.info ("Adding pdf filter");
      // Each handler's t_Index rows are deleted before they are inserted, so running this block
      // again does not duplicate them.
      JDBCUtils.executeUpdate (con, "DELETE FROM t_Index where f_Handler='pdf'",
                               0);

      // In these t_Index rows an f_Type of 0 carries a file extension and 1 a MIME type. The pdf
      // and word rows are stored with f_Enabled 0, while the ooffice and openxml rows further down
      // are stored with 1.
      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(0,2048576,2048576,'pdf','pdf',0),"
                               + "(1,2048576,2048576,'application/x-pdf','pdf',0),"
                               + "(1,2048576,2048576,'application/pdf','pdf',0)",
                               0);

      log.info ("Adding word filter");
      JDBCUtils.executeUpdate (con, "DELETE FROM t_Index where f_Handler='word'",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(0,2048576,2048576,'doc','word',0),"
                               + "(1,2048576,2048576,'application/msword','word',0)",
                               0);

      log.info ("Adding open office filters");
      JDBCUtils.executeUpdate (con, "DELETE FROM t_Index where f_Handler='ooffice'",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(0,2048576,2048576,'odt','ooffice',1),"
                               + "(0,2048576,2048576,'ods','ooffice',1),"
                               + "(0,2048576,2048576,'odp','ooffice',1)",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(1,2048576,2048576,'application/vnd.oasis.opendocument.text','ooffice',1),"
                               + "(1,2048576,2048576,'application/vnd.oasis.opendocument.spreadsheet','ooffice',1),"
                               + "(1,2048576,2048576,'application/vnd.oasis.opendocument.presentation','ooffice',1)",
                               0);

      log.info ("adding openxml filters");
      JDBCUtils.executeUpdate (con, "DELETE FROM t_Index where f_Handler='openxml'",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(0,2048576,2048576,'docx','openxml',1),"
                               + "(0,2048576,2048576,'xlsx','openxml',1),"
                               + "(0,2048576,2048576,'pptx','openxml',1)",
                               0);


      JDBCUtils.executeUpdate (con, "INSERT INTO t_Index (f_Type,f_fileSize,f_streamSize,"
                               + "f_Value,f_Handler,f_Enabled)"
                               + " VALUES "
                               + "(1,2048576,2048576,'application/vnd.openxmlformats-officedocument.wordprocessingml','openxml',1),"
                               + "(1,2048576,2048576,'application/vnd.openxmlformats-officedocument.spreadsheetml','openxml',1),"
                               + "(1,2048576,2048576,'application/vnd.openxmlformats-officedocument.presentationml','openxml',1)",
                               0);


      //update the t_jobs table
      log.info ("Altering t_Jobs");
      JDBCUtils.executeUpdate (con, "ALTER TABLE t_Jobs ADD COLUMN f_JobType int default 0",
                               0);


      //need to create the t_deljobmembers table, that's new
      log.info ("Deleting/Adding t_deljobmembers");
      DerbyUtil.dropTable (con, "t_DelJobmembers");
      JDBCUtils.executeUpdate(con,
                              "CREATE TABLE t_DelJobMembers "
                                  + "(JobID varchar(64) default '0',"
                                  + "f_UserID varchar(64) default '0',"
                                  + "f_UserType int default 0,"
                                  + "f_UserScope int default 0,"
                                  + "f_Order bigint default 0)",
                              0);

      JDBCUtils.executeUpdate(con,
                              "CREATE INDEX i_djm on t_DelJobMembers(JobID,f_UserType)",
                              0);

    }


    if ( storedVersion < 5 ) {
      log.info("Altering t_UserLogin");
      JDBCUtils.executeUpdate (con, "ALTER TABLE t_UserLogin ADD COLUMN f_etime bigint default 0",
                               0);
    }

    // Replaces only the pdf row of t_Handler, using delete then insert, so the row appears once
    // whatever was there before.
    if ( storedVersion < 6 ) {
      JDBCUtils.executeUpdate (con,
                               "DELETE FROM t_Handler WHERE f_Handler='pdf'",
                               0);
      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
                               + " VALUES "
                               + "('pdf','com.dorroren.extractor.PDFExtractor',208400,'','PDF filter')",
                               0);
    }

    // Delete then insert keeps exactly one admin.delete row in t_ACLRights even if this block has
    // run before.
    if ( storedVersion < 7 ) {
      log.info ("Exposing deletion management ACL");
      JDBCUtils.executeUpdate (con,
                               "DELETE FROM t_ACLRights WHERE ACLID='admin.delete'",
                               0);

      JDBCUtils.executeUpdate(con,
                              "INSERT INTO t_ACLRights (ACLID, Description, Expose) "
                                  + "VALUES ('admin.delete','Deletion Management','1')",
                              0);

    }

    if ( storedVersion < 8 ) {
      log.info ("Adding userscope, order fields to JobMembers");
      JDBCUtils.executeUpdate (con,
                               "ALTER TABLE t_JobMembers ADD COLUMN f_UserScope int default 0",
                               0);
      JDBCUtils.executeUpdate (con,
                               "ALTER TABLE t_JobMembers ADD COLUMN f_Order bigint default 0",
                               0);
    }

    if ( storedVersion < 9 ) {
      log.info ("Adding email address field to t_ABook");
      JDBCUtils.executeUpdate (con,
                               "ALTER TABLE t_ABook ADD COLUMN f_EMail varchar(128) default ''",
                               0);

      JDBCUtils.executeUpdate (con, "CREATE INDEX i_abem ON t_abook(f_EMail)",
                               0);
    }

    if ( storedVersion < 10 ) {
      JDBCUtils.executeUpdate (con, "CREATE INDEX i_abem ON t_abook(f_EMail)",
                               0);
    }


    // Turns on the existing nl row and adds a cs row that stays hidden, with f_Expose 0.
    if ( storedVersion < 11 ) {
      log.info ("Exposing dutch language...");
      JDBCUtils.executeUpdate (con,
                               "UPDATE t_Languages Set f_Expose=1 WHERE f_langID='nl'",
                               0);

      log.info ("Adding, but not exposing czech language ...");
      boolean exists = false;
      ResultSet rs = null;
      try {
        rs = JDBCUtils.executeQuery (con, "SELECT f_langID from t_Languages WHERE f_langID='cs'",
                                     0);
        // The insert is skipped when a cs row already exists, so a repeated upgrade never adds a
        // second Czech row.
        exists = rs.next();

        if ( !exists ) {
          JDBCUtils.executeUpdate (con,
                                   "INSERT INTO t_Languages (f_langID,f_Description,f_Expose) VALUES "
                                   + "('cs','Czech',0)",
                                   0);
        }


      }
      catch (SQLException e) {
        // An SQLException from the lookup is only logged, so the remaining blocks and the version
        // write still run.
        log .error (e);
      }

      finally {
        JDBCUtils.close (rs);
      }
    }

    if ( storedVersion < 12 ) {
      log.info ("Exposing publish management ACL...");
      JDBCUtils.executeUpdate (con,
                               "DELETE FROM t_ACLRights WHERE ACLID='admin.publish'",
                               0);

      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_ACLRights (ACLID, Description, Expose) "
                               + "VALUES ('admin.publish','Publish Messages','1')",
                               0);
    }

    // Drops and rebuilds t_Handler with the same eight handlers as the storedVersion < 4 block.
    // For a database at version 3 this replaces the table built earlier in the same run, and the
    // version 6 pdf row is replaced by an identical one.
    if ( storedVersion < 13 ) { //recreate the handler table
      log.info ("Add new indexing handlers...");
      DerbyUtil.dropTable (con, "t_Handler");

      JDBCUtils.executeUpdate (con, "CREATE TABLE t_Handler (f_Handler varchar(16) default '0',"
                               + "f_Class varchar(128) default '0',"
                               + "f_Size bigint default 0,"
                               + "f_Reserved varchar(64) default '0',"
                               + "f_Description varchar(128) default '0'"
                               + ")",
                               0);

      JDBCUtils.executeUpdate (con, "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,"
                               + "f_Reserved,f_"
                               + "Description) VALUES "
                               + "('text','com.dorroren.extractor.TextExtractor',208400,'','Text filter'),"
                               + "('html','com.dorroren.extractor.HTMLExtractor',208400,'','HTML filter'),"
                               + "('xml','com.dorroren.extractor.XMLExtractor',208400,'','XML filter'),"
                               + "('rtf','com.dorroren.extractor.RTFExtractor',208400,'','RTF filter')",
                               0);

      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
                               + " VALUES "
                               + "('pdf','com.dorroren.extractor.PDFExtractor',208400,'','PDF filter'),"
                               + "('word','com.dorroren.extractor.MSWordExtractor',208400,'','MS Word filter'),"
                               + "('ooffice','com.dorroren.extractor.OOExtractor',208400,'','OpenOffice filter')",
                               0);

      JDBCUtils.executeUpdate (con,
                               "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
                               + " VALUES "
                               + "('openxml','com.dorroren.extractor.OXMLExtractor',208400,'','OpenXML Filter')",
                               0);
    }

    // Adds columns to t_Abook and t_DBInfo, a new handler row, and the restore and export ACL
    // rows.
    if ( storedVersion < 14) {
      log.info("Add new columns to T_ABook");
      JDBCUtils.executeUpdate(
          con, "ALTER TABLE t_Abook ADD COLUMN f_CreateTime bigint default 0",
          0);
      JDBCUtils.executeUpdate(
          con, "ALTER TABLE t_Abook ADD COLUMN f_EMailSys int default 0",
          0);

      //>> Now, add a server scope ....
      JDBCUtils.executeUpdate(con,
          "ALTER TABLE t_DBInfo ADD COLUMN f_ServerScope varchar(64) default '0'",
          0);

      // Depends on the f_ServerScope column added just above. With no WHERE clause, every existing
      // t_DBInfo row gets this server's ID as its scope.
      JDBCUtils.executeUpdate(con, "UPDATE t_DBInfo SET f_ServerScope=?",
          ASConfig.getCfg().getServerID(), 0);
      //>>> New search engine
      JDBCUtils.executeUpdate(con, "DELETE FROM t_Handler where f_Handler='exalead'",
              0);

      // Inserted after the storedVersion < 13 rebuild of t_Handler, so the rebuild never wipes out
      // this row in the same run.
      JDBCUtils.executeUpdate(con,
              "INSERT INTO t_Handler (f_Handler,f_Class,f_Size,f_Reserved,f_Description)"
              +" VALUES "
              + "('exalead','com.dorroren.extractor.ExaleadExtractor',208400,'','Exalead Filter')",
              0);
      //>>> Restore

      log.info("Add restore ACL");
      //to a "user.restore" and a "admin.restore" rights
      JDBCUtils.executeUpdate(con,
          "DELETE FROM t_ACLRights where ACLID='user.restore' or ACLID='admin.restore'",
          0);
      // One statement inserts both restore rights after the delete above cleared either of them.
      JDBCUtils.executeUpdate(con,
          "insert INTO t_aclrights (ACLID, Description, Expose) "
              + "VALUES ('user.restore','Restore My Messages','1'),('admin.restore','Restore Any Message','1')",
          0);

      //>> Export
      log.info("Add export ACL");
      JDBCUtils.executeUpdate(con,
          "DELETE FROM t_ACLRights where ACLID='user.export'",
          0);
      JDBCUtils.executeUpdate(con,
          "insert INTO t_aclrights (ACLID, Description, Expose) "
              + "VALUES ('user.export','Export Messages','1')",
          0);
    }

    /*
    save the new version
     */
    JDBCUtils.setAutoCommit(con,false);

    // Auto-commit was turned off just above, so this delete and the following insert succeed or
    // fail together. All earlier upgrade statements ran before that point and are not undone by a
    // rollback here.
    myQuery = "DELETE FROM t_DBInfo where PropertyName='schemaVersion'";

    // The boolean result of executeUpdate is the only failure signal used here; a failed delete
    // skips the insert.
    boolean success = JDBCUtils.executeUpdate (con, myQuery, 0);

    // The version is bound as a string and the server scope as this server's ID, which matches the
    // value written into f_ServerScope for older databases.
    myQuery = "INSERT INTO t_DBInfo (PropertyName,PropertyValue,f_PropertyGroup,f_RemoveWhen,f_ServerScope)"
              + " VALUES("
              + "'schemaVersion',?,0,0,?)";

    if (success) {
      // finalSchemaVersion is turned into text by concatenation, so 14 is stored as "14".
      success = JDBCUtils.executeUpdate (con, myQuery,finalSchemaVersion+"",ASConfig.getCfg().getServerID(),
                                         0);
    }

    // On failure the rollback brings back the old schemaVersion row, so the database never ends up
    // with no version row or with two of them.
    if ( !success ) {
      JDBCUtils.rollback (con);
    }
    else {
      JDBCUtils.commit (con);
    }

    // Auto-commit is switched back on whatever the outcome, so the caller gets the connection back
    // in its usual mode.
    JDBCUtils.setAutoCommit(con,true);

    log.info("Schema update completed...");
  }

  /**
   * Drops the named table and ignores any SQLException, such as the one raised when the table does
   * not exist; the statement is still closed in finally.
   */
  private static void dropTable(Connection con, String table) {
    /*
    Dropping a table may fail .... we simply don't care
     */

    String myQuery = "DROP TABLE " + table;
    Statement st = null;

    try {
      st = con.createStatement();
      st.executeUpdate(myQuery);
    }
    catch (SQLException e) {
      //just forget it
    }
    finally {
      JDBCUtils.close(st);
    }
  }

}
