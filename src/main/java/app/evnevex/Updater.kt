package app.evnevex

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Обновления: веб-часть по манифесту, подписанному ECDSA, и APK с проверкой sha256 из того же манифеста.
 *
 * Файлы веб-части кладутся в папку /ota/<версия>/, состояние хранится в /ota/state.json.
 */
object Updater {
    /** Сайт и ключ обновлений; системные свойства evnevex.site и evnevex.pub задают другие. */
    private val SITE: String get() = System.getProperty("evnevex.site", "https://updates.example")
    private val PUB: String get() = System.getProperty("evnevex.pub", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfFtYb8r8CNYcYaIZYr5Od2JNZK5huM1bXc3+UQjJdAZvwSa/k2Rem7JhKyaVTraoLcC35NYOU73Qkx3DWmQsEw==")

    /** Allowlist: только CSS/JS/assets/fonts/i18n. Никаких нативных файлов. */
    private val SHARED = Regex(
        "^(style\\.css|web\\.css|evil\\.css|baton\\.css|baton-ref\\.css|baton-mini\\.css|baton-polish\\.css|" +
        "icons\\.js|qrcode\\.js|core\\.js|" +
        "assets/[\\w.-]+\\.(webp|svg|png)|fonts/[\\w.-]+\\.woff2|i18n/[a-z]{2}\\.js)$"
    )
    const val APK = "EvneVex.apk"
    /**
     * 6 hours is 21,600,000 ms.
     */
    const val CHECK_EVERY = 6L * 3600_000L

    private lateinit var root: File
    private var state = JSONObject()
    @Volatile var uiReady = false
    @Volatile var app: JSONObject? = null
    @Volatile var progress = -1       // apk download %, -1 idle
    @Volatile var busy = false
    @Volatile var lastCheck = 0L
    /** Состояние, из которого сейчас отдаются файлы веб-части. */
    @Volatile private var active: JSONObject? = null

    var listener: ((JSONObject) -> Unit)? = null

    fun init(ctx: Context) {
        if (::root.isInitialized) return
        root = File(ctx.filesDir, "ota")
        state = runCatching { JSONObject(File(root, "state.json").readText()) }.getOrElse { JSONObject() }
        // состояние, записанное другой версией приложения, сбрасывается.
        if (state.optString("app") != BuildConfig.VERSION_NAME) state = JSONObject()
        active = state.optString("v").takeIf { it.isNotEmpty() }?.let { state }
        // удаляем всё, кроме состояния и папки активной версии.
        root.listFiles()?.forEach { if (it.name != "state.json" && it.name != (active?.optString("v") ?: ""))
            it.deleteRecursively() }
    }

    fun file(rel: String): File? {
        val a = active ?: return null
        // Only names that match the allowlist and are listed in the active state are served.
        if (!SHARED.matches(rel) || a.optJSONObject("files")?.has(rel) != true) return null
        val f = File(File(root, a.getString("v")), rel)
        return if (f.isFile) f else null
    }

    fun status(): JSONObject = JSONObject()
        .put("current", BuildConfig.VERSION_NAME)
        .put("app", app?.let { JSONObject()
            .put("version", it.getString("version"))
            .put("required", it.optBoolean("required"))
            .put("size", it.optLong("size")) } ?: JSONObject.NULL)
        .put("ui", uiReady)
        .put("progress", if (progress >= 0) progress else JSONObject.NULL)
        .put("busy", busy)

    private fun emit(extra: JSONObject? = null) {
        val s = status(); if (extra != null) for (k in extra.keys()) s.put(k, extra.get(k))
        listener?.invoke(s)
    }

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun get(url: String): ByteArray {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 20_000; useCaches = false }
        try { if (c.responseCode != 200) error("HTTP ${c.responseCode}"); return c.inputStream.use { it.readBytes() } }
        finally { c.disconnect() }
    }

    /** Сравнение x.y.z. */
    private fun cmpVer(a: String, b: String): Int { val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) { val d = pa.getOrElse(i){0} - pb.getOrElse(i){0}; if (d != 0) return if (d > 0) 1 else -1 }
        return 0 }

    /** Проверить и загрузить. Возвращает status(). */
    @Synchronized
    fun check(ctx: Context, manual: Boolean): JSONObject {
        // Manual checks within 20 s of the last one return the current status without a network
        // request.
        if (busy || (manual && System.currentTimeMillis() - lastCheck < 20_000)) return status()
        lastCheck = System.currentTimeMillis()

        val env = JSONObject(String(get("$SITE/downloads/ui-ota.json?t=${System.currentTimeMillis()}")))
        val manifest = env.getString("manifest")
        val sig = Signature.getInstance("SHA256withECDSA"); val kf = KeyFactory.getInstance("EC")
        val pub = kf.generatePublic(X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT)))
        // The signature covers the exact bytes of the manifest string, and the manifest is parsed
        // only after it verifies.
        sig.initVerify(pub); sig.update(manifest.toByteArray()); if (!sig.verify(Base64.decode(env.getString("sig"), Base64.DEFAULT)))
            throw SecurityException("bad signature")
        val m = JSONObject(manifest)

        // APK
        val apps = m.optJSONObject("apps") ?: JSONObject()
        val aver = apps.optString("android")
        val af = apps.optJSONObject("files")?.optJSONObject(APK)
        // An APK is offered only when it is newer than this version. It is required when
        // min_android is above it.
        app = if (aver.isNotEmpty() && af != null && cmpVer(aver, BuildConfig.VERSION_NAME) > 0)
            JSONObject().put("version", aver)
                .put("required", apps.optString("min_android").let { it.isNotEmpty() && cmpVer(BuildConfig.VERSION_NAME, it) < 0 })
                .put("sha256", af.getString("sha256")).put("size", af.optLong("size")) else null

        // Веб-часть.
        val v = m.getString("v")
        // The web part is skipped if this app is older than native_min or the version is already
        // downloaded. A manifest without native_min never updates the web part, because its
        // default "999" is above this version.
        if (cmpVer(BuildConfig.VERSION_NAME, m.optString("native_min", "999")) < 0 ||
            state.optString("v") == v) { emit(); return status() }

        val dir = File(root, v)
        val newFiles = JSONObject()
        val files = m.getJSONObject("files")
        for (rel in files.keys()) {
            val want = files.getJSONObject(rel).getString("sha256")
            if (!SHARED.matches(rel)) continue
            // A file identical to the bundled asset is neither downloaded nor added to newFiles,
            // so file() returns null for it.
            val built = bundledHash.getOrPut(rel) {
                runCatching { ctx.assets.open("www/$rel").use { sha256(it.readBytes()) } }.getOrDefault("") }
            if (built == want) continue
            val f = File(dir, rel)
            // A file already on disk with the right hash is kept, so a repeated check downloads
            // only what is missing.
            if (!f.isFile || sha256(f.readBytes()) != want) {
                val b = get("$SITE/ui/$rel?v=${want.take(12)}")
                if (sha256(b) != want) error("hash mismatch: $rel")
                f.parentFile?.mkdirs(); f.writeBytes(b)
            }
            newFiles.put(rel, 1)
        }
        // Состояние публикуется только после полной проверки всех загруженных файлов.
        state = JSONObject().put("app", BuildConfig.VERSION_NAME).put("v", v).put("files", newFiles)
        root.mkdirs(); File(root, "state.json").writeText(state.toString())
        // Если загрузили ровно то же, что уже активно — интерфейс обновлять не надо.
        uiReady = newFiles.toString() != (active?.optJSONObject("files") ?: JSONObject()).toString()
        emit(); return status()
    }

    /** Хеши встроенной сборки считаются один раз: это неизменный asset приложения. */
    private val bundledHash = HashMap<String, String>()

    /** Переключает отдачу файлов на скачанную версию веб-части. */
    fun applyUi() { active = state.optString("v").takeIf { it.isNotEmpty() }?.let { state }; uiReady = false }

    /** Скачать APK и проверить sha256 из подписанного манифеста. Возвращает файл для установки. */
    fun downloadApk(ctx: Context): File {
        // With no known update, a manual check runs first. That check may be throttled and leave
        // app null.
        if (app == null) check(ctx, true)
        val m = app ?: error("no update")
        busy = true; progress = 0; emit()
        try {
            // Earlier downloads are removed so only the new APK remains.
            val inst = File(ctx.cacheDir, "updates").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
            val out = File(inst, APK)
            val c = (URL("$SITE/downloads/$APK?v=${m.getString("version")}").openConnection() as HttpURLConnection)
                .apply { connectTimeout = 10_000; readTimeout = 30_000; useCaches = false }
            val md = MessageDigest.getInstance("SHA-256")
            // The manifest size is preferred over Content-Length. If neither is positive, progress
            // stays at 0.
            val total = m.optLong("size").takeIf { it > 0 } ?: c.contentLengthLong
            try {
                if (c.responseCode != 200) error("HTTP ${c.responseCode}")
                c.inputStream.use { inp -> out.outputStream().use { o ->
                    val buf = ByteArray(65536); var got = 0L; var n: Int
                    while (inp.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); o.write(buf, 0, n); got += n
                        // Progress is capped at 99 until the hash is verified. For example, 5 MB
                        // of 10 MB gives 50.
                        val p = if (total > 0) minOf(99, (got * 100 / total).toInt()) else 0
                        if (p != progress) { progress = p; emit() } } } }
            } finally { c.disconnect() }
            if (md.digest().joinToString("") { "%02x".format(it) } != m.getString("sha256")) {
                out.delete(); error("Файл обновления повреждён — попробуйте ещё раз.") }
            progress = 100; emit(); return out
        } catch (t: Throwable) { progress = -1; emit(JSONObject().put("error", t.message ?: t.javaClass.simpleName)); throw t }
        finally { busy = false }
    }
}
