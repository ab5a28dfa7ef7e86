/*
 * Room row mapping a gateway key, its non-null primary key, to stored location text.
 */
package com.bradania.android.sdk.Room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A location stored for a Wi-Fi gateway (key: its MAC), as JSON. */
@Entity(tableName = "mls_data")
public class MLSData {
    @PrimaryKey
    @NonNull
    public String key = "";

    public String loc;
}
