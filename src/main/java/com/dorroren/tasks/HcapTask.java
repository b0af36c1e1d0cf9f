/*
 * Background task handler that sends an archived document's metadata over HTTP to the URL carried
 * in the task. The metadata path is built from the ASDoc, and failures are only logged.
 */
package com.dorroren.tasks;

import com.dorroren.engine.hcap.HcapHttpPathUtil;
import com.dorroren.engine.hcap.HcapHttpResponse;
import com.dorroren.engine.hcap.HttpClientPut;
import com.dorroren.exceptions.RetainServerException;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;

public class HcapTask implements TaskHandler {

    /** Our log reference */
    private static final MNLogger log = MNLoggerImpl.getMNLogger(HcapTask.class);
    
    @Override
    public boolean executeTask(TaskObject task, ASConfig cfg) throws RetainServerException {
        return processHcap(task);
    }

    private boolean processHcap(TaskObject task) {
        HcapHttpResponse response = null;
        // The task container must hold the target URL at index 0 and the ASDoc at index 1; other
        // types make the casts throw.
        final Object[] o = task.getTaskContainer();
        final String url = (String) o[0];
        final ASDoc asDoc = (ASDoc) o[1];
        final String fullPath = HcapHttpPathUtil.buildMetaDataPath(asDoc);
        
        log.info("FROM BACKGROUNDTASK: "+fullPath);
        try {
            response = new HttpClientPut().sendData_metadata(url, fullPath, asDoc);
        } catch (HttpException e) {
            log.error(e);
        } catch (IOException e) {
            log.error(e);
            
        }
        // A null response, left by a caught exception, or a status above 400 is logged; a status
        // of exactly 400 is not.
        if ((response == null) || (response.statusCode > 400)) {
            log.error("Error adding metadata "+asDoc+", response="+response);
        }
        // The only return is false, so the queue never treats this task as fatal, even after a
        // failed upload.
        return false;
    }
    
}
