/*
 * Covers the quabebex data collectors under Robolectric. collectNetworkRegistrationInfo reads
 * registration data from TelephonyManager's ServiceState. determineNetworkOverride and
 * getNetworkOverrideInfoIfPossible turn cell and registration data into an override name.
 * postSensorData sends a serialized SensorData to a local SensorDataServer found through a system
 * property. Further tests check the phone-state permission gate, LocationCollector's failure path
 * and how InstallationIdManager renews the id.
 */
package com.quabebex.client

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.AccessNetworkConstants
import android.telephony.DataSpecificRegistrationInfo as PlatformDataInfo
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.quabebex.client.datacollectors.LocationCollector
import com.quabebex.client.datacollectors.collectNetworkRegistrationInfo
import com.quabebex.client.datacollectors.determineNetworkOverride
import com.quabebex.client.models.CustomCellInfo
import com.quabebex.client.models.DataSpecificRegistrationInfo
import com.quabebex.client.models.LteDetails
import com.quabebex.client.models.NetworkRegistrationData
import com.quabebex.client.models.SensorData
import com.quabebex.client.utils.InstallationIdManager
import com.quabebex.client.utils.getNetworkOverrideInfoIfPossible
import com.quabebex.client.utils.postSensorData
import com.quabebex.client.utils.serializeSensorData
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.sensordata.SensorDataServer

/** The quabebex collectors read TelephonyManager's registration data, pick the network override, and Utilities posts the record. */
@RunWith(RobolectricTestRunner::class)
class QuabebexCollectorsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Only the registered flag and the last LteDetails argument, the bandwidth, vary between
     * cells; all other details are fixed.
     */
    private fun lte(registered: Boolean, bandwidth: Int?) =
        CustomCellInfo.Lte(registered, 1, LteDetails(30, 1, 1300, 5, 7, 3, 262, 1, -90, -10, bandwidth))

    /**
     * enDc fills two of the DataSpecificRegistrationInfo flags and ca the last one; every other
     * field is fixed.
     */
    private fun registration(enDc: Boolean, ca: Boolean) = NetworkRegistrationData(
        "2", "1", "13", listOf("2"), DataSpecificRegistrationInfo(16, false, enDc, enDc, 0, 0, ca), "NONE"
    )

    @Test
    fun registrationIsReadFromTheServiceStateAndPostedWithTheOverride() {
        // Without READ_PHONE_STATE the collectors return null, as
        // withoutPhoneStatePermissionNothingIsRead shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val state = ServiceState()
        // One packet-switched WWAN registration on LTE that offers data, with NR and EN-DC
        // available and 16 as the maximum number of data calls.
        state.addNetworkRegistrationInfo(
            NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
                .setAvailableServices(listOf(NetworkRegistrationInfo.SERVICE_TYPE_DATA))
                .setDataSpecificInfo(PlatformDataInfo.Builder(16).setNrAvailable(true).setEnDcAvailable(true).build())
                .build()
        )
        val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(telephony).setServiceState(state)

        val registration = collectNetworkRegistrationInfo(app)!!
        // Values come back as the platform's numbers in text form: NETWORK_TYPE_LTE is 13 and
        // SERVICE_TYPE_DATA is 2.
        assertEquals("13", registration.accessNetworkTechnology)
        assertEquals(listOf("2"), registration.availableServices)
        assertEquals(16, registration.dataSpecificInfo!!.maxDataCalls)
        assertTrue(registration.dataSpecificInfo!!.isEnDcAvailable)
        val cells = listOf(lte(true, 30000000))
        // A registered LTE cell at 30000000 together with EN-DC available gives NR_ADVANCED.
        val override = getNetworkOverrideInfoIfPossible(app, cells, registration)
        assertEquals("NR_ADVANCED", override)

        val server = SensorDataServer()
        server.start()
        // postSensorData finds the local server through this property, which is set before the
        // first post.
        System.setProperty("quabebex.sensor.url", server.url)
        try {
            val record = SensorData(null, "15", 35, "1.0", InstallationIdManager(app).getInstallationId(), "2026-12-14T03:00:00Z",
                52.5, 13.4, 5f, null, null, override, cells, registration)
            // The answer arrives through callbacks, so a one-slot array carries it out of the
            // lambda and a latch waits at most 5 s for it.
            val answer = arrayOfNulls<String>(1)
            val done = CountDownLatch(1)
            postSensorData(serializeSensorData(record), { answer[0] = it; done.countDown() }, { done.countDown() })
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertEquals("{\"stored\":1}", answer[0])
            // The server keeps every JSON body and request id it received. The override and the
            // cell list must arrive as sent, and each post carries a non-empty request id.
            val received = server.received.single()
            assertEquals("NR_ADVANCED", received.getString("NetworkOverride"))
            assertEquals("Lte", received.getJSONArray("CellInfos").getJSONObject(0).getString("type"))
            assertTrue(server.requestIds.single().isNotEmpty())

            val failure = arrayOfNulls<IOException>(1)
            val refused = CountDownLatch(1)
            // A body that is not JSON is refused; the failure callback gets an IOException whose
            // message contains the 400 status.
            postSensorData("not json", { refused.countDown() }, { failure[0] = it; refused.countDown() })
            assertTrue(refused.await(5, TimeUnit.SECONDS))
            assertTrue(failure[0]!!.message!!.contains("400"))
        } finally {
            // Stopped in finally, so the server also ends when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun networkOverrideRules() {
        // With no cells and no registration the answer is "OVERRIDE_NETWORK_TYPE_NONE", a
        // different string from the "NONE" below.
        assertEquals("OVERRIDE_NETWORK_TYPE_NONE", determineNetworkOverride(emptyList(), null))
        // Carrier aggregation without EN-DC gives LTE_CA.
        assertEquals("LTE_CA", determineNetworkOverride(listOf(lte(true, 30000000)), registration(enDc = false, ca = true)))
        // Compared with the first test, the registered cell now has 20000000 while the
        // unregistered one has 30000000, and the answer is NR_NSA: only the registered cell's
        // bandwidth counts.
        assertEquals("NR_NSA", determineNetworkOverride(listOf(lte(true, 20000000), lte(false, 30000000)), registration(enDc = true, ca = true)))
        // Without EN-DC and without aggregation the answer is "NONE".
        assertEquals("NONE", determineNetworkOverride(listOf(lte(true, 30000000)), registration(enDc = false, ca = false)))
    }

    @Test
    fun withoutPhoneStatePermissionNothingIsRead() {
        assertNull(collectNetworkRegistrationInfo(app))
        assertNull(getNetworkOverrideInfoIfPossible(app, listOf(lte(true, 30000000)), registration(enDc = true, ca = false)))
    }

    @Test
    fun locationCollectorReportsAMissingPermissionAsFailure() {
        val failures = mutableListOf<Exception>()
        // Without a location permission, both calls report a SecurityException through the failure
        // callback before returning, so the list is full right after them.
        LocationCollector(app).getCurrentLocation({}, { failures += it })
        LocationCollector(app).getLastKnownLocation({}, { failures += it })
        assertEquals(2, failures.size)
        assertTrue(failures.all { it is SecurityException })
    }

    @Test
    fun installationIdIsKeptWithinADayAndRenewedAfter() {
        val manager = InstallationIdManager(app)
        val id = manager.getInstallationId()
        // Within a day the same id comes back.
        assertEquals(id, manager.getInstallationId())
        // Moving the creation time back 86400000 ms (24 × 60 × 60 × 1000) makes the next call
        // issue a new id.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
            .putLong("installation_id_create_time", System.currentTimeMillis() - 86400000L).commit()
        assertNotEquals(id, manager.getInstallationId())
    }
}
