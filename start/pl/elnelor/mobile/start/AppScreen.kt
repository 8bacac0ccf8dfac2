package pl.elnelor.mobile.start

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import javax.imageio.ImageIO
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

/** The app on a headless screen: the activity built by Robolectric, what its setContent gave composed by Compose's desktop ui-test. */
@OptIn(ExperimentalTestApi::class)
class AppScreen(val test: DesktopComposeUiTest, val activity: ComponentActivity) {
    val server get() = StandIn.server

    fun type(label: String, text: String) {
        test.onAllNodesWithText(label)[0].performTextInput(text)
    }

    fun tap(text: String) {
        test.onAllNodesWithText(text)[0].performClick()
    }

    /** Runs Android's main looper and Compose until neither has work, the server answers nothing and no background worker runs. */
    fun idle(timeoutMillis: Long = 15_000) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        var quietRounds = 0
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            val looper = shadowOf(Looper.getMainLooper())
            val looperBusy = !looper.isIdle
            looper.idle()
            test.waitForIdle()
            val busy = looperBusy || server.busy || backgroundBusy()
            quietRounds = if (busy) 0 else quietRounds + 1
            Thread.sleep(if (busy) 5 else 20)
        }
    }

    /** A coroutine worker with nothing to do waits in CoroutineScheduler's park; any other worker is running a task. */
    private fun backgroundBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread.name.startsWith("DefaultDispatcher-worker") && stack.none { it.methodName == "park" || it.methodName == "tryPark" }
    }

    fun png(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        ImageIO.write(test.onRoot().captureToImage().toAwtImage(), "png", file)
    }

    /** The texts on the screen, top to bottom as the semantics tree holds them. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(test.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    fun hasText(text: String) = texts().any { it.contains(text) }

    /** One step of a steps file: type LABEL | TEXT, tap TEXT, idle, png FILE, texts. */
    fun step(line: String) {
        val command = line.substringBefore(' ').trim()
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "type" -> type(rest.substringBefore('|').trim(), rest.substringAfter('|').trim())
            "tap" -> tap(rest)
            "idle" -> idle()
            "png" -> png(File(rest))
            "texts" -> texts().forEach(::println)
            else -> error("Unknown step: $line")
        }
    }

    companion object {
        /** Builds the activity with Robolectric (the stand-in server already listening) and shows it until block returns. */
        @OptIn(ExperimentalTestApi::class)
        fun <A : ComponentActivity> run(activityClass: Class<A>, intent: Intent? = null, block: AppScreen.() -> Unit) {
            StandIn.server
            val controller = Robolectric.buildActivity(activityClass, intent).setup()
            runDesktopComposeUiTest(width = 480, height = 960) {
                setContent { controller.get().content!!.invoke() }
                AppScreen(this, controller.get()).apply { idle() }.block()
            }
        }

        /** Builds the app's start intent: a plain launch, or a text share when text is given. */
        fun startIntent(sharedText: String?): Intent? = sharedText?.let {
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
    }
}
