/*
 * Builds and runs the schema upgrade steps for the SDK's SQLite database through ORMLite. The
 * companion factory turns one schema version number into one change object, and that object's
 * migrate does the work for that version: it creates a table, adds columns, drops tables through
 * stub entities, or copies rows into a rebuilt table. Column additions go through
 * AlterTableChange, which checks for each column first. Row copies go through EntityMigration,
 * which renames, recreates, refills and then drops. Every subclass shares the base helpers for
 * DAOs, table names and column checks, which read the ORMLite connection source, while raw SQL
 * queries run on the SQLiteDatabase handed to each change.
 */
package com.zalrobex.sdk.core.database.sdk.changes

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AccessTokenEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AccountInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AppCellTrafficEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.AppUsageEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.BatteryStatusEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.CellDataEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.CellIdentityEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.GlobalThroughputEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.IndoorEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LocationCellEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LocationGroupEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.NetworkDevicesEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PhoneCallEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PingEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.ScanWifiSnapshotEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SdkPreferenceEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SpeedTestEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.VideoEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WebEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WifiProviderEntity
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AccountStorage
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CallType
import com.zalrobex.weplansdk.CellDbmRange
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.DatabaseChange
import com.zalrobex.weplansdk.DuplexMode
import com.zalrobex.weplansdk.LocationEntityMigration
import com.zalrobex.weplansdk.LogEntityMigration
import com.zalrobex.weplansdk.MeasurementTrigger
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.NrState
import com.zalrobex.weplansdk.OriginType
import com.zalrobex.weplansdk.PhoneCallEntityMigration
import com.zalrobex.weplansdk.PingEntityMigration
import com.zalrobex.weplansdk.RoamingStatus
import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.SyncableInfo
import com.zalrobex.weplansdk.ThroughputEntityMigration
import com.zalrobex.weplansdk.WifiScanEntityMigration
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableInfo
import com.j256.ormlite.table.TableUtils

import java.sql.SQLException

/**
 * The private constructor means only the nested classes declared here can extend this type. Each
 * of them passes in the connection source that getDao, createDao, createTable and getTableInfo
 * read.
 */
internal abstract class WeplanSdkDatabaseChange private constructor(private val connectionSource: ConnectionSource) : DatabaseChange {
    companion object {
        /**
         * Maps one schema version to the change that brings the database to that version; which
         * versions get requested is up to the caller. Numbers with no entry, such as 1 or 77, get
         * NoOpChange, and so do the listed versions 3, 5, 20, 21, 26 and 28. Versions 41 and 48
         * both build AddThroughputServiceStateColumn; the second run finds service_state already
         * present and adds nothing. Only MigrateAccountInfo and the two normalize steps receive
         * the context.
         */
        fun create(context: Context, connectionSource: ConnectionSource, database: SQLiteDatabase, version: Int): WeplanSdkDatabaseChange {
            return when(version) {
                2 -> CreateBatteryStatusTable(connectionSource)
                3 -> NoOpChange(connectionSource)
                4 -> CreatePreferenceTable(connectionSource)
                5 -> NoOpChange(connectionSource)
                6 -> AddOptInColumn(connectionSource, database)
                7 -> CreateCellIdentityTable(connectionSource)
                8 -> MigrateAccountInfo(context, connectionSource, database)
                9 -> AddProviderIpRangeColumns(connectionSource, database)
                10 -> CreatePingTable(connectionSource)
                11 -> AddCellDataTimestampColumns(connectionSource, database)
                12 -> UpdateProviderRangeColumns(connectionSource, database)
                13 -> CreateScanWifiSnapshotTable(connectionSource)
                14 -> CreateLocationGroupTable(connectionSource)
                15 -> RecreateLocationGroupTable(connectionSource)
                16 -> CreateGlobalThroughputTable(connectionSource)
                17 -> UpdateBatteryStatusColumns(connectionSource, database)
                18 -> CreatePhoneCallTable(connectionSource)
                19 -> UpdateScanWifiSnapshotColumns(connectionSource, database)
                20 -> NoOpChange(connectionSource)
                21 -> NoOpChange(connectionSource)
                22 -> UpdateLocationGroupColumns(connectionSource, database)
                23 -> UpdateGlobalThroughputColumns(connectionSource, database)
                24 -> AddPhoneCallMobilityColumns(connectionSource, database)
                25 -> AddPingStateColumns(connectionSource, database)
                26 -> NoOpChange(connectionSource)
                27 -> CreateIndoorTable(connectionSource)
                28 -> NoOpChange(connectionSource)
                29 -> CreateNetworkDevicesTable(connectionSource)
                30 -> AddDataRoamingColumn(connectionSource, database)
                31 -> AddWifiDataColumn(connectionSource, database)
                32 -> AddIndoorDataSimStatusColumn(connectionSource, database)
                33 -> AddDataSimConnectionStatusColumns(connectionSource, database)
                34 -> AddSdkVersionColumns(connectionSource, database)
                35 -> AddCallStatusColumn(connectionSource, database)
                36 -> CreateLocationCellTable(connectionSource)
                37 -> AddSecondaryCellsColumn(connectionSource, database)
                38 -> AddConnectionAndWifiColumns(connectionSource, database)
                39 -> AddNeighbouringCellsColumn(connectionSource, database)
                40 -> RemoveCallDeprecatedClasses(connectionSource)
                41 -> AddThroughputServiceStateColumn(connectionSource, database)
                42 -> AddDataConnectivityColumns(connectionSource, database)
                43 -> AddDeviceColumns(connectionSource, database)
                44 -> AddCoverageColumns(connectionSource, database)
                45 -> AddNrStateColumn(connectionSource, database)
                46 -> AddServiceStateColumns(connectionSource, database)
                47 -> AddSecondaryCellTypeColumns(connectionSource, database)
                48 -> AddThroughputServiceStateColumn(connectionSource, database)
                49 -> AddIndoorConnectivityAndDeviceColumns(connectionSource, database)
                50 -> CreateVideoTable(connectionSource)
                51 -> NormalizeSdkEntities(context, connectionSource, database)
                52 -> AddSubscriptionIdColumns(connectionSource, database)
                53 -> AddCarrierAggregationColumns(connectionSource, database)
                54 -> AddCellTimestampColumn(connectionSource, database)
                55 -> AddProcessInfoColumns(connectionSource, database)
                56 -> NormalizeLocationData(context, connectionSource, database)
                57 -> DeleteScreenMobilityAppThroughputActiveSnapshotAndLogInfoTables(connectionSource)
                58 -> AddAppForegroundColumns(connectionSource, database)
                59 -> AddIdleStateColumns(connectionSource, database)
                60 -> AddPrivateIpColumn(connectionSource, database)
                61 -> AddWifiKeyAndTxColumns(connectionSource, database)
                62 -> AddCellDbmRangeColumns(connectionSource, database)
                63 -> CreateWebTable(connectionSource)
                64 -> AddSecondaryCellColumns(connectionSource, database)
                65 -> AddCallTypeToPhoneCall(connectionSource, database)
                66 -> AddCallTypeToCellData(connectionSource, database)
                67 -> CreateSpeedTestTable(connectionSource)
                68 -> AddBytesHistogramColumn(connectionSource, database)
                69 -> AddPhoneCallColumns(connectionSource, database)
                70 -> AddOriginColumns(connectionSource, database)
                71 -> AddHostTestIdColumns(connectionSource, database)
                72 -> AddAsnColumns(connectionSource, database)
                73 -> AddTriggerToMeasurementTables(connectionSource, database)
                74 -> AddCellFallbackToMeasurementTables(connectionSource, database)
                75 -> AddDataSubscriptionToMeasurementTables(connectionSource, database)
                76 -> AddCellDataSubscriptionColumn(connectionSource, database)
                else -> NoOpChange(connectionSource)
            }
        }
    }

    /**
     * NoOp class to perform no changes to the database.
     */
    class NoOpChange(connectionSource: ConnectionSource): WeplanSdkDatabaseChange(connectionSource) {
        /**
         * Leaves the schema untouched, so requesting a version with no step of its own changes
         * nothing.
         */
        override fun migrate() {
            // no op
        }
    }

    /**
     * Creates [SdkPreferenceEntity] table
     */
    class CreatePreferenceTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table Preference")
            // createTable uses createTableIfNotExists, so running this step on a database that
            // already has the preference table leaves the table and its rows as they are.
            createTable(SdkPreferenceEntity::class.java)
        }
    }

    /**
     * Creates [BatteryStatusEntity] table
     */
    class CreateBatteryStatusTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table BatteryStatus")
            // Follows the same create-if-absent path as the other create steps. An SQLException is
            // logged inside createTable instead of stopping the upgrade.
            createTable(BatteryStatusEntity::class.java)
        }
    }

    /**
     * Adds opt_in column to [AccountInfoEntity]
     */
    class AddOptInColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {
        override fun migrate() {
            // Existing account rows get opt_in = 1 through the column DEFAULT. Version 8's
            // getAccountInfo later reads that 1 as isOptIn = true.
            addIntegerField(AccountInfoEntity::class.java, "opt_in", 1)
        }
    }

    /**
     * Creates [CellIdentityEntity] table
     */
    class CreateCellIdentityTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table CellIdentity")
            // The cell identity table is built only when it is absent; its rows are kept if it
            // already exists.
            createTable(CellIdentityEntity::class.java)
        }
    }

    /**
     * Moves the account info stored in the database to [AccountStorage] and drops the account tables
     */
    class MigrateAccountInfo(
        private val context: Context, private val connectionSource: ConnectionSource,
        private val database: SQLiteDatabase
    ) : WeplanSdkDatabaseChange(connectionSource) {
        /**
         * The row must be read before the two drops below. If the order were reversed,
         * getAccountInfo would find no table and return null, and the account would be lost.
         */
        override fun migrate() {
            val accountInfo = getAccountInfo(database)

            // A null here covers a missing table, an empty table and any read error, because
            // getAccountInfo turns all of them into null. The tables are still dropped afterwards.
            if (accountInfo != null) {
                val username = accountInfo.username
                val password = accountInfo.password
                // Both credentials must be non-null for the account to be saved. A row with either
                // one null is not copied, and it is gone once the table is dropped below.
                if (username != null && password != null) {
                    AccountStorage.Local(context).saveAccount(username, password, accountInfo.creationDate,
                        accountInfo.weplanAccountId, accountInfo.relationWeplanDeviceId,
                        accountInfo.relationLinePlanId, accountInfo.isOptIn)
                }
            }

            // With ignoreErrors = true, the drop also goes through on databases that never had
            // this table, so the step completes either way.
            TableUtils.dropTable<AccountInfoEntity, Any>(connectionSource, AccountInfoEntity::class.java, true)
            TableUtils.dropTable<AccessTokenEntity, Any>(connectionSource, AccessTokenEntity::class.java, true)
        }

        /**
         * Reads only the first row of account_info through a raw query and rebuilds an
         * AccountInfoEntity from it. Columns are looked up by name, so their order in the table
         * does not matter. opt_in counts as true only when it equals 1; 0 or any other number
         * gives false. Any exception, including reads from an empty cursor or a query on a missing
         * table, is logged and yields null. The finally block closes the cursor on every path.
         */
        private fun getAccountInfo(database: SQLiteDatabase): AccountInfoEntity? {
            var cursor: android.database.Cursor? = null
            return try {
                // LIMIT 1 means any later rows are ignored.
                cursor = database.rawQuery("SELECT * FROM `account_info` LIMIT 1", null)
                cursor?.run {
                    // The Boolean result is not checked. On an empty table the cursor stays before
                    // the first row, the getters below throw, and the catch returns null.
                    moveToFirst()
                    val username = getString(getColumnIndex("username"))
                    val password = getString(getColumnIndex("password"))
                    val weplanAccountId: Int = getInt(getColumnIndex("id_weplan_account"))
                    val weplanDeviceId: Int = getInt(getColumnIndex("id_relation_weplan_device"))
                    val linePlanId: Int = getInt(getColumnIndex("id_relation_line_plan"))
                    val isOptIn: Boolean = getInt(getColumnIndex("opt_in")) == 1
                    // creation_timestamp is used twice: wrapped in WeplanDate for invoke, and as
                    // the raw Long in the snapshot passed to updateExtra.
                    val creationTimestamp: Long = getLong(getColumnIndex("creation_timestamp"))

                    AccountInfoEntity().apply {
                        invoke(username, password, WeplanDate(creationTimestamp))
                        updateExtra(com.zalrobex.sdk.core.database.sdk.changes.ChangeSnapshot(creationTimestamp, weplanAccountId, linePlanId,
                            weplanDeviceId, isOptIn))
                    }
                } ?: run {
                    // This branch runs only when rawQuery returns null. The step then drops the
                    // tables without saving anything.
                    Logger.info("No cursor available")
                    null
                }
            } catch (serializationEx: Exception) {
                Logger.error(serializationEx, "Error trying to get current Account info from sdk database")
                null
            } finally {
                cursor?.close()
            }
        }

        /**
         * Extra account values read from the old account_info table
         */
        private class ChangeSnapshot(
            val creationTimestamp: Long,
            val weplanAccountId: Int,
            val relationLinePlanId: Int,
            val relationWeplanDeviceId: Int,
            val isOptIn: Boolean
        )

    }

    /**
     * Adds wifi bssid and provider ip range columns
     */
    class AddProviderIpRangeColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        private fun addWifiBssid() {
            addTextField(WifiProviderEntity::class.java, "wifi_bssid")
        }

        private fun addAppCellTrafficIpRange() {
            addTextField(AppCellTrafficEntity::class.java, "provider_ip_range")
        }

        private fun addAppUsageIpRange() {
            addTextField(AppUsageEntity::class.java, "provider_ip_range")
        }

        private fun addCellDataIpRange() {
            addTextField(CellDataEntity::class.java, "provider_ip_range")
        }

        /**
         * Each helper adds one TEXT column with no default, so rows already present hold NULL in
         * it. A column that already exists is skipped, so rerunning the step changes nothing.
         */
        override fun migrate() {
            addWifiBssid()
            addCellDataIpRange()
            addAppUsageIpRange()
            addAppCellTrafficIpRange()
        }
    }

    /**
     * Creates Ping Entity Table
     */
    class CreatePingTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table Ping")
            createTable(PingEntity::class.java)
        }
    }

    /**
     * Adds first timestamp and reconnection columns to cell data.
     */
    class AddCellDataTimestampColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        private fun addFirstTimestamp() {
            // Cell data rows stored before this step read first_timestamp as 0 through the column
            // default.
            addIntegerField(CellDataEntity::class.java, "first_timestamp", 0)
        }

        private fun addReconnection() {
            addIntegerField(CellDataEntity::class.java, "reconnection", 0)
        }

        /**
         * The two columns are checked independently. If first_timestamp already exists it is
         * skipped, and reconnection is still added.
         */
        override fun migrate() {
            addFirstTimestamp()
            addReconnection()
        }
    }

    /**
     * Adds range_start and range_end to WifiProvider and provider range columns to CellData, AppUsage
     * and AppCellTraffic. Truncates WifiProviderEntity
     */
    class UpdateProviderRangeColumns(
        private val connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        private fun addCellDataProviderRange() {
            // Range start and range end are separate TEXT columns with no default, so old rows
            // hold NULL for both.
            addTextField(CellDataEntity::class.java, "provider_range_start")
            addTextField(CellDataEntity::class.java, "provider_range_end")
        }

        private fun addAppUsageProviderRange() {
            addTextField(AppUsageEntity::class.java, "provider_range_start")
            addTextField(AppUsageEntity::class.java, "provider_range_end")
        }

        private fun addAppCellTrafficProviderRange() {
            addTextField(AppCellTrafficEntity::class.java, "provider_range_start")
            addTextField(AppCellTrafficEntity::class.java, "provider_range_end")
        }


        /**
         * Adds the two range columns and then deletes every row of the wifi provider table. After
         * this, the table has the new columns and no rows. migrate ignores the count that
         * clearTable returns.
         */
        private fun clearWifiProvider(): Int {
            addTextField(WifiProviderEntity::class.java, "range_start")
            addTextField(WifiProviderEntity::class.java, "range_end")
            return TableUtils.clearTable(connectionSource, WifiProviderEntity::class.java)
        }

        /**
         * clearWifiProvider runs first and is the only part of this step that deletes rows. The
         * three other tables keep their data and only gain columns.
         */
        override fun migrate() {
            clearWifiProvider()
            addCellDataProviderRange()
            addAppUsageProviderRange()
            addAppCellTrafficProviderRange()
        }
    }

    /**
     * Creates [ScanWifiSnapshotEntity] table
     */
    class CreateScanWifiSnapshotTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table ScanWifiSnapshotEntity")
            // The table is created only when it is missing, and the log line is written whether or
            // not anything was created.
            createTable(ScanWifiSnapshotEntity::class.java)
        }
    }

    /**
     * Creates [LocationGroupEntity] table.
     */
    class CreateLocationGroupTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table LocationGroupEntity")
            // Creates the table for version 14; version 15 below repeats the same call.
            createTable(LocationGroupEntity::class.java)
        }
    }

    /**
     * Recreate [LocationGroupEntity] table.
     */
    class RecreateLocationGroupTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        /**
         * createTableIfNotExists makes this a no-op when version 14 already created the table. The
         * table is built here only when it is missing, and existing rows are kept.
         */
        override fun migrate() {
            Logger.tag("DATABASE")
                .info("Recreating table LocationGroupEntity. Should skip in updates")
            createTable(LocationGroupEntity::class.java)
        }
    }

    /**
     * Creates [GlobalThroughputEntity] table.
     */
    class CreateGlobalThroughputTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table GlobalThroughputEntity")
            createTable(GlobalThroughputEntity::class.java)
        }
    }

    /**
     * Adds cell state and date columns to [BatteryStatusEntity]
     */
    class UpdateBatteryStatusColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        private fun addBatteryDate() {
            // The date column has no default, so battery rows stored before this step hold NULL in
            // it.
            addTextField(BatteryStatusEntity::class.java, "date")
        }

        private fun addBatteryCellStates() {
            addTextField(BatteryStatusEntity::class.java, "cell_charging")
            addTextField(BatteryStatusEntity::class.java, "cell_full")
            addTextField(BatteryStatusEntity::class.java, "cell_discharging")
            addTextField(BatteryStatusEntity::class.java, "cell_not_charging")
        }

        /**
         * The order of these calls does not matter, because each call checks for its own column
         * before altering the table.
         */
        override fun migrate() {
            addBatteryCellStates()
            addBatteryDate()
        }
    }

    /**
     * Creates [PhoneCallEntity] table
     */
    class CreatePhoneCallTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table PhoneCallEntity")
            createTable(PhoneCallEntity::class.java)
        }
    }

    /**
     * Adds mobility and total_wifi columns to [ScanWifiSnapshotEntity]
     */
    class UpdateScanWifiSnapshotColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {
        private fun addTotalWifi() {
            // Through the column default, old scan snapshots report 0 in total_wifi.
            addIntegerField(ScanWifiSnapshotEntity::class.java, "total_wifi", 0)
        }

        private fun addMobilityStatus() {
            // The mobility value is stored as TEXT with MobilityStatus.UNKNOWN's value as the
            // default, so old rows read back as unknown rather than NULL.
            addTextField(ScanWifiSnapshotEntity::class.java, "mobility", MobilityStatus.UNKNOWN.getValue())
        }

        override fun migrate() {
            addMobilityStatus()
            addTotalWifi()
        }
    }

    /**
     * Adds mobility column to LocationGroupEntity
     */
    class UpdateLocationGroupColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        private fun addLocationGroupMobility() {
            Logger.tag("DATABASE").info("Updating table LocationGroupEntity")
            // Unlike the scan snapshot step, this mobility column has no default, so existing
            // location groups hold NULL.
            addTextField(LocationGroupEntity::class.java, "mobility")
        }

        override fun migrate() {
            addLocationGroupMobility()
        }
    }

    /**
     * Adds session stats, mobility and foreground package to GlobalThroughputEntity
     */
    class UpdateGlobalThroughputColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * Each of the three helpers logs the same Updating table line before adding its column, so
         * a full run writes that message three times.
         */
        private fun addSessionStats() {
            Logger.tag("DATABASE")
                .info("Updating table " + GlobalThroughputEntity::class.java.simpleName)
            addTextField(GlobalThroughputEntity::class.java, "sesion_stats")
        }

        private fun addMobility() {
            Logger.tag("DATABASE")
                .info("Updating table " + GlobalThroughputEntity::class.java.simpleName)
            addTextField(GlobalThroughputEntity::class.java, "mobility")
        }

        private fun addForegroundPackage() {
            Logger.tag("DATABASE")
                .info("Updating table " + GlobalThroughputEntity::class.java.simpleName)
            addTextField(GlobalThroughputEntity::class.java, "foreground_package_name")
        }

        override fun migrate() {
            addSessionStats()
            addMobility()
            addForegroundPackage()
        }
    }

    /**
     * Adds offhook_time, mobility_start and mobility_end columns to PhoneCallEntity.
     */
    class AddPhoneCallMobilityColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * None of these three columns has a default. Calls stored before this step hold NULL for
         * offhook_time and for both mobility values.
         */
        override fun migrate() {
            addIntegerField(PhoneCallEntity::class.java, "offhook_time")
            addTextField(PhoneCallEntity::class.java, "mobility_start")
            addTextField(PhoneCallEntity::class.java, "mobility_end")
        }
    }

    /**
     * Adds screen_state, call_state and mobilityStatus columns to [PingEntity]
     */
    class AddPingStateColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * screen_state and call_state are INTEGER and mobility_status is TEXT, all without
         * defaults.
         */
        override fun migrate() {
            addIntegerField(PingEntity::class.java, "screen_state")
            addIntegerField(PingEntity::class.java, "call_state")
            addTextField(PingEntity::class.java, "mobility_status")
        }
    }

    /**
     * Creates [IndoorEntity] table
     */
    class CreateIndoorTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table IndoorStatEntity")
            // Like the other create steps, this builds the table only when it is absent.
            createTable(IndoorEntity::class.java)
        }
    }

    /**
     * Creates [NetworkDevicesEntity] table
     */
    class CreateNetworkDevicesTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            Logger.tag("DATABASE").info("Creating table NetworkDevicesStatEntity")
            createTable(NetworkDevicesEntity::class.java)
        }
    }

    /**
     * Adds "data_roaming" field to [CellDataEntity]
     */
    class AddDataRoamingColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Old cell data rows take RoamingStatus.Unknown's integer value through the DEFAULT,
            // so they read as unknown roaming rather than NULL.
            addIntegerField(CellDataEntity::class.java, "data_roaming", RoamingStatus.Unknown.getValue())
        }
    }

    /**
     * Adds "wifi_data" field to [CellDataEntity]
     */
    class AddWifiDataColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // wifi_data is TEXT with no default, so it is NULL on rows stored earlier.
            addTextField(CellDataEntity::class.java, "wifi_data")
        }
    }

    /**
     * Adds "data_sim_connection_status" field to [IndoorEntity]
     */
    class AddIndoorDataSimStatusColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            addTextField(IndoorEntity::class.java, "data_sim_connection_status")
        }
    }

    /**
     * Adds "data_sim_connection_status" field to several entities and "voice_sim_connection_status"
     * to [PhoneCallEntity]
     */
    class AddDataSimConnectionStatusColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * Ten tables gain a connection status column; the phone call table gets the voice_sim_
         * name instead of data_sim_. Each addition is checked on its own, so a table that already
         * has the column is skipped and the rest are still altered.
         */
        override fun migrate() {
            addTextField(AppCellTrafficEntity::class.java, "data_sim_connection_status")
            addTextField(AppUsageEntity::class.java, "data_sim_connection_status")
            addTextField(BatteryStatusEntity::class.java, "data_sim_connection_status")
            addTextField(GlobalThroughputEntity::class.java, "data_sim_connection_status")
            addTextField(LocationGroupEntity::class.java, "data_sim_connection_status")
            addTextField(NetworkDevicesEntity::class.java, "data_sim_connection_status")
            addTextField(PhoneCallEntity::class.java, "voice_sim_connection_status")
            addTextField(PingEntity::class.java, "data_sim_connection_status")
            addTextField(ScanWifiSnapshotEntity::class.java, "data_sim_connection_status")
            addTextField(CellDataEntity::class.java, "data_sim_connection_status")
        }
    }

    /**
     * Adds sdk_version and sdk_version_name fields to Core entities
     */
    class AddSdkVersionColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * Every existing row in these eleven tables gets sdk_version 355 and sdk_version_name
         * '3.5.17' through the column defaults. The integer column and the text column are added
         * as a pair for each table, and each column of the pair is checked separately.
         */
        override fun migrate() {
            addIntegerField(AppCellTrafficEntity::class.java, "sdk_version", 355)
            addTextField(AppCellTrafficEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(AppUsageEntity::class.java, "sdk_version", 355)
            addTextField(AppUsageEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(BatteryStatusEntity::class.java, "sdk_version", 355)
            addTextField(BatteryStatusEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(CellDataEntity::class.java, "sdk_version", 355)
            addTextField(CellDataEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(GlobalThroughputEntity::class.java, "sdk_version", 355)
            addTextField(GlobalThroughputEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(IndoorEntity::class.java, "sdk_version", 355)
            addTextField(IndoorEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(LocationGroupEntity::class.java, "sdk_version", 355)
            addTextField(LocationGroupEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(NetworkDevicesEntity::class.java, "sdk_version", 355)
            addTextField(NetworkDevicesEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(PhoneCallEntity::class.java, "sdk_version", 355)
            addTextField(PhoneCallEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(PingEntity::class.java, "sdk_version", 355)
            addTextField(PingEntity::class.java, "sdk_version_name", "3.5.17")

            addIntegerField(ScanWifiSnapshotEntity::class.java, "sdk_version", 355)
            addTextField(ScanWifiSnapshotEntity::class.java, "sdk_version_name", "3.5.17")
        }
    }

    /**
     * Adds call_status database field to CellDataEntity
     */
    class AddCallStatusColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Old cell data rows default to CallStatus.Unknown's integer value.
            addIntegerField(CellDataEntity::class.java, "call_status", CallStatus.Unknown.getValue())
        }
    }

    /**
     * Creates [LocationCellEntity] table
     */
    class CreateLocationCellTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            // The table is created only when it is absent. Unlike most create steps, this one
            // writes no log line of its own, although createTable still logs.
            createTable(LocationCellEntity::class.java)
        }
    }

    /**
     * Adds [LocationCellEntity].secondary_cells column
     */
    class AddSecondaryCellsColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // The text default '[]' gives old rows an empty list literal instead of NULL.
            addTextField(LocationCellEntity::class.java, "secondary_cells", "[]")
        }
    }

    /**
     * Adds [LocationCellEntity].connection and .wifi columns
     */
    class AddConnectionAndWifiColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // connection is INTEGER and wifi is TEXT, and both are NULL for rows stored before
            // this step.
            addIntegerField(LocationCellEntity::class.java, "connection")
            addTextField(LocationCellEntity::class.java, "wifi")
        }
    }

    /**
     * Adds [IndoorEntity].neighbouring_cells column
     */
    class AddNeighbouringCellsColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // As with secondary_cells, old indoor rows get '[]' rather than NULL.
            addTextField(IndoorEntity::class.java, "neighbouring_cells", "[]")
        }
    }

    /**
     * Removes DEPRECATED [CallEntity] table.
     */
    class RemoveCallDeprecatedClasses(
        private val connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            // Drops the table named call. With ignoreErrors = true, the drop does not fail when
            // that table was never created.
            TableUtils.dropTable<CallEntity, Any>(connectionSource, CallEntity::class.java, true)
        }

        /**
         * Stub entity whose only use in this code is to give ORMLite the table name call for the
         * drop. It inherits the single id field from BaseEntity.
         */
        @DatabaseTable(tableName = "call")
        class CallEntity : BaseEntity()

    }

    /**
     * Adds throughput serviceState column
     */
    class AddThroughputServiceStateColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // This runs for both version 41 and version 48; the column check makes the second run
            // add nothing.
            addTextField(GlobalThroughputEntity::class.java, "service_state")
        }
    }

    /**
     * Adds data connectivity columns
     */
    class AddDataConnectivityColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // The same data_connectivity TEXT column is added to three tables, and each table is
            // checked on its own.
            addTextField(LocationCellEntity::class.java, "data_connectivity")
            addTextField(GlobalThroughputEntity::class.java, "data_connectivity")
            addTextField(PingEntity::class.java, "data_connectivity")
        }
    }

    /**
     * Adds device info column
     */
    class AddDeviceColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // device is TEXT without a default on all four tables.
            addTextField(LocationCellEntity::class.java, "device")
            addTextField(GlobalThroughputEntity::class.java, "device")
            addTextField(PingEntity::class.java, "device")
            addTextField(PhoneCallEntity::class.java, "device")
        }
    }

    /**
     * Adds coverage info columns
     */
    class AddCoverageColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // All four columns default to CoverageType.COVERAGE_UNKNOWN's value; phone calls get
            // separate start and end coverage columns.
            addIntegerField(GlobalThroughputEntity::class.java, "coverage", CoverageType.COVERAGE_UNKNOWN.getValue())
            addIntegerField(IndoorEntity::class.java, "coverage", CoverageType.COVERAGE_UNKNOWN.getValue())
            addIntegerField(PhoneCallEntity::class.java, "coverage_start", CoverageType.COVERAGE_UNKNOWN.getValue())
            addIntegerField(PhoneCallEntity::class.java, "coverage_end", CoverageType.COVERAGE_UNKNOWN.getValue())

        }
    }

    /**
     * Adds nr_state to [CellDataEntity]
     */
    class AddNrStateColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Old rows take NrState.None's value as their default.
            addIntegerField(CellDataEntity::class.java, "nr_state", NrState.None.getValue())
        }
    }

    /**
     * Adds service state columns to [PingEntity] and [IndoorEntity]
     */
    class AddServiceStateColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            addTextField(PingEntity::class.java, "service_state")
            addTextField(IndoorEntity::class.java, "service_state")
        }
    }

    /**
     * Adds secondary cell info
     */
    class AddSecondaryCellTypeColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // secondary_cell_type has no default, so old rows hold NULL, while the signal strength
            // goes into a separate TEXT column.
            addIntegerField(CellDataEntity::class.java, "secondary_cell_type")
            addTextField(CellDataEntity::class.java, "secondary_cell_signal_strength")
        }
    }

    /**
     * Creates [VideoEntity] table.
     */
    class CreateVideoTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            // The table is created only when absent; version 52 later adds subscription_id to it.
            createTable(VideoEntity::class.java)
        }
    }

    /**
     * Adds indoor connectivity and indoor device columns
     */
    class AddIndoorConnectivityAndDeviceColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // These are the same two TEXT columns that versions 42 and 43 added to other tables,
            // here added to the indoor table.
            addTextField(IndoorEntity::class.java, "data_connectivity")
            addTextField(IndoorEntity::class.java, "device")
        }
    }

    /**
     * Migrates the tables of several SDK entities, copying their old rows into new tables
     */
    class NormalizeSdkEntities(
        private val context: Context,
        private val connectionSource: ConnectionSource,
        private val database2: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database2) {

        /**
         * Builds a fresh list of migrations on each call, in the order throughput, phone call,
         * ping, wifi scan, and migrate walks it in that order. All four get the same connection
         * source and database, and building each one calls its entity factory once.
         */
        private fun createMigrations(connectionSource: ConnectionSource, database: SQLiteDatabase): List<EntityMigration<*, *, *>> {
            return listOf(
                ThroughputEntityMigration(connectionSource, database),
                PhoneCallEntityMigration(connectionSource, database),
                PingEntityMigration(connectionSource, database),
                WifiScanEntityMigration(connectionSource, database)
            )
        }

        override fun migrate() {
            // This is called before any entity migration runs, so it happens even if every
            // migration later fails.
            WeplanDateUtils.init(context)
            createMigrations(connectionSource, database2).forEach { entityMigration ->
                try {
                    entityMigration.migrate()
                } catch (e: Exception) {
                    Logger.error(e, "Error normalizing ${entityMigration.getEntityClass()}")
                }
            }
        }
    }

    /**
     * Adds subscription id columns
     */
    class AddSubscriptionIdColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        /**
         * Twelve tables gain subscription_id as TEXT without a default. The scan snapshot table
         * gets a column named subscriptionId instead, so a check for subscription_id on that table
         * would not find it.
         */
        override fun migrate() {
            addTextField(GlobalThroughputEntity::class.java, "subscription_id")
            addTextField(LocationCellEntity::class.java, "subscription_id")
            addTextField(PhoneCallEntity::class.java, "subscription_id")
            addTextField(PingEntity::class.java, "subscription_id")
            addTextField(VideoEntity::class.java, "subscription_id")

            addTextField(AppCellTrafficEntity::class.java, "subscription_id")
            addTextField(AppUsageEntity::class.java, "subscription_id")
            addTextField(BatteryStatusEntity::class.java, "subscription_id")
            addTextField(CellDataEntity::class.java, "subscription_id")
            addTextField(IndoorEntity::class.java, "subscription_id")
            addTextField(LocationGroupEntity::class.java, "subscription_id")
            addTextField(NetworkDevicesEntity::class.java, "subscription_id")
            addTextField(ScanWifiSnapshotEntity::class.java, "subscriptionId")
        }
    }

    /**
     * Adds carrier aggregation, channel and duplex mode info to [CellDataEntity]
     */
    class AddCarrierAggregationColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // For example, a row stored earlier reads back with carrier_aggregation NULL, channel
            // -1 and duplex_mode equal to DuplexMode.Unknown's value.
            addIntegerField(CellDataEntity::class.java, "carrier_aggregation")
            addIntegerField(CellDataEntity::class.java, "channel", -1)
            addIntegerField(CellDataEntity::class.java, "duplex_mode", DuplexMode.Unknown.getValue())
        }
    }

    /**
     * Adds cell timestamp to [CellDataEntity]
     */
    class AddCellTimestampColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // cell_timestamp is INTEGER with no default, so it is NULL for existing rows.
            addIntegerField(CellDataEntity::class.java, "cell_timestamp")
        }
    }

    /**
     * Adds process info to measurement entities
     */
    class AddProcessInfoColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // process_info is TEXT without a default on these four measurement tables.
            addTextField(GlobalThroughputEntity::class.java, "process_info")
            addTextField(LocationCellEntity::class.java, "process_info")
            addTextField(PingEntity::class.java, "process_info")
            addTextField(VideoEntity::class.java, "process_info")
        }
    }

    /**
     * Normalizes [LogEntityMigration] logs and [LocationEntityMigration] locations.
     */
    class NormalizeLocationData(
        private val context: Context,
        private val connectionSource: ConnectionSource,
        private val database3: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database3) {

        /**
         * Log rows are migrated before location rows, and the list is rebuilt on every call.
         */
        private fun createMigrations(connectionSource: ConnectionSource, database: SQLiteDatabase): List<EntityMigration<*, *, *>> {
            return listOf(
                LogEntityMigration(connectionSource, database),
                LocationEntityMigration(connectionSource, database)
            )
        }

        override fun migrate() {
            // Same pattern as NormalizeSdkEntities: the date utilities are initialised first, then
            // each migration runs in its own try, so one failure does not stop the other.
            WeplanDateUtils.init(context)
            createMigrations(connectionSource, database3).forEach { entityMigration ->
                try {
                    entityMigration.migrate()
                } catch (e: Exception) {
                    Logger.error(e, "Error normalizing ${entityMigration.getEntityClass()}")
                }
            }
        }
    }

    /**
     * Deletes screen_usage, app_throughput, mobility, active_snapshot and log_info tables
     */
    class DeleteScreenMobilityAppThroughputActiveSnapshotAndLogInfoTables(
        private val connectionSource2: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource2) {

        /**
         * Each drop sits in its own try and the exception is discarded, so a failure on one table
         * neither stops the remaining drops nor reaches the caller. ignoreErrors = true already
         * covers tables that do not exist.
         */
        override fun migrate() {
            try { TableUtils.dropTable<ScreenUsageEntity, Any>(connectionSource2, ScreenUsageEntity::class.java, true) } catch (_: Exception) {}
            try { TableUtils.dropTable<MobilitySnapshotEntity, Any>(connectionSource2, MobilitySnapshotEntity::class.java, true) } catch (_: Exception) {}
            try { TableUtils.dropTable<AppThroughputEntity, Any>(connectionSource2, AppThroughputEntity::class.java, true) } catch (_: Exception) {}
            try { TableUtils.dropTable<ActiveSnapshotEntity, Any>(connectionSource2, ActiveSnapshotEntity::class.java, true) } catch (_: Exception) {}
            try { TableUtils.dropTable<SdkLogInfoEntity, Any>(connectionSource2, SdkLogInfoEntity::class.java, true) } catch (_: Exception) {}
        }

        /**
         * This and the stub entities below only carry the table names for the drops above. None of
         * them maps any column besides the id inherited from BaseEntity.
         */
        @DatabaseTable(tableName = "screen_usage")
        class ScreenUsageEntity : BaseEntity()

        @DatabaseTable(tableName = "mobility")
        class MobilitySnapshotEntity : BaseEntity()

        @DatabaseTable(tableName = "app_throughput")
        class AppThroughputEntity : BaseEntity()

        @DatabaseTable(tableName = "active_snapshot")
        class ActiveSnapshotEntity : BaseEntity()

        @DatabaseTable(tableName = "log_info")
        class SdkLogInfoEntity : BaseEntity()

    }

    /**
     * Adds app foreground columns to [CellDataEntity]
     */
    class AddAppForegroundColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Both columns are INTEGER without defaults, so old cell data rows hold NULL for them.
            addIntegerField(CellDataEntity::class.java, "app_foreground_duration")
            addIntegerField(CellDataEntity::class.java, "app_launches")
        }
    }

    /**
     * Adds idle state columns to [CellDataEntity]
     */
    class AddIdleStateColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // For rows already stored, both idle counters start at 0.
            addIntegerField(CellDataEntity::class.java, "idle_state_light", 0)
            addIntegerField(CellDataEntity::class.java, "idle_state_deep", 0)
        }
    }

    /**
     * Adds private ip column to [WifiProviderEntity]
     */
    class AddPrivateIpColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // private_ip is TEXT with no default on the wifi provider table.
            addTextField(WifiProviderEntity::class.java, "private_ip")
        }
    }

    /**
     * Adds WiFi key and Tx columns
     */
    class AddWifiKeyAndTxColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // wifi_key is TEXT without a default. The four wifi transfer counters that follow are
            // INTEGER and read 0 on old rows.
            addTextField(CellDataEntity::class.java, "wifi_key")
            addIntegerField(CellDataEntity::class.java, "wifi_tx_bad", 0)
            addIntegerField(CellDataEntity::class.java, "wifi_tx_retries", 0)
            addIntegerField(CellDataEntity::class.java, "wifi_tx_success", 0)
            addIntegerField(CellDataEntity::class.java, "wifi_rx_success", 0)
        }
    }

    /**
     * Adds cell dbm range and wifi rssi columns
     */
    class AddCellDbmRangeColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // getRange is called once for each of these two columns. The start default is the
            // first value of the returned range and the end default is its last value. The value
            // is fixed into the table definition when the column is added, so later changes to the
            // range do not alter these defaults.
            addIntegerField(CellDataEntity::class.java, "cell_dbm_range_start", CellDbmRange.getRange().first)
            addIntegerField(CellDataEntity::class.java, "cell_dbm_range_end", CellDbmRange.getRange().last)
            // The four wifi signal columns have no default and stay NULL on old rows.
            addIntegerField(CellDataEntity::class.java, "wifi_rssi_range_start")
            addIntegerField(CellDataEntity::class.java, "wifi_rssi_range_end")
            addIntegerField(CellDataEntity::class.java, "wifi_rssi")
            addIntegerField(CellDataEntity::class.java, "wifi_frequency")
        }
    }

    /**
     * Creates [WebEntity] table.
     */
    class CreateWebTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            // The table is created only when absent; later steps add origin, hostTestId, trigger
            // and other columns to it.
            createTable(WebEntity::class.java)
        }
    }

    /**
     * Adds secondary cell info
     */
    class AddSecondaryCellColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // The cell data table gets a TEXT list column plus an INTEGER flag, while six
            // measurement tables get secondary_cell_list; none of these columns has a default.
            addTextField(CellDataEntity::class.java, "secondary_cell_data_list")
            addIntegerField(CellDataEntity::class.java, "has_secondary_cell_data_list")

            addTextField(GlobalThroughputEntity::class.java, "secondary_cell_list")
            addTextField(IndoorEntity::class.java, "secondary_cell_list")
            addTextField(LocationCellEntity::class.java, "secondary_cell_list")
            addTextField(PingEntity::class.java, "secondary_cell_list")
            addTextField(VideoEntity::class.java, "secondary_cell_list")
            addTextField(WebEntity::class.java, "secondary_cell_list")
        }
    }

    /**
     * Adds call type to [PhoneCallEntity]
     */
    class AddCallTypeToPhoneCall(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Existing phone calls default to CallType.Call's value, whereas the cell data step
            // for version 66 defaults to CallType.None's value.
            addIntegerField(PhoneCallEntity::class.java, "call_type", CallType.Call.getValue())
        }
    }

    /**
     * Adds call type to [CellDataEntity]
     */
    class AddCallTypeToCellData(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Old cell data rows default to CallType.None's value, so they are not marked as
            // calls.
            addIntegerField(CellDataEntity::class.java, "call_type", CallType.None.getValue())
        }
    }

    /**
     * Creates [SpeedTestEntity] table.
     */
    class CreateSpeedTestTable(
        connectionSource: ConnectionSource
    ) : WeplanSdkDatabaseChange(connectionSource) {
        override fun migrate() {
            // The table is created only when absent; versions 71, 73, 74 and 75 then extend it.
            createTable(SpeedTestEntity::class.java)
        }
    }

    /**
     * Adds bytes_histogram field to [GlobalThroughputEntity]
     */
    class AddBytesHistogramColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Old throughput rows get '[]' as their histogram instead of NULL.
            addTextField(GlobalThroughputEntity::class.java, "bytes_histogram", "[]")
        }
    }

    /**
     * Adds 5G duration, NR dbm and wifi fields to [PhoneCallEntity]
     */
    class AddPhoneCallColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // duration_5g and average_dbm_nr start at 0 on old calls, while wifi_start and
            // wifi_end stay NULL.
            addIntegerField(PhoneCallEntity::class.java, "duration_5g", 0)
            addIntegerField(PhoneCallEntity::class.java, "average_dbm_nr", 0)
            addTextField(PhoneCallEntity::class.java, "wifi_start")
            addTextField(PhoneCallEntity::class.java, "wifi_end")
        }
    }

    /**
     * Adds origin info.
     */
    class AddOriginColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Both tables default origin to OriginType.Unknown's value.
            addIntegerField(WebEntity::class.java, "origin", OriginType.Unknown.getValue())
            addIntegerField(VideoEntity::class.java, "origin", OriginType.Unknown.getValue())
        }
    }

    /**
     * Adds host test ids.
     */
    class AddHostTestIdColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // These column names are camelCase, unlike most columns in this file, and are added to
            // three tables.
            addTextField(SpeedTestEntity::class.java, "hostTestId", "")
            addTextField(WebEntity::class.java, "hostTestId", "")
            addTextField(VideoEntity::class.java, "hostTestId", "")
        }
    }

    /**
     * Adds asn fields.
     */
    class AddAsnColumns(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // The two tables get differently named columns: wifiProviderAsn on cell data and asn
            // on the wifi provider table.
            addTextField(CellDataEntity::class.java, "wifiProviderAsn", "")
            addTextField(WifiProviderEntity::class.java, "asn", "")
        }
    }

    /**
     * Adds trigger info.
     */
    class AddTriggerToMeasurementTables(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Seven measurement tables gain trigger, which defaults to
            // MeasurementTrigger.Unknown's value for rows already stored.
            addIntegerField(GlobalThroughputEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(IndoorEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(LocationCellEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(PingEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(SpeedTestEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(VideoEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
            addIntegerField(WebEntity::class.java, "trigger", MeasurementTrigger.Unknown.getValue())
        }
    }

    /**
     * Adds cell fallback info.
     */
    class AddCellFallbackToMeasurementTables(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // cell_fallback is TEXT without a default on all seven tables.
            addTextField(GlobalThroughputEntity::class.java, "cell_fallback")
            addTextField(IndoorEntity::class.java, "cell_fallback")
            addTextField(LocationCellEntity::class.java, "cell_fallback")
            addTextField(PingEntity::class.java, "cell_fallback")
            addTextField(SpeedTestEntity::class.java, "cell_fallback")
            addTextField(VideoEntity::class.java, "cell_fallback")
            addTextField(WebEntity::class.java, "cell_fallback")
        }
    }

    /**
     * Adds data subscription
     */
    class AddDataSubscriptionToMeasurementTables(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Every existing row in these seven tables gets data_subscription = 1.
            addIntegerField(GlobalThroughputEntity::class.java, "data_subscription", 1)
            addIntegerField(IndoorEntity::class.java, "data_subscription", 1)
            addIntegerField(LocationCellEntity::class.java, "data_subscription", 1)
            addIntegerField(PingEntity::class.java, "data_subscription", 1)
            addIntegerField(SpeedTestEntity::class.java, "data_subscription", 1)
            addIntegerField(VideoEntity::class.java, "data_subscription", 1)
            addIntegerField(WebEntity::class.java, "data_subscription", 1)
        }
    }

    /**
     * Adds data subscription
     */
    class AddCellDataSubscriptionColumn(
        connectionSource: ConnectionSource, database: SQLiteDatabase
    ) : AlterTableChange(connectionSource, database) {

        override fun migrate() {
            // Version 76 gives the cell data table the same data_subscription column and default
            // of 1 that version 75 added to the measurement tables.
            addIntegerField(CellDataEntity::class.java, "data_subscription", 1)
        }
    }

    /**
     * Renames the table of an entity, creates it again and copies the old rows into it
     */
    abstract class EntityMigration<MODEL : SdkSnapshot, SYNC : SyncableInfo, ENTITY: SyncableEntity<in SYNC>>(
        connectionSource: ConnectionSource,
        private val database: SQLiteDatabase,
        private val createEntityInstance: () -> ENTITY
    ) : WeplanSdkDatabaseChange(connectionSource) {

        /**
         * The factory is called once, when the migration is built, to learn the runtime class.
         * That class determines the table name, the old table name and the DAO that are used.
         */
        private val entityClass : Class<ENTITY> = createEntityInstance().javaClass

        /**
         * Turns the row the cursor is on into a syncable value; returning null leaves that row out
         * of the copy. It should leave the cursor where it is, because getOldData steps through
         * the rows itself.
         */
        abstract fun fromCursor(cursor: android.database.Cursor): SYNC?

        final override fun migrate() {
            // Declared final, so subclasses only supply fromCursor and the entity factory; the
            // whole rename, create, copy and drop sequence lives in migrateTable.
            migrateTable(database)
        }

        /**
         * The normalize steps use this to name the entity in their error log.
         */
        fun getEntityClass(): Class<ENTITY> = entityClass

        /**
         * For example, a table named ping is renamed to ping_old.
         */
        private fun getOldTableName() = getTableName(entityClass) + "_old"

        /**
         * Reads every row of the old table through the raw database and converts each one with
         * fromCursor. Because of the default argument, migrateTable reads the _old table.
         */
        private fun getOldData(tableName: String = getOldTableName()): List<SYNC> {
            val elements = mutableListOf<SYNC>()
            var cursor: android.database.Cursor? = null
            return try {
                cursor = database.rawQuery("SELECT * FROM `$tableName`", null)

                // moveToFirst is false for an empty table, which gives an empty list. The loop
                // stops after the last row because isLast is checked before moveToNext.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val element = fromCursor(cursor)
                        element?.run(elements::add)
                    } while (cursor.isLast.not() && cursor.moveToNext())
                }

                elements
            } catch (ex: Exception) {
                Logger.tag("DATABASE").error(ex, "Error getting old LocationCell data")
                elements
            } finally {
                // The cursor is closed on both success and failure.
                cursor?.close()
            }
        }

        /**
         * Renames the table first, then creates the new table from the current entity mapping,
         * then copies the rows, and finally drops the old table. If the rename fails, the error is
         * only logged. In that case createTableIfNotExists leaves any existing table in place,
         * getOldData finds no _old table and returns an empty list, and the failed DROP is logged.
         */
        private fun migrateTable(database: SQLiteDatabase) {
            val tableName = getTableName(entityClass)
            val tableNameOld = getOldTableName()

            try {
                // Renaming keeps the old rows while freeing the table name for the new schema.
                database.execSQL("ALTER TABLE $tableName RENAME TO $tableNameOld")
            } catch (ex: Exception) {
                Logger.tag("DATABASE").error(ex, "Error renaming Table $tableName to $tableNameOld")
            }

            Logger.tag("DATABASE").info("Create new $tableName")
            // After the rename, createTableIfNotExists finds no table under the original name, so
            // it builds a fresh one with the current columns.
            createTable(entityClass)

            getDao(entityClass).apply {
                // The row copy and the drop of the old table both run inside one callBatchTasks
                // call on the DAO for the new table.
                callBatchTasks {
                    getOldData().forEach { syncData ->
                        try{
                            // A failure on one row is logged and skips only that row; the loop
                            // goes on with the next one.
                            val newEntity = createEntityInstance()
                            newEntity.setSdkInfo(syncData.sdkVersion, syncData.sdkVersionName)
                            newEntity.setCommonInfo(syncData.subscriptionId, syncData)
                            newEntity.setCustomData(syncData)
                            // ORMLite's createOrUpdate inserts when the entity's id is not yet in
                            // the table and updates the matching row otherwise.
                            createOrUpdate(newEntity)
                        } catch (ex: Exception) {
                            Logger.tag("DATABASE").error(ex, "Error inserting element in $tableName")
                        }
                    }

                    try{
                        // The old table is dropped even when some rows failed to copy, so those
                        // rows are not kept. A failed drop leaves the _old table behind and is
                        // only logged.
                        database.execSQL("DROP TABLE $tableNameOld")
                    } catch (ex: Exception) {
                        Logger.tag("DATABASE").error(ex, "Error dropping $tableNameOld")
                    }
                }
            }
        }
    }

    /**
     * Base for changes that add columns to existing tables
     */
    abstract class AlterTableChange(
        connectionSource: ConnectionSource,
        private val database: SQLiteDatabase
    ) : WeplanSdkDatabaseChange(connectionSource) {

        /**
         * For example, addIntegerField(CellDataEntity::class.java, "channel", -1) issues ALTER
         * TABLE <table> ADD COLUMN channel INTEGER DEFAULT -1. With a null default, no DEFAULT
         * clause is written and existing rows get NULL.
         */
        fun <T> addIntegerField(clazz: Class<T>, field: String, defaultValue: Int? = null) {
            addColumn(clazz, field, "INTEGER", defaultValue?.toString())
        }

        /**
         * The default is wrapped in single quotes. For example, "[]" becomes "DEFAULT '[]'", and
         * an empty string becomes "DEFAULT ''"; a null default adds no DEFAULT clause.
         */
        fun <T> addTextField(clazz: Class<T>, field: String, defaultValue: String? = null) {
            addColumn(clazz, field, "TEXT", defaultValue?.let { "'$it'" })
        }

        /**
         * The column is added only when columnExists reports it missing, which makes every add
         * step repeatable. SQLite fills rows already in the table with the DEFAULT value, or with
         * NULL when there is none. If the table itself does not exist, columnExists returns false
         * and the ALTER TABLE statement throws out of migrate.
         */
        private fun <T> addColumn(clazz: Class<T>, field: String, type: String, defaultValue: String?) {
            if (columnExists(database, clazz, field).not()) {
                Logger.tag("DATABASE").info("Adding field '$field' of type $type to table ${getTableName(clazz)} with default value of $defaultValue")
                // The DDL goes through the DAO's raw execution rather than the SQLiteDatabase
                // field, while the existence check uses the database field.
                getDao(clazz).executeRawNoArgs("ALTER TABLE ${getTableName(clazz)} ADD COLUMN $field $type ${defaultClause(defaultValue)}")
            }
        }

        /**
         * Returns an empty string for a null default, which leaves a trailing space at the end of
         * the ALTER statement.
         */
        private fun defaultClause(defaultValue: String?) = defaultValue?.let { "DEFAULT $it"} ?: ""
    }

    /**
     * Minimal entity used to reference tables that are dropped
     */
    abstract class BaseEntity {
        @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = BaseColumns._ID)
        private var id : Int = 0
    }

    /**
     * Casts the DAO from createDao to BaseDaoImpl with Any as the id type. The add column steps
     * use it for raw DDL, and EntityMigration uses it for the batched row copy.
     */
    fun <T> getDao(clazz: Class<T>): BaseDaoImpl<T, Any> {
        return createDao<BaseDaoImpl<T, Any>, T, Any>(clazz)
    }

    /**
     * DaoManager keeps DAOs per connection source and class, so repeated calls for the same entity
     * reuse one DAO. Because of type erasure, the cast to DAO is unchecked and not verified at
     * runtime.
     */
    fun <DAO : Dao<T, ID>, T, ID> createDao(clazz: Class<T>): DAO {
        val dao: Dao<T, ID> = DaoManager.createDao(connectionSource, clazz)
        return dao as DAO
    }

    /**
     * Only SQLException is caught and logged, so a failed create does not stop the calling step.
     * Any other exception propagates to the caller.
     */
    fun <T> createTable(clazz: Class<T>) {
        try {
            Logger.tag("DATABASE").info("Creating table ${getTableName(clazz)}")
            TableUtils.createTableIfNotExists(connectionSource, clazz)
            Logger.tag("DATABASE").info("Created table ${getTableName(clazz)}")
        } catch (ex: SQLException) {
            Logger.tag("DATABASE").error(ex, "Can't create table ${getTableName(clazz)}")
        }
    }

    fun <T> getTableName(type: Class<T>) = getTableInfo(type).getTableName()

    /**
     * Builds a new TableInfo on every call from the connection's database type, so each
     * getTableName call does this work again.
     */
    fun <T> getTableInfo(type: Class<T>): TableInfo<T, Any> {
        return TableInfo(connectionSource.databaseType, type)
    }

    /**
     * A query with LIMIT 0 returns no rows but still exposes the column names, so getColumnIndex
     * returns -1 only when fieldName is not a column. Any error, such as a missing table, yields
     * false, and the cursor is closed on every path. The SQLiteDatabase is taken as a parameter
     * because the base class holds only the connection source.
     */
    fun <T> columnExists(database: SQLiteDatabase, clazz: Class<T>, fieldName: String): Boolean {
        var cursor: android.database.Cursor? = null
        return try {
            cursor = database.rawQuery("SELECT * FROM `${getTableName(clazz)}` LIMIT 0", null)
            cursor != null && cursor.getColumnIndex(fieldName) != -1
        } catch (e: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

}
