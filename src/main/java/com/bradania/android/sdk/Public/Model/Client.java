/*
 * Holds the one client string placed in the server-list request body.
 */
package com.bradania.android.sdk.Public.Model;

/** The client part of the server-list request. */
public class Client {
    public final String info;

    public Client(String info) {
        this.info = info;
    }
}
