// Stand-ins for the device under Robolectric, registered in src/test/resources/robolectric.properties:
// the VPN's TUN builder, the per-app byte counters, and the system UI that starts a tile's activity.
package stubs

import android.app.PendingIntent
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService

/**
 * Accepts the TUN's settings, which the real builder can't take under Robolectric; establish() gives
 * a TUN only to an app that is prepared as the VPN.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int) = builder

    @Implementation
    fun addRoute(address: String, prefix: Int) = builder

    @Implementation
    fun addDnsServer(address: String) = builder

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}

/** This app's byte counters, as a test sets them. */
@Implements(TrafficStats::class)
class ShadowUidTraffic {
    companion object {
        @Volatile var rx = 0L
        @Volatile var tx = 0L

        @JvmStatic @Implementation
        fun getUidRxBytes(uid: Int) = rx

        @JvmStatic @Implementation
        fun getUidTxBytes(uid: Int) = tx
    }
}

/** Sends the tile's PendingIntent, as the system UI would. */
@Implements(TileService::class)
class ShadowTile : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pi: PendingIntent) = pi.send()
}
