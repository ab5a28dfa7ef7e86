/*
 * Defines the migration steps of the SDK's user database and a few adapters that feed stored
 * account and SIM data back into the SDK's models. The companion's get picks one
 * UserDatabaseChange for a version number, and its migrate() performs that single step. Every step
 * shares the ConnectionSource given to the base class, which the base helpers use to create tables
 * and DAOs. Steps that run raw SQL also hold the SQLiteDatabase. Most failures inside a step are
 * logged or swallowed so the step carries on instead of throwing.
 */
package com.zalrobex.sdk.core.database.user.changes

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccountInfoEntity
import com.zalrobex.sdk.core.repository.sqlite.user.model.SdkSimEntity
import com.zalrobex.sdk.core.repository.sqlite.user.model.TemporalIdEntity
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AccountExtra
import com.zalrobex.weplansdk.Coverage
import com.zalrobex.weplansdk.DatabaseChange
import com.zalrobex.weplansdk.SdkSim
import com.zalrobex.weplansdk.SimRepositories
import com.zalrobex.weplansdk.TableNames
import com.zalrobex.weplansdk.WeplanAccount
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTable
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException

/**
 * Being sealed, every step type is declared in this file, so get can build any of them.
 */
sealed class UserDatabaseChange(private val connectionSource: ConnectionSource) : DatabaseChange {

    companion object {

        /**
         * Only versions 2, 4, 5, 6 and 7 have a step; any other number, for example 3 or 8,
         * returns a NoOpChange whose migrate() does nothing.
         */
        fun get(
            context: Context,
            connectionSource: ConnectionSource,
            database: SQLiteDatabase,
            version: Int
        ): UserDatabaseChange =
            when (version) {
                2 -> AccountInfoChange(
                    context = context,
                    database = database,
                    connectionSource = connectionSource
                )
                4 -> SdkSimSubscriptionChange(
                    connectionSource = connectionSource,
                    database = database
                )
                5 -> SdkSimCoverageChange(
                    connectionSource = connectionSource,
                    database = database
                )
                6 -> TemporalIdTableChange(connectionSource = connectionSource)
                7 -> MigrateToV4(
                    connectionSource = connectionSource,
                    database = database
                )
                else -> NoOpChange(connectionSource = connectionSource)
            }
    }

    /**
     * Uses createTableIfNotExists, so calling it for a table that already exists changes nothing.
     * A SQLException is logged under the DATABASE tag and not rethrown, so the calling step
     * continues.
     */
    fun <T> createTable(clazz: Class<T>) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, clazz)
        } catch (e: SQLException) {
            Logger.tag("DATABASE").error(e, "Can't create table ${clazz.simpleName}")
        }
    }

    /**
     * Selects with LIMIT 0 so the cursor exposes the table's column names without reading any
     * rows. Any exception, such as a missing table, makes the result false. The cursor is closed
     * in finally on every path.
     */
    fun <T> SQLiteDatabase.hasColumn(clazz: Class<T>, field: String): Boolean {
        var cursor: Cursor? = null
        return try {
            cursor =
                rawQuery("SELECT * FROM `${TableNames.getTableName(clazz = clazz)}` LIMIT 0", null)
            cursor != null && cursor.getColumnIndex(field) != -1
        } catch (e: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Shorthand for createDao with the ID type fixed to Any; the DAO comes from DaoManager for the
     * shared ConnectionSource.
     */
    @Throws(SQLException::class)
    fun <T> getBaseDao(clazz: Class<T>): BaseDaoImpl<T, Any> =
        createDao<BaseDaoImpl<T, Any>, T, Any>(clazz = clazz)

    @Throws(SQLException::class)
    fun <DAO : Dao<T, ID>, T, ID> createDao(clazz: Class<T>): DAO =
        DaoManager.createDao<DAO, T>(connectionSource, clazz)

    /**
     * Base for steps that only add columns to an existing table; addColumn needs the raw
     * SQLiteDatabase to check for columns.
     */
    abstract class AddColumnChange(
        connectionSource: ConnectionSource,
        private val database: SQLiteDatabase
    ) : UserDatabaseChange(connectionSource) {
        // Checks hasColumn first, so running the step again on a table that already has the column
        // issues no ALTER TABLE. For example, field "subscription_id", type INTEGER and default
        // "-1" give "ADD COLUMN subscription_id INTEGER DEFAULT -1".
        private fun <T> addColumn(clazz: Class<T>, field: String, type: String, defaultValue: String) {
            with(database) {
                if (!hasColumn(clazz = clazz, field = field)) {
                    getBaseDao(clazz = clazz)
                        .executeRawNoArgs("ALTER TABLE " +
                                "${TableNames.getTableName(clazz = clazz)} " +
                                "ADD COLUMN $field $type ${defaultClause(defaultValue)}")
                }
            }
        }

        // The Int default is turned into SQL text with toString, so -1 becomes "-1".
        fun <T> addIntegerColumn(clazz: Class<T>, field: String, defaultValue: Int?) =
            addColumn(clazz = clazz, field = field, type = "INTEGER", defaultValue = defaultValue.toString())

        // Returns an empty clause only when given null; otherwise it prefixes the value with
        // DEFAULT.
        private fun defaultClause(defaultValue: String?): String = defaultValue?.let {
            "DEFAULT $it"
        } ?: ""
    }

    /**
     * Returned by get for versions that need no schema work.
     */
    class NoOpChange(connectionSource: ConnectionSource) : UserDatabaseChange(connectionSource) {
        override fun migrate() {
            // Does not need to do anything to migrate
        }
    }

    /**
     * Version 2 step: creates the SDK SIM table and links any stored account to the first SIM
     * reported by the SIM repository.
     */
    class AccountInfoChange constructor(
        private val context: Context,
        private val database: SQLiteDatabase,
        connectionSource: ConnectionSource
    ) : UserDatabaseChange(connectionSource) {

        /**
         * The SIM table is created before reading the account so that attachAccountToSim has a
         * table to write into.
         */
        override fun migrate() {
            createTable(SdkSimEntity::class.java)
            readAccountInfo(database)?.let {
                attachAccountToSim(it)
            } ?: run {
                Logger.info("AccountInfo not available")
            }
        }

        /**
         * Reads only the first row of account_info and maps its id, relation line plan id and
         * creation timestamp into an AccountInfoEntity. Any exception, including a missing table
         * or column, is logged and yields null.
         */
        private fun readAccountInfo(database: SQLiteDatabase): AccountInfoEntity? {
            var cursor: Cursor? = null
            val accountInfo: AccountInfoEntity? = try {
                cursor = database.rawQuery("SELECT * FROM `account_info` LIMIT 1", null)
                cursor?.let {
                    it.moveToFirst()
                    val weplanAccountId =
                        it.getInt(it.getColumnIndex("id_weplan_account"))
                    val relationLinePlanId =
                        it.getInt(it.getColumnIndex("id_relation_line_plan"))
                    val creationTimestamp =
                        it.getLong(it.getColumnIndex("creation_timestamp"))

                    // Applies the entity's invoke operator with the creation date, then stores the
                    // integer ids through an AccountExtraData adapter, which exposes them as
                    // strings.
                    AccountInfoEntity().apply {
                        this(WeplanDate(creationTimestamp))
                        updateExtra(
                            AccountExtraData(
                                creationTimestamp = creationTimestamp,
                                accountId = weplanAccountId,
                                rlpId = relationLinePlanId
                            )
                        )
                    }
                } ?: run {
                    // Returns null, so a null cursor leads migrate() to log that AccountInfo is
                    // not available.
                    logMissingCursor()
                }
            } catch (e: Exception) {
                Logger.error(e, "Error trying to get current Account info from sdk database")
                null
            } finally {
                cursor?.close()
            }

            return accountInfo
        }

        /**
         * The repository is built with the entity wrapped as a WeplanAccount. Only the first SIM
         * in getSims() receives the account; with an empty list it logs and returns without
         * writing.
         */
        private fun attachAccountToSim(accountInfo: AccountInfoEntity) {
            Logger.info("AccountInfo available")
            SimRepositories.get(context, AccountInfoSource(accountInfo)).let {
                val phoneSim = it.getSims().firstOrNull()

                if (phoneSim == null) {
                    Logger.info("No phone sim list available")
                    return
                }

                // The account is wrapped so that its relation line plan id is not carried into the
                // created SIM record.
                it.create(phoneSim, AccountWithoutRelationLinePlan(accountInfo))
            }
        }

        /**
         * Declared as Nothing? so that the run block in readAccountInfo has an AccountInfoEntity?
         * type.
         */
        private fun logMissingCursor(): Nothing? {
            Logger.info("No cursor available")
            return null
        }

        /**
         * Delegates every WeplanAccount member to the wrapped account, but always reports an empty
         * relationLinePlanId.
         */
        class AccountWithoutRelationLinePlan(
            private val basicSdkAccount: WeplanAccount
        ) : WeplanAccount by basicSdkAccount, AccountExtra {
            override val relationLinePlanId: String
                get() = ""
        }
    }

    /**
     * Version 4 step: adds an INTEGER subscription_id column with default -1 to the SDK SIM table
     * if the column is absent.
     */
    class SdkSimSubscriptionChange(connectionSource: ConnectionSource, database: SQLiteDatabase) :
        AddColumnChange(connectionSource, database) {
        override fun migrate() {
            addIntegerColumn(
                clazz = SdkSimEntity::class.java,
                field = "subscription_id",
                defaultValue = -1
            )
        }
    }

    /**
     * Version 7 step: rebuilds the account and SDK SIM tables from their current schema
     * definitions, copies the old rows over, then drops the user_info and access_token tables.
     */
    class MigrateToV4(
        private val connectionSource: ConnectionSource,
        private val database: SQLiteDatabase
    ) :
        UserDatabaseChange(connectionSource) {
        /**
         * The two table rebuilds run first, in this order. The drops pass ignoreErrors = true and
         * also catch any exception, so a missing table never stops the step.
         */
        override fun migrate() {
            migrateAccountInfoTable(database)
            migrateSdkSimTable(database)

            try {
                TableUtils.dropTable<UserInfo, Any>(connectionSource, UserInfo::class.java, true)
            } catch (e: Exception) {
            }

            try {
                TableUtils.dropTable<AccessToken, Any>(connectionSource, AccessToken::class.java, true)
            } catch (e: Exception) {
            }
        }

        /**
         * Follows a fixed order: rename the live table to "<name>_old", create the table anew,
         * copy the rows, then drop the old table. The rename has to come first, because
         * createTableIfNotExists would leave a same-named table untouched. If the rename fails, it
         * is logged, and the copy and drop then fail and are logged as well.
         */
        private fun migrateAccountInfoTable(database: SQLiteDatabase) {
            val accountTableName = TableNames.getTableName(AccountInfoEntity::class.java)
            val oldTableName = getOldTableName(AccountInfoEntity::class.java)

            try {
                database.execSQL("ALTER TABLE $accountTableName RENAME TO $oldTableName")
            } catch (e: Exception) {
                Logger.tag("DATABASE").error(e, "Error renaming Table $accountTableName to $oldTableName")
            }

            Logger.tag("DATABASE").info("Create new $accountTableName")
            createTable(AccountInfoEntity::class.java)

            val dao = getBaseDao(AccountInfoEntity::class.java)
            // Runs the reads, inserts and drop as one ORMLite batch. Each row's insert error is
            // caught, so one bad row is skipped without aborting the rest. The lambda returns null
            // because callBatchTasks expects a Callable result.
            dao.callBatchTasks {
                val oldAccountList = readOldAccounts(oldTableName)
                oldAccountList.onEach {
                    try {
                        dao.createOrUpdate(it)
                    } catch (e: Exception) {
                        Logger.tag("DATABASE").error(e, "Error inserting element in $accountTableName")
                    }
                }

                try {
                    database.execSQL("DROP TABLE $oldTableName")
                } catch (e: Exception) {
                    Logger.tag("DATABASE").error(e, "Error dropping $oldTableName")
                }
                null
            }
        }

        /**
         * Same rename, create, copy and drop sequence as the account table, applied to the SDK SIM
         * table.
         */
        private fun migrateSdkSimTable(database: SQLiteDatabase) {
            val simSubscriptionTableName = TableNames.getTableName(SdkSimEntity::class.java)
            val oldTableName = getOldTableName(SdkSimEntity::class.java)

            try {
                database.execSQL("ALTER TABLE $simSubscriptionTableName RENAME TO $oldTableName")
            } catch (e: Exception) {
                Logger.tag("DATABASE").error(e, "Error renaming Table $simSubscriptionTableName to $oldTableName")
            }

            Logger.tag("DATABASE").info("Create new $simSubscriptionTableName")
            createTable(SdkSimEntity::class.java)

            val dao = getBaseDao(SdkSimEntity::class.java)
            dao.callBatchTasks {
                val oldSdkSimList = readOldSdkSims(oldTableName)
                oldSdkSimList.onEach {
                    try {
                        // Each SdkSimInfo read from the old table is turned into a new entity
                        // through SdkSimEntity's invoke operator before createOrUpdate.
                        dao.createOrUpdate(SdkSimEntity().invoke(it))
                    } catch (e: Exception) {
                        Logger.tag("DATABASE").error(e, "Error inserting element in $simSubscriptionTableName")
                    }
                }

                try {
                    database.execSQL("DROP TABLE $oldTableName")
                } catch (e: Exception) {
                    Logger.tag("DATABASE").error(e, "Error dropping $oldTableName")
                }
                null
            }
        }

        /**
         * For example, a table named "sdk_sim" is moved aside as "sdk_sim_old".
         */
        private fun <T> getOldTableName(clazz: Class<T>): String {
            return TableNames.getTableName(clazz) + "_old"
        }

        /**
         * Keeps only the account id, read as a string, and the creation timestamp from each old
         * row; other columns are not carried over. A row that throws while being read is left out
         * of the list.
         */
        private fun readOldAccounts(tableName: String): List<AccountInfoEntity> {
            var cursor: Cursor? = null
            val list = arrayListOf<AccountInfoEntity>()
            try {
                cursor = database.rawQuery("SELECT * FROM `$tableName`", null)
                cursor?.let {
                    if (it.moveToFirst()) {
                        // The loop condition checks isLast before moveToNext, so the cursor never
                        // steps past the last row. A single-row table runs the body exactly once.
                        do {
                            try {
                                val weplanAccountId =
                                    it.getString(it.getColumnIndex("id_weplan_account"))
                                val creationTimestamp =
                                    it.getLong(it.getColumnIndex("creation_timestamp"))

                                // Fills the new entity through update with a BasicAccountInfo
                                // built from the two columns that were read.
                                AccountInfoEntity().apply {
                                    update(BasicAccountInfo(creationTimestamp, weplanAccountId))
                                }.run {
                                    list.add(this)
                                }
                            } catch (e: Exception) {
                            }
                        } while (it.isLast.not() && it.moveToNext())
                    }
                }
            } catch (e: Exception) {
                Logger.tag("DATABASE").error(e, "Error getting old Account data")
            } finally {
                cursor?.close()
            }

            return list
        }

        /**
         * Reads every row of the old SIM table. Rows that throw, for example because a column is
         * missing from an older schema, are skipped, and a failing query gives an empty list.
         */
        private fun readOldSdkSims(tableName: String): List<SdkSim> {
            var cursor: Cursor? = null
            val list = arrayListOf<SdkSim>()
            try {
                cursor = database.rawQuery("SELECT * FROM `$tableName`", null)
                cursor?.let {
                    if (it.moveToFirst()) {
                        do {
                            try {
                                list.add(it.toSdkSimInfo())
                            } catch (e: Exception) {
                            }
                        } while (it.isLast.not() && it.moveToNext())
                    }
                }
            } catch (e: Exception) {
                Logger.tag("DATABASE").error(e, "Error getting old SdkSim data")
            } finally {
                cursor?.close()
            }

            return list
        }

        /**
         * Reads the current row by column name into an SdkSimInfo. Coverage stays as raw integers
         * here and is converted only when it is read.
         */
        private fun Cursor.toSdkSimInfo(): SdkSim {
            val weplanAccountId =
                getString(getColumnIndex("id_weplan_account"))
            val creationTimestamp =
                getLong(getColumnIndex("creation_timestamp"))
            val relationLinePlanId =
                getString(getColumnIndex("id_relation_line_plan"))
            val subscriptionId =
                getInt(getColumnIndex("subscription_id"))
            val countryIso =
                getString(getColumnIndex("country_iso"))
            val mcc =
                getInt(getColumnIndex("mcc"))
            val mnc =
                getInt(getColumnIndex("mnc"))
            val carrierName =
                getString(getColumnIndex("carrier_name"))
            val displayName =
                getString(getColumnIndex("display_name"))
            val networkCoverage =
                getInt(getColumnIndex("network_coverage"))
            val cellCoverage =
                getInt(getColumnIndex("cell_coverage"))

            return SdkSimInfo(
                mcc = mcc,
                mnc = mnc,
                carrierName = carrierName,
                displayName = displayName,
                countryIso = countryIso,
                subscriptionId = subscriptionId,
                creationTimestamp = creationTimestamp,
                weplanAccountId = weplanAccountId,
                relationLinePlanId = relationLinePlanId,
                networkCoverageValue = networkCoverage,
                cellCoverageValue = cellCoverage
            )
        }

        /**
         * Declared only so that dropTable can resolve the table name; the generated _id column
         * comes from BaseIdEntity.
         */
        @DatabaseTable(tableName = "user_info")
        class UserInfo : BaseIdEntity()

        @DatabaseTable(tableName = "access_token")
        class AccessToken : BaseIdEntity()


        /**
         * Read-only SdkSim built from one old table row. The creation date and both coverage
         * values are computed again from the stored numbers on every access, using WeplanDate and
         * Coverage.fromValue.
         */
        class SdkSimInfo(override val mcc: Int,
                         override val mnc: Int,
                         override val carrierName: String,
                         override val displayName: String,
                         override val countryIso: String,
                         override val subscriptionId: Int,
                         private val creationTimestamp: Long,
                         override val weplanAccountId: String,
                         override val relationLinePlanId: String,
                         private val networkCoverageValue: Int,
                         private val cellCoverageValue: Int): SdkSim {
            override val creationDate: WeplanDate
                get() = WeplanDate(creationTimestamp)
            override val networkCoverage: Coverage
                get() = Coverage.fromValue(networkCoverageValue)
            override val cellCoverage: Coverage
                get() = Coverage.fromValue(cellCoverageValue)

        }

        /**
         * Minimal WeplanAccount made of an account id and a creation date, used to fill migrated
         * account entities.
         */
        class BasicAccountInfo(private val creationTimestamp: Long, override val weplanAccountId: String): WeplanAccount {
            override val creationDate: WeplanDate
                get() = WeplanDate(creationTimestamp)

        }
    }

    /**
     * Version 5 step: adds network_coverage and cell_coverage INTEGER columns, both defaulting to
     * the value of COVERAGE_UNKNOWN.
     */
    class SdkSimCoverageChange(connectionSource: ConnectionSource, database: SQLiteDatabase) :
        AddColumnChange(connectionSource, database) {
        override fun migrate() {
            addIntegerColumn(
                clazz = SdkSimEntity::class.java,
                field = "network_coverage",
                defaultValue = Coverage.COVERAGE_UNKNOWN.value
            )
            // Each column is checked on its own, so if only one of them exists, the other is still
            // added.
            addIntegerColumn(
                clazz = SdkSimEntity::class.java,
                field = "cell_coverage",
                defaultValue = Coverage.COVERAGE_UNKNOWN.value
            )
        }
    }

    /**
     * Version 6 step: creates the temporal id table if it does not exist; it touches no existing
     * data.
     */
    class TemporalIdTableChange(connectionSource: ConnectionSource) : UserDatabaseChange(connectionSource) {
        override fun migrate() {
            createTable(TemporalIdEntity::class.java)
        }
    }

    /**
     * Writes account info outside of migrations, through the DAO of UserDatabaseHelper instead of
     * a step's ConnectionSource.
     */
    class AccountInfoWriter(private val context: Context) {
        /**
         * The integer ids are stored as strings through AccountWriterExtra; for example, account
         * 42 with plan 7 becomes "42" and "7". createOrUpdate either inserts the entity or updates
         * the existing one.
         */
        fun saveAccountInfo(creation: WeplanDate, weplanAccountId: Int, rlpId: Int) {
            val accountExtra = AccountWriterExtra(creation, weplanAccountId, rlpId)
            val accountInfoEntity = AccountInfoEntity().apply {
                this(creation)
                updateExtra(accountExtra)
            }
            // This DAO wraps SQLExceptions in runtime exceptions, so a failed write throws to the
            // caller instead of being logged.
            val dao = UserDatabaseHelper.get(context).getRuntimeExceptionDao(AccountInfoEntity::class.java)
            dao.createOrUpdate(accountInfoEntity)
        }

    }

    /**
     * Gives subclasses a generated integer id in column "_id". allowGeneratedIdInsert lets a row
     * be inserted with an explicit id.
     */
    abstract class BaseIdEntity {
        @DatabaseField(generatedId = true, columnName = "_id", allowGeneratedIdInsert = true)
        private var id: Int = 0
    }

    /**
     * Like AccountExtraData, but takes a ready WeplanDate instead of a timestamp.
     */
    private class AccountWriterExtra(private val creation: WeplanDate, private val accountId: Int, private val rlpId: Int): AccountExtra {
        override val creationDate: WeplanDate
            get() = creation
        override val weplanAccountId: String
            get() = accountId.toString()
        override val relationLinePlanId: String
            get() = rlpId.toString()
    }

    /**
     * Used by readAccountInfo: it exposes the integer ids read from account_info as strings and
     * builds the creation date from the stored timestamp on each access.
     */
    private class AccountExtraData(private val creationTimestamp: Long, private val accountId: Int, private val rlpId: Int): AccountExtra {
        override val creationDate: WeplanDate
            get() = WeplanDate(creationTimestamp)
        override val weplanAccountId: String
            get() = accountId.toString()
        override val relationLinePlanId: String
            get() = rlpId.toString()
    }

    /**
     * Exposes only the entity's WeplanAccount members, delegated unchanged, for handing to
     * SimRepositories.get.
     */
    private class AccountInfoSource(private val accountInfo: AccountInfoEntity): WeplanAccount by accountInfo

}
