/*
 * Room DAO for log_entry rows. It inserts and deletes given entries, reads rows ordered by
 * timestamp, and deletes in bulk by type or by age.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** Access to the log_entry rows. */
@Dao
public interface ActiveTimeDao {
    @Insert
    void insert(LogEntry... entries);

    @Delete
    void delete(LogEntry... entries);

    @Query("SELECT * FROM log_entry ORDER BY timestamp")
    List<LogEntry> getAll();

    /**
     * Unlike the other reads, this one returns the newest rows first.
     */
    @Query("SELECT * FROM log_entry WHERE type = :type ORDER BY timestamp DESC")
    List<LogEntry> getByType(String type);

    /**
     * The bound is inclusive, so a row stamped exactly at since is returned.
     */
    @Query("SELECT * FROM log_entry WHERE timestamp >= :since ORDER BY timestamp")
    List<LogEntry> getSince(long since);

    @Query("DELETE FROM log_entry WHERE type = :type")
    void deleteByType(String type);

    /**
     * The bound is strict, so a row at exactly time is kept; deleteOlderThan(t) followed by
     * getSince(t) still returns that row.
     */
    @Query("DELETE FROM log_entry WHERE timestamp < :time")
    void deleteOlderThan(long time);
}
