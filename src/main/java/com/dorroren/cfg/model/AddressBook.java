/*
 * Describes one address-book entry: mailbox addresses, names, department, title and location,
 * several long timestamps, type and flag integers, and links to a PostOffice and a Domain. Most
 * string fields go through DAOUtils.safeSet with a field-specific bound when written, and through
 * DAOUtils.safeGet when read. The email is the exception and is kept exactly as given.
 */
package com.dorroren.cfg.model;

import java.io.Serializable;

public class AddressBook implements Serializable {

    /**
     * Fixed at 1 so Java serialization does not compute its own version number; changing the field
     * set without raising it lets older serialized entries load against a different layout.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both constants are typed as AddressBookSystemTypes but hold null, so code reading them gets
     * null rather than an enum value.
     */
    public static final com.dorroren.cfg.model.enumerator.AddressBookSystemTypes NULL_ONLYINFORMATIONAL = null;

    public static final com.dorroren.cfg.model.enumerator.AddressBookSystemTypes NULL_WARRANTSLOOKING = null;

    private long id;

    private String uid = " ";

    private String mailBox = " ";

    /**
     * Second mailbox value, using the same bound of 255 as mailBox.
     */
    private String lMailBox = " ";

    /**
     * Unlike the other strings this one has no initial value, so until setDepartment is called,
     * getDepartment passes null to DAOUtils.safeGet.
     */
    private String department;

    private String altHash = " ";

    private String lastName = " ";

    private String firstName = " ";

    private String displayName = " ";

    private int type = 0;

    private long cacheTime = 0;

    private long storeTime = 0;

    private long itemTime = 0;

    /**
     * The email is read and written directly, without DAOUtils, so no bound is applied and a null
     * passed to setEmail comes back as null.
     */
    private String email = " ";

    private String idomain = " ";

    private PostOffice postOffice;

    private Domain domain;

    private long createTime = 0;

    private int sysEmailFlag = 0;

    /**
     * New entries start visible, and every numeric field starts at zero.
     */
    private boolean visible = true;

    private long journalTime = 0;

    private String location = " ";

    private String title = " ";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return com.dorroren.dao.DAOUtils.safeGet(uid);
    }

    public void setUid(String uid) {
        this.uid = com.dorroren.dao.DAOUtils.safeSet(uid, 96);
    }

    public String getMailBox() {
        return com.dorroren.dao.DAOUtils.safeGet(mailBox);
    }

    public void setMailBox(String mailBox) {
        this.mailBox = com.dorroren.dao.DAOUtils.safeSet(mailBox, 255);
    }

    /**
     * getlMailBox and getLMailBox return the same field, so a write through either setter is seen
     * through both getters.
     */
    public String getlMailBox() {
        return com.dorroren.dao.DAOUtils.safeGet(lMailBox);
    }

    public void setlMailBox(String mailBox) {
        this.lMailBox = com.dorroren.dao.DAOUtils.safeSet(mailBox, 255);
    }

    public String getDepartment() {
        return com.dorroren.dao.DAOUtils.safeGet(department);
    }

    public void setDepartment(String department) {
        this.department = com.dorroren.dao.DAOUtils.safeSet(department, 96);
    }

    public String getAltHash() {
        return com.dorroren.dao.DAOUtils.safeGet(altHash);
    }

    public void setAltHash(String altHash) {
        this.altHash = com.dorroren.dao.DAOUtils.safeSet(altHash, 96);
    }

    public String getLastName() {
        return com.dorroren.dao.DAOUtils.safeGet(lastName);
    }

    public void setLastName(String lastName) {
        this.lastName = com.dorroren.dao.DAOUtils.safeSet(lastName, 96);
    }

    public String getFirstName() {
        return com.dorroren.dao.DAOUtils.safeGet(firstName);
    }

    public void setFirstName(String firstName) {
        this.firstName = com.dorroren.dao.DAOUtils.safeSet(firstName, 96);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }

    public long getItemTime() {
        return itemTime;
    }

    public void setItemTime(long itemTime) {
        this.itemTime = itemTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PostOffice getPostOffice() {
        return postOffice;
    }

    public void setPostOffice(PostOffice postOffice) {
        this.postOffice = postOffice;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    /**
     * Builds a bracketed, comma-separated summary such as [Id=5,UID=u,Type=0,...,sysEmailFlag=0];
     * display name, idomain, location, title, visibility and journal time are left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append("Id=");
        sb.append(this.getId());
        sb.append(",");
        sb.append("UID=");
        sb.append(this.getUid());
        sb.append(",");
        sb.append("Type=");
        sb.append(this.getType());
        sb.append(",");
        sb.append("Email=");
        sb.append(this.getEmail());
        sb.append(",");
        sb.append("FirstName=");
        sb.append(this.getFirstName());
        sb.append(",");
        sb.append("LastName=");
        sb.append(this.getLastName());
        sb.append(",");
        sb.append("MailBox=");
        sb.append(this.getMailBox());
        sb.append(",");
        sb.append("LMailBox=");
        sb.append(this.getlMailBox());
        sb.append(",");
        sb.append("AltHash=");
        sb.append(this.getAltHash());
        sb.append(",");
        sb.append("Department=");
        sb.append(this.getDepartment());
        sb.append(",");
        sb.append("cacheTime=");
        sb.append(this.getCacheTime());
        sb.append(",");
        sb.append("storeTime=");
        sb.append(this.getStoreTime());
        sb.append(",");
        sb.append("itemTime=");
        sb.append(this.getItemTime());
        sb.append(",");
        sb.append("createTime=");
        sb.append(this.getCreateTime());
        sb.append(",");
        sb.append("sysEmailFlag=");
        sb.append(this.getSysEmailFlag());

        // The domain is shown by its name alone and only when one is set, so an entry without a
        // domain prints no ParentDomain part.
        if (this.getDomain() != null) {
            sb.append(",");
            sb.append("ParentDomain=");
            sb.append(this.getDomain().getName());
        }

        // For the post office both its id and its name are printed; without a post office neither
        // appears.
        if (this.getPostOffice() != null) {
            sb.append(",");
            sb.append("ParentPostOfficeID=");
            sb.append(this.getPostOffice().getPostOfficeId());
            sb.append(",ParentPostOffice=");
            sb.append(this.getPostOffice().getPostOfficeName());
        }

        sb.append("]");

        return sb.toString();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getSysEmailFlag() {
        return sysEmailFlag;
    }

    public void setSysEmailFlag(int sysEmail) {
        this.sysEmailFlag = sysEmail;
    }

    // Second accessor pair for the same lMailBox field
    public String getLMailBox() {
        return com.dorroren.dao.DAOUtils.safeGet(lMailBox);
    }

    public void setLMailBox(String mailBox) {
        this.lMailBox = com.dorroren.dao.DAOUtils.safeSet(mailBox, 255);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getJournalTime() {
        return journalTime;
    }

    public void setJournalTime(long journalTime) {
        this.journalTime = journalTime;
    }

    public String getLocation() {
        return com.dorroren.dao.DAOUtils.safeGet(location);
    }

    /**
     * Location and title share the bound 64, displayName and idomain use 128, and the name, uid
     * and department fields use 96.
     */
    public void setLocation(String location) {
        this.location = com.dorroren.dao.DAOUtils.safeSet(location, 64);
    }

    public String getTitle() {
        return com.dorroren.dao.DAOUtils.safeGet(title);
    }

    public void setTitle(String title) {
        this.title = com.dorroren.dao.DAOUtils.safeSet(title, 64);
    }

    public String getDisplayName() {
        return com.dorroren.dao.DAOUtils.safeGet(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = com.dorroren.dao.DAOUtils.safeSet(displayName, 128);
    }

    public String getIdomain() {
        return com.dorroren.dao.DAOUtils.safeGet(idomain);
    }

    public void setIdomain(String idomain) {
        this.idomain = com.dorroren.dao.DAOUtils.safeSet(idomain, 128);
    }

}
