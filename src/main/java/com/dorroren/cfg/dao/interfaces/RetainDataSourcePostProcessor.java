package com.dorroren.cfg.dao.interfaces;

import com.dorroren.db.SQLServer;
import com.dorroren.io.StreamUtils;
import com.dorroren.utils.Service;
import com.pelvidex.cfg.ASConfig;
import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * This processor only affects the configuration of the
 * {@link com.mchange.v2.c3p0.ComboPooledDataSource} instance named `dataSource` during Spring context startup.
 * <p>
 *   Note: This <em>only</em> affects the <code>dataSource</code> in the Spring context.  Code that retrieves
 *   ComboPooledDatasources (non-singleton) from other sources, such as the container would be outside the scope
 *   of this post-processor.
 * </p>
 *   The database properties are resolved each time they are accessed:
 *   <ul>
 *       <li>If `alwaysUseInstance` is set and a Properties instance has been set, that instance is used.</li>
 *       <li>Otherwise, when ASConfig has an enterprise database configured, its values are used.</li>
 *       <li>Otherwise, /config/persist_test.properties is loaded (once) and used.</li>
 *   </ul>
 */
public class RetainDataSourcePostProcessor implements BeanPostProcessor {
    private static final MNLogger log = MNLoggerImpl.getMNLogger(RetainDataSourcePostProcessor.class);
    private static Properties testDbProperties;
    /**
     * Read inside the synchronized getter but written without the lock; volatile makes the write
     * visible to other threads.
     */
    private static volatile boolean alwaysUseInstance = false;

    public synchronized static void setProperties( Properties properties) {
        RetainDataSourcePostProcessor.testDbProperties = properties;
    }

    public synchronized static Properties getProperties() {
        return testDbProperties;
    }

    /**
     * When true, the instance previously set by {@link #setProperties(java.util.Properties)} (if not null) is
     * returned by {@link #getDBProperties()}.
     * @param useInstance true to use the instance set to this class.  Note this is volatile and can lead to an unstable
     *                    system if accessed by multiple clients (so don't do that!)
     */
    public static void setAlwaysUseInstance(boolean useInstance) {
        alwaysUseInstance = useInstance;
    }

    /**
     * Nothing changes before initialization; all settings are applied once the bean is built.
     */
    public Object postProcessBeforeInitialization( Object bean, String beanName) throws BeansException {
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The name check ignores case. Beans of any other name or type pass through untouched.
        if ("dataSource".equalsIgnoreCase(beanName) && bean instanceof ComboPooledDataSource) {
            try {
                ComboPooledDataSource ds = (ComboPooledDataSource) bean;
                log.debug("Bean '" + beanName + "' created " + ds.getDataSourceName());
                Properties dbProps = getDBProperties();

                String urlStr = dbProps.getProperty("db.url");
                String user = dbProps.getProperty("db.user");
                String pwd = dbProps.getProperty("db.pass");
                String className = dbProps.getProperty("db.class");

                ds.setDriverClass(className);
                // The driver class decides what SQLServer appends to the URL.
                ds.setJdbcUrl(urlStr + SQLServer.getAdditionalURL(className));
                ds.setUser(user);
                ds.setPassword(pwd);
            } catch (Throwable ex) {
                throw new IllegalStateException("Database parameters not initialized. Please initialize properties before using the datasource classes.", ex);
            }
        }

        return bean;
    }

    /**
      * Get the test database properties (for local testing)
      * @return properties
      */
    private static synchronized Properties getTestDbProperties() throws IOException {
        // Any instance set through setProperties or setTestDbProperties is returned here, so the
        // file is read only when no instance is set.
        if (getProperties() == null) {
            InputStream is = null;
            try {
                is = RetainDataSourcePostProcessor.class.getResourceAsStream("/config/persist_test.properties");
                // Requires /config/persist_test.properties on the classpath.
                if (is == null)
                    throw new IllegalStateException( "not wired" );

                // Stored before loading: if load fails, the stored instance is kept and later
                // calls return it without reading the file again.
                setProperties( new Properties() );
                testDbProperties.load(is);
            } finally {
                StreamUtils.close(is);
            }
        }

        return testDbProperties;
    }

    public static synchronized Properties getDBProperties() throws IOException {
        if (alwaysUseInstance && testDbProperties != null) {
            log.info("getDBProperties: Wired to receive a set Properties instance");
            return testDbProperties;
        }

        ASConfig cfg = ASConfig.getCfg();
        // All three are required: a config, a non-empty URL and the enterprise database flag.
        // Otherwise the test values are used.
        if (cfg != null && Service.hasLength( cfg.getConfDBURL() ) && cfg.isInitEnterpriseDB() ) {
            //when run from server
            log.info("getDBProperties: Wired to receive ASConfig properties");
            // A fresh instance on each call, so the current ASConfig values are always used.
            Properties props = new Properties();
            props.put("db.url", cfg.getConfDBURL());
            props.put("db.user", cfg.getConfDBUser());
            props.put("db.pass", cfg.getConfDBPass());
            props.put("db.class", cfg.getConfDBDriver());

            return props;
        }

        log.warn( "RDPP: ASConfig is not ready to be wired - using TEST values") ;

        return getTestDbProperties();
    }

    public static synchronized void setTestDbProperties(Properties testDbProperties) {
        RetainDataSourcePostProcessor.testDbProperties = testDbProperties;
    }
}
