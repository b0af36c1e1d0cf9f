/*
 * Streams a stored document from a StorageEngine to an output stream. It chooses between RTF
 * conversion, distribution-list XML rendering, a compressed copy and a plain copy by content type,
 * size and option bits. It also holds the process-wide StorageBroker and a lenient
 * string-to-MessagingSystemTypes conversion.
 */
package com.dorroren.engine;

import com.dorroren.cfg.model.enumerator.MessagingSystemTypes;
import com.dorroren.engine.broker.MockStorageBroker;
import com.dorroren.engine.broker.StorageBroker;
import com.dorroren.io.LimitedInputStream;
import com.dorroren.io.SStreamer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.RTFParser2;
import com.dorroren.utils.StringUtils;
import com.pelvidex.archive.ASDoc;
import com.pelvidex.archive.StorageConfig;
import com.pelvidex.archive.StorageException;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * static utility for {@link StorageEngine} document retrieval
 *
 */
public class EngineUtils {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(EngineUtils.class);

	/**
	 * Option bits for the flag argument, combined with OR. The values 1, 2, 4, 8, 16 and 32 each
	 * take a distinct bit, and OPT_NORMAL (0) sets none.
	 */
	public static final int OPT_USE_GZIP = 1;
	public static final int OPT_IS_DOWNLOAD = 2;
	public static final int OPT_IS_PRINT = 8;
	public static final int OPT_IS_SANITIZE = 16;
	/** inject a tag */
	public static final int OPT_IS_INJECT = 1<<5;

	public static final int OPT_NORMAL = 0;
	public static final int OPT_PARSE_DISTRIB_LIST = 4;

	/**
	 * Plain body text must exceed this many bytes (32 KiB) before the RTF parser is used.
	 */
	static final int RTF_THRESHOLD = 32768;

    public static void getDocument(StorageEngine engine, StorageConfig cfg, String hash, OutputStream os, String pcontentType,
            Integer size, int flag, String localeString) throws IOException, StorageException {
        InputStream is;
        // A null size becomes 0, which later means the copy is not length-limited.
        int isize = size == null ? 0 : size;
        String contentType = pcontentType;
        // Without a content type, the stored metadata supplies both the type and the size,
        // overriding any size the caller passed.
        if(contentType == null) {
            ASDoc documentInfo = engine.getDocumentInfo(cfg, hash);
            contentType = documentInfo.getMeta().getProperty("contentType");
            isize = documentInfo.getSize();
        }
        // The RTF branch is tested first, so it wins over OPT_PARSE_DISTRIB_LIST. With flag 4, a
        // 40000-byte bodytext/plain document is RTF-converted, while flag 6 (adding
        // OPT_IS_DOWNLOAD) falls through to the XML branch.
        if ((flag & OPT_IS_DOWNLOAD) == 0 && useRTFParser(contentType, isize)) {
            Reader ir = null;
            Writer ow = null;
            try {
                ow = new OutputStreamWriter(os, "UTF-8");
                ir = new InputStreamReader(engine.getDocument(cfg, hash), "UTF-8");

                RTFParser2 rtfP = new RTFParser2(ir, ow, "Windows-1252", RTFParser2.UTF8_BOM);
                rtfP.parseRTF();
            } finally {
                StreamUtils.close(ir);
                // Closing the writer also closes os, so the caller's stream is closed after RTF
                // output.
                StreamUtils.close(ow);
            }
        } else if ((flag & OPT_PARSE_DISTRIB_LIST) != 0) {
            is = null;
            try {
                is = engine.getDocument(cfg, hash);
                XMLParser xmlP = new XMLParser(is, os, "UTF-8");
                xmlP.parseXML(localeString);
            } finally {
                StreamUtils.close(is);
                // This branch closes the caller's stream as well.
                StreamUtils.close(os);
            }
        }
        else {
            if((flag & OPT_USE_GZIP) != 0) {
                // The gzip bit skips the size limit and copies the compressed form directly.
                new SStreamer().copy(engine.getCompressedDocument(cfg, hash), os);
            } else {
                is = engine.getDocument(cfg, hash);
                if(isize > 0) {
                    is = new LimitedInputStream(is, isize);
                }
                new SStreamer().copy(is, os);
            }
        }
    }

	public static boolean useRTFParser(String contentType, long size) {
		return "bodytext/plain".equals(contentType) && size > RTF_THRESHOLD && !EngineGlobals.DISABLE_RTF_PARSER;
	}



    /**
     * Starts as a MockStorageBroker until setBroker installs another one. Both accessors lock on
     * the class, so readers see the latest broker.
     */
    private static StorageBroker BROKER = new MockStorageBroker();

    public synchronized static StorageBroker getBroker() {
        return BROKER;
    }
    public synchronized static void setBroker(StorageBroker broker) {
        BROKER = broker;
    }
	
	/**
	 * A null or empty input is treated as "gw". A name that is not an enum constant (valueOf is
	 * case-sensitive) is logged and also yields gw.
	 */
	public static MessagingSystemTypes convertStringTypeToMessagingEnum(String stringType){
		String r = stringType;
		if(StringUtils.isEmpty(stringType)){
			r = "gw";
		}
		MessagingSystemTypes type = MessagingSystemTypes.gw;
		try{
			type = MessagingSystemTypes.valueOf(r);
		}
		catch(RuntimeException e){
			log.error("Converting " + r, e);
		}
		return type;
	}
}
