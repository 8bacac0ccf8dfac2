package pl.elnelor.mobile.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.elnelor.mobile.MainActivity
import standin.publishedUpdate

/**
 * The start: the stand-in server on 127.0.0.1, BuildConfig.BASE_URL pointed at it, MainActivity built
 * by Robolectric and what its setContent gave shown headless. Run by name only (see README):
 * -Dsteps=FILE follows a steps file, -Dshare=TEXT starts the app as the target of a text share, -Dupdate=VERSION_CODE
 * has the server publish that release. The phone's SMS inbox and microphone are the start's stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class ElnelorStart {
    @Test
    fun start() {
        val steps = System.getProperty("steps")?.takeIf(String::isNotBlank)?.let { File(it).readLines() }
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        System.getProperty("update")?.takeIf(String::isNotBlank)?.let {
            StandIn.server.publishedUpdate.put("versionCode", it.toInt()).put("versionName", "0.1.$it")
        }
        AppScreen.run(MainActivity::class.java, AppScreen.startIntent(System.getProperty("share"))) {
            if (steps == null) {
                png(File("target/start/screen.png"))
                texts().forEach(::println)
            } else {
                steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                    println("> $line")
                    step(line)
                }
            }
        }
    }
}
