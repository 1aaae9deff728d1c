/*
 * Robolectric tests of Updater against UpdateSite, a local HTTP server that signs the manifests it
 * publishes with its own EC key. start points Updater at it through the evnevex.site and
 * evnevex.pub properties, and stop clears them. Each test publishes a manifest, has Updater check
 * it, then drives the bridge's update, apply and install or calls Updater directly. Updater's
 * lastCheck, app and uiReady are global, so start sets all three before each test.
 */
package app.evnevex

import android.content.Intent
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateSite

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var site: UpdateSite
    /**
     * The URL that served() asks for, to see which copy of core.js the page gets.
     */
    private val core = "${MainActivity.HOME}/core.js"

    @Before
    fun start() {
        // A fresh folder per test, so nothing published earlier carries over.
        site = UpdateSite(folder.root)
        System.setProperty("evnevex.site", site.base)
        System.setProperty("evnevex.pub", site.publicKey)
        // No check when the main screen starts; a manual one is not throttled.
        Updater.lastCheck = System.currentTimeMillis() - 60_000
        Updater.app = null
        Updater.uiReady = false
    }

    @After
    fun stop() {
        site.close()
        System.clearProperty("evnevex.site")
        System.clearProperty("evnevex.pub")
    }

    /**
     * Lower-case hex with two digits per byte, so byte 0x0a becomes "0a"; publishCore writes this
     * form into the manifest.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Puts core.js on the site and publishes a manifest of version v that lists it with hash. */
    private fun publishCore(v: String, js: String, hash: String = sha256(js.toByteArray())) {
        site.put("ui/core.js", js.toByteArray())
        // The hash defaults to the file's real one; a test passes another to make the download
        // mismatch.
        site.publish("""{"v":"$v","native_min":"1.0.0","files":{"core.js":{"sha256":"$hash"}}}""")
    }

    @Test
    fun startCheckDownloadsPageAndApplyServesIt() {
        publishCore("2", "// core.js 2")
        // Zero makes a check due, so the main screen starts one when it opens.
        Updater.lastCheck = 0
        val main = startMain()
        // uiReady turns true once the started check has downloaded the files.
        await { Updater.uiReady }
        assertTrue(JSONObject(main.bridge.update()).getBoolean("ui"))
        main.bridge.apply()
        assertEquals("// core.js 2", main.served(core))
    }

    @Test
    fun requiredApkDownloadsWithProgressAndInstalls() {
        // Byte i holds i modulo 256, as toByte wraps; the size is large enough to show progress
        // between 1 and 99.
        val apk = ByteArray(300_000) { it.toByte() }
        site.put("downloads/${Updater.APK}", apk)
        site.publish(
            """{"v":"apk","native_min":"1.0.0","files":{},"apps":{"android":"1.2.0","min_android":"1.2.0",
                "files":{"${Updater.APK}":{"sha256":"${sha256(apk)}","size":${apk.size}}}}}"""
        )
        val main = startMain()
        val progress = mutableListOf<Int>()
        val page = Updater.listener
        // Records each event's progress, -1 when it has none, and still passes the event to the
        // page's listener.
        Updater.listener = { progress += it.optInt("progress", -1); page?.invoke(it) }
        main.bridge.check()
        await { Updater.app != null }
        assertTrue(JSONObject(main.bridge.update()).getJSONObject("app").getBoolean("required"))

        // Drops activities started earlier, such as the permission request, so the next one found
        // is the installer's.
        shadowOf(app).clearNextStartedActivities()
        main.bridge.install()
        await { shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the URI back through the content resolver checks that it serves the downloaded
        // bytes unchanged.
        assertArrayEquals(apk, app.contentResolver.openInputStream(view.data!!)!!.readBytes())
        assertTrue(progress.any { it in 1..99 })
        assertEquals(100, progress.last())
    }

    @Test
    fun badSignatureOrHashChangesNothing() {
        val main = startMain()
        Updater.applyUi()
        val served = main.served(core)
        // The served file and status after a clean apply, which the failed checks below must leave
        // as they are.
        val status = Updater.status().toString()

        publishCore("signed", "// signed")
        val env = File(folder.root, "downloads/ui-ota.json")
        // Editing the manifest inside the signed envelope leaves the signature not matching its
        // text.
        env.writeText(env.readText().replace("signed", "forged"))
        assertThrows(SecurityException::class.java) { Updater.check(app, true) }

        Updater.lastCheck = 0
        // The manifest claims the hash of other text than the file holds.
        publishCore("bad-hash", "// evil", sha256("// good".toByteArray()))
        assertThrows(IllegalStateException::class.java) { Updater.check(app, true) }

        Updater.applyUi()
        assertEquals(served, main.served(core))
        assertEquals(status, Updater.status().toString())
    }
}
