/*
 * Lets a caller hand a Hibernate session to an object.
 */
package com.dorroren.tagging.rules.interfaces;

import org.hibernate.Session;

public interface NeedsSession {

	void setSession(Session session);
	
	Session getSession();
}
