package pl.elnelor.mobile.updates

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManifestPolicyTest {
    private fun parse(minSupported: Int, state: String, downloadUrl: String = "https://app-server.example/apk/elnelor-1230.apk") =
        UpdateManifestPolicy.parse(
            JSONObject()
                .put("schemaVersion", 1).put("versionCode", 1230).put("minSupportedVersion", minSupported)
                .put("versionName", "0.1.1230").put("downloadUrl", downloadUrl).put("sizeBytes", 4096)
                .put("sha256", "ab".repeat(32)).put("publishedAt", "2025-03-01T08:00:00+01:00")
                .put("cache", JSONObject().put("maxAgeSeconds", 3600).put("revalidateAfter", 900))
                .put("etag", "\"m-1230\"").put("updateState", state)
                .toString(),
            responseEtag = null,
            baseUrl = "https://app-server.example",
            currentVersionCode = 1225,
            lastAcceptedVersionCode = null,
        )

    @Test
    fun aMinimumAboveTheRunningVersionMakesTheUpdateMandatory() {
        val manifest = parse(minSupported = 1226, state = "MANDATORY_UPDATE")
        assertEquals(UpdateManifestState.MANDATORY_UPDATE, manifest.state)
        assertTrue(manifest.mandatory)
    }

    @Test
    fun aManifestBreakingItsRulesIsRejected() {
        val foreignHost = assertThrows(IllegalArgumentException::class.java) {
            parse(1200, "OPTIONAL_UPDATE", downloadUrl = "https://mirror.example/elnelor-1230.apk")
        }
        assertEquals("MANIFEST_INVALID_DOWNLOAD_URL", foreignHost.message)
        val wrongState = assertThrows(IllegalArgumentException::class.java) { parse(1226, "OPTIONAL_UPDATE") }
        assertEquals("MANIFEST_INVALID_UPDATE_STATE", wrongState.message)
    }
}
