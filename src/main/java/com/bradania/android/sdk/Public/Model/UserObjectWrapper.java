/*
 * Adds the outer "user" key around a UserObject so the body serializes in the nested form shown.
 */
package com.bradania.android.sdk.Public.Model;

/** Body of the server-list request: {"user": {...}}. */
public class UserObjectWrapper {
    public final UserObject user;

    public UserObjectWrapper(UserObject user) {
        this.user = user;
    }
}
