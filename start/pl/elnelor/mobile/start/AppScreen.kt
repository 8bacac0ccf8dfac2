package pl.elnelor.mobile.start

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.ImageComposeScene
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
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

    /** Nodes as a user sees them: a button, a chip or a text field with the texts inside it. */
    fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
    }

    fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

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

    /** Taps the first clickable node that shows the text or has it as its content description. */
    fun tap(text: String) {
        val node = nodes().firstOrNull { SemanticsActions.OnClick in it.config && text in labels(it) }
            ?: error("Nothing to tap shows \"$text\"; on the screen: ${texts()}")
        act { node.config[SemanticsActions.OnClick].action!!.invoke() }
    }

    /** Taps the last clickable node with the text: a dialog's, when the screen under it shows the same. */
    fun tapLast(text: String) {
        nodes().last { SemanticsActions.OnClick in it.config && text in labels(it) }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Scrolls the lazy list to the item, so that it is composed. */
    fun scrollTo(index: Int) {
        nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(index)
        idle()
    }

    fun login(login: String, password: String) {
        type("Login", login)
        type("Hasło", password)
        tap("Zaloguj")
        idle()
    }

    /**
     * Runs Android's main looper and draws frames until neither has work, the server answers
     * nothing and no background worker runs.
     */
    fun idle(timeoutMillis: Long = 15_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + timeoutMillis
        var quietRounds = 0
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            val busy = !looper.isIdle || scene.hasInvalidations() || server.busy || backgroundBusy()
            looper.idle()
            frame()
            quietRounds = if (busy) 0 else quietRounds + 1
            Thread.sleep(if (busy) 2 else 15)
        }
    }

    /** A coroutine worker with nothing to do waits in CoroutineScheduler's park; any other worker is running a task. */
    private fun backgroundBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") && stack.none { it.methodName == "park" || it.methodName == "tryPark" }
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

    /** One step of a steps file: type LABEL | TEXT, tap TEXT, idle, wait SECONDS, png FILE, texts. */
    fun step(line: String) {
        val command = line.substringBefore(' ').trim()
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "type" -> type(rest.substringBefore('|').trim(), rest.substringAfter('|').trim())
            "tap" -> tap(rest)
            "idle" -> idle()
            // The app's clock stands still between steps: a pause lets SECONDS of it pass.
            "wait" -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong())); idle() }
            "png" -> png(File(rest))
            "texts" -> texts().forEach(::println)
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
                controller.pause().stop().destroy()
            }
        }

        /** The app's start intent: a plain launch, or a text share when text is given. */
        fun startIntent(sharedText: String?): Intent? = sharedText?.let {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
    }
}
