package com.dorroren.engine.amazons3;

import com.dorroren.branding.BrandingFactory;

/**
 * These constant parameters are used to determine limitations, values, and
 * defaults used by Amazon.
 * <table class="b">
 * 		<caption>Amazon S3 Constant Values</caption>
 * 		<tr>
 * 			<th>Parameter Name:</th><th>Value:</th><th>Units:</th>
 *		</tr>
 *		<tr>
 *			<td>AS3_HOSTNAME</td><td>s3.amazonaws.com</td><td>N/A</td>
 *		</tr>
 *		<tr>
 *			<td>DORROREN_BUCKETNAME</td><td>bucket prologue from branding</td><td>N/A</td>
 *		</tr>
 *		<tr>
 *			<td>MAX_OBJECT_LEN</td><td>5000000000</td><td>bytes</td>
 *		</tr>
 *		<tr>
 *			<td>MAX_METADATA_SIZE</td><td>5000000000</td><td>bytes</td>
 *		</tr>
 *		<tr>
 *			<td>MAX_KEY_LEN</td><td>1024</td><td>bytes</td>
 *		</tr>
 *		<tr>
 *			<td>MAX_DOCNAME_LEN</td><td>1024</td><td>bytes</td>
 *		</tr>
 *		<tr>
 *			<td>MAX_OBJECTS_PER_BUCKET</td><td>unlimited</td><td>objects</td>
 *		</tr>
 * </table>
 */
public class As3Constants {
	public static final String AS3_HOSTNAME      = "s3.amazonaws.com";

	/**
	 * Read from branding when this class is first loaded, so branding must be available before any
	 * constant here is used.
	 */
	public static final String DORROREN_BUCKETNAME  = BrandingFactory.getInstance().getAmazonBucketPrologue(); 
	public static final boolean PREPEND_DIRPATH  = false;
	public static final int PUT_THRESHOLD        = 1000000; // smaller documents are sent directly

	public static final long MAX_OBJECT_LEN      = 5000000000L;
	public static final long MAX_METADATA_SIZE   = 5000000000L;
	public static final int  MAX_KEY_LEN         = 1024;
	public static final int  MAX_DOCNAME_LEN     = MAX_KEY_LEN;
	/**
	 * Treat -1 as no limit before comparing any object count against it.
	 */
	public static final int  MAX_OBJECTS_PER_BUCKET = -1; // -1: unlimited

	public static final String UNSUP_OP_ERR = "StorageConfig must be of Type As3Config";

	public static final int MIN_BUCKETNAME_LENGTH       = 3;  
	public static final int MAX_BUCKETNAME_LENGTH       = 63; 
	public static final String BUCKETNAME_INITIAL_LEGAL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public static final String BUCKETNAME_ADDITIONAL_LEGAL = ".-";
	public static final String BUCKETNAME_LEGAL         = BUCKETNAME_INITIAL_LEGAL + BUCKETNAME_ADDITIONAL_LEGAL;

	// checks that the customer domain, appended to the bucket prologue,
	// gives a legal bucket name
	public static final boolean 
    validateCustomerDomain(String customerDomain) {
	    final int length = customerDomain.length();
	    boolean okay = true;
	    
	    // Rejecting the empty domain here keeps charAt(0) below from throwing; a null domain
	    // already throws at length().
	    if (length < 1)
	    	return false;
	    
	    // The prologue, one separator character and the domain must together fit in 63 characters;
	    // a 10-character prologue leaves room for a domain of at most 52.
	    if ((DORROREN_BUCKETNAME.length() + 1 + length) > MAX_BUCKETNAME_LENGTH) // too long
	    	return false;
	    
	    // Only a letter or digit may start the domain; '.' and '-' are accepted only after it.
	    if (BUCKETNAME_INITIAL_LEGAL.indexOf(customerDomain.charAt(0)) == -1) // 1st char okay?
	    	return false; 
	    
	    for (int subscript = 1; subscript < length; subscript++) { // okay after 1st char?
	    	if (BUCKETNAME_LEGAL.indexOf(customerDomain.charAt(subscript)) == -1)
	    		return false; // false if illegal character
	    } // for[scope]
	    
	    return okay; // true if all is okay
	} // validateCustomerDomain/1
} // As3Constants
