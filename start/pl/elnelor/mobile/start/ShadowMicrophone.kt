// Stands in for the phone's microphone: a Robolectric shadow of android.media.MediaRecorder (which under Robolectric
// writes nothing) that, when a recording stops, writes into its output file the bytes of the file the steps
// file's `record FILE` named.
package pl.elnelor.mobile.start

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        next?.let { File(outputPath).writeBytes(it.readBytes()) }
        next = null
    }

    companion object {
        /** What the next recording hears. */
        var next: File? = null
    }
}
