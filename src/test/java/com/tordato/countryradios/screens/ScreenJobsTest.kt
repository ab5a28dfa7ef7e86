package com.tordato.countryradios.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.CrNavGraphMainDirections
import com.tordato.countryradios.R
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.ShadowFusedLocation
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.nearme.NearMeFragment
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.player.SlidingPlayerActivity
import com.tordato.countryradios.screens.rater.RaterActivity
import com.tordato.countryradios.screens.reorderfavorites.ReorderFavoritesAdapter
import java.io.File
import java.lang.reflect.Proxy
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each job from the app's start, as a user reaches it: the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CountryRadiosApplication::class, shadows = [ShadowFirebaseCrashlytics::class], instrumentedPackages = ["com.google.firebase.crashlytics"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenJobsTest {
    private fun driver(name: String) = AppDriver(File("target/screen-jobs/$name"), log = {})
    private fun favoriteIds() = UserContentRepository().getFavorites().map { it.selectable.objectId }

    @Test
    fun stationsAndSettingsTabsShowTheirContent() {
        val app = driver("tabs")
        app.start()
        app.step("tap:Stations")
        app.step("wait:2")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Norte", "Norte Pop")))
        app.step("tap:Settings")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("General", "Default country")))
    }

    @Test
    fun supportRowOpensAnEmailToSupportWithTheAppsVersion() {
        val printed = mutableListOf<String>()
        val app = AppDriver(File("target/screen-jobs/support"), log = { printed += it })
        app.start()
        app.step("tap:Continue")
        app.step("tap:Settings")
        while ("Support" !in app.texts()) app.step("scroll:down")
        app.step("tap:Support")
        app.step("tap:Contact support")
        val mail = printed.last { it.trim().startsWith("opens ") }.trim()
        assertTrue(mail, mail.startsWith("opens android.intent.action.SEND, to support@mailbox.example, subject \"Country Radios Help\""))
        assertTrue(mail, "Version: ${MyApplication.getInstance().versionName}" in mail)
    }

    @Test
    fun searchGivesTheServersStations() {
        val app = driver("search")
        app.start()
        app.step("tap:et_search")
        app.step("type:rock")
        app.step("wait:3")
        assertEquals(R.id.searchFragment, (app.current as MainActivity).findNavController(R.id.nav_host_fragment).currentDestination?.id)
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("rock", "Porto Rock FM")))
    }

    @Test
    fun reorderingFavouritesDeletesAndSavesTheNewOrder() {
        val app = driver("reorder")
        val main = app.start()
        val session = MyApplication.getInstance().daoSession
        val repository = UserContentRepository()
        listOf(1001L, 1002L, 1003L).forEach { repository.setIsFavorite(Radio.get(session, it)!!, true) }
        // The reorder screen as Edit above the favourites opens it: the first row deleted, the last one dragged
        // by its handle above the other, then saved.
        main.findNavController(R.id.nav_host_fragment).navigate(CrNavGraphMainDirections.actionGlobalToReorderFavorites())
        app.step("wait:1")
        app.step("tap:Delete")
        app.step("drag:Norte Pop:Lisboa News Radio")
        // the screen made again (as after a rotation) keeps the order and deletion not saved yet
        main.recreate()
        app.step("wait:1")
        app.step("tap:Save")
        app.waitUntil { favoriteIds() == listOf(1003L, 1002L) }
        assertEquals(listOf(1003L, 1002L), favoriteIds())
    }

    @Test
    fun raterAsksTwiceThenClosesWithoutAStoreApp() {
        driver("rater").start()
        val rater = Robolectric.buildActivity(RaterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Are you enjoying the app?", rater.findViewById<android.widget.TextView>(R.id.tv_rater_question).text.toString())
        rater.findViewById<View>(R.id.tv_rater_yes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Would you like to rate us in the store?", rater.findViewById<android.widget.TextView>(R.id.tv_rater_question).text.toString())
        rater.findViewById<View>(R.id.tv_rater_yes).performClick()
        // No app here opens the store link, so nothing is started and the rater is not marked used.
        assertEquals(null, shadowOf(rater).nextStartedActivity)
        assertTrue(rater.isFinishing)
        assertTrue(!MyApplication.getInstance().appUsageTrackerModule.wasRaterUsedBefore())
    }

    @Test
    @Config(shadows = [ShadowFusedLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun nearMeListsTheStationsClosestToTheDevicesLocation() {
        val app = driver("near-me")
        val main = app.start()
        app.step("location:38.72,-9.14")
        app.step("tap:Near Me")
        app.step("allow")

        fun fragments(fm: FragmentManager): List<Any> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        val nearMe = fragments(main.supportFragmentManager).filterIsInstance<NearMeFragment>().single()
        val adapter = nearMe.requireView().findViewById<RecyclerView>(R.id.rv_list).adapter as HomeTabItemAdapter
        assertTrue(app.waitUntil { adapter.getItems().firstOrNull()?.title == "Lisboa News Radio" })
    }

    @Test
    fun adaptersReportEveryChangeOfTheirRowCount() {
        // RecyclerView counts the rows from the adapter's notifications; a count they don't add up to shows stale rows or throws.
        class Rows(val adapter: RecyclerView.Adapter<*>) : RecyclerView.AdapterDataObserver() {
            var count = adapter.itemCount.also { adapter.registerAdapterDataObserver(this) }
            override fun onChanged() { count = adapter.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { count += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { count -= itemCount }
        }
        val context = ApplicationProvider.getApplicationContext<Application>()
        fun selectable() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UserSelectable::class.java)) { proxy, m, args ->
            when (m.name) { "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args?.get(0); else -> null }
        } as UserSelectable

        val reorder = ReorderFavoritesAdapter(context, object : ReorderFavoritesAdapter.UserActions {
            override fun onDelete(objectId: Long, position: Int) {}
            override fun onDragStart(holder: ReorderFavoritesAdapter.ViewHolder) {}
        })
        val reorderRows = Rows(reorder)
        reorder.items = List(3) { UserSelectedEntity(selectable(), it.toLong(), it, UserSelectedEntity.UserType.FAVORITE) }
        reorder.items = reorder.items.take(1)
        assertEquals(reorder.itemCount, reorderRows.count)

        // native ads allowed after the list was set come in with the next change of list format
        val search = PlayableAdapters.bindSearchAdapter(context, RecyclerView(context))
        val searchRows = Rows(search)
        val couldShowNativeAds = AdManager.getCanShowNativeAds()
        AdManager.mutableCanShowNativeAds.set(false)
        search.setItems(context, List(30) { selectable() })
        AdManager.mutableCanShowNativeAds.set(true)
        search.isGridModeEnabled = true
        search.refreshLayoutForNativeAds(context)
        AdManager.mutableCanShowNativeAds.set(couldShowNativeAds)
        assertEquals(search.itemCount, searchRows.count)
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
