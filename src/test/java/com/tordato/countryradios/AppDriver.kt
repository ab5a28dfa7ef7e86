package com.tordato.countryradios

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.splash.SplashActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import server.catalog.CatalogServer
import server.stream.ToneStreamServer
import java.time.Duration

/**
 * Drives the app under Robolectric as a user would: the catalog and stream servers from stubs/ on this
 * machine, CountryRadiosApplication (Robolectric makes it from the manifest), the splash followed to
 * MainActivity, then steps: "tap:<view id or text>", "type:<text>", "back", "wait:<seconds>". After the
 * start and after each step it prints the texts on screen and writes a PNG of the screen.
 */
class AppDriver(private val outDir: File, private val log: (String) -> Unit = ::println) {
    private val activities = ArrayDeque<Activity>()
    private var shots = 0
    private var serviceStarts = 0

    val current: Activity get() = activities.last()

    /**
     * The splash launched (from the launcher, or with a link's or a push's [intent]) and followed until
     * MainActivity is shown (the servers run from startServers).
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        // A fresh process: the screens of an earlier test hear no more local broadcasts.
        ReflectionHelpers.getStaticField<LocalBroadcastManager?>(LocalBroadcastManager::class.java, "mInstance")?.let {
            ReflectionHelpers.getField<MutableMap<*, *>>(it, "mReceivers").clear()
            ReflectionHelpers.getField<MutableMap<*, *>>(it, "mActions").clear()
            ReflectionHelpers.getField<MutableList<*>>(it, "mPendingBroadcasts").clear()
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        moveStreamsToThisRunsServer()
        bindMediaService()
        activities.addLast(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get())
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        while (current !is MainActivity) {
            check(System.currentTimeMillis() < deadline) { "the splash did not open the main screen" }
            idle(100)
            followStartedActivities()
        }
        idle(3000)
        show("start")
        return current as MainActivity
    }

    /** The catalogue the app ships with names the stream server's usual port: its streams move to this run's server. */
    private fun moveStreamsToThisRunsServer() {
        val tones = streams ?: return
        val dao = MyApplication.getInstance().daoSession.gdaoStreamDao
        dao.loadAll().forEach {
            it.url = it.url.replace(CATALOG_MEDIA_HOST, tones.url("/"))
            dao.update(it)
        }
    }

        /** The screens' media browser connections reach the real playback service. */
    private fun bindMediaService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(MediaService2::class.java).create().get()
        ShadowSessionMediaController.session = ReflectionHelpers.getField(service, "session")
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(ComponentName(app, MediaService2::class.java))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    /** Runs one step, then shows the screen. */
    fun step(step: String) {
        val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "tap" -> {
                val view = requireNotNull(findView(arg)) { "no view \"$arg\" on screen" }
                clickable(view).performClick()
            }
            "type" -> {
                val field = (current.currentFocus as? EditText) ?: views().filterIsInstance<EditText>().first()
                field.requestFocus()
                field.append(arg)
            }
            "back" -> (current as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: current.onBackPressed()
            "wait" -> idle((arg.toDouble() * 1000).toLong())
            else -> throw IllegalArgumentException("unknown step \"$step\" (tap:, type:, back, wait:)")
        }
        idle(500)
        followStartedActivities()
        show(step)
    }

    /** A link or a push opened while the app runs: the main screen (singleTask) gets it as a new intent. */
    fun open(intent: Intent) {
        val main = activities.last { it is MainActivity }
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        idle(500)
        followStartedActivities()
        show("open ${intent.data ?: intent.extras?.keySet()}")
    }

    /** Lets the app run until [condition] holds or [seconds] have passed; tells whether it held. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            idle(100)
            followStartedActivities()
        }
        return condition()
    }

    /** The texts of the visible views of the current screen. */
    fun texts(): List<String> = textsOf(current)

    private fun show(label: String) {
        val texts = texts()
        val file = File(outDir, "%02d-%s.png".format(shots++, label.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
        screenshot(file)
        log("== $label: ${current.javaClass.simpleName} (${file.path})")
        texts.forEach { log("  $it") }
    }

    private fun screenshot(file: File) {
        val root = current.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun views(): List<View> = viewsOf(current)

    private fun findView(arg: String): View? {
        val all = views().filter { it.isShown }
        return all.firstOrNull { (it.id ushr 24) != 0 && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == arg }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.trim().equals(arg, ignoreCase = true) }
            ?: all.firstOrNull { it.contentDescription?.toString().equals(arg, ignoreCase = true) }
    }

    private fun clickable(view: View): View {
        var v: View? = view
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: view
    }

    /** Lets the main looper run while the app's background work goes on. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowSessionMediaController.dispatch()
            runStartedServices()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Services the app started are created and given their start command, as the system would. */
    private fun runStartedServices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = runCatching { Class.forName(intent.component!!.className) }.getOrNull() ?: continue
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(cls as Class<android.app.Service>, intent).create().startCommand(0, ++serviceStarts)
        }
    }

    /** Activities the current one started are created and shown; finished ones are left. */
    private fun followStartedActivities() {
        while (activities.size > 1 && current.isFinishing) activities.removeLast()
        val started = shadowOf(current).nextStartedActivity ?: return
        val component = started.component ?: return
        val cls = runCatching { Class.forName(component.className) }.getOrNull() ?: return
        @Suppress("UNCHECKED_CAST")
        val next = Robolectric.buildActivity(cls as Class<Activity>, started).setup().get()
        if (current.isFinishing) activities.removeLast()
        activities.addLast(next)
    }

    companion object {
        /** The stream server the catalog's media URLs name (catalog.json). */
        private const val CATALOG_MEDIA_HOST = "http://127.0.0.1:18090/"
        /** The catalog server of this run, with the uploads it received. */
        var catalog: CatalogServer? = null
            private set
        private var streams: ToneStreamServer? = null

        /**
         * Starts the catalog and stream servers and points the app at them. It must run before the
         * application is created (a test's @BeforeClass), since the app reads the addresses then.
         */
        fun startServers() {
            if (catalog != null) return
            val tones = ToneStreamServer(0).also { streams = it }
            // The catalog's media URLs name the stream server's usual port; this run's copy names its port.
            val data = File.createTempFile("catalog", ".json").apply { deleteOnExit() }
            data.writeText(File("stubs/server/catalog/catalog.json").readText().replace(CATALOG_MEDIA_HOST, tones.url("/")))
            catalog = CatalogServer(data, "local").also {
                it.start(0)
                System.setProperty("mytuner.api.url", it.url)
                System.setProperty("mytuner.metadata.url", it.url + "api/")
            }
        }

        fun textsOf(activity: Activity): List<String> = viewsOf(activity).filter { it is TextView && it.isShown }
            .map { (it as TextView).text?.toString().orEmpty().trim() }.filter { it.isNotEmpty() }

        private fun viewsOf(activity: Activity): List<View> {
            val out = ArrayList<View>()
            fun walk(v: View) {
                out += v
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(activity.window.decorView)
            return out
        }

        fun stopServers() {
            catalog?.stop()
            streams?.close()
            catalog = null
            streams = null
        }
        private const val START_TIMEOUT_MS = 60_000L
    }
}
