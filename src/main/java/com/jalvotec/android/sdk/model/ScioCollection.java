/*
 * Carries the public details of a cloud collection. Only the id comes from the constructor; every
 * other field is filled by its own setter, so its getter returns null, false or 0 until that
 * setter has run.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.util.Date;

/**
 * Public information about a collection on the jalvotec cloud.
 */
public class ScioCollection {

    private String ownerEmail;
    private String ownerName;
    private Date createdAt;
    private String description;
    private String id;
    private boolean isPublic;
    private Date lastRecordAt;
    private String name;
    private int recordCount;

    @ScioApi
    public ScioCollection(String id) {
        this.id = id;
    }

    /**
     * Returns the value stored by setCreatedAt.
     */
    @ScioApi
    public Date getCreateAt() {
        return createdAt;
    }

    @ScioApi
    public String getOwnerEmail() {
        return ownerEmail;
    }

    @ScioApi
    public String getOwnerName() {
        return ownerName;
    }

    @ScioApi
    public String getDescription() {
        return description;
    }

    @ScioApi
    public String getName() {
        return name;
    }

    @ScioApi
    public String getId() {
        return id;
    }

    @ScioApi
    public boolean isPublic() {
        return isPublic;
    }

    @ScioApi
    public Date getLastRecordAt() {
        return lastRecordAt;
    }

    @ScioApi
    public int getRecordCount() {
        return recordCount;
    }

    public void setOwnerEmail(String email) {
        ownerEmail = email;
    }

    public void setOwnerName(String name) {
        ownerName = name;
    }

    public void setCreatedAt(Date ts) {
        createdAt = ts;
    }

    public void setDescription(String s) {
        description = s;
    }

    /**
     * The public flag is written through an overload of isPublic: called with a boolean it writes,
     * with no argument it reads.
     */
    @ScioApi
    public void isPublic(boolean flag) {
        isPublic = flag;
    }

    public void setLastRecordAt(Date ts) {
        lastRecordAt = ts;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The count is stored as given, with no check against negative values.
     */
    public void setRecordCount(int count) {
        recordCount = count;
    }

}
