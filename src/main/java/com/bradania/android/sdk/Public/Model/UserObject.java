/*
 * Immutable grouping of user id, Client and Location that UserObjectWrapper wraps to form the
 * server-list request body.
 */
package com.bradania.android.sdk.Public.Model;

/** User, client and location of the server-list request. */
public class UserObject {
    public final String userId;
    public final Client client;
    public final Location location;

    public UserObject(String userId, Client client, Location location) {
        this.userId = userId;
        this.client = client;
        this.location = location;
    }
}
