package app.evnevex

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Текущее состояние VPN для страницы и плитки. Каждое изменение уходит
 * всем слушателям как JSON с state, server и error.
 */
object VpnState {
    private const val PREFS = "vpn"

    @Volatile var state = "disconnected"
        private set
    @Volatile var server: String? = null
        private set
    @Volatile private var error: String? = null

    private val listeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()

    fun addListener(l: (JSONObject) -> Unit) { listeners.add(l) }

    fun removeListener(l: (JSONObject) -> Unit) { listeners.remove(l) }

    fun json(): JSONObject = JSONObject().put("state", state).put("server", server).put("error", error)

    fun set(state: String, server: String? = null, error: String? = null) {
        this.state = state
        this.server = server
        this.error = error
        emit(json())
    }

    /** Байты в секунду, принятые (rx) и отправленные (tx). */
    fun speed(rx: Long, tx: Long) = emit(json().put("rx", rx).put("tx", tx))

    private fun emit(s: JSONObject) = listeners.forEach { it(s) }

    /** Последний конфиг, с которым ядро запустилось, и его сервер. */
    fun lastConfig(ctx: Context): Pair<String, String>? {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val config = prefs.getString("config", null) ?: return null
        return config to prefs.getString("server", "").orEmpty()
    }

    fun saveLast(ctx: Context, config: String, server: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("config", config).putString("server", server).apply()
    }
}
