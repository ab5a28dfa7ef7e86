/*
 * Saves two temporal ids under rlp 7 and 8 through SqlTemporalIdDataSource. It reads the first
 * back by rlp with its id and creation millis, then deletes the rlp 8 rows and expects one row
 * left. Before each test, the database helper's singleton is cleared by reflection so the data
 * source works against this test's application.
 */
package com.zalrobex.sdk.core.repository.sqlite

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.datasource.SqlTemporalIdDataSource
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.TemporalIdInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SQL data sources store their records in the SDK's databases and read them back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SqlDataSourcesTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The helper keeps the first application's database; each test has a new application. */
    @Before
    fun forgetEarlierDatabase() {
        // The field is static, hence the null receiver; setting it to null drops the reference to
        // the helper made for an earlier application.
        UserDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Builds an anonymous TemporalIdInfo; creationDate wraps the epoch millis that
     * getCreationDate().millis is later compared with.
     */
    private fun temporalId(id: String, rlp: Int, millis: Long) = object : TemporalIdInfo {
        override val id = id
        override val rlpId = rlp
        override val creationDate = WeplanDate(millis)
    }

    @Test
    fun temporalIdsAreStoredByLinePlan() {
        val source = SqlTemporalIdDataSource(app)
        source.save(temporalId("01ARZ3NDEKTSV4RRFFQ69G5FAV", 7, 1_000L))
        source.save(temporalId("01BX5ZZKBKACTAV9WEVGEMMVRZ", 8, 2_000L))

        val stored = source.getAllByRlp(7).single()
        assertEquals("01ARZ3NDEKTSV4RRFFQ69G5FAV", stored.getId())
        assertEquals(1_000L, stored.getCreationDate().millis)
        assertEquals(2, source.getAll().size)

        // deleteData takes the records to remove, here the list just read for rlp 8, so the rlp 7
        // row stays and the count falls from 2 to 1.
        source.deleteData(source.getAllByRlp(8))
        assertTrue(source.getAllByRlp(8).isEmpty())
        assertEquals(1L, source.getCount())
    }
}
