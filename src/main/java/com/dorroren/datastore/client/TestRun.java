/*
 * Drives the datastore by hand against a local database. doInitialSetup prepares the schema and
 * SessionFactory and gets the shared configuration; both run methods use its Datastore and end
 * with shutdown in a finally block. go2 checks, reads and deletes a single fixed ID. go stores 151
 * generated entries, stores each ID a second time, logs info and existence, reads them back,
 * prints the lock status, deletes them and then sleeps 16 minutes. storeFakeData compresses a
 * short UTF-8 message with SStreamer and adds it with an ASDoc describing both sizes, and
 * extractItem reverses that with decompression.
 */
package com.dorroren.datastore.client;

import com.dorroren.cfg.dao.RetainMessageDataAccessException;
import com.dorroren.datastore.exceptions.DataStoreException;
import com.dorroren.datastore.factory.DataStoreLockFactory;
import com.dorroren.datastore.interfaces.Datastore;
import com.dorroren.datastore.model.DataStoreBlobID;
import com.dorroren.datastore.model.DataStoreConfiguration;
import com.dorroren.io.SStreamer;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class TestRun {

    private static final MNLogger log = MNLoggerImpl.getMNLogger(TestRun.class );

    public void go2() {

        DataStoreConfiguration config = null;

        try{

            System.out.println("Hi");
            log.info( "Starting TestRun");

            config = doInitialSetup();

            Datastore dataStore = config.getDataStore();

            // Nothing is stored under this ID earlier in the method, so the exists, info and get
            // results depend on what the database already holds.
            String hash = "a1de5887-af9c-473d-9fef-f252e3bacc58";



            DataStoreBlobID id = new DataStoreBlobID( hash);

            log.info("Working on :" + hash);

            log.info("exists: " + dataStore.exists(id));
            log.info("info: " + dataStore.info(id));
            log.info("get: ");
            extractItem(dataStore, hash);

            log.info("Delete: " + dataStore.delete(id));
            log.info("Test removing zip file");


            System.out.println("Done");
        } catch(Throwable t){
            log.error("", t);
            t.printStackTrace();
        } finally {
            log.info("begin shutdown");
            // config stays null if doInitialSetup throws, and in that case there is nothing to
            // shut down.
            if(config!=null){
                shutdown( config);
            }
            log.info("Exit test run");
        }

    }
	
    public void go() {

    	DataStoreConfiguration config = null;
		
    	try{
    		
            System.out.println("Hi");
    		
    		log.info( "Starting TestRun");
    		
    		config = doInitialSetup();

            log.info( "Got Configuration");

    		Datastore dataStore = config.getDataStore();
    		
    		List<String> storeIDs = new ArrayList<String>();

    		int top = 151;

    		for ( int i=0; i<top; i++){
    		
    			 // Passing null makes storeFakeData generate a random UUID, which is returned and
    			 // kept so every later pass works on the same IDs.
    			 String hash =  storeFakeData( dataStore, null);

                 log.info("Stored " + hash);


                 storeIDs.add( hash);
    		}

            System.out.println("Create entry");

            for ( String hash : storeIDs){

                // This pass hands each existing ID back, so add is called a second time for an ID
                // that is already stored, and the same ID comes back.
                hash = storeFakeData( dataStore, hash);

                log.info("Stored " + hash);
            }

            System.out.println("Create entry 2");

            for ( String hash : storeIDs){

                ASDoc asdoc = dataStore.info( new DataStoreBlobID(hash) );

                log.info("For the item " + hash + ", I found this ASDoc\r\n" + asdoc);
            }


            log.info("Current time is " + System.currentTimeMillis());
            log.info("I'll sleep for 15 seconds, so you can see if references updated");


            long now = System.currentTimeMillis();


            for ( String hash : storeIDs){

                boolean exists = dataStore.exists( new DataStoreBlobID(hash) );

                log.info("For the item " + hash + ", I found exist = " + exists);
            }


            log.info("The refs should be closeish to :" + now + " (a little higher)");




    		for ( String hash : storeIDs){
    			
    			extractItem( dataStore, hash);
    		}

            // This PrintWriter has no auto-flush, so the flush below is what pushes the
            // checkLockStatus output to System.out.
            PrintWriter p = new PrintWriter( System.out);


            DataStoreLockFactory.getInstance().checkLockStatus( p);

            p.flush();

    		for ( String hash: storeIDs){
    		
    			// delete returns an int that is only logged here.
    			int deleted = dataStore.delete(new DataStoreBlobID( hash));
    			
    			log.info("delete for " + hash + " is: " + deleted);
    		}

            System.out.println("awake");

            System.out.println("Sleep for long time");

            // 16 * 60 * 1000 = 960000 ms, so the thread blocks for 16 minutes before the finally
            // block runs shutdown.
            Thread.sleep( 16 * 60 * 1000);
            
    	} catch ( Throwable t){
            t.printStackTrace();
    		log.error( "", t);
    		
    	} finally {
    		log.info("begin shutdown");
    		if ( config != null){
    			shutdown( config);
    		}
    		log.info("Exit test run");
    	}
    	
    }

	/**
	 * A null stream logs nothing. Decompression mirrors the compression applied in storeFakeData,
	 * and the bytes are decoded as UTF-8, the charset used when storing.
	 */
	private void extractItem( Datastore dataStore, String hash) throws DataStoreException,
			IOException, UnsupportedEncodingException {
		InputStream is = dataStore.get( new DataStoreBlobID( hash));
		if ( is != null){
			
			SStreamer ss = new SStreamer();
			ss.setDecompress(true);
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			ss.copy(is, os);
			
			log.info("Contents for " + hash + " is: ||" +  os.toString( "UTF-8") + "||");
			
		}
	}


    private String storeFakeData( Datastore dataStore, String suppliedHash) throws DataStoreException {

    	// A null supplied hash gets a new random UUID; otherwise the caller's ID is reused
    	// unchanged.
    	String uuid = (suppliedHash == null ? UUID.randomUUID().toString() : suppliedHash);

    	long size=0, compressedSize=0;

    	InputStream is;

        byte[] fake;
		try {
			fake = ("This message is fake and is made unique with this uuid: " + uuid).getBytes( "UTF-8");

		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
			
			// If encoding fails, the message falls back to an empty array, and both sizes come
			// from that.
			fake = new byte[0];
		}

		// size is the uncompressed byte count. With a random 36-character UUID and the
		// 56-character prefix, all ASCII, it is 92.
		size = fake.length;

        is = new ByteArrayInputStream(fake);

        SStreamer ss = new SStreamer();
        ss.setCompress(true);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
			ss.copy(is, os);
		} catch (IOException e1) {
			
			throw new DataStoreException(e1);
		}

        is = new ByteArrayInputStream( os.toByteArray());

        compressedSize = os.toByteArray().length;

		ASDoc asDoc = populateDocument(uuid, size, compressedSize);

        dataStore.add(is, new DataStoreBlobID( uuid), asDoc);

        return uuid;
    }

    /**
     * Fills an ASDoc from a Properties object that it also attaches as meta. Only filename,
     * filesize, compressedSize and subject are put, so the other lookups read missing keys.
     */
    private ASDoc populateDocument(String uuid, long size, long compressedSize) {

        ASDoc asDoc = new ASDoc();
        Properties meta = new Properties();
        asDoc.setMeta(meta);

        meta.setProperty("filename", "A Filename for " + uuid );
        meta.setProperty("filesize", "" + size );
        meta.setProperty("compressedSize", "" + compressedSize );
        meta.setProperty("subject", "Here's a subject for " + uuid);
        // Set identifier into ASDoc object.
        asDoc.setHash( uuid);
        asDoc.setContentType("application/whocares");
        // Both sizes round-trip through their string properties and back via
        // StringUtils.stringToInt, with 0 passed as the default.
        asDoc.setSize( StringUtils.stringToInt(meta.getProperty("filesize"), 0));
        asDoc.setFileName( meta.getProperty("filename"));
        asDoc.setCompressedSize(StringUtils.stringToInt(meta.getProperty("compressedSize"), 0));
        // archiver, archiverID and categories were never put into meta, so Properties.getProperty
        // returns null for each.
        asDoc.setArchiver( meta.getProperty("archiver"));
        asDoc.setArchiverID( meta.getProperty("archiverID"));
        asDoc.setCategory( meta.getProperty("categories"));
        // dirPath is also missing and becomes the empty string rather than null.
        asDoc.setDirPath( meta.getProperty("dirPath")==null ? "" : meta.getProperty("dirPath"));

//        Store the current encryption used.
        ASConfig cfg = ASConfig.getCfg();
        asDoc.setEncryptionMethod(cfg.getEncryptionMethod());
        asDoc.setCompressionMethod(cfg.getCompressionMethod());
        // Concatenating "" with a missing property yields the four-character string "null" for
        // serverName, ownerId and volName.
        asDoc.setServerName("" + meta.getProperty("serverName"));
        asDoc.setCreator("" + meta.getProperty("ownerId"));
        asDoc.setVolume("" + meta.getProperty("volName"));
        asDoc.setZid("noZID");

        // Dividing by 1000 gives whole seconds since the epoch, and the same value is used for
        // both the created and modified dates.
        long now = System.currentTimeMillis()/1000;
        asDoc.setCreatedDate(now);
        asDoc.setModifiedDate( now);

        return asDoc;
    }
    
    /**
     * Closes the SessionFactory first, then the reaper and compression managers. Each close has
     * its own catch, so an IOException from the reaper still lets compression close.
     */
    private void shutdown( DataStoreConfiguration config){


    	config.getSessionFactory().close();


        try {
            config.getReaper().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            config.getCompression().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    
    }

	/**
	 * The schema is validated and updated through the generated Hibernate Configuration before the
	 * SessionFactory is built from that same Configuration. Only after that is the datastore
	 * configuration obtained.
	 */
	private DataStoreConfiguration doInitialSetup() throws RetainMessageDataAccessException {
        //---------------------------------------------------- SQL Connection Info ---------------------------------------------------------------
        String DBDriver = "com.mysql.jdbc.Driver";
        String DBUser = "root";
        String DBPass = "CHANGE_ME";

        String dbURL = "jdbc:mysql://localhost/retain";


        String archivePath = "C:\\retain\\archive";
        boolean exportXML = false;

        Configuration hibConfig = TestSessionFactory.generateConfiguration(DBDriver, DBUser, DBPass, dbURL);
        TestSessionFactory.checkAndUpdateSchema( hibConfig);
		// Because hibConfig is passed in, getSessionFactory uses it as built above with the plain
		// URL; the driver-specific URL suffix applies only to its connection test.
		SessionFactory sf = TestSessionFactory.getSessionFactory( DBDriver, dbURL, DBUser, DBPass, hibConfig);

		DataStoreConfiguration config = TestInProcessDataConfigurationFactory.getInstance( sf,  archivePath, exportXML);
		
		return config;
	}
}
