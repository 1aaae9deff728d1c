// Stand-in for libv2ray, the native proxy core (a gomobile build of xray), which no registry serves.
// It moves no traffic: startLoop reads the config as JSON, refuses one it can't read, and reports
// through the handler; the controller runs from a good startLoop until stopLoop.
package libv2ray

import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}

object Libv2ray {
    /** The folder the core keeps its files in. */
    @Volatile var envPath = ""
        private set

    fun initCoreEnv(path: String, key: String) {
        envPath = path
    }

    fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)
}

class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile var isRunning = false
        private set

    fun startLoop(config: String, fd: Int) {
        val outbounds = JSONObject(config).optJSONArray("outbounds")?.length() ?: 0
        handler.startup()
        isRunning = true
        handler.onEmitStatus(0, "running on fd $fd with $outbounds outbounds")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.shutdown()
    }
}
