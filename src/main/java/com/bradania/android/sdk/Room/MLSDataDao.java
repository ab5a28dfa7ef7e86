/*
 * Room access to mls_data: inserting a row whose key already exists replaces that row, and a
 * lookup by key yields null when no row matches.
 */
package com.bradania.android.sdk.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

/** Access to the mls_data rows. */
@Dao
public interface MLSDataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MLSData... data);

    @Query("SELECT * FROM mls_data WHERE `key` = :key LIMIT 1")
    MLSData findByKey(String key);
}
