// Stands in for Bitmap.asImageBitmap() of Compose UI for Android (androidx.compose.ui.graphics), which cannot be had here:
// the framework bitmap's pixels, read through getPixels, are copied into a Skia bitmap that Compose draws.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // An ARGB int laid out little-endian is the bytes B, G, R, A.
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { index, argb ->
        for (shift in 0 until 4) bytes[index * 4 + shift] = (argb ushr (8 * shift)).toByte()
    }
    val skiaBitmap = org.jetbrains.skia.Bitmap()
    skiaBitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skiaBitmap.installPixels(bytes)
    return skiaBitmap.asComposeImageBitmap()
}
