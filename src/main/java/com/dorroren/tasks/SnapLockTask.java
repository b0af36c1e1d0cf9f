/*
 * Background task handler that sets the SnapLock retention time of a document's blob file on a
 * NetApp filer. Each call takes a URI lock on the blob path, sends
 * file-set-snaplock-retention-time, then releases the lock. A single static connection is shared
 * by all instances and reopened after 120 seconds idle or after any error.
 */
package com.dorroren.tasks;

import com.dorroren.caching.URILock;
import com.dorroren.cfg.NAConfig;
import com.dorroren.engine.standard.ArchiveFileBase;
import com.dorroren.utils.ErrorHandle;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

public class SnapLockTask implements TaskHandler
{
	/** Our log reference */
	private static final MNLogger log = MNLoggerImpl.getMNLogger(SnapLockTask.class);
	
    /**
     * Static so every SnapLockTask reuses one connection; lastFileStamp holds the time of its last
     * use in epoch seconds.
     */
    private static NaServer naserver = null;
    private static volatile long lastFileStamp = 0L;

    @Override
    public boolean executeTask(TaskObject task, ASConfig cfg) {
        return processSetDateTime(task);
    }

	/** Processes a set date for a document */
	public boolean processSetDateTime( TaskObject task )
	{
		// The task container must hold the document hash at index 0 and the retention time as a
		// Long at index 1.
		final String docHash = (String) task.getTaskContainer()[0];
		final Long timestamp = (Long) task.getTaskContainer()[1];
		
		NAConfig n = NAConfig.getCfg();
		
		String docPath = ArchiveFileBase.getDocIdPath(n.basePath, docHash, "/");
		// The same string serves as the lock name and as the file path sent to the filer.
		String blobLockName = docPath + docHash + ".dat";
		
		try {
			grabLock(blobLockName);
			setNetApp(n.server, n.admin, n.pass, n.port, blobLockName, timestamp);
		} catch (IOException e) {
		    // An IOException here comes only from an interrupted lock wait; the interrupt flag is
		    // set again so BackgroundTaskHandler's loop sees it and stops.
		    Thread.currentThread().interrupt();
		    return false;
		} finally {
			// The lock is released on every exit path, including a failure inside setNetApp.
			URILock.releaseURI(blobLockName);
		}
		
		
		// Errors are reported through ErrorHandle rather than the return value, so the result is
		// false in every case.
		return false;
		
	}
	
	/** Set new snaplock expiry */
private void setNetApp(String filer, String user, String password, int port, String path, Long timestamp) {
		
		NaServer s = null;
		boolean exception = false;
		
		if (log.isTraceEnabled()) {
			log.trace("Setting file stamp: "+filer+" "+user+" "+path+" "+timestamp);
		}
		
		 try {
			s = getServer(filer, user, password, port);
			
			NaElement xi = new NaElement("file-set-snaplock-retention-time");
			xi.addNewChild("path", path);
			xi.addNewChild("retention-time", timestamp.toString()); 
			s.invokeElem(xi);
		 
		} catch (NaAuthenticationException e) {
			ErrorHandle.reportError("netapp", e);
			exception = true;
		} catch (NaAPIFailedException e) {
			switch( e.getErrno() ) {
			// Errno 30 is only logged at trace level and does not drop the connection, unlike the
			// default branch.
			case 30:
				//Operation not permitted
				if (log.isTraceEnabled()) {
					log.trace("file "+ path + 
							" not advanced to "+ timestamp  + 
							" because compliance clock already higher");
				}
				break;
			default:
				ErrorHandle.reportError("netapp", e);
				exception = true;
			}
		} catch (IOException e) {
			ErrorHandle.reportError("netapp", e);
			exception = true;
		} catch (NaProtocolException e) {
			ErrorHandle.reportError("netapp", e);
			exception = true;
		} finally {
			if (exception) {
				// -1000 makes the age check in getServer pass on the next call: now minus -1000 is
				// well over 120, so a fresh connection and version call follow.
				lastFileStamp = -1000L ;// force re-hello
				close(getNaserver());
			}
		}
	}

	private void close(NaServer server) {
		if (server != null) {
			server.close();
		}
		setNaserver(null);
	}

	private NaServer getServer(String filer, String user, String password, int port) throws NaAuthenticationException, NaAPIFailedException, NaProtocolException, IOException {
		// Reconnects when there is no server or it has been idle at least 120 seconds; for
		// example, last use at 1000 and now 1125 gives 125, so it reconnects.
		if (getNaserver() == null ||
				System.currentTimeMillis()/1000 - lastFileStamp >= 120L) {
			// no connection yet or two minutes without request on file
			close(getNaserver());
			setNaserver(new NaServer(filer, 1, 3));
			getNaserver().setStyle(1);
			// use port 80 or 443 for https 
			getNaserver().setTransportType((port == 443) ? 2 : 1);
			getNaserver().setPort(port);
			getNaserver().setAdminUser(user, password);
			NaElement xi = new NaElement("system-get-version");
			// This request makes connection and login failures surface here, where setNetApp
			// catches them and drops the connection.
			getNaserver().invokeElem(xi);
		}
		// Refreshed on every call, so the idle window counts from the latest request, not from
		// when the connection opened.
		lastFileStamp = System.currentTimeMillis()/1000;
		return getNaserver();
	}
	
	private void grabLock(String lockName) throws IOException
	{
		// Uses a stale timeout of 120000 ms.
		grabLock(lockName, 120000L);
	}
	
	private void grabLock(String lockName, long staletimeout) throws IOException {
		try {
			while (!URILock.reserveURIWithRetry(lockName, 10000L, false, staletimeout));
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    // The interrupt flag is restored and the lock name released before the interrupt is
		    // turned into an IOException for processSetDateTime.
		    URILock.releaseURI(lockName);
			throw new IOException("Thread interrupted");
		}
	}
	
	private static void setNaserver(NaServer naserver)
	{
		SnapLockTask.naserver = naserver;
	}

	private static NaServer getNaserver()
	{
		return naserver;
	}
}
