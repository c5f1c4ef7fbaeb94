package com.newstand.model;

/**
 * The signed-in user as the local database holds it; a guest has an empty user id.
 */
public class UserDetails {

    /**
     * Set once; a NULL column in the user table arrives here as null, not empty.
     */
    private final String userID, usrEmail, storeID;

    public UserDetails(String userID, String usrEmail, String storeID) {
        this.userID = userID;
        this.usrEmail = usrEmail;
        this.storeID = storeID;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsrEmail() {
        return usrEmail;
    }

    public String getStoreID() {
        return storeID;
    }
}
