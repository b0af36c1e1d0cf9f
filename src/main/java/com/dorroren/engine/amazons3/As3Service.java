/*
 * Holds one process-wide S3 connection: getAs3Service builds it from the first As3Config it
 * receives, signs in with that config's keys and makes sure the bucket exists. Later calls return
 * the same instance whatever config they pass. The bucket name is fixed at construction from the
 * customer domain. closeAs3Service shuts the connection down and clears the instance, so the next
 * getAs3Service builds a new one.
 */
package com.dorroren.engine.amazons3;

import com.pelvidex.logging.MNLogger;
import com.pelvidex.logging.MNLoggerImpl;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.security.AWSCredentials;

public class As3Service {

	private static final MNLogger log = MNLoggerImpl.getMNLogger(As3Service.class);

	private S3Service service = null;
	private final String bucketName;
	private final String location;
	private final String accessKey;
	private final String secretKey;

	private static As3Service as3Service = null;

	private As3Service(As3Config cfg) {
		log.trace("As3Service()");
		String customerDomain = cfg.getCustomerDomain();
		this.accessKey = cfg.getAccessKeyId();
		this.secretKey = cfg.getSecretKeyId();
		this.location = cfg.getLocation();
		if (log.isTraceEnabled()) {
			log.trace("init(): [" + accessKey + "] [****] [" + customerDomain + "]");
		}
		bucketName = createRetainBucketName(customerDomain);
	}

	public void init() throws S3ServiceException {

		// Once service is set, a further init on the same instance does nothing.
		if (service != null)
			return;

		AWSCredentials credentials = new AWSCredentials(accessKey, secretKey);

		service = new RestS3Service(credentials);

		// bucket name is derived from the customer-specified domain
		getOrCreateBucket(bucketName, location);

		log.info("Amazon S3 credentials, service and connection established");
	}

	private S3Bucket getOrCreateBucket(String bucketname, String loc) throws S3ServiceException {
		S3Bucket bucket = null;

		try {
			// Any error from the lookup is treated like a missing bucket, so it leads straight to
			// createBucket, whose own exception propagates.
			bucket = service.getBucket(bucketname);
		} catch (S3ServiceException e) {
			// treated the same as a missing bucket
		}

		if (bucket == null) {
			bucket = service.createBucket(new S3Bucket(bucketname, loc));
		}

		return bucket;
	}

	private final String createRetainBucketName(String customerDomain) {

		String custDomain = customerDomain;
		// Example: " .abc. " is trimmed to ".abc.", loses its leading and trailing dot, and yields
		// the constant name plus ".abc". Null, empty or blank input gives a null bucket name.
		if (custDomain == null)
			custDomain = " ";
		custDomain = custDomain.trim();

		if (custDomain.length() == 0) {
			log.error("Customer-specified discrete string or domain name was null or 0-length");
			return null;
		}

		if (custDomain.startsWith("."))
			custDomain = custDomain.substring(1);

		if (custDomain.endsWith("."))
			custDomain = custDomain.substring(0, custDomain.length() - 1);

		return As3Constants.DORROREN_BUCKETNAME + "." + custDomain;
	}

	public synchronized static As3Service getAs3Service(As3Config cfg) throws S3ServiceException {

		if (as3Service == null) {
			As3Service newService = new As3Service(cfg);
			newService.init(); // Can throw an exception, which is why we create
								// the As3Service separately to assignment
			as3Service = newService;
		}

		return as3Service;
	}

	public synchronized static void closeAs3Service() throws S3ServiceException {
		if (as3Service == null)
			return;

		as3Service.service.shutdown();
		as3Service = null;
		log.info("Amazon S3 service shut down.");
	}

	public S3Service getService() {
		return service;
	}

	public S3Bucket getBucket() {
		// Returns a new S3Bucket built from the stored name and location, not the object fetched
		// or created in init.
		return new S3Bucket(bucketName, location);
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getAmazonS3URL() {
		return new StringBuilder().append(bucketName).append(".").append("s3.amazonaws.com").toString();
	}
}
