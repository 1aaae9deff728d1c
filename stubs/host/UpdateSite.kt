// Stand-in for the update site (https://updates.example), which these machines can't reach: it serves a
// folder over HTTP on 127.0.0.1 and signs the manifests it publishes with an EC P-256 key of its own.
// Updater takes base and publicKey through the system properties evnevex.site and evnevex.pub.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

class UpdateSite(private val dir: File) : Closeable {
    private val keys = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** X.509, base64. */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        // ui/<rel> and downloads/<name> from the folder; the query (?t=, ?v=) is ignored.
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path.removePrefix("/"))
            val body = if (f.isFile) f.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    /** Writes a file of the site, e.g. "ui/core.js" or "downloads/EvneVex.apk". */
    fun put(rel: String, data: ByteArray) = File(dir, rel).apply { parentFile.mkdirs() }.writeBytes(data)

    /** Signs the manifest's text and publishes it as downloads/ui-ota.json. */
    fun publish(manifest: String) {
        val sig = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(manifest.toByteArray())
            sign()
        }
        val env = JSONObject().put("manifest", manifest).put("sig", Base64.getEncoder().encodeToString(sig))
        put("downloads/ui-ota.json", env.toString().toByteArray())
    }

    override fun close() = server.stop(0)
}
