package app.evnevex

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import org.json.JSONObject

/**
 * Плитка быстрых настроек: показывает подключение и подключает/отключает
 * по одному нажатию. При отсутствии конфига/разрешения — открывает приложение.
 */
class BatonTileService : TileService() {

    /**
     * Kept in a field so that removeListener gets the same instance that addListener registered. A
     * new lambda would not match it.
     */
    private val listener: (JSONObject) -> Unit = { refresh() }

    override fun onStartListening() {
        VpnState.addListener(listener)
        refresh()
    }

    override fun onStopListening() {
        VpnState.removeListener(listener)
    }

    @android.annotation.SuppressLint("StartActivityAndCollapseDeprecated")
    override fun onClick() {
        val st = VpnState.state
        // A tap while connected or connecting disconnects. Any other state, including "error",
        // falls through to connecting.
        if (st == "connected" || st == "connecting") {
            EvneVexService.stop(this)
            return
        }
        // Подключение возможно только с уже сохранённым конфигом и выданным
        // системным разрешением — иначе открываем главный экран.
        val needApp = VpnState.lastConfig(this) == null || VpnService.prepare(this) != null
        if (needApp) {
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From API 34 the call takes a PendingIntent; the Intent overload is deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
            return
        }
        // Null config and server send no extras, so the service falls back to the last saved pair.
        EvneVexService.start(this, null, null)
    }

    private fun refresh() {
        // qsTile is null while the tile is not bound, and there is nothing to update then.
        val tile = qsTile ?: return
        val st = VpnState.state
        tile.state = if (st == "connected" || st == "connecting") {
            Tile.STATE_ACTIVE
        } else {
            Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val server = VpnState.server
            tile.subtitle = if (server.isNullOrBlank()) null else server
        }
        tile.updateTile()
    }
}
