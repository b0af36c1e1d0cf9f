/*
 * Joins one AddressBook entry to one DL; DL.addMember sets the dl side, while the address book is
 * set separately.
 */
package com.dorroren.cfg.model;

public class DlMember {

    private long id;

    private DL dl;

    private AddressBook addressBook;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DL getDl() {
        return dl;
    }

    public void setDl(DL dl) {
        this.dl = dl;
    }

    public AddressBook getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(AddressBook addressBook) {
        this.addressBook = addressBook;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("id=");
        sb.append(this.getId());
        sb.append(",");

        if (this.getDl() != null) {
            sb.append(",");
            sb.append("ListName=");
            // Only the list's name is printed, not the DL itself, because DL.toString prints its
            // members, and a full print here would recurse back and forth without end.
            sb.append(this.getDl().getName());
        }

        if (this.getAddressBook() != null) {
            sb.append(",");
            sb.append("addressBook=");
            sb.append(this.getAddressBook());
        }

        sb.append("]");

        return sb.toString();
    }

}
