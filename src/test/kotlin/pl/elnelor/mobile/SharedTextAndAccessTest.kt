package pl.elnelor.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.elnelor.mobile.auth.UserRole
import pl.elnelor.mobile.auth.normalizeAppLogin
import pl.elnelor.mobile.ui.access.AccessMatrix
import pl.elnelor.mobile.ui.access.Feature

@RunWith(RobolectricTestRunner::class)
class SharedTextAndAccessTest {
    private fun share(type: String, text: String?) = Intent(Intent.ACTION_SEND).apply {
        this.type = type
        if (text != null) putExtra(Intent.EXTRA_TEXT, text)
    }

    @Test
    fun sharedTextIsTrimmedAndOnlyTakenFromATextShare() {
        assertEquals("Przeciek, ul. Polna 3/4", extractSharedOrderText(share("text/plain", "  Przeciek, ul. Polna 3/4 \n")))
        assertNull(extractSharedOrderText(share("image/png", "zdjecie")))
        assertNull(extractSharedOrderText(share("text/plain", "   ")))
        assertNull(extractSharedOrderText(Intent(Intent.ACTION_VIEW).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "x") }))
    }

    @Test
    fun loginIsLowercasedAndStrippedOfForeignCharacters() {
        assertEquals("jan.kowalski_2-b", normalizeAppLogin("  Jan.Kowalski_2-B ł!\t"))
    }

    @Test
    fun accessMatrixGrantsOnlyTheListedRoles() {
        assertTrue(AccessMatrix.can(UserRole.ADMIN, Feature.DELETE_ORDER))
        assertFalse(AccessMatrix.can(UserRole.TECHNICIAN, Feature.DELETE_ORDER))
        assertFalse(AccessMatrix.can(UserRole.PENDING, Feature.REVIEW_DECISION))
    }
}
