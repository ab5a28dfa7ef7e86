package com.zalrobex.sdk.core.database.sdk

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.OrmLitePingDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.SqlCellIdentityDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.SqlPreferenceDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.SqliteWifiProviderDataSource
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellIdentitySource
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.DatabaseProvider
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.NetworkPingInfoSyncable
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.SdkSubscription
import com.zalrobex.weplansdk.WifiProviderData
import com.zalrobex.weplansdk.WifiProviderRepositoryFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SDK's data database: its changes, its data sources and the wifi provider repository over it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkDatabaseTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The helper keeps the first application's database; each test has a new application. */
    @Before
    fun forgetEarlierDatabase() {
        SdkDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun SQLiteDatabase.columns(table: String): List<String> =
        rawQuery("SELECT * FROM `$table` LIMIT 0", null).use { it.columnNames.toList() }

    private fun SQLiteDatabase.tables(): List<String> =
        rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    private fun provider(bssid: String, ip: String, name: String, expires: Long) = object : WifiProviderData {
        override val wifiBssid = bssid
        override val privateIp = ip
        override val providerName = name
        override val providerAsn = "AS64500"
        override val rangeStart = "192.0.2.0"
        override val rangeEnd = "192.0.2.255"
        override val expireDate = WeplanDate(expires)
    }

    private val future = System.currentTimeMillis() + 60_000L

    @Test
    fun newDatabaseRunsEveryChangeFromTheFirstVersion() {
        val db = DatabaseProvider.getDatabase(app).writableDatabase

        assertEquals(SdkDatabaseHelper.DATABASE_VERSION, db.version)
        assertTrue(db.tables().containsAll(listOf("preference", "cell_identity", "wifi_provider", "battery_status", "cell_data",
            "app_usage", "app_cell_traffic", "ping", "phone_call", "global_throughput", "scan_wifi_snapshot", "location_group",
            "indoor", "network_devices", "location_cell", "video", "web", "speedtest")))
        // Version 8 moved the account out of this database.
        assertFalse("account_info" in db.tables())
        assertTrue(db.columns("wifi_provider").containsAll(listOf("wifi_bssid", "range_start", "private_ip", "asn")))
    }

    @Test
    fun upgradeAddsMissingColumnsWithTheirDefaults() {
        DatabaseProvider.getDatabase(app).apply { writableDatabase }.close()
        // wifi_provider as it stood at version 59, before private_ip (60) and asn (72), with one row.
        SQLiteDatabase.openDatabase(app.getDatabasePath(SdkDatabaseHelper.DATABASE_NAME).path, null, 0).use { db ->
            db.execSQL("DROP TABLE wifi_provider")
            db.execSQL("CREATE TABLE wifi_provider (_id INTEGER PRIMARY KEY AUTOINCREMENT, wifi_bssid TEXT, provider_name TEXT, range_start TEXT, range_end TEXT, expires_at INTEGER)")
            db.execSQL("INSERT INTO wifi_provider (wifi_bssid, provider_name, expires_at) VALUES (?, ?, ?)", arrayOf<Any>("aa:bb:cc:dd:ee:ff", "Old ISP", future))
            db.version = 59
        }
        forgetEarlierDatabase()

        DatabaseProvider.getDatabase(app).writableDatabase.rawQuery("SELECT private_ip, asn FROM wifi_provider", null).use {
            assertTrue(it.moveToFirst())
            assertTrue(it.isNull(0))
            assertEquals("", it.getString(1))
        }
        assertEquals("Old ISP", SqliteWifiProviderDataSource(app).getByBssid("aa:bb:cc:dd:ee:ff")?.providerName)
    }

    @Test
    fun version8MovesTheAccountOutOfTheDatabase() {
        DatabaseProvider.getDatabase(app).apply { writableDatabase }.close()
        // The account tables as version 7 held them, with one account.
        SQLiteDatabase.openDatabase(app.getDatabasePath(SdkDatabaseHelper.DATABASE_NAME).path, null, 0).use { db ->
            db.execSQL("CREATE TABLE account_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, creation_timestamp INTEGER, " +
                "id_weplan_account INTEGER, id_relation_line_plan INTEGER, id_relation_weplan_device INTEGER, opt_in INTEGER)")
            db.execSQL("INSERT INTO account_info (username, password, creation_timestamp, id_weplan_account, opt_in) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("client", "secret", 1000L, 42, 0))
            db.execSQL("CREATE TABLE access_token (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT)")
            db.version = 7
        }
        forgetEarlierDatabase()

        val db = DatabaseProvider.getDatabase(app).writableDatabase
        assertFalse("account_info" in db.tables())
        assertFalse("access_token" in db.tables())
        val account = AppHostChecker.get(app).getSdkAccountRepository().getSdkAccount()!!
        assertEquals(listOf("client", "secret"), listOf(account.username, account.password))
        assertFalse("the user's refusal moves with the account", account.isOptIn())
    }

    @Test
    fun rebuiltTablesKeepTheirRows() {
        DatabaseProvider.getDatabase(app).apply { writableDatabase }.close()
        // A ping row as version 50 held it; change 51 rebuilds the ping table from the entity.
        SQLiteDatabase.openDatabase(app.getDatabasePath(SdkDatabaseHelper.DATABASE_NAME).path, null, 0).use { db ->
            db.execSQL("INSERT INTO ping (url, timestamp, subscription_id, sdk_version, sdk_version_name) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("example.test", 1000L, 3, 300, "3.0.0"))
            db.version = 50
        }
        forgetEarlierDatabase()

        val db = DatabaseProvider.getDatabase(app).writableDatabase
        assertFalse("ping_old" in db.tables())
        db.rawQuery("SELECT url, timestamp, subscription_id, sdk_version, sdk_version_name FROM ping", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("example.test", it.getString(0))
            assertEquals(1000L, it.getLong(1))
            assertEquals(3, it.getInt(2))
            assertEquals(300, it.getInt(3))
            assertEquals("3.0.0", it.getString(4))
        }
    }

    private fun ping(host: String, millis: Long) = object : NetworkPingInfoSyncable {
        override val date = WeplanDate(millis)
        override val url = host
        override val packet = object : Ping.PingInfo.PingPacket {
            override val transmitted = 4
            override val received = 3
            override val loss = 25.0
            override val time = 40
        }
        override val rtt: Ping.PingInfo.PingSummary? = null
        override val jitter: Ping.PingInfo.PingJitter? = null
        override val records = emptyList<Ping.PingRecord>()
        override val trigger = SamplingTrigger.Unknown
        override val cellEnvironment = null
        override val location = null
        override val wifiData = null
        override val connection = ConnectionType.WIFI
        override val screenState = ScreenState.UNKNOWN
        override val mobility = MobilityStatus.STILL
        override val callStatus = CallStatus.Unknown
        override val isDataSubscription = true
        override val dataConnectivity = null
        override val deviceSnapshot = null
        override val serviceState = null
        override val processStatusInfo = null
    }

    @Test
    fun pingRunsAreSavedUnderTheirSubscriptionAndSentByTimeWindow() {
        val source = OrmLitePingDataSource(app)
        val subscription = object : SdkSubscription { override val subscriptionId = 2 }
        source.save(ping("first.test", 1_000L), subscription)
        source.save(ping("second.test", 2_000L), subscription)

        val last = source.getLast()!!
        assertEquals("second.test", last.url)
        assertEquals(3, last.packet.received)
        assertEquals(2, last.subscriptionId)
        assertEquals(MobilityStatus.STILL, last.mobility)
        assertEquals(ConnectionType.WIFI, last.connection)
        assertEquals(listOf("first.test"), source.getData(0L, 1_500L, 10L).map { it.url })

        source.deleteData(source.getData(0L, 1_500L, 10L))
        assertEquals(listOf("second.test"), source.getData(0L, 5_000L, 10L).map { it.url })
    }

    @Test
    fun preferencesKeepOneValuePerKey() {
        val prefs = SqlPreferenceDataSource(app)
        assertEquals(5L, prefs.getLongPreference("interval", 5L))

        prefs.saveLongPreference("interval", 15L)
        prefs.saveLongPreference("interval", 30L)
        prefs.saveBooleanPreference("enabled", true)

        assertEquals(30L, SqlPreferenceDataSource(app).getLongPreference("interval", 5L))
        assertTrue(prefs.getBooleanPreference("enabled", false))
        assertEquals(2L, prefs.getCount())
    }

    @Test
    fun cellIdentitiesAreReadNewestFirst() {
        val source = SqlCellIdentityDataSource(app)
        assertEquals(0L, source.getLastDate()?.millis)

        listOf(11L, 22L).forEach { id ->
            source.add(object : CellIdentity {
                override val source = CellIdentitySource.Unknown
                override val cellId = id
                override val operatorNameShort: String? = "Op"
                override val operatorNameLong: String? = null
                override val clazz: Class<*> = CellIdentity::class.java
            })
            Thread.sleep(2)
        }

        assertEquals(listOf(22L, 11L), source.getAll().map { it.cellId })
        assertEquals(source.getAll().first().date, source.getLastDate())
    }

    @Test
    fun wifiProviderSourceFindsNewestAndExpiresOnlyUnknownBssids() {
        val source = SqliteWifiProviderDataSource(app)
        val unknown = WifiProviderData.UNKNOWN_BSSID
        source.save(provider("aa:bb:cc:dd:ee:ff", "10.0.0.2", "First", 1L))
        source.save(provider("aa:bb:cc:dd:ee:ff", "10.0.0.2", "Second", 1L))
        source.save(provider(unknown, "10.0.0.3", "Hidden", 1L))

        assertEquals("Second", source.getByBssid("aa:bb:cc:dd:ee:ff")?.providerName)
        assertNull(source.getUnknownWifiProviderByIp("10.0.0.2"))
        assertEquals("Hidden", source.getUnknownWifiProviderByIp("10.0.0.3")?.providerName)

        source.deleteExpired()
        assertNull(source.getUnknownWifiProviderByIp("10.0.0.3"))
        assertEquals(2, source.getAll().size)
    }

    @Test
    fun wifiProviderRepositoryCachesWhatTheDatabaseHolds() {
        val repository = WifiProviderRepositoryFactory.createRepository(app)
        repository.save(provider("aa:bb:cc:dd:ee:ff", "10.0.0.2", "ISP", future))
        repository.save(provider(WifiProviderData.UNKNOWN_BSSID, "10.0.0.3", "Stale", 1L))

        // A new repository starts with an empty cache and reads the stored entry.
        val other = WifiProviderRepositoryFactory.createRepository(app)
        assertEquals("ISP", other.getByBssid("aa:bb:cc:dd:ee:ff")?.providerName)
        assertNull(other.getByBssid(WifiProviderData.UNKNOWN_BSSID))
        assertNull(other.getUnknownWifiProviderByIp("10.0.0.3"))

        // The cache answers on its own once the database is empty.
        SqliteWifiProviderDataSource(app).deleteAll()
        assertEquals("ISP", other.getByBssid("aa:bb:cc:dd:ee:ff")?.providerName)
        other.deleteAll()
        assertNull(other.getByBssid("aa:bb:cc:dd:ee:ff"))
    }
}
