package com.dorroren.branding;

/**
 * The product's names and the defaults derived from them.
 */
public class BrandingFactory {

	/**
	 * Created when the class loads; the constructor is private, so this is the only instance.
	 */
	private static final BrandingFactory instance = new BrandingFactory();

	private static final String VENDOR = "Dorroren";
	private static final String PRODUCT = "Retain";

	private BrandingFactory() {
	}

	public static BrandingFactory getInstance() {
		return instance;
	}

	public String getProductName() {
		return PRODUCT;
	}

	public String getVendorAndProductName() {
		// For example "Dorroren Retain", with a single space between the two names.
		return VENDOR + " " + PRODUCT;
	}

	/** The web context of the archive server. */
	public String getRetainServerContext() {
		return "/RetainServer";
	}

	public String getDefaultMailFrom() {
		return "retain@localhost";
	}

	/** The default name of the message database. */
	public String getMessageDBName() {
		return "retain";
	}

	/** The name of the GroupWise trusted application key. */
	public String getTrustedAppKeyName() {
		return "RetainServer";
	}

	/** The prefix of the server's Amazon S3 bucket names (lower case, as bucket names must be). */
	public String getAmazonBucketPrologue() {
		return "dorroren-retain";
	}

	/** The folder under which blobs are kept on a Hitachi HCAP. */
	public String getHitachiBasePath() {
		return "dorroren/retain";
	}
}
