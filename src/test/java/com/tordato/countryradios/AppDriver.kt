/*
 * Runs the app under Robolectric from a script of step strings. start needs startServers to have
 * run before the application was created; it launches the splash and polls until MainActivity is
 * on top. Each step turns into a user action, followed by idle, followStartedActivities and show.
 * idle advances the main looper by the real time that passed and hands start commands to services.
 * followStartedActivities builds the activities the app starts and moves the lifecycles of those
 * below them. show logs the screen and writes a PNG. Every method shares the activities stack, the
 * stopped set, the inBackground, otherApp and settingsScreen state, the services map and clock,
 * and current reads the stack, so start must come before step, open or waitUntil.
 */
package com.tordato.countryradios

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.player.LocalRemotePlayerImpl
import com.garlano.ituner.media.service2.MediaService2
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.splash.SplashActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import server.catalog.CatalogServer
import server.stream.ToneStreamServer
import java.time.Duration

/**
 * Drives the app under Robolectric as a user would: the catalog and stream servers from stubs/ on this
 * machine, CountryRadiosApplication (Robolectric makes it from the manifest), the splash followed to
 * MainActivity, then steps: "tap:<view id or text>", "type:<text>", "back", "wait:<seconds>",
 * "scroll:down" / "scroll:up", "drag:<from text>:<to text>" (a list row dragged by its handle to another's
 * place), and "allow" / "deny", which answer a permission that the app asks for or
 * the system settings screen it opens (exact alarms, the app's details), "home" and "launch" (the app
 * to the background and back from the launcher), "location:<lat>,<lon>" (the device's GPS fix), "alarm",
 * which lets the time of the next alarm the app set come, and "notification:<action title>" and
 * "notification:swipe", the user's hand on the app's notifications. Activities pause, stop and are
 * destroyed as on Android. Another app's screen that the app opens (a share sheet, a mail app, the store, a
 * browser) is printed and covers it until "back". After the start and after each step it prints the texts
 * on screen (the activity's, then those of its dialogs on top), the player's state and the notifications,
 * and writes a PNG of the screen. The app's clock runs with the real one, as on a device, so a live stream
 * arrives as fast as it plays; an endless animation does not stop the run (watchForEndlessFrames). Services
 * the app starts run until they are stopped, and a start reaches the one that runs.
 */
class AppDriver(private val outDir: File, private val log: (String) -> Unit = ::println) {
    /**
     * Bottom to top, so the last one is current; current throws until start has pushed the splash.
     */
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    /**
     * Numbers the PNGs in the order they are taken, with two digits.
     */
    private var shots = 0
    /**
     * Gives every startCommand a rising start id, as the system does.
     */
    private var serviceStarts = 0
    /**
     * System.nanoTime of the last looper advance; idle moves the looper by the difference, so the
     * app's time keeps pace with the real time.
     */
    private var clock = System.nanoTime()
    /**
     * lastRequestedPermission keeps reporting the last request, so answered requests are
     * remembered here so that they are not shown as pending again.
     */
    private val answered = mutableSetOf<ShadowActivity.PermissionsRequest>()
    /**
     * The permissions of the last answered request; the app details settings screen switches
     * these.
     */
    private var lastAsked: Array<String> = emptyArray()
    /** A system settings screen that the app opened over itself, until the user answers it or goes back. */
    private var settingsScreen: Intent? = null
    /** Activities stopped under another one or in the background; the app in the background, and another app's page on top. */
    private val stopped = mutableSetOf<Activity>()
    /**
     * True while the launcher or another app is shown. show then logs that screen without a
     * screenshot, and a tap becomes launch.
     */
    private var inBackground = false
    /**
     * The intent another app was opened with; back returns to this app.
     */
    private var otherApp: Intent? = null
    /** The services that run, by class: the playback service the screens bind, and those the app started. */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    val current: Activity get() = activities.last().get()

    /**
     * The splash launched (from the launcher, or with a link's or a push's [intent]) and followed until
     * MainActivity is shown (the servers run from startServers).
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        // A fresh process: the screens of an earlier test hear no more local broadcasts.
        ReflectionHelpers.getStaticField<LocalBroadcastManager?>(LocalBroadcastManager::class.java, "mInstance")?.let {
            // The maps of the old instance are emptied so that receivers registered by an earlier
            // test's activities get nothing more; dropping the static instance makes the next
            // getInstance build a new one.
            ReflectionHelpers.getField<MutableMap<*, *>>(it, "mReceivers").clear()
            ReflectionHelpers.getField<MutableMap<*, *>>(it, "mActions").clear()
            ReflectionHelpers.getField<MutableList<*>>(it, "mPendingBroadcasts").clear()
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        // Runs before the splash, so no stream is opened with the catalog's original host.
        moveStreamsToThisRunsServer()
        // Bound before any screen is created, so the screens' browser connections find the
        // service.
        bindMediaService()
        // Targeting Android 13 and later, the app may notify only once the user allows it.
        shadowOf(app().getSystemService(NotificationManager::class.java))
            .setNotificationsEnabled(app().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        // A dialog's window takes the size that its views ask for, as the system's window manager gives it.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        watchForEndlessFrames()
        // Reset so that the first idle advances the app only by the time that passes from here.
        clock = System.nanoTime()
        // setup runs create, start and resume, the same sequence the launcher would start.
        activities.addLast(Robolectric.buildActivity(SplashActivity::class.java, intent).setup())
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        // The splash is polled every 100 ms for up to START_TIMEOUT_MS; followStartedActivities
        // builds the activities it starts.
        while (current !is MainActivity) {
            check(System.currentTimeMillis() < deadline) { "the splash did not open the main screen" }
            idle(100)
            followStartedActivities()
        }
        // Three more seconds let the main screen load before the first snapshot.
        idle(3000)
        show("start")
        return current as MainActivity
    }

    /** The catalogue the app ships with names the stream server's usual port: its streams move to this run's server. */
    private fun moveStreamsToThisRunsServer() {
        // Nothing to move when startServers has not run.
        val tones = streams ?: return
        val dao = MyApplication.getInstance().daoSession.gdaoStreamDao
        dao.loadAll().forEach {
            it.url = it.url.replace(CATALOG_MEDIA_HOST, tones.url("/"))
            dao.update(it)
        }
    }

        /** The screens' media browser connections reach the real playback service. */
    private fun bindMediaService() {
        val app = app()
        // Created but not started. It is stored in services so that runStartedServices hands a
        // start intent for it to this instance and never destroys it.
        val service = Robolectric.buildService(MediaService2::class.java).create().also { services[MediaService2::class.java] = it }.get()
        mediaService = service
        // player reads the state and metadata through this session.
        ShadowSessionMediaController.session = ReflectionHelpers.getField(service, "session")
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(ComponentName(app, MediaService2::class.java))
        // A bindService call with the browser intent gets the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    /** Runs one step, then shows the screen. */
    fun step(step: String) {
        // Splits at the first colon only: "drag:A:B" gives the verb "drag" and the argument "A:B",
        // and "back" gives the argument "".
        val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // In the background a tap is on the app's launcher icon; back leaves another app's page.
        when (if (otherApp == null && inBackground && verb == "tap" || otherApp != null && verb == "back") "launch" else verb) {
            "tap" -> {
                check(settingsScreen == null) { "a system screen is open: allow, deny or back" }
                check(otherApp == null) { "another app's screen is open: back" }
                val view = requireNotNull(findView(arg)) { "no view \"$arg\" on screen" }
                // A list row gets its item click; any other view gets performClick on itself or
                // its nearest clickable ancestor.
                if (!itemClick(view)) clickable(view).performClick()
            }
            "type" -> {
                // The focused EditText, or else the first EditText of the topmost window that has
                // one; append adds the text after what is already there.
                val field = (current.currentFocus as? EditText) ?: windows().reversed().flatMap { viewsOf(it.first) }.filterIsInstance<EditText>().first()
                field.requestFocus()
                field.append(arg)
            }
            "back" -> when {
                settingsScreen != null -> returnFromSettings()
                windows().size > 1 -> windows().last().first.let { top ->
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                }
                else -> (current as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: current.onBackPressed()
            }
            "wait" -> idle((arg.toDouble() * 1000).toLong())
            "scroll" -> scroll(if (arg == "up") -1 else 1)
            "allow", "deny" -> answer(verb == "allow")
            "home" -> toBackground()
            "launch" -> fromLauncher()
            "location" -> setDeviceLocation(arg)
            "alarm" -> letNextAlarmCome()
            "notification" -> if (arg == "swipe") swipeNotification() else tapNotificationAction(arg)
            "key" -> pressKey(arg)
            "drag" -> drag(arg.substringBefore(":"), arg.substringAfter(":"))
            else -> throw IllegalArgumentException("unknown step \"$step\" (tap:, type:, back, wait:, scroll:down, scroll:up, drag:, allow, deny, home, launch, location:, alarm, notification:, key:)")
        }
        // After every step the app runs for half a second, then new activities are built and the
        // snapshot is taken.
        idle(500)
        followStartedActivities()
        show(step)
    }

    /** A link or a push opened while the app runs: the main screen (singleTask) gets it as a new intent. */
    fun open(intent: Intent) {
        // The topmost MainActivity in the stack; last throws when none is left.
        val main = activities.map { it.get() }.last { it is MainActivity }
        // Activity.onNewIntent is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
        idle(500)
        followStartedActivities()
        show("open ${intent.data ?: intent.extras?.keySet()}")
    }

    /** Lets the app run until [condition] holds or [seconds] have passed; tells whether it held. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean): Boolean {
        // Polls in 100 ms idles. The final check runs the condition once more, so one that holds
        // right at the deadline still counts.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            idle(100)
            followStartedActivities()
        }
        return condition()
    }

    /** The texts of the visible views of the current screen, its dialogs' after its own. */
    fun texts(): List<String> = windows().flatMap { textsOf(it.first) }

    /** The player's state and title as the playback service's session tells them. */
    fun player(): String {
        // With no state yet the player reads as STATE_NONE.
        val state = ShadowSessionMediaController.state()?.state ?: PlaybackStateCompat.STATE_NONE
        val title = ShadowSessionMediaController.metadata()?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE).orEmpty()
        // States missing from STATE_NAMES print as their number; trim removes the space when there
        // is no title, so "NONE" rather than "NONE ".
        return "${STATE_NAMES[state] ?: state} $title".trim()
    }

    private fun show(label: String) {
        // In the background there is nothing of the app to draw, so only the outside screen is
        // logged.
        if (inBackground) return showOutside(label)
        // Runs of other characters become one underscore and the label is cut to 40 characters:
        // the fourth shot of "tap:Favorites list" is "03-tap_Favorites_list.png".
        val file = File(outDir, "%02d-%s.png".format(shots++, label.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
        screenshot(file)
        log("== $label: ${current.javaClass.simpleName} (${file.path})")
        windows().forEachIndexed { i, (root, _) ->
            if (i > 0) log("  -- dialog --")
            textsOf(root).forEach { log("  $it") }
        }
        log("  player: ${player()}")
        castLine()?.let { log("  $it") }
        // The next alarm clock, as the status bar shows it.
        app().getSystemService(AlarmManager::class.java).nextAlarmClock?.let {
            // Locale.US keeps the day and month names the same on every machine.
            log("  next alarm: ${SimpleDateFormat("EEE d MMM HH:mm", Locale.US).format(Date(it.triggerTime))}")
        }
        notifications().forEach { (_, n) ->
            val words = listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
            // Title and text come first, then the action buttons in brackets.
            log("  notification: ${(words + n.actions.orEmpty().map { "[${it.title}]" }).joinToString(" ")}")
        }
        pendingPermissions()?.let { log("  asks for ${it.requestedPermissions.joinToString()} (allow / deny)") }
        settingsScreen?.let { log("  system screen ${it.action} ${it.dataString.orEmpty()} (allow / deny / back)") }
    }

    private fun screenshot(file: File) {
        val root = current.window.decorView
        // A decor view that has not been laid out yet falls back to a 1080 × 1920 canvas.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { (view, params) ->
            if (view !== root && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // Each window is drawn at its own screen offset.
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The current activity's window and, above it, the shown dialogs and popups it owns, bottom to top. */
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = WindowManagerGlobal.getInstance()
        // mViews and mParams are parallel lists with the same indices, so an index pairs each view
        // with its layout parameters.
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews")
        val params = ReflectionHelpers.getField<List<WindowManager.LayoutParams>>(global, "mParams")
        val decor = current.window.decorView
        // The decor always comes first. After it come the shown windows, other than the decor,
        // whose context leads back to the current activity, in the order of the global list.
        return listOf(decor to current.window.attributes) + views.indices
            .filter { views[it] !== decor && views[it].isShown && activityOf(views[it].context) === current }
            .map { views[it] to params[it] }
    }

    /**
     * An Activity is itself a ContextWrapper, so it is matched first; wrappers such as a dialog's
     * themed context are unwrapped until an Activity appears, and the application context gives
     * null.
     */
    private fun activityOf(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> context.baseContext?.let { activityOf(it) }
        else -> null
    }

    /** A tap looks in the dialog on top first, then in the windows below it. */
    private fun findView(arg: String): View? = windows().reversed().firstNotNullOfOrNull { findViewIn(it.first, arg) }

    private fun findViewIn(root: View, arg: String): View? {
        val all = viewsOf(root).filter { it.isShown }
        // Matching goes by resource entry name first, then by trimmed text ignoring case, then by
        // content description. The first byte of an id is its package, so ids without one are
        // never looked up as resources, and an id with no entry is skipped through runCatching.
        return all.firstOrNull { (it.id ushr 24) != 0 && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == arg }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.trim().equals(arg, ignoreCase = true) }
            ?: all.firstOrNull { it.contentDescription?.toString().equals(arg, ignoreCase = true) }
    }

    private fun clickable(view: View): View {
        var v: View? = view
        // Goes up to the first clickable ancestor, and returns the view itself when there is none.
        while (v != null && !v.isClickable) v = v.parent as? View
        return v ?: view
    }

    /** Lets the main looper run while the app's background work goes on, its clock keeping up with the real one. */
    private fun idle(millis: Long) {
        // A do-while, so even a zero wait runs one turn. Each turn sleeps 20 ms and advances the
        // main looper by the real nanoseconds since the previous turn.
        val end = System.currentTimeMillis() + millis
        do {
            // The endless-frame count starts again on every turn the driver gets.
            framesSinceTurn = 0
            Thread.sleep(20)
            val now = System.nanoTime()
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            } catch (e: NullPointerException) {
                // An activity that the app recreates (a night-mode change) is given window focus by Robolectric
                // before its first frame, which comes with the clock: it has the frame on the next turn.
                if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
            }
            // Also set after a swallowed exception, so the same interval is never run twice.
            clock = now
            ShadowSessionMediaController.dispatch()
            // Each turn also hands start commands to services and destroys the stopped ones.
            runStartedServices()
        } while (System.currentTimeMillis() < end)
    }

    /** The user swipes the largest list or scroll view on top by most of its height (a direction of 1 is down). */
    private fun scroll(direction: Int) {
        // The topmost window that has a view able to scroll that way decides; within it, the view
        // with the largest area is scrolled.
        val list = windows().reversed().firstNotNullOfOrNull { (root, _) ->
            viewsOf(root).filter { it.isShown && it.canScrollVertically(direction) }.maxByOrNull { it.width * it.height }
        }
        requireNotNull(list) { "nothing on screen scrolls that way" }
        // Three quarters of the height: a 1600 px list moves 1200 px down, or -1200 up.
        val by = direction * list.height * 3 / 4
        // An AbsListView moves its items through scrollListBy; other views, such as ScrollView or
        // RecyclerView, through scrollBy.
        if (list is AbsListView) list.scrollListBy(by) else list.scrollBy(0, by)
    }

    /** A permission request of the app's that the user has not answered yet. */
    private fun pendingPermissions(): ShadowActivity.PermissionsRequest? =
        shadowOf(current).lastRequestedPermission?.takeIf { it !in answered }

    /**
     * The user's answer to the permission the app asks for (the activity pauses under the system's
     * dialog and resumes with the result), or to the settings screen it opened: exact alarms, or the
     * app's details page, where the permissions last asked for are switched.
     */
    private fun answer(allow: Boolean) {
        val request = pendingPermissions()
        if (request != null) {
            // Marked answered before the callback, so the request is never offered again.
            answered += request
            lastAsked = request.requestedPermissions
            setPermissions(request.requestedPermissions, allow)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The activity pauses under the permission dialog and resumes after
            // onRequestPermissionsResult, and every asked permission gets the same result.
            activities.last().pause()
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            activities.last().resume()
            return
        }
        // Throws when neither a permission request nor a settings screen is waiting.
        val screen = checkNotNull(settingsScreen) { "nothing asks for a permission" }
        when (screen.action) {
            // The screen is the named package's: only this app's is this app's permission.
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM ->
                if (screen.data?.schemeSpecificPart == app().packageName) ShadowAlarmManager.setCanScheduleExactAlarms(allow)
            // The app details page switches the permissions the app last asked for; any other
            // settings action is just closed.
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> setPermissions(lastAsked, allow)
        }
        returnFromSettings()
    }

    private fun setPermissions(permissions: Array<String>, granted: Boolean) {
        if (granted) shadowOf(app()).grantPermissions(*permissions) else shadowOf(app()).denyPermissions(*permissions)
        // Keeps NotificationManager's enabled flag in step with the grant, as start does.
        if (Manifest.permission.POST_NOTIFICATIONS in permissions) {
            shadowOf(app().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(granted)
        }
    }

    /** The user leaves the system screen: the app's activity comes back to the front. */
    private fun returnFromSettings() {
        settingsScreen = null
        // followStartedActivities stopped the activity when the screen opened, so it is restarted
        // before it resumes.
        activities.last().restart().resume()
    }

    private fun app(): Application = ApplicationProvider.getApplicationContext()

    /**
     * Services the app started are given their start command, as the system would: the one that runs
     * gets it, one that doesn't is created first. A started service that is stopped (stopService or
     * stopSelf) is destroyed; the bound playback service stays.
     */
    private fun runStartedServices() {
        val app = app()
        while (true) {
            // Drains the queue of startService intents in the order they were made.
            val intent = shadowOf(app).nextStartedService ?: break
            // An intent whose component is missing or whose class cannot be loaded is skipped: the
            // !! throws inside runCatching.
            val cls = runCatching { Class.forName(intent.component!!.className) }.getOrNull() ?: continue
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(cls) { Robolectric.buildService(cls as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++serviceStarts)
        }
        // The stopService calls made since the last turn, as class names.
        val stoppedServices = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component?.className }.toSet()
        // MediaService2 is never removed; any other service that was stopped by stopService or
        // stopSelf is destroyed and removed.
        services.entries.removeAll { (cls, service) ->
            (cls != MediaService2::class.java && (cls.name in stoppedServices || shadowOf(service.get()).isStoppedBySelf)).also { if (it) service.destroy() }
        }
    }

    /**
     * Activities the current one started are created and shown over it, as Android does: it pauses,
     * and stops once a full-screen one covers it; a finished one pauses, stops and is destroyed, and
     * the one below comes back. A system settings screen that it opened covers it until the user
     * answers or leaves it; another app's screen (an intent naming no class of the app: share sheet, mail,
     * store page, browser) sends the app to the background until the user goes back.
     */
    private fun followStartedActivities() {
        // Finished activities on top are closed. A lone one is closed only once it has no started
        // activity waiting, so a splash that starts the main screen and finishes gets its
        // successor first. !isDestroyed ends the loop for a last activity that closeFinished
        // destroyed but kept.
        while (current.isFinishing && !current.isDestroyed && (activities.size > 1 || shadowOf(current).peekNextStartedActivity() == null)) closeFinished()
        // One started activity is handled per call; the polling loops call again for the next one.
        val started = shadowOf(current).nextStartedActivity ?: return
        // Every android.settings action counts as a system screen that covers the app until allow,
        // deny or back.
        if (started.action?.startsWith("android.settings.") == true) {
            settingsScreen = started
            activities.last().pause().stop()
            return
        }
        // The system's permission dialog is answered by allow / deny.
        if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
        // An intent without a component goes to another app; one naming a class that cannot be
        // loaded is dropped.
        val component = started.component ?: return openOtherApp(started)
        val cls = runCatching { Class.forName(component.className) }.getOrNull() ?: return
        val below = activities.last()
        // An activity that is already stopped is not paused again.
        if (below.get() !in stopped) below.pause()
        @Suppress("UNCHECKED_CAST")
        val next = Robolectric.buildActivity(cls as Class<Activity>, started).setup()
        // The one below stops when it is finishing or when the new one covers it; the set's add
        // keeps it from being stopped twice.
        if (below.get().isFinishing || covers(next.get())) {
            if (stopped.add(below.get())) below.stop()
        }
        // A finishing one, such as a splash that started the main screen, is destroyed and removed
        // at once.
        if (below.get().isFinishing) {
            below.destroy()
            stopped -= below.get()
            activities.remove(below)
        }
        activities.addLast(next)
    }

    /**
     * The finished activity on top pauses, the one below comes back (the launcher, after the task's
     * last one), then the finished one stops and is destroyed.
     */
    private fun closeFinished() {
        val top = activities.last()
        if (top.get() !in stopped) top.pause()
        // The task's last activity sends the app to the background, and its controller stays in
        // the stack, so fromLauncher finds it destroyed and starts the splash again.
        if (activities.size == 1) {
            inBackground = true
        } else {
            activities.removeLast()
            val below = activities.last()
            // Restarted only if it had been stopped; resumed in either case.
            if (stopped.remove(below.get())) below.restart()
            below.resume()
        }
        // remove returns true for an activity that was already stopped, so stop is called only on
        // one that was not.
        if (!stopped.remove(top.get())) top.stop()
        top.destroy()
    }

    /** A full-screen activity stops the one below it; a dialog or translucent one leaves it paused. */
    private fun covers(activity: Activity): Boolean {
        // Neither translucent nor floating means the activity covers the screen; the attribute
        // array is recycled in finally.
        val theme = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating))
        return try { !theme.getBoolean(0, false) && !theme.getBoolean(1, false) } finally { theme.recycle() }
    }

    /** "home": the launcher comes up; the app's visible activities pause and stop. */
    private fun toBackground() {
        if (inBackground) return
        // Only the top activity can still be resumed; stopping goes from the top down and skips
        // those already stopped.
        activities.last().let { if (it.get() !in stopped) it.pause() }
        activities.reversed().forEach { if (stopped.add(it.get())) it.stop() }
        inBackground = true
    }

    /**
     * The app's icon tapped on the launcher (or back from another app): its task comes back to the
     * front, or, when its last activity has finished, the splash starts it again.
     */
    private fun fromLauncher() {
        if (!inBackground) return
        inBackground = false
        otherApp = null
        // A destroyed last activity means a new task from the splash, which has up to 60 s
        // (START_TIMEOUT_MS / 1000) to leave.
        if (current.isDestroyed) {
            activities.clear()
            activities.addLast(Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup())
            check(waitUntil(START_TIMEOUT_MS.toInt() / 1000) { current !is SplashActivity }) { "the splash did not open the main screen" }
        } else {
            // Only the top activity comes back; stopped ones below it restart when closeFinished
            // reveals them.
            activities.last().let { stopped -= it.get(); it.restart().resume() }
        }
    }

    /** An intent for another app (share sheet, mail, store page, browser): its screen comes up over this one. */
    private fun openOtherApp(intent: Intent) {
        // The app goes to the background, and show describes the other app's intent instead.
        toBackground()
        otherApp = intent
    }

    /** The device has a store app that shows "market:" pages (the run's device; the tests' has none). */
    fun installStore() {
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        // Registered with a filter for ACTION_VIEW and the market scheme, so intents resolve to
        // this activity.
        shadowOf(app().packageManager).addActivityIfNotPresent(store)
        shadowOf(app().packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    /** "location:<lat>,<lon>": the device's GPS has this fix (the fused location stand-in answers with it). */
    private fun setDeviceLocation(arg: String) {
        // "52.5, 13.4" gives latitude 52.5 and longitude 13.4; fewer than two numbers throws.
        val (lat, lon) = arg.split(",").map { it.trim().toDouble() }
        shadowOf(app().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 10f
            time = System.currentTimeMillis()
            // The time and the elapsed-realtime stamp are both now, so the position reads as fresh
            // on either clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** What another app's screen shows of an intent: its action, URL, address, subject or text (a chooser's inner intent). */
    private fun describe(opened: Intent): String {
        @Suppress("DEPRECATION")
        val intent = opened.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.takeIf { opened.action == Intent.ACTION_CHOOSER } ?: opened
        return listOfNotNull(
            intent.action,
            intent.data?.let { "url $it" },
            intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.let { "to ${it.joinToString()}" },
            intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { "subject \"$it\"" },
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "text \"${it.toString().trim().replace("\n", "\n    ")}\"" },
        ).joinToString(", ")
    }

    /** With the app in the background the screen is the launcher, or the other app's page. */
    private fun showOutside(label: String) {
        log("== $label: " + (if (otherApp != null) "another app's screen (back returns)" else "launcher, the app in the background (launch or tap: brings it back)"))
        otherApp?.let { log("  opens ${describe(it)}") }
        log("  player: ${player()}")
    }

    /**
     * The time of the next alarm the app set comes, the device asleep until then: AlarmManager fires the
     * alarms in their order (a notice due before the alarm too) until one starts a service, the clock of
     * an alarm on elapsed time moving to it (the wall clock is the machine's, so it stays). A notification
     * with a full-screen intent that the alarm posts opens its screen, as the system does with the screen
     * off. Then the app runs until the player settles in a new state for 2 s (30 s at most).
     */
    private fun letNextAlarmCome() {
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        // Kept so that only notifications posted by the alarm, told apart by identity, have their
        // full-screen intent sent.
        val shown = notifications().map { it.second }
        val was = player()
        check(alarms.scheduledAlarms.isNotEmpty()) { "no alarm is set" }
        // At most 10 alarms are fired, soonest first.
        for (i in 1..10) {
            val next = alarms.scheduledAlarms.minBy { timeTo(it) }
            // Only an alarm on elapsed time moves the clock, by simulated deep sleep; one on wall
            // time fires without waiting.
            if (onElapsedClock(next) && timeTo(next) > 0) ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(timeTo(next)))
            // What the app has queued runs first; then the alarm's receiver: did it start a service?
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            alarms.fireAlarm(next)
            shadowOf(Looper.getMainLooper()).idle()
            // peek leaves the intent queued, so the runStartedServices inside idle still starts
            // the service.
            val startedService = shadowOf(app()).peekNextStartedService() != null
            idle(500)
            // Stops at the first alarm that started a service, or when none are left.
            if (startedService || alarms.scheduledAlarms.isEmpty()) break
        }
        notifications().map { it.second }.filter { n -> shown.none { it === n } }.forEach { it.fullScreenIntent?.send() }
        // Holds the start of an unbroken settled stretch and goes back to Long.MAX_VALUE when the
        // player changes. Settled at t and still settled at t + 2000 ends the wait; buffering at t
        // + 1500 starts the count again. With no stretch, now minus Long.MAX_VALUE is negative, so
        // the wait goes on.
        var settledSince = Long.MAX_VALUE
        waitUntil(30) {
            val settled = player() != was && ShadowSessionMediaController.state()?.state !in listOf(PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_BUFFERING)
            settledSince = if (settled) minOf(settledSince, System.currentTimeMillis()) else Long.MAX_VALUE
            System.currentTimeMillis() - settledSince >= 2000
        }
    }

    private fun onElapsedClock(alarm: ShadowAlarmManager.ScheduledAlarm) =
        alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP

    /** Milliseconds from now to an alarm's time, on its clock (wall or elapsed). */
    private fun timeTo(alarm: ShadowAlarmManager.ScheduledAlarm): Long =
        alarm.triggerAtTime - if (onElapsedClock(alarm)) SystemClock.elapsedRealtime() else System.currentTimeMillis()

    /** The app's notifications (tag and id with each), as the status bar holds them. */
    private fun notifications(): List<Pair<Pair<String?, Int>, Notification>> =
        app().getSystemService(NotificationManager::class.java).activeNotifications.map { (it.tag to it.id) to it.notification }

    /** The user taps a notification's action button: the system sends its PendingIntent. */
    private fun tapNotificationAction(title: String) {
        // The newest notifications are searched first, and the first action whose title matches,
        // ignoring case, is sent.
        val action = notifications().reversed().flatMap { it.second.actions.orEmpty().toList() }.firstOrNull { it.title?.toString().equals(title, ignoreCase = true) }
        requireNotNull(action) { "no notification has an action \"$title\"" }.actionIntent.send()
    }

    /** The user swipes away the newest notification that can be cleared: the system removes it and sends its delete intent. */
    private fun swipeNotification() {
        // Ongoing, no-clear and foreground-service notifications cannot be swiped away and are
        // skipped.
        val fixed = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or Notification.FLAG_FOREGROUND_SERVICE
        val (key, notification) = requireNotNull(notifications().lastOrNull { it.second.flags and fixed == 0 }) { "no notification can be swiped away" }
        // The notification is cancelled first, then its delete intent is sent, if it has one.
        app().getSystemService(NotificationManager::class.java).cancel(key.first, key.second)
        notification.deleteIntent?.send()
    }

    /** The playback service AppDriver binds (its LocalRemotePlayerImpl plays on the phone or a cast device). */
    var mediaService: MediaService2? = null
        private set

    /**
     * A hardware key pressed and let go, e.g. "key:volume_up": the current activity gets it as from the device's
     * button. A volume key that it leaves goes to the system, which steps the volume of the remote route that
     * plays (a cast device), else the phone's.
     */
    private fun pressKey(name: String) {
        // The name is turned into a KeyEvent constant by reflection: "volume_up" reads
        // KEYCODE_VOLUME_UP, and an unknown name fails the check.
        val code = requireNotNull(runCatching { KeyEvent::class.java.getField("KEYCODE_" + name.uppercase(Locale.ROOT)).getInt(null) }.getOrNull()) {
            "no key \"$name\" (volume_up, volume_down, ...)"
        }
        // Down and up are both dispatched; handled is the result for the down event.
        val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { current.dispatchKeyEvent(KeyEvent(it, code)) }.first()
        // Keys other than the two volume keys stop here.
        val delta = mapOf(KeyEvent.KEYCODE_VOLUME_UP to 1, KeyEvent.KEYCODE_VOLUME_DOWN to -1)[code] ?: return
        val route = MediaRouter.getInstance(app()).selectedRoute
        // A volume key the activity left unhandled steps a remote route's volume by one; no volume
        // is changed for a route that plays locally.
        if (!handled && route.playbackType == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) route.requestUpdateVolume(delta)
    }

    /** What the stand-in cast device plays, and whether the phone's own player plays too. */
    private fun castLine(): String? = StandInCastDevice.describe()?.let { device ->
        val phone = mediaService?.let { ReflectionHelpers.getField<LocalRemotePlayerImpl>(it, "nativePlayer").localPlayer.isPlaying }
        "cast: $device (phone's player ${if (phone == true) "playing" else "stopped"})"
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
            // Does nothing while a catalog server is running; stopServers clears it, so the
            // servers can be started again.
            if (catalog != null) return
            val tones = ToneStreamServer(0).also { streams = it }
            // The catalog's media URLs name the stream server's usual port; this run's copy names its port.
            val data = File.createTempFile("catalog", ".json").apply { deleteOnExit() }
            // The catalog file is read relative to the working directory.
            data.writeText(File("stubs/server/catalog/catalog.json").readText().replace(CATALOG_MEDIA_HOST, tones.url("/")))
            catalog = CatalogServer(data, "local").also {
                it.start(0)
                // The app reads these properties when it is created, which is why startServers has
                // to come before that.
                System.setProperty("mytuner.api.url", it.url)
                System.setProperty("mytuner.metadata.url", it.url + "api/")
            }
        }

        fun textsOf(activity: Activity): List<String> = textsOf(activity.window.decorView)

        /**
         * Visible TextViews that are shown and not fully transparent, in tree order, trimmed, with
         * empty texts left out.
         */
        private fun textsOf(root: View): List<String> = viewsOf(root).filter { it is TextView && it.isShown && it.alpha > 0f }
            .map { (it as TextView).text?.toString().orEmpty().trim() }.filter { it.isNotEmpty() }

        /**
         * Depth-first, each parent before its children, with the root first.
         */
        private fun viewsOf(root: View): List<View> {
            val out = ArrayList<View>()
            fun walk(v: View) {
                out += v
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            return out
        }

        private val STATE_NAMES = mapOf(
            PlaybackStateCompat.STATE_NONE to "NONE", PlaybackStateCompat.STATE_STOPPED to "STOPPED",
            PlaybackStateCompat.STATE_PAUSED to "PAUSED", PlaybackStateCompat.STATE_PLAYING to "PLAYING",
            PlaybackStateCompat.STATE_BUFFERING to "BUFFERING", PlaybackStateCompat.STATE_ERROR to "ERROR",
            PlaybackStateCompat.STATE_CONNECTING to "CONNECTING",
        )

        /**
         * Both fields are cleared so that a later startServers builds new servers.
         */
        fun stopServers() {
            catalog?.stop()
            streams?.close()
            catalog = null
            streams = null
        }
        /**
         * Used both for the first start and for a relaunch from the launcher.
         */
        private const val START_TIMEOUT_MS = 60_000L
        /**
         * How many frames can pass without the driver getting a turn before frames are tied to the
         * app's clock.
         */
        private const val ENDLESS_FRAMES = 1000
    }

    /** Frames the app's clock moved through on the main thread since the driver's last turn. */
    private var framesSinceTurn = 0

    /**
     * Robolectric moves the app's clock by a frame each time a frame is asked for, so an animation ends at once,
     * but an endless one (a tooltip's shake) kept the looper from ever going idle. Once the clock has moved
     * through ENDLESS_FRAMES frames without the driver getting a turn, frames come as the app's clock goes on
     * instead, as on a device (the driver's waits move it with the real one).
     */
    private fun watchForEndlessFrames() {
        // The listener type is nested and not public, so it is loaded by name and implemented with
        // a dynamic proxy.
        val type = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock\$Listener")
        // equals, hashCode and toString are answered by identity, so the listener list can find
        // and remove the proxy. Every other method reports that the clock moved, and null is
        // returned from it.
        val listener = java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "AppDriver's endless-frame watch"
                else -> {
                    // Only main-thread moves count while the choreographer is not already paused;
                    // the 1001st since the last turn pauses it and reorders the listeners.
                    if (Looper.myLooper() == Looper.getMainLooper() && !ShadowChoreographer.isPaused() && ++framesSinceTurn > ENDLESS_FRAMES) {
                        ShadowChoreographer.setPaused(true)
                        mainThreadGetsFrames()
                    }
                    null
                }
            }
        }
        // Registered on the static listener list, so it hears clock moves from every thread.
        ReflectionHelpers.callStaticMethod<Unit>(org.robolectric.shadows.ShadowPausedSystemClock::class.java, "addListener",
            ReflectionHelpers.ClassParameter.from(type, listener))
    }

    /**
     * Robolectric hands each paused frame to the first display receiver listening to its clock only; once
     * ExoPlayer has made its frame-release Choreographer (a thread of its own) that can be another thread's,
     * and the screens would get no frames: the main thread's receiver is put first.
     */
    private fun mainThreadGetsFrames() {
        // Follows the main Choreographer's receiver, then its native object found through the
        // receiver pointer, to the clock listener registered for it.
        val receiver = ReflectionHelpers.getField<Any>(android.view.Choreographer.getInstance(), "mDisplayEventReceiver")
        val registry = ReflectionHelpers.getStaticField<Any>(org.robolectric.shadows.ShadowDisplayEventReceiver::class.java, "nativeObjRegistry")
        val native = ReflectionHelpers.callInstanceMethod<Any>(registry, "getNativeObject",
            ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, ReflectionHelpers.getField<Long>(receiver, "mReceiverPtr")))
        val listener = ReflectionHelpers.getField<Any>(native, "clockListener")
        val listeners = ReflectionHelpers.getStaticField<MutableList<Any>>(org.robolectric.shadows.ShadowPausedSystemClock::class.java, "staticListeners")
        // Moved to the front of the list only if it is on it.
        if (listeners.remove(listener)) listeners.add(0, listener)
    }

    /** A tap on a row of a list (a list dialog's choices) is the list's item click, as a touch on the row gives it. */
    private fun itemClick(view: View): Boolean {
        var row = view
        // Goes up from the tapped view. When an AdapterView is reached before any clickable view,
        // the row below it gets the item click. A clickable view found first, or no list at all,
        // returns false so that the tap falls back to performClick.
        while (!row.isClickable) {
            val parent = row.parent as? View ?: return false
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(row)
                return position != AdapterView.INVALID_POSITION && parent.performItemClick(row, position, parent.getItemIdAtPosition(position))
            }
            row = parent
        }
        return false
    }

    /**
     * The user drags the list row that shows [from] to the place of the row that shows [to]: a press on the
     * row's drag handle (the row itself where it has none) held as long as a long press, a move of about a
     * quarter row each frame or so, a little past the other row's middle, and the release, all touches to the
     * window, so the list's ItemTouchHelper moves the row as on a device.
     */
    private fun drag(from: String, to: String) {
        val source = requireNotNull(findView(from)) { "no view \"$from\" on screen" }
        // The nearest RecyclerView above the source view.
        val list = requireNotNull(generateSequence(source.parent) { it.parent }.filterIsInstance<androidx.recyclerview.widget.RecyclerView>().firstOrNull()) { "\"$from\" is in no list" }
        val row = list.findContainingItemView(source)!!
        // The target row is looked for inside the same list only.
        val target = list.findContainingItemView(requireNotNull(findViewIn(list, to)) { "no row \"$to\" in the list" })!!
        // The handle is the row's view that listens to touches itself.
        val handle = viewsOf(row).firstOrNull { v ->
            ReflectionHelpers.getField<Any?>(v, "mListenerInfo")?.let { ReflectionHelpers.getField<Any?>(it, "mOnTouchListener") } != null
        } ?: row
        fun middle(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { it[0] + v.width / 2f to it[1] + v.height / 2f }
        val (x, startY) = middle(handle)
        // The drop point passes the target's middle by a quarter row in the direction of travel:
        // from 400 toward a middle at 700, with rows 200 high, it is 750.
        val endY = middle(target).second + Math.signum(middle(target).second - startY) * row.height / 4f
        // One down time for the whole gesture, as a real touch sequence has.
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            val event = android.view.MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            // Dispatched to the root view, so the touches take the same path as the window's.
            list.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        touch(android.view.MotionEvent.ACTION_DOWN, startY)
        // The press is held for the long-press timeout plus 100 ms.
        idle(android.view.ViewConfiguration.getLongPressTimeout() + 100L)
        // At least two moves, roughly one per quarter row: 350 px with 50 px quarters gives 8
        // moves, 50 ms apart.
        val moves = maxOf(2, (Math.abs(endY - startY) / (row.height / 4f)).toInt() + 1)
        for (i in 1..moves) {
            touch(android.view.MotionEvent.ACTION_MOVE, startY + (endY - startY) * i / moves)
            idle(50)
        }
        touch(android.view.MotionEvent.ACTION_UP, endY)
    }
}
