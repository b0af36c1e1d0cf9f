package com.dorroren.engine;

import com.dorroren.utils.ErrorHandle;
import com.dorroren.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

/**Global engine settings read from resource bundles.
 *
 */
public class EngineGlobals {

	public static final String STORAGE_BUNDLE = "messages/storage";
	public static final String MISC_BUNDLE = "config/misc";
	public static final String STORAGECONFIG_BUNDLE = "config/storageconfig";

	public static enum StatBridge {
		unique,
		dupe,
		stored
	}

	public static final List<String> compressionMethodConstants = Collections.unmodifiableList(java.util.Arrays.asList(new String[]{"none", "zip" }));
	public static final List<String> encryptionMethodConstants = Collections.unmodifiableList(java.util.Arrays.asList(new String[]{"none", "blowfish", "aes" }));

	/**
	 * All these fields are read once when the class initializes, so later bundle changes do not
	 * reach them. A missing bundle or key gives false or the stated default.
	 */
	public static final boolean USE_POOL = getBundleMisc(STORAGECONFIG_BUNDLE, "derby.pool.enable");
	public static final boolean ALLOW_DERBY_AS_STORAGE = getBundleMisc(STORAGECONFIG_BUNDLE, "derby.storage.enable");
	public static final long TRANSACTION_TIMEOUT = getBundleInt(STORAGECONFIG_BUNDLE, "store.transactions.timeout", 15);

	public static final boolean ORACLE_RBO = getBundleMisc(STORAGECONFIG_BUNDLE, "oracle.optimizer.rbo");
	/**
	 * Reads the misc bundle first and then storage config. Only the integer 1 enables it.
	 */
	public static final boolean PERFORMANCE_COUNTER = getComboMiscInt("performance.count", 0) == 1;

	public static final boolean CORRECT_SYSTEM_FOLDERS = getComboMiscInt("folders.system.correct", 0) == 1;
	public static final int DEV_MODE = getComboMiscInt("developer", 0);
	public static final boolean NEW_RECIP_TABLE = true;
	
	public static final int DNS_CACHE_SECONDS = getBundleInt(STORAGECONFIG_BUNDLE, "dns.cache.standard", 1000);
	public static final int DNS_CACHE_SECONDS_HCAP = getBundleInt(STORAGECONFIG_BUNDLE, "dns.cache.hcap", 0);
	public static final int DNS_CACHE_SECONDS_AS3 = getBundleInt(STORAGECONFIG_BUNDLE, "dns.cache.as3", 0);

	public static final int MULTIPLE_ROOT = getBundleInt(STORAGECONFIG_BUNDLE, "store.multiple.root", 0);
	public static final boolean DONT_UPDATE_SCHEMA = getMisc("schema.update.disable");

	public static final boolean DEBUG_TRANSACTIONS = getBundleMisc(STORAGECONFIG_BUNDLE, "debug.transactions");
	public static final boolean PARTITION_MAILBOX_BY_YEAR = getBundleMisc(STORAGECONFIG_BUNDLE, "store.partitionby.year");
	public static final boolean DISABLE_RTF_PARSER = getBundleMisc(STORAGECONFIG_BUNDLE, "rtf.disable");
	public static final boolean DISABLE_NEW_PUT_BEHAVIOR = getMisc("disable.newputresponse");

	// location of the LiveLink API (get volume id)
	public static final String LIVELINK_getPersonalEMailVolumeID_API = safeReturn(STORAGECONFIG_BUNDLE, "livelink.getPersonalEMailVolumeID.API");

	public static final String CARINGO_BUNDLE = "messages/caringo";

	public static final String DERBY_SCHEMA = "21";

	/**General method to return misc config value
	 * @param key - as is in property
	 * @return boolean Value*/
	public static boolean getMisc(String key) {
		return getBundleMisc(EngineGlobals.MISC_BUNDLE, key);
	}

	/**
	 * Checks the misc bundle and falls back to storage config only when the key is absent there.
	 * If both lack it, null goes to stringToInt with the default.
	 */
	private static int getComboMiscInt(String key, int defaultIfNotThere) {
		String value = safeReturn(EngineGlobals.MISC_BUNDLE, key);
		if (value == null) {
			value = safeReturn(EngineGlobals.STORAGECONFIG_BUNDLE, key);
		}
		return StringUtils.stringToInt(value, defaultIfNotThere);
	}

	/**Use properties util and "1" as true.
	 * @param bundle
	 * @param key
	 * @return boolean*/
	public static boolean getBundleMisc(String bundle, String key) {
		String s = safeReturn(bundle, key);
		// Only the exact string "1" is true. "true", " 1" or a missing key give false.
		return "1".equals(s);
	}

	private static String safeReturn(String bundleName, String key) {
		String s = null;
		try {
			// getBundle throws MissingResourceException for a missing bundle or key. Both cases,
			// and any other Exception, end in null.
			ResourceBundle version = ResourceBundle.getBundle(bundleName);
			s = version.getString(key);
		} catch (Exception e) {
			// missing bundle or key
			return null;
		}
		return s;
	}

	public static String safeReturnString(String bundleName, String key, String def) {
		String s = safeReturn(bundleName, key);
		return s == null ? def : s;
	}

	/**
	 * @param key Miscconfig property
	 * @param def Default value if property is not found
	 * @return int property or def value
	 */
	public static int getMiscInt(String key, int def) {
		return getBundleInt(MISC_BUNDLE, key, def);
	}

	/**Return int value of a bundle property
	 * @param bundle - where
	 * @param key - key
	 * @param def - default output
	 * @return int value*/
	public static int getBundleInt(String bundle, String key, int def) {
		String s = safeReturn(bundle, key);
		return StringUtils.stringToInt(s, def);
	}
	
	/**
	 * Static initializers run in textual order. This one only calls methods and uses compile-time
	 * constants, so its position is harmless.
	 */
	public static final boolean DISABLE_ABORT_FATAL = getMisc("disable.abort.fatal");


	/** Loads a class, falling back to the context class loader of the current thread.
	 * @return the loaded class
	 */
	public static Class<?> getClassForName(String name) throws NoClassDefFoundError {
		try {
			// Class.forName uses this class's loader. The context class loader is the fallback for
			// classes that loader cannot see.
			return Class.forName(name);
		} catch (Exception e) {
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl == null) {
					// An Error is not caught by the catch below, so this propagates with the text
					// of the first failure.
					throw new NoClassDefFoundError(ErrorHandle.exceptionToString(e));
				} else {
					return cl.loadClass(name);
				}
			} catch (Exception e2) {
				throw new NoClassDefFoundError(ErrorHandle.exceptionToString(e2));
			}
		}
	}
}
