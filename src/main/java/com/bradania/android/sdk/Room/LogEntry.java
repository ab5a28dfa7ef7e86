/*
 * Room table of log and state rows, each holding a type tag, a text payload and a time.
 */
package com.bradania.android.sdk.Room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A stored log or state row: the type names it (logC, logS, logW, logPassive, ...). */
@Entity(tableName = "log_entry")
public class LogEntry {
    /**
     * Left at 0 before insert so that Room assigns a new id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "timestamp")
    public long timestamp;

    @ColumnInfo(name = "type")
    public String type;

    @ColumnInfo(name = "data")
    public String data;
}
