/*
 * Robolectric tests of the main screen. The helpers start MainActivity, reach its WebView and the
 * JavaScript bridge it registered as "Baton", and ask the WebView's client for a page file the way
 * the page would. One test follows a connect from the bridge through the permission dialog to
 * EvneVexService and VpnState; the other gives the bridge lists of notices and checks the alarms
 * and notifications that follow. VpnState and Updater.lastCheck are process-wide, so reset sets
 * both before each test, and runService and await drive the service and the main looper.
 */
package app.evnevex

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * setup() takes the activity through create, start and resume, so the permission request and the
 * page load have already happened when this returns.
 */
internal fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * The WebView must be the first child of the content view; with any other layout this cast throws
 * ClassCastException.
 */
internal val MainActivity.web get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/**
 * Calling the bridge object directly runs its methods on the test thread, as page JavaScript calls
 * would.
 */
internal val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("Baton") as MainActivity.Bridge

/** The page file at url as the WebView's client serves it, or null. */
internal fun MainActivity.served(url: String): String? {
    // Only getUrl answers; every other method gets null, which throws when a method returns a
    // primitive such as boolean, so this works only while the client reads just the URL.
    val req = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest
    // A null response means the client does not serve that URL; a served body is read as UTF-8.
    return shadowOf(web).webViewClient.shouldInterceptRequest(web, req)?.data?.reader()?.readText()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use takes the shadow of the current test's AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun reset() {
        // A state left by an earlier test would satisfy or break the awaits below.
        VpnState.set("disconnected")
        // A check time of now keeps the main screen from starting an update check when it opens.
        Updater.lastCheck = System.currentTimeMillis()
    }

    @Test
    fun mainScreenServesPageAndConnects() {
        val main = startMain()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        assertEquals("${MainActivity.HOME}/index.html", shadowOf(main.web).lastLoadedUrl)
        // index.html is never in an update set: it always comes from the assets.
        assertEquals(app.assets.open("www/index.html").reader().readText(), main.served(shadowOf(main.web).lastLoadedUrl))
        // A URL outside HOME gets no response from the client.
        assertEquals(null, main.served("https://example.org/core.js"))

        // Without the permission the system's dialog comes first; RESULT_OK then connects.
        main.bridge.connect(CONFIG, "de-1")
        // The dialog is started for a result, and only RESULT_OK lets the connect go on.
        val ask = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // From here VpnService.prepare reports the app as prepared, which
        // ShadowVpnBuilder.establish needs before it gives a TUN.
        ShadowVpnService.setPrepareResult(null)
        // startService is only recorded; runService builds the service from that recorded intent.
        runService()
        await { VpnState.state != "connecting" }
        assertEquals("connected", VpnState.state)
        assertEquals("connected", JSONObject(main.bridge.state()).getString("state"))

        // With the permission the bridge starts the VPN at once.
        main.bridge.connect(CONFIG, "nl-2")
        runService()
        // The server is checked too, because until the new start sets connecting, the state still
        // reads connected from the first connect.
        await { VpnState.server == "nl-2" && VpnState.state != "connecting" }
        assertEquals("connected", VpnState.state)

        main.bridge.disconnect()
        assertEquals(EvneVexService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun noticesFireReplaceAndRestore() {
        val main = startMain()
        val now = System.currentTimeMillis()
        // Only a is both ahead and has an id; b is already past and the third has no id, so
        // single() below holds only if both are skipped.
        main.bridge.notices(
            """[{"id":"a","at":${now + 60_000},"title":"Renew","body":"Ends soon"},
                {"id":"b","at":${now - 1000},"title":"Past"},{"at":${now + 60_000},"title":"No id"}]"""
        )
        val alarm = alarms.scheduledAlarms.single()
        alarms.fireAlarm(alarm)
        // The notification may be posted off the main thread, hence the wait.
        await { notifications.allNotifications.isNotEmpty() }
        val n = notifications.allNotifications.single()
        assertEquals(Notices.CHANNEL, n.channelId)
        assertEquals("Renew", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ends soon", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("evnevex://open/subscription", open.dataString)

        // A new list replaces the old one.
        main.bridge.notices("""[{"id":"c","at":${now + 90_000},"title":"New"}]""")
        // single() holds only if the alarm for a was cancelled when the new list came.
        val next = alarms.scheduledAlarms.single()
        assertEquals("c", shadowOf(next.operation).savedIntent.getStringExtra("id"))

        // The main screen plans the saved list again when it starts.
        app.getSystemService(AlarmManager::class.java).cancel(next.operation)
        startMain()
        assertEquals(now + 90_000, alarms.scheduledAlarms.single().triggerAtTime)
    }
}
