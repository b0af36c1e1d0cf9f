/*
 * Declares a confidentiality policy: per-message checks for status, for changing that status and
 * for seeing the message, plus message-independent switches for the toolbar, search and
 * exceptions.
 */
package com.dorroren.confidential;

import com.dorroren.dao.RTNMessage;

public interface ConfidentialResolver {
    boolean isConfidential(RTNMessage rtnMessage);

    boolean canApplyRemoveConfidentiality(RTNMessage rtnMessage);

    boolean showConfidentialOptionInToolbar();

    boolean canSeeConfidentialItem(RTNMessage rtnMessage);

    boolean canSearchForConfidentialStatus();

    boolean canAddExceptions();
}
