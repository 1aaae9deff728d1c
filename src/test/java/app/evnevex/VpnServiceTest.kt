package app.evnevex

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import java.time.Duration
import java.util.concurrent.TimeUnit
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowUidTraffic

internal const val CONFIG = """{"outbounds":[{"protocol":"vless"}]}"""

internal val app get() = RuntimeEnvironment.getApplication()

internal val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** Runs the main looper until cond holds, while the service's worker and the bridge's threads go on. */
internal fun await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    do {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    } while (!cond())
}

/** Starts EvneVexService with the intent that the app sent last, as the system would. */
internal fun runService(): ServiceController<EvneVexService> =
    Robolectric.buildService(EvneVexService::class.java, shadowOf(app).nextStartedService).create()
        .also { it.startCommand(0, 1) }

internal fun connect(server: String = "de-1"): ServiceController<EvneVexService> {
    ShadowVpnService.setPrepareResult(null)
    EvneVexService.start(app, CONFIG, server)
    // Connected once the first traffic sample has run and scheduled the next one.
    return runService().also { await { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO } }
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    @Before
    fun reset() = VpnState.set("disconnected")

    @Test
    fun appStartInitialisesCoreAndChannels() {
        assertEquals(app.filesDir.absolutePath, Libv2ray.envPath)
        val mgr = app.getSystemService(NotificationManager::class.java)
        assertEquals("VPN", mgr.getNotificationChannel(BatonApp.CHANNEL).name)
        assertEquals("Subscription", mgr.getNotificationChannel(Notices.CHANNEL).name)
    }

    @Test
    fun connectRunsCoreAndSavesConfig() {
        val service = connect().get()
        assertEquals("connected", VpnState.state)
        assertEquals("de-1", VpnState.server)
        val n = notifications.getNotification(7)
        assertEquals(app.getString(R.string.status_connected), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.action_disconnect), n.actions.single().title)
        assertEquals(CONFIG to "de-1", VpnState.lastConfig(app))
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }

    @Test
    fun connectFailures() {
        // No VPN permission: establish() gives no TUN.
        EvneVexService.start(app, CONFIG, "de-1")
        val denied = runService().get()
        await { shadowOf(denied).isStoppedBySelf }
        assertEquals(app.getString(R.string.err_permission), VpnState.json().getString("error"))

        // The core can't read the config.
        ShadowVpnService.setPrepareResult(null)
        EvneVexService.start(app, "{broken", "de-1")
        val broken = runService().get()
        await { shadowOf(broken).isStoppedBySelf }
        // Stops with its own start id, so a start sent after it keeps the service.
        assertEquals(1, shadowOf(broken).stopSelfResultId)
        assertEquals("error", VpnState.state)
        assertTrue(VpnState.json().getString("error").isNotBlank())
        assertNull(VpnState.lastConfig(app))

        // No config in the intent and none saved.
        EvneVexService.start(app, null, null)
        assertTrue(shadowOf(runService().get()).isStoppedBySelf)
        assertEquals("disconnected", VpnState.state)
    }

    @Test
    fun disconnectFromNotificationAndRevoke() {
        val controller = connect()
        val stop = shadowOf(notifications.getNotification(7).actions.single().actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        await { shadowOf(controller.get()).isStoppedBySelf }
        // A quick reconnect sent after this stop would keep the service: it stops with its own id.
        assertEquals(2, shadowOf(controller.get()).stopSelfResultId)
        assertEquals("disconnected", VpnState.state)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertNull(notifications.getNotification(7))

        val revoked = connect().get()
        revoked.onRevoke()
        await { shadowOf(revoked).isStoppedBySelf }
        assertEquals("disconnected", VpnState.state)
    }

    @Test
    fun speedGoesToListeners() {
        val seen = mutableListOf<JSONObject>()
        val listener: (JSONObject) -> Unit = { if (it.has("rx")) seen += it }
        VpnState.addListener(listener)
        ShadowUidTraffic.rx = 5000
        ShadowUidTraffic.tx = 100
        connect()
        ShadowUidTraffic.rx = 7000
        ShadowUidTraffic.tx = 600
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf(2000L to 500L), seen.map { it.getLong("rx") to it.getLong("tx") })
        // A counter that went backwards sends nothing for that second.
        ShadowUidTraffic.rx = 1000
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(1, seen.size)
        VpnState.removeListener(listener)
    }

    @Test
    fun tileShowsStateAndToggles() {
        val tile = Robolectric.buildService(BatonTileService::class.java).create().get()
        // Nothing saved: a tap opens the main screen.
        tile.onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A saved config and the permission: a tap connects with it.
        VpnState.saveLast(app, CONFIG, "de-1")
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(EvneVexService.ACTION_START, start.action)
        assertNull(start.extras)

        VpnState.set("connected", "de-1")
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("de-1", tile.qsTile.subtitle)
        tile.onClick()
        assertEquals(EvneVexService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        tile.onStopListening()
    }
}
