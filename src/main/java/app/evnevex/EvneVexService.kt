package app.evnevex

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Системный VPN-сервис. Поднимает TUN, скармливает его fd движку xray и
 * ведёт foreground-уведомление.
 */
class EvneVexService : VpnService() {

    private var tun: ParcelFileDescriptor? = null
    private var core: CoreController? = null
    /**
     * Start, stop and revoke all run on this one thread, so startCore and stopCore never
     * interleave.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private var lastRx = 0L
    private var lastTx = 0L
    /**
     * Samples this app's UID byte counters once a second on the main thread. It stops rescheduling
     * itself once the state leaves "connected".
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (VpnState.state != "connected") return
            val uid = android.os.Process.myUid()
            val rx = TrafficStats.getUidRxBytes(uid)
            val tx = TrafficStats.getUidTxBytes(uid)
            // lastRx == 0 marks the first sample, which only records a baseline. A counter that
            // went backwards skips one interval. Example: rx 5000 then 7000 reports 2000 bytes for
            // that second.
            if (lastRx > 0 && rx >= lastRx) {
                VpnState.speed(rx - lastRx, tx - lastTx)
            }
            lastRx = rx
            lastTx = tx
            main.postDelayed(this, 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Stop is queued on the worker, so it runs after any start already queued.
            ACTION_STOP -> {
                worker.execute { stopCore(); stopSelfClean(startId = startId) }
                return START_NOT_STICKY
            }
        }

        // Конфиг и сервер: из интента (подключение из приложения) ЛИБО из
        // сохранённого последнего состояния.
        val config: String? = intent?.getStringExtra(EXTRA_CONFIG)
            ?: VpnState.lastConfig(this)?.first
        val serverName: String = intent?.getStringExtra(EXTRA_SERVER)
            ?: VpnState.lastConfig(this)?.second ?: ""
        // Neither the intent nor saved state has a config, so there is nothing to connect.
        if (config == null) {
            stopSelfClean()
            return START_NOT_STICKY
        }

        // Enters the foreground before the slow core start on the worker, as
        // startForegroundService requires.
        startForegroundCompat(serverName, getString(R.string.status_connecting))
        VpnState.set("connecting", serverName)

        worker.execute { startCore(config, serverName, startId) }
        return START_NOT_STICKY
    }

    private fun startCore(config: String, server: String, startId: Int) {
        try {
            // Tears down any previous core and TUN so a repeated start replaces the session.
            stopCore()
            // The /0 routes send all IPv4 and IPv6 traffic into the TUN. The /30 and /126
            // addresses only give the interface its own address.
            val builder = Builder()
                .setSession("Батон VPN")
                .setMtu(1500)
                // IPv4
                .addAddress("10.10.14.1", 30)
                .addRoute("0.0.0.0", 0)
                // IPv6
                .addAddress("fd00:e71:14::1", 126)
                .addRoute("::", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
            // Исключаем собственный пакет из туннеля, чтобы трафик ядра
            // не петлился через свой же TUN.
            builder.addDisallowedApplication(packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            builder.setConfigureIntent(openAppIntent())
            // establish() returns null when the app is not prepared as the VPN, e.g. permission
            // never granted or revoked.
            val pfd = builder.establish()
                ?: throw IllegalStateException(getString(R.string.err_permission))
            tun = pfd

            val handler = object : CoreCallbackHandler {
                override fun startup(): Long = 0
                override fun shutdown(): Long = 0
                override fun onEmitStatus(code: Long, msg: String?): Long {
                    Log.i(TAG, "core: $msg")
                    return 0
                }
            }
            // Stored before startLoop so that stopCore can stop it if startLoop throws.
            val core = Libv2ray.newCoreController(handler)
            this.core = core
            core.startLoop(config, pfd.fd)
            // A return from startLoop alone is not treated as success; isRunning is checked too.
            if (!core.isRunning) {
                throw IllegalStateException(getString(R.string.err_core))
            }

            // Saved only after the core is running, so the tile and restarts reuse only a config
            // that started.
            VpnState.saveLast(this, config, server)
            VpnState.set("connected", server)
            updateNotification(server, getString(R.string.status_connected))
            lastRx = 0
            lastTx = 0
            main.post(ticker)
        } catch (e: Throwable) {
            Log.e(TAG, "start failed", e)
            stopCore()
            VpnState.set("error", server, e.message ?: getString(R.string.err_core))
            stopSelfClean(keepState = true, startId = startId)
        }
    }

    private fun stopCore() {
        main.removeCallbacks(ticker)
        // Errors are swallowed so the TUN is still closed. The nulled fields make a second call do
        // nothing.
        try { core?.stopLoop() } catch (_: Throwable) {}
        core = null
        try { tun?.close() } catch (_: Throwable) {}
        tun = null
    }

    /** A start that came after startId keeps the service, its state and its notification. */
    private fun stopSelfClean(keepState: Boolean = false, startId: Int = -1) {
        if (!stopSelfResult(startId)) return
        if (!keepState) VpnState.set("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Called when the system takes the VPN away. The teardown goes through the worker like a
     * normal stop.
     */
    override fun onRevoke() {
        worker.execute {
            stopCore()
            stopSelfClean()
        }
    }

    override fun onDestroy() {
        stopCore()
        // Only an active state is reset, so an "error" left by a failed start stays visible.
        if (VpnState.state == "connected" || VpnState.state == "connecting") {
            VpnState.set("disconnected")
        }
        worker.shutdown()
        super.onDestroy()
    }

    // ── уведомление ────────────────────────────────────────────────────────────
    private fun openAppIntent(): PendingIntent =
        PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun buildNotification(server: String, status: String): Notification {
        // Request code 1 for the stop action; openAppIntent uses 0.
        val stopPi = PendingIntent.getService(
            this, 1,
            Intent(this, EvneVexService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, BatonApp.CHANNEL)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(if (server.isNotBlank()) "Батон VPN · $server" else "Батон VPN")
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppIntent())
            .addAction(0, getString(R.string.action_disconnect), stopPi)
            .build()
    }

    private fun startForegroundCompat(server: String, status: String) {
        val n = buildNotification(server, status)
        // From API 34 the foreground service type must be passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFY_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFY_ID, n)
        }
    }

    private fun updateNotification(server: String, status: String) {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.notify(NOTIFY_ID, buildNotification(server, status))
    }

    companion object {
        const val ACTION_START = "app.evnevex.START"
        const val ACTION_STOP = "app.evnevex.STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_SERVER = "server"
        private const val NOTIFY_ID = 7
        private const val TAG = "TeshaVpn"

        /**
         * A null argument omits its extra, and onStartCommand then uses the saved last config and
         * server.
         */
        fun start(ctx: Context, config: String?, server: String?) {
            val i = Intent(ctx, EvneVexService::class.java).setAction(ACTION_START)
            if (config != null) i.putExtra(EXTRA_CONFIG, config)
            if (server != null) i.putExtra(EXTRA_SERVER, server)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i)
            } else {
                ctx.startService(i)
            }
        }

        fun stop(ctx: Context) {
            val i = Intent(ctx, EvneVexService::class.java).setAction(ACTION_STOP)
            ctx.startService(i)
        }
    }
}
