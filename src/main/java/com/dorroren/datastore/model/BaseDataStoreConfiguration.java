package com.dorroren.datastore.model;

import com.dorroren.datastore.client.DataStoreConfigurationProvider;

import org.hibernate.SessionFactory;

/**
 * Settings shared by a data store: where blobs live, the Hibernate session factory and the size
 * threshold. All fields are final. Paths and the XML setting are never copied here; they are asked
 * of the provider on every read.
 */
public class BaseDataStoreConfiguration {

    // The provider
    private final DataStoreConfigurationProvider provider;

    // The Session Factory
    private final SessionFactory sessionFactory;

    // The threshold when we stop reading byte into memory
    private final long sizeThreshold;

    /**
     * Construct a Config
     * 
     * @param provider
     * @param sessionFactory
     * @param sizeThreshold
     */
    public BaseDataStoreConfiguration(DataStoreConfigurationProvider provider, SessionFactory sessionFactory, long sizeThreshold) {
        super();
        this.provider = provider;
        this.sessionFactory = sessionFactory;
        this.sizeThreshold = sizeThreshold;
    }

    /**
     * Construction with minimal param list
     * 
     * @param smallBlobArchivePath
     * @param sessionFactory
     * @param sizeThreshold
     * @param writeXML
     */
    public BaseDataStoreConfiguration(final String smallBlobArchivePath, SessionFactory sessionFactory, long sizeThreshold, final boolean writeXML) {
        super();
        // The answers are captured from the constructor arguments, so they stay fixed for the life
        // of this configuration.
        this.provider = new DataStoreConfigurationProvider() {

            @Override
            public String getSmallBlobPath() {
                return smallBlobArchivePath;
            }

            @Override
            public String getLargeBlobPath() {
                // Under this constructor small and large blobs share one path, so both stores
                // write under smallBlobArchivePath.
                return smallBlobArchivePath;
            }

            @Override
            public boolean exportXML() {
                return writeXML;
            }
        };
        this.sessionFactory = sessionFactory;
        this.sizeThreshold = sizeThreshold;
    }

    /**
     * Get the session factory
     * 
     * @return
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Get the size threashold
     * 
     * @return
     */
    public long getSizeThreshold() {
        return sizeThreshold;
    }

    /**
     * Write ASDocs as XML
     * 
     * @return
     */
    public boolean isWriteXML() {
        return provider.exportXML();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BaseDataStoreConfiguration [archivePath=");
        // This appends the provider object, not a path, so its own toString decides what appears
        // after archivePath.
        builder.append(provider);
        builder.append(", sessionFactory=");
        builder.append(sessionFactory);
        builder.append(", sizeThreshold=");
        builder.append(sizeThreshold);
        builder.append("]");
        return builder.toString();
    }

    /**
     * 
     * @return
     */
    public String getSmallBlobArchivePath() {
        return provider.getSmallBlobPath();
    }

}
