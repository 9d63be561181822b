/*
 * Plain holder for a user's first name, last name and username. Each value is set by its own
 * setter and read by its getter, which returns null until that setter has run.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

/**
 * A class representing a consumer physics user
 */
@ScioApi
public class ScioUser {

    private String firstName;
    private String lastName;
    private String username;

    public void setFirstName(String name) {
        firstName = name;
    }

    public void setLastName(String name) {
        lastName = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @ScioApi
    public String getFirstName() {
        return firstName;
    }

    @ScioApi
    public String getLastName() {
        return lastName;
    }

    @ScioApi
    public String getUsername() {
        return username;
    }
}
