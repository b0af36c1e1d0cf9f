package com.dorroren.confidential;

import com.dorroren.dao.RTNMessage;

/**
 * Simple resolver that grants every right to every user.
 */
public class InsecureConfidentialResolver implements ConfidentialResolver {

    /**
     * The only method that reads the message: it reports the stored flag, so messages already in
     * the requested state are still skipped.
     */
    public boolean isConfidential(RTNMessage rtnMessage) {
        return rtnMessage.isConfidential();
    }

    public boolean canApplyRemoveConfidentiality(RTNMessage rtnMessage) {
        return true;
    }

    public boolean showConfidentialOptionInToolbar() {
        return true;
    }

    public boolean canSeeConfidentialItem(RTNMessage rtnMessage) {
        return true;
    }

    /**
     * under insecure permissions the user can perform a search for the status
     * @return true
     */
    public boolean canSearchForConfidentialStatus() {
        return true;
    }

    public boolean canAddExceptions() {
        return true;
    }
}
