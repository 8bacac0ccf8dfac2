package pl.elnelor.mobile.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elnelor.mobile.MainActivity

/**
 * The start: the stand-in server on 127.0.0.1, BuildConfig.BASE_URL pointed at it, MainActivity built
 * by Robolectric and what its setContent gave shown headless. Run by name only (see README):
 * -Dsteps=FILE follows a steps file, -Dshare=TEXT starts the app as the target of a text share.
 */
@RunWith(RobolectricTestRunner::class)
class ElnelorStart {
    @Test
    fun start() {
        val steps = System.getProperty("steps")?.takeIf(String::isNotBlank)?.let { File(it).readLines() }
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
