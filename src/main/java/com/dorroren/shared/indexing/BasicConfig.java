package com.dorroren.shared.indexing;

import com.dorroren.utils.SMTPParams;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The settings an indexing engine gets from ASConfig: the index locations (one, or the nodes of a cluster), the
 * setup state, error mailing and the server's identity.
 */
public class BasicConfig {

	private final List<URI> indexURIs;
	private final boolean completelyDone;
	private final boolean initNotify;
	private final boolean mailErrors;
	private final SMTPParams mailing;
	private final String serverID;
	private final String storageType;

	/**
	 * Single-index form. The one URI is wrapped in an immutable single-element list.
	 */
	public BasicConfig(URI indexURI, boolean completelyDone, boolean initNotify, boolean mailErrors,
			SMTPParams mailing, String serverID, String storageType) {
		this(Collections.singletonList(indexURI), completelyDone, initNotify, mailErrors, mailing, serverID,
				storageType);
	}

	/**
	 * The list is stored as given, without a copy.
	 */
	public BasicConfig(List<URI> indexURIs, boolean completelyDone, boolean initNotify, boolean mailErrors,
			SMTPParams mailing, String serverID, String storageType) {
		this.indexURIs = indexURIs;
		this.completelyDone = completelyDone;
		this.initNotify = initNotify;
		this.mailErrors = mailErrors;
		this.mailing = mailing;
		this.serverID = serverID;
		this.storageType = storageType;
	}

	@Override
	public String toString() {
		return "BasicConfig [indexURIs=" + indexURIs + ", completelyDone=" + completelyDone + ", initNotify="
				+ initNotify + ", mailErrors=" + mailErrors + ", mailing=" + mailing + ", serverID=" + serverID
				+ ", storageType=" + storageType + "]";
	}
}
