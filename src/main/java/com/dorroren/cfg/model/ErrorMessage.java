/*
 * Links one error or warning row to its JobMailbox, with an int type that starts at 0; it has no
 * string fields, so nothing here passes through DAOUtils.
 */
package com.dorroren.cfg.model;

/**
 * An error or warning reported while a job processed a mailbox.
 */
public class ErrorMessage {

    private long id;

    private JobMailbox mailbox;

    private int type = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public JobMailbox getMailbox() {
        return mailbox;
    }

    public void setMailbox(JobMailbox mailbox) {
        this.mailbox = mailbox;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
