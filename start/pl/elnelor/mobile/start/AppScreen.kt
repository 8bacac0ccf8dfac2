package pl.elnelor.mobile.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Telephony
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import java.awt.AWTEvent
import java.awt.ActiveEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer

/**
 * The stand-in server for this sandbox: one per class loader, like BuildConfig.BASE_URL that is read
 * from the system property elnelor.baseUrl set here before the app's first use.
 */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer().also { System.setProperty("elnelor.baseUrl", it.start()) }
    }
}

/**
 * Compose posts its delayed layout-rect work (RectManager's callbacks and the compaction of its RectList) to Swing's
 * event thread; there it ran while this thread laid out a frame and broke the list ("Inserted child N without valid
 * parent index"). Swing's events run on Android's main looper instead, where Compose's posts run on a phone.
 */
private object SwingEvents {
    val onMainThread by lazy {
        Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
            override fun dispatchEvent(event: AWTEvent) {
                if (event is ActiveEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
            }
        })
    }
}

/**
 * The app on a headless phone screen: what the activity's setContent gave, composed in Compose's
 * ImageComposeScene on Android's main thread, whose looper runs the app's coroutines and effects.
 */
class AppScreen(val activity: ComponentActivity) {
    private val scene = ImageComposeScene(720, 1440, Density(2f), Dispatchers.Main) { activity.content!!.invoke() }
        .also { SwingEvents.onMainThread }
    private var frameNanos = 0L
    val server get() = StandIn.server

    private fun frame() = scene.render(frameNanos.also { frameNanos += 16_000_000L })

    /** Nodes as a user sees them, per window (the screen, then a dialog or menu over it): a button, a chip or a text field with the texts inside it. */
    private fun windows(): List<List<SemanticsNode>> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return scene.semanticsOwners.map { all(it.rootSemanticsNode) }
    }

    fun nodes(): List<SemanticsNode> = windows().flatten()

    /** The node's texts and content description, with their surrounding spaces trimmed. */
    fun labels(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).map(String::trim)

    private fun act(action: () -> Unit) {
        action()
        shadowOf(Looper.getMainLooper()).idle()
        frame()
    }

    /** Types the text into the field with the label, in place of what it held. */
    fun type(label: String, text: String) {
        val field = nodes().first { SemanticsActions.SetText in it.config && label in labels(it) }
        act { field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }
    }

    /**
     * Taps the first enabled clickable node that shows the text or has it as its content description (the last one
     * when last is set); a disabled one is not tapped, as on a phone.
     */
    fun tap(text: String, last: Boolean = false) {
        val enabled = nodes().filter { SemanticsActions.OnClick in it.config && text in labels(it) && SemanticsProperties.Disabled !in it.config }
        val node = (if (last) enabled.lastOrNull() else enabled.firstOrNull())
            ?: error("Nothing enabled to tap shows \"$text\"; on the screen: ${texts()}")
        act { node.config[SemanticsActions.OnClick].action!!.invoke() }
    }

    /** Taps the last clickable node with the text: a dialog's, when the screen under it shows the same. */
    fun tapLast(text: String) {
        tap(text, last = true)
        idle()
    }

    /**
     * Scrolls until a node that shows the text is composed and wholly on screen: when it is composed, each scrolling
     * container it is in scrolls it in; else the topmost window's list (a dialog's over the screen's) goes a page
     * down, and back up from its end.
     */
    fun scrollTo(text: String) {
        var page = 0.8f
        repeat(100) {
            val node = nodes().firstOrNull { text in labels(it) }
            if (node != null && node.boundsInRoot.width >= node.size.width - 1 && node.boundsInRoot.height >= node.size.height - 1) return
            for (box in generateSequence(node?.parent) { it.parent }) {
                val (x, y) = listOf(SemanticsProperties.HorizontalScrollAxisRange, SemanticsProperties.VerticalScrollAxisRange).map { it in box.config }
                if (x || y) box.config[SemanticsActions.ScrollBy].action!!(if (x) node!!.positionInRoot.x - box.boundsInRoot.left else 0f,
                    if (y) node!!.positionInRoot.y - box.boundsInRoot.top else 0f)
            }
            if (node == null) {
                val list = windows().last { window -> window.any { SemanticsProperties.VerticalScrollAxisRange in it.config } }
                    .first { SemanticsProperties.VerticalScrollAxisRange in it.config }
                val range = list.config[SemanticsProperties.VerticalScrollAxisRange]
                if (range.value() >= range.maxValue()) page = -0.8f
                check(page > 0 || range.value() > 0f) { "Nothing to scroll to shows \"$text\"; on the screen: ${texts()}" }
                list.config[SemanticsActions.ScrollBy].action!!(0f, list.boundsInRoot.height * page)
            }
            idle()
        }
        error("\"$text\" does not come wholly on screen; on the screen: ${texts()}")
    }

    /** Answers the activity the app started last for a result (a picker, the camera, the recognizer) with data. */
    private fun answer(data: (Intent) -> Intent?) {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull()
            ?: error("Nothing waits for an answer; on the screen: ${texts()}")
        act { shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data(request.intent)) }
    }

    /**
     * Picks the files in the open picker; a camera (EXTRA_OUTPUT) first writes the first one to its output.
     */
    fun pick(files: List<File>) = answer { request ->
        val uris = files.map { Uri.fromFile(it.absoluteFile) }
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        output?.let { activity.contentResolver.openOutputStream(it)!!.use { out -> out.write(files.first().readBytes()) } }
        if (output != null) null else Intent().setData(uris.first())
            .apply { clipData = ClipData.newRawUri("", uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
    }

    /**
     * Answers the latest permission request, all granted or all denied, through the activity's own dispatch of the
     * system dialog's result, which ends the request so that the next one is asked.
     */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("No permission was asked for")
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        act { shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data) }
    }

    private val locations get() = shadowOf(activity.application.getSystemService(LocationManager::class.java))
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
    private var position: Pair<Double, Double>? = null
    private val servedRequests = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    private fun fix(provider: String) = Location(provider).apply {
        val (lat, lon) = position!!
        latitude = lat; longitude = lon; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** From now on the phone's location providers, switched on, report this position (5 m accurate). */
    fun location(latitude: Double, longitude: Double) {
        position = latitude to longitude
        providers.forEach { locations.setProviderEnabled(it, true); locations.setLastKnownLocation(it, fix(it)) }
    }

    /** Each provider gives the position, fresh, to the location requests it has not yet answered; true when it gave any. */
    private fun reportPosition(): Boolean = position != null &&
        providers.filter { provider -> locations.getLocationRequests(provider).count(servedRequests::add) > 0 }
            .onEach { locations.simulateLocation(fix(it)) }.isNotEmpty()

    /** The services the app started, one kept instance per class, as the phone's system keeps them. */
    private val services = HashMap<String, ServiceController<out Service>>()
    private val startsRun = Collections.newSetFromMap(IdentityHashMap<Intent, Boolean>())
    private var startId = 0

    /**
     * Runs what the app asked of its services since the last look, as the phone's system does: a service is created at
     * its first start, each start runs its onStartCommand, and stopService or its stopSelf destroys it. True when any ran.
     */
    private fun runServices(): Boolean {
        val app = shadowOf(activity.application)
        val starts = app.allStartedServices.filter(startsRun::add)
        starts.forEach { intent ->
            services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
            }.withIntent(intent).startCommand(0, ++startId)
        }
        val stops = generateSequence { app.nextStoppedService }.onEach { services.remove(it.component!!.className)?.destroy() }.count()
        val selfStopped = services.filterValues { shadowOf(it.get()).isStoppedBySelf }
        selfStopped.forEach { (name, service) -> services.remove(name); service.destroy() }
        return starts.isNotEmpty() || stops > 0 || selfStopped.isNotEmpty()
    }

    /** A finger drag from (x1, y1) to (x2, y2), in dp (two pixels each on this screen). */
    fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        fun at(part: Float) = Offset(x1 + (x2 - x1) * part, y1 + (y2 - y1) * part) * 2f
        scene.sendPointerEvent(PointerEventType.Press, at(0f), type = PointerType.Touch)
        (1..10).forEach { scene.sendPointerEvent(PointerEventType.Move, at(it / 10f), type = PointerType.Touch); frame() }
        act { scene.sendPointerEvent(PointerEventType.Release, at(1f), type = PointerType.Touch) }
    }

    fun login(login: String, password: String) {
        type("Login", login)
        type("Hasło", password)
        tap("Zaloguj")
        idle()
    }

    /**
     * Runs the services the app started or stopped and Android's main looper, has the location providers answer, and
     * draws frames until none of them has work, the server answers nothing and no background worker runs.
     */
    fun idle(timeoutMillis: Long = 15_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMillis
        var quietRounds = 0
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            val busy = runServices() || reportPosition() || !looper.isIdle || scene.hasInvalidations() || server.busy || backgroundBusy()
            looper.idle()
            frame()
            quietRounds = if (busy) 0 else quietRounds + 1
            Thread.sleep(if (busy) 2 else 15)
        }
    }

    /**
     * A coroutine worker with nothing to do waits in CoroutineScheduler's own park; any other worker is running a task,
     * also one parked on a lock inside it (a connection's close, say).
     */
    private fun backgroundBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") &&
            stack.none { it.className.endsWith("CoroutineScheduler\$Worker") && (it.methodName == "park" || it.methodName == "tryPark") }
    }

    fun png(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        file.writeBytes(frame().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** The texts on the screen (and on an open menu), each text and each filled field's content in tree order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    private var toastsPrinted = 0

    /** One step of a steps file (README's table). */
    fun step(line: String) {
        val command = line.substringBefore(' ').trim()
        val rest = line.substringAfter(' ', "").trim()
        val (before, after) = rest.substringBefore('|').trim() to rest.substringAfter('|').trim()
        val app = activity.application
        when (command) {
            "type" -> type(before, after)
            "tap" -> tap(rest)
            "tapLast" -> tapLast(rest)
            "scroll" -> scrollTo(rest)
            "pick" -> pick(rest.split(' ').map(::File))
            "grant", "deny" -> answerPermissions(command == "grant")
            "granted" -> shadowOf(app).grantPermissions(*rest.split(' ').toTypedArray())
            "say" -> answer { Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(rest)) }
            "clip" -> app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", rest))
            "sms" -> app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
                put(Telephony.Sms.ADDRESS, before); put(Telephony.Sms.BODY, after); put(Telephony.Sms.DATE, System.currentTimeMillis())
            })
            "record" -> ShadowMicrophone.next = File(rest)
            "location" -> rest.split(' ').map(String::toDouble).let { (latitude, longitude) -> location(latitude, longitude) }
            "drag" -> rest.split(' ').map(String::toFloat).let { (x1, y1, x2, y2) -> drag(x1, y1, x2, y2) }
            "idle" -> idle()
            // The app's clock stands still between steps: a pause lets SECONDS of it pass.
            "wait" -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong())); idle() }
            "png" -> png(File(rest))
            "texts" -> {
                texts().forEach(::println)
                shadowOf(app).shownToasts.drop(toastsPrinted)
                    .forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text")) }
                toastsPrinted = shadowOf(app).shownToasts.size
            }
            "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "alarms" -> shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
                println("${Instant.ofEpochMilli(it.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalDateTime()}: ${it.operation?.let { shadowOf(it).savedIntent }}")
            }
            else -> error("Unknown step: $line")
        }
    }

    companion object {
        /** Builds the activity with Robolectric (the stand-in server listening) and shows it until block returns. */
        fun <A : ComponentActivity> run(activityClass: Class<A>, intent: Intent? = null, block: AppScreen.() -> Unit) {
            StandIn.server
            val controller = Robolectric.buildActivity(activityClass, intent).setup()
            val screen = AppScreen(controller.get())
            try {
                screen.idle()
                screen.block()
            } finally {
                screen.scene.close()
                screen.services.values.forEach { it.destroy() }
                controller.pause().stop().destroy()
            }
        }

        /** The app's start intent: a plain launch, or a text share when text is given. */
        fun startIntent(sharedText: String?): Intent? = sharedText?.let {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
    }
}
