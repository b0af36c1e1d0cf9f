package com.dorroren.dao.stats;

/**
 * An error recorded for a mailbox of an archiver run.
 */
public class Errordetail {

    private long id;

    /**
     * Only the owning mailbox is held here; this class carries no error text.
     */
    private Mailbox mailbox;

    public Errordetail() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }
}
